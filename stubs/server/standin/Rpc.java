/*
 * Stand-in for the platform's server, written for this project's tests and runs.
 * The JSON-RPC 2.0 dispatcher of /jsonrpc.php: one batch at a time, a session bound by set_session or
 * login, a focus (object, owner) set by set_focus, and the methods dispatched on the pair
 * (focus object, method). Rights come from the store; a missing one is refused with errno 102.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Rpc {
	static final int NO_SESSION = 100, DENIED = 102, NOT_FOUND = 103, SESSION_EXPIRED = 105, LOGIN_UNKNOWN = 107,
			LOGIN_WRONG = 108, QUOTA = 109, GROUP_UNKNOWN = 110, NO_METHOD = -32601, BAD_PARAMS = -32602;

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** The right a focus object needs; objects not named here need only a session. */
	private static final Map<String, String> RIGHT = new HashMap<>();

	static {
		String[] pairs = {"files", "files", "forum", "forum", "board", "board", "notes", "notes", "messenger", "messenger",
				"members", "members", "mailbox", "mail"};
		for (int i = 0; i < pairs.length; i += 2) {
			RIGHT.put(pairs[i], pairs[i + 1]);
		}
	}

	private static final String[][] FOLDERS = {{"inbox", "Inbox"}, {"sent", "Sent"}, {"drafts", "Drafts"}, {"trash", "Trash"}};

	/** State of one batch. */
	private static class Ctx {
		String host, session, user, object, owner;
		JSONArray rights;
	}

	private final Store s;

	Rpc(Store store) {
		s = store;
	}

	JSONArray batch(JSONArray calls, String host) throws JSONException {
		Ctx c = new Ctx();
		c.host = host;
		JSONArray out = new JSONArray();
		synchronized (s) {
			for (int i = 0; i < calls.length(); i++) {
				JSONObject call = calls.optJSONObject(i) != null ? calls.optJSONObject(i) : new JSONObject();
				String method = call.optString("method");
				JSONObject r = new JSONObject().put("method", method);
				try {
					JSONObject params = call.optJSONObject("params");
					call(c, method, params == null ? new JSONObject() : params, r);
					r.put("return", "OK");
				} catch (Fail f) {
					r.put("return", "ERROR").put("errno", f.code).put("error", f.getMessage());
				} catch (JSONException | RuntimeException e) {
					r.put("return", "ERROR").put("errno", BAD_PARAMS).put("error", String.valueOf(e));
				}
				out.put(new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id")).put("result", r));
			}
		}
		return out;
	}

	private void call(Ctx c, String m, JSONObject p, JSONObject r) throws JSONException {
		switch (m) {
			case "set_session":
				c.session = p.optString("session_id");
				c.user = s.sessions.get(c.session);
				c.object = null;
				if (c.user == null) {
					throw new Fail(SESSION_EXPIRED, "session expired");
				}
				return;
			case "login":
				login(c, p, r);
				return;
			case "get_nonce":
				String id = Store.token(), key = Store.token();
				s.nonces.put(id, key);
				r.put("nonce", new JSONObject().put("id", id).put("key", key));
				return;
		}
		if (c.user == null) {
			throw new Fail(NO_SESSION, "not logged in");
		}
		switch (m) {
			case "get_information":
				r.put("session_id", c.session);
				return;
			case "set_focus":
				focus(c, p, r);
				return;
			case "reload":
				s.userInfo(c.user, r);
				return;
			case "logout":
				s.sessions.remove(c.session);
				c.user = null;
				return;
		}
		JSONObject acc = s.accounts.get(c.user);
		String o = c.object == null ? "" : c.object;
		switch (o + "." + m) {
			// trusts, settings, profile, member
			case "trusts.register_master":
				String token = Store.token();
				Store.array(acc, "_trusts").put(new JSONObject().put("token", token)
						.put("application", p.optString("remote_application")).put("ident", p.optString("remote_ident")));
				r.put("trust", new JSONObject().put("token", token));
				return;
			case "trusts.change_password":
				acc.put("password", p.getString("password"));
				return;
			case "trusts.get_url_for_autologin":
				String t = Store.token();
				s.autologins.put(t, new JSONObject().put("login", c.user).put("target", p.optString("target_url_path")));
				r.put("url", "https://" + c.host + "/autologin?token=" + t);
				return;
			case "settings.register_service":
				Store.array(acc, "_services").put(p);
				return;
			case "settings.unregister_service":
				JSONArray services = Store.array(acc, "_services");
				for (int i = services.length() - 1; i >= 0; i--) {
					if (services.getJSONObject(i).optString("token").equals(p.optString("token"))) {
						services.remove(i);
					}
				}
				return;
			case "profile.get_profile":
				r.put("profile", s.profile(c.user));
				return;
			case "profile.set_profile":
				for (String k : Store.PROFILE) {
					if (p.has(k)) {
						acc.put(k.equals("fullname") ? "name" : k, p.optString(k));
					}
				}
				r.put("profile", s.profile(c.user));
				return;
			case "messenger.get_profile":
				need(c, 0);
				r.put("profile", s.profile(p.getString("login")));
				return;
			case "member.join":
				JSONObject group = s.groups.get(c.owner);
				if (group == null || !group.has("join_rights")) {
					throw new Fail(GROUP_UNKNOWN, "group not found");
				}
				group.getJSONObject("members").put(c.user, group.getJSONArray("join_rights"));
				if (group.has("tutor")) {
					acc.put("moderator", group.getString("tutor"));
				}
				return;
			default:
				module(c, o, m, p, r);
		}
	}

	private void login(Ctx c, JSONObject p, JSONObject r) throws JSONException {
		c.user = c.session = c.object = null;
		String login = p.optString("login");
		JSONObject acc = s.accounts.get(login);
		if (acc == null) {
			throw new Fail(LOGIN_UNKNOWN, "login not found");
		}
		if (p.has("password")) {
			if (!p.getString("password").equals(acc.optString("password", null))) {
				throw new Fail(LOGIN_WRONG, "wrong password");
			}
		} else {
			// As UserRequest computes it: lowercase hex SHA-1 of nonce key + salt + trust token. The token of a login
			// that MigrateDataActivity took over from the old app is the account's password.
			String key = s.nonces.remove(p.optString("nonce_id"));
			JSONArray trusts = acc.optJSONArray("_trusts");
			boolean ok = key != null && sha1(key + p.optString("salt") + acc.optString("password")).equals(p.optString("hash"));
			for (int i = 0; key != null && trusts != null && i < trusts.length(); i++) {
				ok |= sha1(key + p.optString("salt") + trusts.getJSONObject(i).getString("token")).equals(p.optString("hash"));
			}
			if (!ok) {
				throw new Fail(LOGIN_WRONG, "trust login failed");
			}
		}
		c.session = Store.token();
		c.user = login;
		s.sessions.put(c.session, login);
		s.userInfo(login, r);
	}

	private void focus(Ctx c, JSONObject p, JSONObject r) throws JSONException {
		c.object = p.optString("object", null);
		c.owner = p.optString("login", c.user);
		c.rights = s.rights(c.user, c.owner);
		// the app offers the messenger when one of the user's groups grants it, so she may use her own then
		if ("messenger".equals(c.object) && c.owner.equals(c.user) && !Store.has(c.rights, "messenger", 0)) {
			for (String g : s.groups.keySet()) {
				if (Store.has(s.rights(c.user, g), "messenger", 0)) {
					c.rights = new JSONArray().put("messenger");
				}
			}
		}
		r.put("object", c.object).put("user", s.role(c.owner, c.user));
		String right = RIGHT.get(c.object);
		if ((right != null && !Store.has(c.rights, right, 0)) || ("profile".equals(c.object) && !c.owner.equals(c.user))) {
			c.rights = null;
			throw new Fail(DENIED, "no right on " + c.object + " of " + c.owner);
		}
	}

	/** Checks the focus right at a level: 0 read, 1 write, 2 admin. */
	private void need(Ctx c, int level) {
		String right = RIGHT.get(c.object);
		if (!Store.has(c.rights, right, level)) {
			throw new Fail(DENIED, "no right " + right + (level == 0 ? "" : level == 1 ? "_write" : "_admin") + " on " + c.owner);
		}
	}

	private void module(Ctx c, String o, String m, JSONObject p, JSONObject r) throws JSONException {
		List<JSONObject> list = s.list(o + ":" + c.owner);
		JSONArray a = new JSONArray();
		switch (o + "." + m) {
			// files
			case "files.get_state":
				need(c, 0);
				r.put("quota", s.quota(c.owner, "quota", "files"));
				return;
			case "files.get_entries":
				need(c, 0);
				String folder = folder(list, p.optString("folder_id"));
				for (JSONObject e : list) {
					if (folder.equals(e.optString("folder_id"))) {
						a.put(entry(c, e));
					}
				}
				r.put("entries", a);
				return;
			case "files.add_folder":
				need(c, 1);
				JSONObject added = s.stamp(new JSONObject().put("id", s.newId()).put("type", "folder").put("name", p.optString("name"))
						.put("description", p.optString("description")).put("folder_id", folder(list, p.optString("folder_id"))), c.user, true);
				list.add(added);
				r.put("folder", entry(c, added));
				return;
			case "files.set_folder":
			case "files.set_file":
				need(c, 1);
				JSONObject e = Store.find(list, p.getString("id"));
				for (String k : new String[]{"name", "description"}) {
					if (p.has(k)) {
						e.put(k, p.getString(k));
					}
				}
				if (m.equals("set_file") && p.has("folder_id")) {
					e.put("folder_id", folder(list, p.getString("folder_id")));
				}
				r.put(m.equals("set_file") ? "file" : "folder", entry(c, s.stamp(e, c.user, false)));
				return;
			case "files.delete_file":
			case "files.delete_folder":
				need(c, 1);
				Store.removeTree(list, Store.find(list, p.getString("id")).getString("id"), "folder_id");
				return;
			case "files.get_file_download_url":
				need(c, 0);
				e = Store.find(list, p.getString("id"));
				r.put("file", entry(c, e).put("download_url", s.url(c.host, e)));
				return;
			case "files.export_session_file":
				need(c, 0);
				r.put("file", s.export(Store.find(list, p.getString("id")), c.user, c.host));
				return;
			case "files.import_session_file":
				need(c, 1);
				JSONObject sf = s.sessionFile(p.getString("id"), c.user);
				s.checkQuota(c.owner, "quota", "files", sf.optLong("size"));
				e = s.stamp(s.file(sf.optString("name"), (byte[]) sf.opt("_data")).put("folder_id", folder(list, p.optString("folder_id")))
						.put("description", p.optString("description")), c.user, true);
				list.add(e);
				r.put("file", entry(c, e));
				return;
			// session files
			case "session_files.get_file_upload_url":
				sf = s.newSessionFile(c.user, p.optString("name"), new byte[0]);
				String upload = Store.token();
				s.uploads.put(upload, sf);
				r.put("file", Store.pub(sf).put("upload_url", "https://" + c.host + "/upload/" + upload));
				return;
			// board and notes
			case "board.get_entries":
			case "notes.get_entries":
				need(c, 0);
				r.put("entries", Store.pub(new JSONArray(list)));
				return;
			case "board.add_entry":
			case "notes.add_entry":
				need(c, o.equals("board") ? 1 : 0);
				e = new JSONObject().put("id", s.newId());
				list.add(e);
				r.put("entry", Store.pub(edit(c, e, p, true)));
				return;
			case "board.set_entry":
			case "notes.set_entry":
				need(c, o.equals("board") ? 1 : 0);
				r.put("entry", Store.pub(edit(c, Store.find(list, p.optString("id")), p, false)));
				return;
			case "board.delete_entry":
			case "notes.delete_entry":
				need(c, o.equals("board") ? 1 : 0);
				list.remove(Store.find(list, p.getString("id")));
				return;
			// forum
			case "forum.get_state":
				need(c, 0);
				r.put("quota", s.quota(c.owner, "forum_quota", "forum"));
				return;
			case "forum.get_entries":
				need(c, 0);
				String parent = p.optString("parent_id").isEmpty() ? "0" : p.optString("parent_id");
				for (JSONObject f : list) {
					if (parent.equals(f.optString("parent_id"))) {
						a.put(forum(list, f));
					}
				}
				r.put("entries", a);
				return;
			case "forum.add_entry":
				need(c, 1);
				r.put("entry", forum(list, addForum(c.user, c.owner, p)));
				return;
			case "forum.delete_entry":
				need(c, 2);
				Store.removeTree(list, Store.find(list, p.getString("id")).getString("id"), "parent_id");
				return;
			case "forum.export_session_file":
				need(c, 0);
				for (JSONObject f : list) {
					for (int i = 0; i < f.getJSONArray("files").length(); i++) {
						a.put(f.getJSONArray("files").get(i));
					}
				}
				r.put("file", s.export(Store.find(Store.items(a), p.getString("file_id")), c.user, c.host));
				return;
			// mail
			case "mailbox.get_folders":
				need(c, 0);
				for (String[] f : FOLDERS) {
					a.put(new JSONObject().put("id", f[0]).put("name", f[1]).put("is_inbox", f[0].equals("inbox"))
							.put("is_sent", f[0].equals("sent")).put("is_drafts", f[0].equals("drafts")).put("is_trash", f[0].equals("trash")));
				}
				r.put("folders", a);
				return;
			case "mailbox.get_messages":
				need(c, 0);
				for (JSONObject mail : s.list("mail:" + c.user + ":" + p.getString("folder_id"))) {
					JSONObject header = Store.pub(mail);
					header.remove("body_plain");
					a.put(header);
				}
				r.put("messages", a);
				return;
			case "mailbox.read_message":
				need(c, 0);
				e = Store.find(s.list("mail:" + c.user + ":" + p.getString("folder_id")), p.getString("message_id"));
				r.put("message", Store.pub(e.put("is_unread", false)).put("folder_id", p.getString("folder_id")));
				return;
			case "mailbox.send_mail":
				need(c, 0);
				if (!s.accounts.containsKey(p.getString("to"))) {
					throw new Fail(NOT_FOUND, "no such recipient");
				}
				s.mail(c.user, p.getString("to"), p.optString("subject"), p.optString("body_plain"), new JSONArray());
				return;
			case "mailbox.export_session_file":
				need(c, 0);
				e = Store.find(s.list("mail:" + c.user + ":" + p.getString("folder_id")), p.getString("message_id"));
				r.put("file", s.export(Store.find(Store.items(e.getJSONArray("files")), p.getString("file_id")), c.user, c.host));
				return;
			// messenger
			case "messenger.send_quick_message":
			case "members.send_quick_message":
				need(c, o.equals("members") ? 1 : 0);
				String to = o.equals("members") ? c.owner : p.getString("login");
				if (!s.accounts.containsKey(to) && !s.groups.containsKey(to)) {
					throw new Fail(NOT_FOUND, "no such partner");
				}
				r.put("message", Store.pub(s.quickMessage(c.user, to, p.optString("text"), p.optString("import_session_file", null))));
				return;
			case "messenger.read_quick_messages":
			case "messenger.get_history":
				need(c, 0);
				boolean history = m.equals("get_history");
				for (JSONObject msg : s.messages) {
					boolean mine = msg.getJSONObject("from").getString("login").equals(c.user);
					boolean fresh = !mine && s.addressed(msg, c.user) && !Store.contains(msg.getJSONArray("_seen"), c.user);
					if (history ? (mine || s.addressed(msg, c.user)) && msg.getLong("id") >= p.optLong("start_id") : fresh) {
						if (fresh) {
							msg.getJSONArray("_seen").put(c.user);
						}
						JSONObject out = Store.pub(msg);
						if (msg.has("file")) {
							out.getJSONObject("file").put("download_url", s.url(c.host, msg.getJSONObject("file")));
						}
						a.put(out);
					}
				}
				r.put("messages", a);
				return;
			case "messenger.get_users":
				need(c, 0);
				Set<String> users = new LinkedHashSet<>();
				for (String g : s.groups.keySet()) {
					if (s.member(c.user, g)) {
						for (Iterator<String> i = s.groups.get(g).getJSONObject("members").keys(); i.hasNext(); ) {
							users.add(i.next());
						}
					}
				}
				for (JSONObject other : s.accounts.values()) {
					if (other.optString("login").equals(s.accounts.get(c.user).optString("moderator")) || c.user.equals(other.optString("moderator"))) {
						users.add(other.getString("login"));
					}
				}
				users.remove(c.user);
				for (String u : users) {
					a.put(s.person(u).put("is_online", s.sessions.containsValue(u) ? 1 : 0));
				}
				r.put("users", a);
				return;
			// courselets
			case "courselets.get_progress":
				for (Map.Entry<String, JSONObject> item : s.progress.entrySet()) {
					if (item.getKey().startsWith(c.user + "|")
							&& item.getValue().getJSONObject("connection").getJSONObject("modified").getLong("date") >= p.optLong("since")) {
						a.put(Store.pub(item.getValue()));
					}
				}
				r.put("courselets", a);
				return;
			case "courselets.get_results":
				JSONObject pages = progress(c, p.getString("id"), false).getJSONObject("_pages");
				for (Iterator<String> i = pages.keys(); i.hasNext(); ) {
					String page = i.next();
					a.put(new JSONObject().put("page_id", page).put("result", pages.get(page)));
				}
				r.put("courselet", new JSONObject().put("id", p.getString("id")).put("connection", new JSONObject().put("pages", a)));
				return;
			case "courselets.add_result":
			case "courselets.set_suspend_data":
			case "courselets.delete_results":
			case "courselets.add_bookmark":
			case "courselets.delete_bookmark":
				JSONObject item = progress(c, p.getString("id"), true), con = item.getJSONObject("connection");
				if (m.equals("set_suspend_data")) {
					con.put("suspend_data", p.optString("suspend_data"));
				} else if (m.equals("delete_results")) {
					item.put("_pages", new JSONObject());
					con.put("last_page_id", "").remove("suspend_data");
				} else if (m.contains("bookmark")) {
					con.put("is_bookmarked", m.equals("add_bookmark"));
				}
				addResult(item, m.equals("add_result") ? p : new JSONObject());
				con.put("modified", new JSONObject().put("date", Store.now()));
				return;
			default:
				throw new Fail(NO_METHOD, "unknown method " + m + " for focus " + o);
		}
	}

	/** A files entry as the user sees it. */
	private JSONObject entry(Ctx c, JSONObject e) throws JSONException {
		return Store.pub(e).put("readable", 1).put("writable", Store.has(c.rights, "files", 1) ? 1 : 0).put("sparse", 0)
				.put("mine", e.getJSONObject("created").getJSONObject("user").getString("login").equals(c.user) ? 1 : 0);
	}

	/** "" and "0" are the root; any other id must be a folder of the space. */
	private static String folder(List<JSONObject> list, String id) {
		if (id.isEmpty() || id.equals("0")) {
			return "0";
		}
		if (!"folder".equals(Store.find(list, id).optString("type"))) {
			throw new Fail(NOT_FOUND, "not a folder: " + id);
		}
		return id;
	}

	/** Sets title, text and (board) color of a board entry or note. */
	private JSONObject edit(Ctx c, JSONObject e, JSONObject p, boolean created) throws JSONException {
		e.put("title", p.optString("title")).put("text", p.optString("text"));
		if (c.object.equals("board")) {
			e.put("color", p.optInt("color"));
		}
		return s.stamp(e, c.user, created);
	}

	JSONObject addForum(String user, String group, JSONObject p) throws JSONException {
		List<JSONObject> list = s.list("forum:" + group);
		String parent = p.optString("parent_id").isEmpty() ? "0" : p.getString("parent_id");
		JSONObject e = s.stamp(new JSONObject().put("id", s.newId()).put("parent_id", parent).put("title", p.optString("title"))
				.put("text", p.optString("text")).put("icon", p.optInt("icon")).put("_notify_author", p.optInt("reply_notification_me") == 1)
				.put("level", parent.equals("0") ? 0 : Store.find(list, parent).getInt("level") + 1), user, true);
		JSONArray files = new JSONArray(), ids = p.optJSONArray("import_session_files");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject sf = s.sessionFile(ids.getString(i), user);
			files.put(s.file(sf.optString("name"), (byte[]) sf.opt("_data")));
		}
		s.checkQuota(group, "forum_quota", "forum", Store.size(e.put("files", files)));
		list.add(e);
		return e;
	}

	/** A forum entry with its direct children's count and most recent change. */
	private static JSONObject forum(List<JSONObject> list, JSONObject e) throws JSONException {
		JSONObject children = new JSONObject().put("count", 0);
		for (JSONObject child : list) {
			if (child.optString("parent_id").equals(e.getString("id"))) {
				children.put("count", children.getInt("count") + 1);
				if (!children.has("recent") || children.getJSONObject("recent").getLong("date") <= child.getJSONObject("modified").getLong("date")) {
					children.put("recent", child.getJSONObject("modified"));
				}
			}
		}
		return Store.pub(e).put("children", Store.pub(children));
	}

	private JSONObject progress(Ctx c, String id, boolean create) throws JSONException {
		String key = c.user + "|" + c.owner + "|" + id;
		JSONObject item = s.progress.get(key);
		if (item == null) {
			item = new JSONObject().put("id", id).put("user", new JSONObject().put("login", c.owner)).put("_pages", new JSONObject())
					.put("connection", new JSONObject().put("last_page_id", "").put("is_bookmarked", false).put("is_corrected", false)
							.put("is_conversation", false).put("is_unread", 0).put("modified", new JSONObject().put("date", Store.now())));
			addResult(item, new JSONObject());
			if (create) {
				s.progress.put(key, item);
			}
		}
		return item;
	}

	/** Stores a page result (when params carry a score) and sums the pages into connection.result. */
	private static void addResult(JSONObject item, JSONObject p) throws JSONException {
		JSONObject pages = item.getJSONObject("_pages"), con = item.getJSONObject("connection");
		if (p.has("page_id")) {
			con.put("last_page_id", p.getString("page_id"));
		}
		if (p.has("score")) {
			JSONObject page = pages.optJSONObject(p.getString("page_id"));
			int attempts = page == null ? 0 : page.getInt("attempts");
			pages.put(p.getString("page_id"), new JSONObject().put("score", p.getInt("score")).put("score_max", Math.max(1, p.getInt("score")))
					.put("time", p.optInt("time")).put("exists", true).put("attempts", attempts + 1));
		}
		int[] sum = new int[4];
		String[] keys = {"score", "score_max", "time", "attempts"};
		for (Iterator<String> i = pages.keys(); i.hasNext(); ) {
			JSONObject page = pages.getJSONObject(i.next());
			for (int k = 0; k < 4; k++) {
				sum[k] = k == 3 ? Math.max(sum[k], page.getInt(keys[k])) : sum[k] + page.getInt(keys[k]);
			}
		}
		JSONObject result = new JSONObject().put("is_started", pages.length() > 0 || con.has("suspend_data"))
				.put("is_completed", pages.length() >= Course.pageCount(item.getString("id"))).put("exists", pages.length() > 0);
		for (int k = 0; k < 4; k++) {
			result.put(keys[k], sum[k]);
		}
		con.put("result", result);
	}

	/** Fills the store with the data file's "seed": files, board entries, forum entries, notes, mails, quick messages. */
	void seed(JSONObject seed) throws JSONException {
		List<String> forumIds = new java.util.ArrayList<>();
		for (String kind : new String[]{"files", "board", "notes", "forum", "mail", "messages"}) {
			JSONArray a = seed.optJSONArray(kind);
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject d = a.getJSONObject(i);
				String owner = d.optString("owner"), by = d.optString("by", owner);
				JSONObject f = d.optJSONObject("file");
				byte[] bytes = (f != null ? f : d).optString("text").getBytes(StandardCharsets.UTF_8);
				List<JSONObject> list = s.list(kind + ":" + owner);
				if (kind.equals("files")) {
					String folder = "0";
					if (d.has("folder")) {
						list.add(s.stamp(new JSONObject().put("id", folder = s.newId()).put("type", "folder").put("name", d.getString("folder"))
								.put("description", "").put("folder_id", "0"), by, true));
					}
					list.add(s.stamp(s.file(d.getString("name"), bytes).put("folder_id", folder).put("description", ""), by, true));
				} else if (kind.equals("board") || kind.equals("notes")) {
					list.add(s.stamp(new JSONObject().put("id", s.newId()).put("title", d.optString("title")).put("text", d.optString("text"))
							.put("color", kind.equals("board") ? d.optInt("color") : null), by, true));
				} else if (kind.equals("forum")) {
					JSONObject p = new JSONObject().put("title", d.optString("title")).put("text", d.optString("text"))
							.put("parent_id", d.has("parent") ? forumIds.get(d.getInt("parent")) : "");
					if (f != null) {
						p.put("import_session_files", new JSONArray().put(s.newSessionFile(by, f.getString("name"), bytes).getString("id")));
					}
					forumIds.add(addForum(by, owner, p).getString("id"));
				} else if (kind.equals("mail")) {
					s.mail(d.getString("from"), d.getString("to"), d.optString("subject"), d.optString("body"),
							f == null ? new JSONArray() : new JSONArray().put(s.file(f.getString("name"), bytes)));
				} else {
					s.quickMessage(d.getString("from"), d.getString("to"), d.optString("text"), null);
				}
			}
		}
	}

	static String sha1(String text) {
		return Store.hex("SHA-1", text.getBytes(StandardCharsets.UTF_8));
	}
}
