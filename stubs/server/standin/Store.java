/*
 * Stand-in for the platform's server, written for this project's tests and runs.
 * The in-memory store: accounts, groups and their rights from accounts.json, and everything the app
 * sends (sessions, trusts, files, entries, mails, quick messages, courselet results). Records are
 * org.json objects; keys starting with "_" are internal and never sent.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	private static final SecureRandom RANDOM = new SecureRandom();

	final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	final Map<String, JSONObject> groups = new LinkedHashMap<>();
	/** session id → login; an expired session is simply gone. */
	final Map<String, String> sessions = new HashMap<>();
	final Map<String, String> nonces = new HashMap<>();
	/** one-time autologin token → {login, target}; web cookie → login. */
	final Map<String, JSONObject> autologins = new HashMap<>();
	final Map<String, String> webSessions = new HashMap<>();
	final Map<String, JSONObject> sessionFiles = new HashMap<>();
	final Map<String, JSONObject> uploads = new HashMap<>();
	final Map<String, JSONObject> downloads = new HashMap<>();
	/** "files:owner", "board:owner", "forum:owner", "notes:owner", "mail:owner:folder" → entries. */
	final Map<String, List<JSONObject>> lists = new HashMap<>();
	final List<JSONObject> messages = new ArrayList<>();
	/** "user|owner|courselet id" → progress item. */
	final Map<String, JSONObject> progress = new LinkedHashMap<>();
	private long seq = 100;
	long messageSeq = 0;

	Store(JSONObject data) throws JSONException {
		JSONArray a = data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++) {
			accounts.put(a.getJSONObject(i).getString("login"), a.getJSONObject(i));
		}
		a = data.getJSONArray("groups");
		for (int i = 0; i < a.length(); i++) {
			groups.put(a.getJSONObject(i).getString("login"), a.getJSONObject(i));
		}
	}

	/** The data file: system property standin.data, else accounts.json beside this class. */
	static JSONObject readData() throws IOException, JSONException {
		String path = System.getProperty("standin.data");
		byte[] data = path != null ? Files.readAllBytes(Paths.get(path)) : resource("accounts.json");
		return new JSONObject(new String(data, StandardCharsets.UTF_8));
	}

	/** A file of this package: from the class path, else from stubs/server/standin/ under the working directory. */
	static byte[] resource(String name) throws IOException {
		try (InputStream in = Store.class.getResourceAsStream(name)) {
			return in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/standin", name));
		}
	}

	static String hex(String algorithm, byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String token() {
		return String.format("%032x", new java.math.BigInteger(128, RANDOM));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	String newId() {
		return String.valueOf(++seq);
	}

	List<JSONObject> list(String key) {
		return lists.computeIfAbsent(key, k -> new ArrayList<>());
	}

	static JSONObject find(List<JSONObject> list, String id) {
		for (JSONObject e : list) {
			if (e.optString("id").equals(id)) {
				return e;
			}
		}
		throw new Rpc.Fail(Rpc.NOT_FOUND, "not found: " + id);
	}

	/** Removes the entry and, recursively, all entries whose parentKey names it. */
	static void removeTree(List<JSONObject> list, String id, String parentKey) {
		list.removeIf(e -> e.optString("id").equals(id));
		for (JSONObject e : new ArrayList<>(list)) {
			if (id.equals(e.optString(parentKey))) {
				removeTree(list, e.optString("id"), parentKey);
			}
		}
	}

	static JSONArray array(JSONObject o, String key) throws JSONException {
		if (!o.has(key)) {
			o.put(key, new JSONArray());
		}
		return o.getJSONArray(key);
	}

	/** A deep copy without the internal "_" keys: what goes on the wire. */
	static Object pub(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject in = (JSONObject) o, out = new JSONObject();
			for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!key.startsWith("_")) {
					out.put(key, pub(in.opt(key)));
				}
			}
			return out;
		}
		if (o instanceof JSONArray) {
			JSONArray in = (JSONArray) o, out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.put(pub(in.opt(i)));
			}
			return out;
		}
		return o;
	}

	static JSONObject pub(JSONObject o) throws JSONException {
		return (JSONObject) pub((Object) o);
	}

	static boolean contains(JSONArray a, String value) {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** Level 0 is met by base, base_write or base_admin; 1 by _write or _admin; 2 by _admin. */
	static boolean has(JSONArray rights, String base, int level) {
		String[] names = {base, base + "_write", base + "_admin"};
		for (int l = level; l < 3; l++) {
			if (contains(rights, names[l])) {
				return true;
			}
		}
		return false;
	}

	static List<JSONObject> items(JSONArray a) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.optJSONObject(i));
		}
		return list;
	}

	/** The user's rights on the owner's space: own rights, member rights of a group, else null. */
	JSONArray rights(String user, String owner) {
		if (user.equals(owner)) {
			return accounts.get(user).optJSONArray("rights");
		}
		JSONObject group = groups.get(owner);
		return group == null ? null : group.optJSONObject("members").optJSONArray(user);
	}

	boolean member(String user, String group) {
		return groups.containsKey(group) && groups.get(group).optJSONObject("members").has(user);
	}

	String name(String login) {
		JSONObject o = accounts.containsKey(login) ? accounts.get(login) : groups.get(login);
		return o == null ? login : o.optString("name", login);
	}

	/** Role of a person or group: login, name, type (16 = group). */
	JSONObject person(String login) throws JSONException {
		return new JSONObject().put("login", login).put("name", name(login)).put("name_hr", name(login))
				.put("type", groups.containsKey(login) ? 16 : 1);
	}

	/** Role as set_focus and login show it: with the viewer's rights on it. */
	JSONObject role(String login, String viewer) throws JSONException {
		JSONArray rights = accounts.containsKey(login) || groups.containsKey(login) ? rights(viewer, login) : null;
		return person(login).put("rights", rights == null ? new JSONArray() : rights);
	}

	/** The "user" and "member" of login and reload. No miniature here (the client cannot keep it). */
	void userInfo(String login, JSONObject r) throws JSONException {
		JSONObject acc = accounts.get(login), user = role(login, login);
		for (String key : new String[]{"firstname", "lastname"}) {
			if (acc.has(key)) {
				user.put(key, acc.get(key));
			}
		}
		if (acc.has("moderator")) {
			user.put("moderator", person(acc.getString("moderator")));
		}
		JSONArray member = new JSONArray();
		for (String group : groups.keySet()) {
			if (member(login, group)) {
				member.put(role(group, login));
			}
		}
		r.put("user", user).put("member", member);
	}

	static final String[] PROFILE = {"fullname", "firstname", "lastname", "gender", "title", "company", "city", "homestate",
			"firstlanguage", "languages", "languagesother", "notes", "origin", "originother", "livingcountry",
			"livingcountryother", "yearofbirth", "visible"};

	JSONObject profile(String login) throws JSONException {
		JSONObject acc = accounts.get(login);
		if (acc == null) {
			throw new Rpc.Fail(Rpc.NOT_FOUND, "no such user: " + login);
		}
		JSONObject p = person(login).put("fullname", acc.optString("name"));
		for (String key : PROFILE) {
			if (acc.has(key) && !key.equals("fullname")) {
				p.put(key, acc.get(key));
			}
		}
		return p;
	}

	/** {date, user} of now, as created/modified carry it. */
	JSONObject date(String login) throws JSONException {
		return new JSONObject().put("date", now()).put("user", person(login));
	}

	JSONObject stamp(JSONObject e, String login, boolean created) throws JSONException {
		if (created) {
			e.put("created", date(login));
		}
		return e.put("modified", date(login));
	}

	JSONObject file(String name, byte[] data) throws JSONException {
		return new JSONObject().put("id", newId()).put("name", name).put("type", "file").put("size", data.length).put("_data", data);
	}

	/** A capability URL for the file's bytes; one token per file. */
	String url(String host, JSONObject file) throws JSONException {
		if (!file.has("_token")) {
			file.put("_token", token());
			downloads.put(file.getString("_token"), file);
		}
		return "https://" + host + "/download/" + file.getString("_token") + "/"
				+ URLEncoder.encode(file.optString("name"), StandardCharsets.UTF_8).replace("+", "%20");
	}

	JSONObject newSessionFile(String owner, String name, byte[] data) throws JSONException {
		JSONObject f = file(name, data).put("_owner", owner);
		sessionFiles.put(f.getString("id"), f);
		return f;
	}

	JSONObject sessionFile(String id, String owner) {
		JSONObject f = sessionFiles.get(id);
		if (f == null || !owner.equals(f.optString("_owner"))) {
			throw new Rpc.Fail(Rpc.NOT_FOUND, "no such session file: " + id);
		}
		return f;
	}

	/** export_session_file: a session-file copy of the file, with its download URL. */
	JSONObject export(JSONObject file, String owner, String host) throws JSONException {
		JSONObject f = newSessionFile(owner, file.optString("name"), (byte[]) file.opt("_data"));
		return pub(f).put("download_url", url(host, f));
	}

	/** Size of an entry and its attached files. */
	static long size(JSONObject e) {
		long size = e.optLong("size");
		JSONArray files = e.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++) {
			size += files.optJSONObject(i).optLong("size");
		}
		return size;
	}

	JSONObject quota(String owner, String key, String module) throws JSONException {
		JSONObject o = accounts.containsKey(owner) ? accounts.get(owner) : groups.get(owner);
		long limit = o.optLong(key, 10000000), usage = 0;
		for (JSONObject e : list(module + ":" + owner)) {
			usage += size(e);
		}
		return new JSONObject().put("free", Math.max(0, limit - usage)).put("limit", limit).put("usage", usage);
	}

	void checkQuota(String owner, String key, String module, long more) throws JSONException {
		if (quota(owner, key, module).getLong("free") < more) {
			throw new Rpc.Fail(Rpc.QUOTA, "quota exceeded");
		}
	}

	/** Delivers a mail: to the recipient's inbox (unread) and the sender's sent folder. */
	void mail(String from, String to, String subject, String body, JSONArray files) throws JSONException {
		String[][] boxes = {{to, "inbox"}, {from, "sent"}};
		for (String[] box : boxes) {
			list("mail:" + box[0] + ":" + box[1]).add(new JSONObject().put("id", newId()).put("subject", subject)
					.put("from", person(from)).put("to", person(to)).put("date", now())
					.put("is_unread", box[1].equals("inbox")).put("has_attachments", files.length() > 0)
					.put("body_plain", body).put("files", files));
		}
	}

	/** A quick message from a person to a person or group; attachment from a session file id. */
	JSONObject quickMessage(String from, String to, String text, String sessionFileId) throws JSONException {
		JSONObject m = new JSONObject().put("id", ++messageSeq).put("date", now()).put("flags", "0").put("text", text)
				.put("from", person(from)).put("to", person(to)).put("_seen", new JSONArray().put(from));
		if (sessionFileId != null) {
			JSONObject sf = sessionFile(sessionFileId, from);
			m.put("file", file(sf.optString("name"), (byte[]) sf.opt("_data"))).put("file_name", sf.optString("name"));
		}
		messages.add(m);
		return m;
	}

	boolean addressed(JSONObject m, String login) {
		String to = m.optJSONObject("to").optString("login");
		return to.equals(login) || member(login, to);
	}
}
