/*
 * Stand-in for the platform's server, written for this project's tests and runs.
 * HTTPS on localhost (JDK HttpsServer): the host lookup, JSON-RPC at /jsonrpc.php, session-file
 * uploads and downloads (Range honoured), the course structure and zips, the autologin and portal
 * pages, registration, and the static pages news.html and dataprotect.html. Everything is kept in
 * memory, seeded from accounts.json. Tests create it in-process: new StandInServer(port).start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final int port;
	private final Store store;
	private final Rpc rpc;
	private final Map<String, String> courseEdits = new java.util.concurrent.ConcurrentHashMap<>();
	private HttpsServer server;
	private ExecutorService executor;

	/** Port from system property standin.port, default 443. */
	public StandInServer() throws IOException, JSONException {
		this(Integer.getInteger("standin.port", 443));
	}

	/** Port 0 takes a free port; see getPort(). */
	public StandInServer(int port) throws IOException, JSONException {
		this.port = port;
		JSONObject data = Store.readData();
		store = new Store(data);
		rpc = new Rpc(store);
		rpc.seed(data.optJSONObject("seed") == null ? new JSONObject() : data.getJSONObject("seed"));
		Course.load();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = args.length > 0 ? new StandInServer(Integer.parseInt(args[0])) : new StandInServer();
		server.start();
		System.out.println("stand-in server at https://localhost:" + server.getPort() + "/");
	}

	/** Key material from system property standin.keystore, default target/standin/server.p12. */
	public void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor = Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	// Test hooks. Objects returned are the live records; change them inside synchronized (server.lock()).

	public Object lock() {
		return store;
	}

	/** Ends a session as if it had expired: its next set_session answers errno 105. */
	public void expireSession(String sessionId) {
		synchronized (store) {
			store.sessions.remove(sessionId);
		}
	}

	/** Expires every session of the login. */
	public void expireSessions(String login) {
		synchronized (store) {
			store.sessions.values().removeIf(login::equals);
		}
	}

	public JSONObject addAccount(String login, String password, String name, String... rights) throws JSONException {
		synchronized (store) {
			JSONObject account = new JSONObject().put("login", login).put("password", password).put("name", name)
					.put("rights", new JSONArray(Arrays.asList(rights)));
			store.accounts.put(login, account);
			return account;
		}
	}

	/** Makes login a member of the group with these rights (board_write, forum_admin, files, ...). */
	public void addMember(String group, String login, String... rights) throws JSONException {
		synchronized (store) {
			store.groups.get(group).getJSONObject("members").put(login, new JSONArray(Arrays.asList(rights)));
		}
	}

	/** The account record (password, name, rights, moderator, quota, profile fields, _trusts). */
	public JSONObject account(String login) {
		return store.accounts.get(login);
	}

	/** The group record (name, tutor, quota, forum_quota, join_rights, members). */
	public JSONObject group(String login) {
		return store.groups.get(login);
	}

	/** Entries of a space: module "files", "board", "forum", "notes" and owner login; mail: "mail", "login:folder". */
	public List<JSONObject> entries(String module, String owner) {
		synchronized (store) {
			return store.list(module + ":" + owner);
		}
	}

	public List<JSONObject> quickMessages() {
		return store.messages;
	}

	/** A quick message as from's client sends it; with a file name, the bytes go along as from's session file. */
	public JSONObject sendQuickMessage(String from, String to, String text, String fileName, byte[] data) throws JSONException {
		synchronized (store) {
			return store.quickMessage(from, to, text, fileName == null ? null : store.newSessionFile(from, fileName, data).getString("id"));
		}
	}

	/** Changes the course this server serves (app.json) as its author would: each from becomes to. */
	public void editCourse(String from, String to) {
		courseEdits.put(from, to);
	}

	private String appJson(String host) {
		String json = Course.appJson(host);
		for (Map.Entry<String, String> edit : courseEdits.entrySet()) {
			json = json.replace(edit.getKey(), edit.getValue());
		}
		return json;
	}

	/** Courselet progress of user on the owner's courselet, or null. */
	public JSONObject progress(String user, String owner, String courseletId) {
		return store.progress.get(user + "|" + owner + "|" + courseletId);
	}

	// HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
			host = host != null ? host : "localhost" + (getPort() == 443 ? "" : ":" + getPort());
			byte[] body = x.getRequestBody().readAllBytes();
			boolean post = x.getRequestMethod().equals("POST");
			if (post && path.equals("/hostrequest")) {
				boolean known;
				synchronized (store) {
					known = store.accounts.containsKey(form(body).get("login"));
				}
				send(x, 200, "text/xml", "<?xml version=\"1.0\"?><result>"
						+ (known ? "<host>" + host + "</host>" : "<error>login not found</error>") + "</result>");
			} else if (post && path.equals("/jsonrpc.php")) {
				JSONArray answer;
				try {
					answer = rpc.batch(new JSONArray(new String(body, StandardCharsets.UTF_8)), host);
				} catch (JSONException e) {
					answer = new JSONArray().put(new JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
							.put("error", new JSONObject().put("code", -32700).put("message", "parse error")));
				}
				send(x, 200, "application/json; charset=utf-8", answer.toString());
			} else if (post && path.startsWith("/upload/")) {
				synchronized (store) {
					JSONObject file = store.uploads.get(path.substring(8));
					if (file == null) {
						send(x, 404, "text/plain", "unknown upload");
						return;
					}
					file.put("_data", body).put("size", body.length);
				}
				send(x, 200, "text/plain", "OK");
			} else if (path.startsWith("/download/")) {
				JSONObject file;
				synchronized (store) {
					file = store.downloads.get(path.substring(10).replaceAll("/.*", ""));
				}
				if (file == null) {
					send(x, 404, "text/plain", "unknown download");
				} else {
					download(x, file.optString("name"), (byte[]) file.opt("_data"));
				}
			} else if (path.equals("/shared/js/app.json")) {
				send(x, 200, "application/json; charset=utf-8", appJson(host));
			} else if (path.equals("/shared/js/app.json.md5.txt")) {
				send(x, 200, "text/plain", Course.md5(appJson(host).getBytes(StandardCharsets.UTF_8)));
			} else if (path.matches("/courselets/[^/]+\\.zip") && Course.ZIPS.containsKey(path.substring(12, path.length() - 4))) {
				download(x, path.substring(12), Course.ZIPS.get(path.substring(12, path.length() - 4)));
			} else if (path.equals("/autologin")) {
				autologin(x, x.getRequestURI().getRawQuery());
			} else if (post && path.equals("/register")) {
				Map<String, String> f = form(body);
				String login = f.getOrDefault("login", "").contains("@") ? f.get("login") : f.getOrDefault("login", "") + "@portal.example";
				synchronized (store) {
					if (f.getOrDefault("password", "").isEmpty() || store.accounts.containsKey(login)) {
						page(x, 400, "Registrierung", "<p>Zugang nicht angelegt: Name vergeben oder Passwort leer.</p>");
						return;
					}
					addAccount(login, f.get("password"), f.getOrDefault("name", login), "messenger", "notes", "mail", "files");
				}
				x.getResponseHeaders().add("Location", "/registrierung-app-finished.html?login=" + URLEncoder.encode(login, StandardCharsets.UTF_8));
				send(x, 302, "text/plain", "");
			} else {
				staticPage(x, path);
			}
		} catch (JSONException | RuntimeException e) {
			send(x, 500, "text/plain", String.valueOf(e));
		} finally {
			x.close();
		}
	}

	private void staticPage(HttpExchange x, String path) throws IOException {
		switch (path) {
			case "/news.html":
				page(x, 200, "Neuigkeiten", "<h2>Neuer Kurs: Lektion 1</h2><p>Die erste Lektion steht bereit.</p>"
						+ "<h2>Wartung</h2><p>Am Sonntag ist das Portal kurz nicht erreichbar.</p>");
				return;
			case "/dataprotect.html":
				page(x, 200, "Datenschutz", "<p>Dieser Server ist ein Stand-in für Tests. Er speichert Zugänge, Nachrichten, "
						+ "Dateien und Lernergebnisse nur im Arbeitsspeicher und gibt nichts weiter.</p>");
				return;
			case "/password.html":
				page(x, 200, "Passwort vergessen", "<p>Bitte wende dich an deine Kursleitung, um ein neues Passwort zu bekommen.</p>");
				return;
			case "/register.html":
				page(x, 200, "Registrieren", "<form method=\"post\" action=\"/register\"><p>Benutzername <input name=\"login\"></p>"
						+ "<p>Name <input name=\"name\"></p><p>Passwort <input type=\"password\" name=\"password\"></p>"
						+ "<p><button type=\"submit\">Registrieren</button></p></form>");
				return;
			case "/registrierung-app-finished.html":
				page(x, 200, "Registriert", "<p>Dein Zugang ist angelegt.</p>");
				return;
		}
		if (path.equals("/") || path.endsWith(".php")) {
			String cookie = x.getRequestHeaders().getFirst("Cookie"), login;
			synchronized (store) {
				login = cookie == null ? null : store.webSessions.get(cookie.replaceAll(".*standin_web=([0-9a-f]+).*", "$1"));
			}
			page(x, 200, "Portal", "<p>Seite " + path + "</p><p>" + (login == null ? "Nicht angemeldet." : "Angemeldet als "
					+ store.name(login) + " (" + login + ").") + "</p>");
		} else {
			send(x, 404, "text/plain", "not found: " + path);
		}
	}

	/** One-time autologin URL: logs the browser in with a cookie and redirects to the target path. */
	private void autologin(HttpExchange x, String query) throws IOException {
		JSONObject login;
		synchronized (store) {
			login = query == null ? null : store.autologins.remove(query.replaceAll(".*token=([0-9a-f]+).*", "$1"));
			if (login != null) {
				String cookie = Store.token();
				store.webSessions.put(cookie, login.optString("login"));
				x.getResponseHeaders().add("Set-Cookie", "standin_web=" + cookie + "; Path=/; Secure; HttpOnly");
			}
		}
		if (login == null) {
			page(x, 403, "Portal", "<p>Der Link ist ungültig oder schon benutzt.</p>");
			return;
		}
		x.getResponseHeaders().add("Location", "/" + login.optString("target").replaceFirst("^/", ""));
		send(x, 302, "text/plain", "");
	}

	/** Bytes with Range support: "bytes=N-", "bytes=N-M" and "bytes=-N" give 206. */
	private static void download(HttpExchange x, String name, byte[] data) throws IOException {
		String range = x.getRequestHeaders().getFirst("Range");
		String type = URLConnection.guessContentTypeFromName(name);
		x.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
		x.getResponseHeaders().add("Accept-Ranges", "bytes");
		x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		if (range == null || !range.matches("bytes=\\d*-\\d*")) {
			send(x, 200, null, data);
			return;
		}
		String[] bounds = range.substring(6).split("-", 2);
		int from = bounds[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
		int to = bounds[0].isEmpty() || bounds[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(bounds[1]));
		if (from > to) {
			x.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
			send(x, 416, null, new byte[0]);
			return;
		}
		x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(x, 206, null, Arrays.copyOfRange(data, from, to + 1));
	}

	private static void page(HttpExchange x, int status, String title, String body) throws IOException {
		send(x, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException {
		send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			x.getResponseHeaders().add("Content-Type", type);
		}
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			x.getResponseBody().write(body);
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}
}
