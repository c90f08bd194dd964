/*
 * Stand-in for the platform's server, written for this project's tests and runs.
 * The small course it serves: /shared/js/app.json from the template course.json ("{host}" and
 * "{md5:<id>}" filled in), and the courselet zips (courselet.js with the pages) and the runtime zip
 * (runtime.html as index.html), built in memory with fixed times so their hashes stay the same.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class Course {
	/** courselet id ("runtime" included) → zip bytes. */
	static final Map<String, byte[]> ZIPS = new HashMap<>();
	private static final Map<String, Integer> PAGES = new HashMap<>();
	private static String template;

	private Course() {
	}

	static synchronized void load() throws IOException, JSONException {
		if (template != null) {
			return;
		}
		String json = new String(Store.resource("course.json"), StandardCharsets.UTF_8);
		JSONObject courselets = new JSONObject(json).getJSONObject("courselets");
		for (Iterator<String> i = courselets.keys(); i.hasNext(); ) {
			JSONObject c = courselets.getJSONObject(i.next());
			String id = c.getString("id");
			if (id.equals("runtime")) {
				ZIPS.put(id, zip("index.html", Store.resource("runtime.html")));
			} else {
				JSONObject page = new JSONObject().put("id", id).put("title", c.optString("title")).put("pages", c.getJSONArray("pages"));
				ZIPS.put(id, zip("courselet.js", ("var COURSELET = " + page + ";\n").getBytes(StandardCharsets.UTF_8)));
				PAGES.put(id, c.getJSONArray("pages").length());
			}
			json = json.replace("{md5:" + id + "}", md5(ZIPS.get(id)));
		}
		template = json;
	}

	static int pageCount(String id) {
		return PAGES.getOrDefault(id, 1);
	}

	static String appJson(String host) {
		return template.replace("{host}", host);
	}

	private static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(1700000000000L);
			zip.putNextEntry(entry);
			zip.write(content);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] data) {
		return Store.hex("MD5", data);
	}
}
