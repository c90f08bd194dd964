/*
 * Builds a batch of JSON-RPC 2.0 calls and packs it, with an action name and optional extras, into
 * an Intent aimed at ApiService. Subclass factories set an action and append calls through the
 * protected add helpers, usually a set_session call first, then set_focus, then the method calls.
 * getObject supplies the object tag sent with the batch. start hands the intent either straight to
 * the service or to ApiHandler, while skipAndPublishSuccess broadcasts it locally with an OK
 * result and does not start the service. allActionsIntentFilter collects the ACTION_ constants by
 * reflection so that one receiver can listen for all of them.
 */
package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.ApiService;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.LoginStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one request batch. Subclass factory methods fill it, and it only meets a
 * Context when createIntent builds the intent.
 */
public class ApiRequest {

    // Broadcast Actions
    /* Auth */
    public static final String ACTION_GET_NONCE = "ACTION_GET_NONCE";
    /**
     * Each ACTION_ value equals its own field name. allActionsIntentFilter finds these constants
     * by the ACTION_ name prefix, so a new action only reaches that filter if its field name keeps
     * the prefix.
     */
    public static final String ACTION_LOGIN_PASSWORD = "ACTION_LOGIN_PASSWORD";
    public static final String ACTION_LOGIN_TOKEN = "ACTION_LOGIN_TOKEN";
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_VERIFY_SESSION = "ACTION_VERIFY_SESSION";
    public static final String ACTION_CREATE_TRUST = "ACTION_CREATE_TRUST";
    public static final String ACTION_GET_RESPONSIBLE_HOST = "ACTION_GET_RESPONSIBLE_HOST";
    public static final String ACTION_GET_URL_AUTOLOGIN = "ACTION_GET_URL_AUTOLOGIN";
    public static final String ACTION_GET_URL_AUTOLOGIN_INTERN = "ACTION_GET_URL_AUTOLOGIN_INTERN";
    public static final String ACTION_REGISTER_SERVICE = "ACTION_REGISTER_SERVICE";
    public static final String ACTION_RELOAD = "ACTION_RELOAD";

    /* User */
    public static final String ACTION_GET_MY_PROFILE = "ACTION_GET_MY_PROFILE";
    public static final String ACTION_SET_MY_PROFILE = "ACTION_SET_MY_PROFILE";
    public static final String ACTION_GET_PROFILE = "ACTION_GET_PROFILE";
    public static final String ACTION_CHANGE_PASSWORD = "ACTION_CHANGE_PASSWORD";
    public static final String ACTION_JOIN_GROUP = "ACTION_JOIN_GROUP";

    /* Messenger */
    public static final String ACTION_GET_MESSENGER_USERS = "ACTION_GET_MESSENGER_USERS";
    public static final String ACTION_GET_MESSENGER_HISTORY = "ACTION_GET_MESSENGER_HISTORY";
    public static final String ACTION_READ_QUICK_MESSAGES = "ACTION_READ_QUICK_MESSAGES";
    public static final String ACTION_SEND_QUICK_MESSAGE = "ACTION_SEND_QUICK_MESSAGE";

    /* Board */
    public static final String ACTION_GET_BOARD_ENTRIES = "ACTION_GET_BOARD_ENTRIES";
    public static final String ACTION_ADD_BOARD_ENTRY = "ACTION_ADD_BOARD_ENTRY";
    public static final String ACTION_SET_BOARD_ENTRY = "ACTION_SET_BOARD_ENTRY";
    public static final String ACTION_DELETE_BOARD_ENTRY = "ACTION_DELETE_BOARD_ENTRY";

    /* Email */
    public static final String ACTION_GET_EMAIL_FOLDERS = "ACTION_GET_EMAIL_FOLDERS";
    public static final String ACTION_GET_EMAILS = "ACTION_GET_EMAILS";
    public static final String ACTION_SEND_EMAIL = "ACTION_SEND_EMAIL";
    public static final String ACTION_READ_EMAIL = "ACTION_READ_EMAIL";

    /* Notes */
    public static final String ACTION_GET_NOTE_ENTRIES = "ACTION_GET_NOTE_ENTRIES";
    public static final String ACTION_ADD_NOTE_ENTRY = "ACTION_ADD_NOTE_ENTRY";
    public static final String ACTION_SET_NOTE_ENTRY = "ACTION_SET_NOTE_ENTRY";
    public static final String ACTION_DELETE_NOTE_ENTRY = "ACTION_DELETE_NOTE_ENTRY";

    /* Forum */
    public static final String ACTION_GET_QUOTA_FORUM = "ACTION_GET_QUOTA_FORUM";
    public static final String ACTION_GET_FORUM_ENTRIES = "ACTION_GET_FORUM_ENTRIES";
    public static final String ACTION_ADD_FORUM_ENTRY = "ACTION_ADD_FORUM_ENTRY";
    public static final String ACTION_EXPORT_SESSION_FILE_FORUM = "ACTION_EXPORT_SESSION_FILE_FORUM";
    public static final String ACTION_DELETE_FORUM_ENTRY = "ACTION_DELETE_FORUM_ENTRY";

    /* Datastorage */
    public static final String ACTION_GET_QUOTA_DATASTORAGE = "ACTION_GET_QUOTA_DATASTORAGE";
    public static final String ACTION_DATASTORAGE_GET_ENTRIES = "ACTION_DATASTORAGE_GET_ENTRIES";
    public static final String ACTION_DATASTORAGE_ADD_FOLDER = "ACTION_DATASTORAGE_ADD_FOLDER";
    public static final String ACTION_DATASTORAGE_SET_FOLDER = "ACTION_DATASTORAGE_SET_FOLDER";
    public static final String ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL = "ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL";
    public static final String ACTION_DATASTORAGE_ADD_FILE = "ACTION_DATASTORAGE_ADD_FILE";
    public static final String ACTION_DATASTORAGE_SET_FILE = "ACTION_DATASTORAGE_SET_FILE";
    public static final String ACTION_DATASTORAGE_APPEND_FILE = "ACTION_DATASTORAGE_APPEND_FILE";
    public static final String ACTION_DATASTORAGE_IMPORT_SESSION_FILE = "ACTION_DATASTORAGE_IMPORT_SESSION_FILE";
    public static final String ACTION_DATASTORAGE_EXPORT_SESSION_FILE = "ACTION_DATASTORAGE_EXPORT_SESSION_FILE";
    public static final String ACTION_EXPORT_SESSION_FILE_EMAIL = "ACTION_EXPORT_SESSION_FILE_EMAIL";
    public static final String ACTION_DATASTORAGE_DELETE_DATA = "ACTION_DATASTORAGE_DELETE_DATA";

    /* Courselets */
    public static final String ACTION_COURSELET_DELETE_BOOKMARK = "ACTION_COURSELET_DELETE_BOOKMARK";
    public static final String ACTION_COURSELET_ADD_BOOKMARK = "ACTION_COURSELET_ADD_BOOKMARK";
    public static final String ACTION_COURSELET_GET_PROGRESS = "ACTION_COURSELET_GET_PROGRESS";
    public static final String ACTION_COURSELET_GET_RESULTS = "ACTION_COURSELET_GET_RESULTS";
    public static final String ACTION_COURSELET_SET_SUSPEND_DATA = "ACTION_COURSELET_SET_SUSPEND_DATA";
    public static final String ACTION_COURSELET_ADD_RESULT = "ACTION_COURSELET_ADD_RESULT";
    public static final String ACTION_COURSELET_DELETE_RESULTS = "ACTION_COURSELET_DELETE_RESULTS";

    // File Actions
    public static final String ACTION_GET_FILE_UPLOAD_URL = "ACTION_GET_FILE_UPLOAD_URL";
    public static final String ACTION_UPLOAD_FILE = "ACTION_UPLOAD_FILE";
    public static final String ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE";

    // Extras
    public static final String EXTRA_REQUEST = "EXTRA_REQUEST";
    public static final String EXTRA_OBJECT = "EXTRA_OBJECT";
    public static final String EXTRA_STRING_VAR = "EXTRA_STRING_VAR";
    public static final String EXTRA_LONG_VAR = "EXTRA_LONG_VAR";
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    public static final String EXTRA_RESPONSE_PARCEL = "EXTRA_RESPONSE_PARCEL";

    /**
     * EXTRA_SOURCE_CLASS carries the simple class name stored by from, and EXTRA_RESULT is set to
     * "OK" by skipAndPublishSuccess.
     */
    public static final String EXTRA_SOURCE_CLASS = "EXTRA_SOURCE_CLASS";
    public static final String EXTRA_TARGET_URL = "EXTRA_TARGET_URL";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    // Services
    public static final String OBJECT_USER = "OBJECT_USER";
    public static final String OBJECT_MESSENGER = "OBJECT_MESSENGER";
    public static final String OBJECT_EMAIL = "OBJECT_EMAIL";
    public static final String OBJECT_FORUM = "OBJECT_FORUM";
    public static final String OBJECT_NOTES = "OBJECT_NOTES";
    public static final String OBJECT_BOARD = "OBJECT_BOARD";
    public static final String OBJECT_DATASTORAGE = "OBJECT_DATASTORAGE";
    public static final String OBJECT_FILE = "OBJECT_FILE";
    public static final String OBJECT_COURSELET = "OBJECT_COURSELET";

    /**
     * A fixed id for the get_information call, outside the position-based numbering that
     * addRequest(method, params) uses. Those ids count 1, 2, 3 and so on, so only a batch that
     * reached 999 calls through that overload would repeat this id.
     */
    public static final int REQUEST_GET_INFORMATION_ID = 999;

    /**
     * Only static fields whose names start with ACTION_ are read, and f.get(null) works because
     * static fields need no instance. If a field cannot be accessed, the stack trace is printed
     * and that action is left out, while the rest of the filter is still built.
     */
    public static IntentFilter allActionsIntentFilter() {
        Field[] fields = ApiRequest.class.getDeclaredFields();
        IntentFilter filter = new IntentFilter();
        for (Field f : fields) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("ACTION_")) {
                try {
                    filter.addAction((String) f.get(null));
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return filter;
    }


    /**
     * The calls in the order they were added; each addRequest appends one. setRequests replaces
     * the whole array, and BoardRequest uses it to drop a partly built batch.
     */
    protected JSONArray requests = new JSONArray();
    /**
     * Becomes the intent action in createIntent; it stays null until setAction is called.
     */
    protected String action;
    /**
     * When this is null, createIntent falls back to LoginStore.getUrlHostRequest() for the server
     * URL extra.
     */
    protected String serverUrl = null;
    /**
     * Optional extra values, each put on the intent only when non-null; for example, BoardRequest
     * stores the board's server id in extraString.
     */
    protected String extraString = null;
    protected Long extraLong = null;
    protected String extraSource = null;

    /**
     * The base class sends an empty tag, and each subclass overrides this to name its object. The
     * value goes into EXTRA_OBJECT.
     */
    String getObject() {
        return "";
    }

    public JSONArray getRequests() {
        return requests;
    }

    /**
     * While the messenger is in the foreground the service is started directly; otherwise the
     * intent goes through ApiHandler. If startService throws, the intent goes through ApiHandler
     * as well.
     */
    public void start(Context context) {
        // The intent is built once, so the fallback path sends the exact intent that startService
        // was given.
        final Intent intent = createIntent(context);
        if (MessengerDataLoader.isInForeground()) {
            try {
                context.startService(intent);
            } catch (Exception e) {
                ApiHandler.getInstance(context).requestIntent(intent);
            }
        } else {
            ApiHandler.getInstance(context).requestIntent(intent);
        }
    }

    /**
     * Builds the same intent that start would send, marks it with EXTRA_RESULT "OK" and sends it
     * through LocalBroadcastManager instead of ApiService, so local receivers for this action see
     * a success without the batch being sent.
     */
    public void skipAndPublishSuccess(Context context) {
        final Intent intent = createIntent(context);
        intent.putExtra(EXTRA_RESULT, "OK");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Keeps only the simple class name of the caller. Because it returns this, it can be chained,
     * for example BoardRequest.getEntriesRequest(groups).from(this).start(context).
     */
    public ApiRequest from(Object source) {
        this.extraSource = source.getClass().getSimpleName();
        return this;
    }

    /**
     * Takes a snapshot of the current state: the request array is serialized to a string here, so
     * calls added after this point are not in the returned intent.
     */
    protected Intent createIntent(Context context) {
        final Intent intent = new Intent(context, ApiService.class);
        intent.setAction(action);
        // An explicit serverUrl takes precedence, and otherwise the host from LoginStore is used.
        if (serverUrl != null) {
            intent.putExtra("EXTRA_SERVER_URL", serverUrl);
        }else {
            intent.putExtra("EXTRA_SERVER_URL", LoginStore.getUrlHostRequest());
        }
        intent.putExtra(ApiRequest.EXTRA_REQUEST, requests.toString());
        intent.putExtra(ApiRequest.EXTRA_OBJECT, getObject());

        // The optional extras are added only when set, so a receiver finds them missing instead of
        // holding a null.
        if (extraString != null) {
            intent.putExtra(ApiRequest.EXTRA_STRING_VAR, extraString);
        }
        if (extraLong != null) {
            intent.putExtra(ApiRequest.EXTRA_LONG_VAR, extraLong);
        }

        if (extraSource != null) {
            intent.putExtra(ApiRequest.EXTRA_SOURCE_CLASS, extraSource);
        }

        return intent;
    }

    /**
     * Builds one JSON-RPC 2.0 call object with a caller-chosen id and appends it to the batch. The
     * two-argument overload replaces a null params value with an empty object before calling this.
     */
    protected void addRequest(String method, int id, JSONObject params) throws JSONException {
        JSONObject call = new JSONObject();
        call.put("jsonrpc", "2.0");
        call.put("method", method);
        call.put("id", id);
        call.put("params", params);

        requests.put(call);
    }

    protected void addRequest(String method, JSONObject params) throws JSONException {
        // Each id is the call's 1-based position in the batch. For example, set_session gets 1,
        // set_focus gets 2 and get_entries gets 3.
        addRequest(method, requests.length() + 1, params == null ? new JSONObject() : params);
    }

    /**
     * Sends the stored static session id. The factories in this package add this call before any
     * other call.
     */
    protected void addSetSessionRequest() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("session_id", LoginStore.getStaticSessionId());
        addRequest("set_session", params);
    }

    protected void addSetFocusRequest(String objectName) throws JSONException {
        addSetFocusRequest(objectName, null);
    }

    /**
     * Leaves out a key whose value is null. For example, addSetFocusRequest("courselets") sends
     * only {"object":"courselets"}, while the board factories also send "login".
     */
    protected void addSetFocusRequest(String objectName, String login) throws JSONException {
        JSONObject params = new JSONObject();
        if (objectName != null) {
            params.put("object", objectName);
        }
        if (login != null) {
            params.put("login", login);
        }
        addRequest("set_focus", params);
    }

    /**
     * The argument order here is (id, method), the reverse of addRequest, and the id is sent as a
     * string.
     */
    protected void addIdRequest(String id, String method) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        addRequest(method, params);
    }

    protected void addExportSessionFileRequest(String id, String fileId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        // file_id is sent only for a non-null, non-empty value; otherwise the call carries only
        // "id".
        if (fileId != null && !"".equals(fileId)) {
            params.put("file_id", fileId);
        }
        addRequest("export_session_file", params);
    }

    /**
     * Uses the fixed REQUEST_GET_INFORMATION_ID and empty params instead of the position-based id.
     */
    protected void addGetInformationRequest() throws JSONException {
        addRequest("get_information", REQUEST_GET_INFORMATION_ID, new JSONObject());
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Replaces the batch without copying it. Subclasses use it to reset to an empty array when
     * building fails.
     */
    public void setRequests(JSONArray requests) {
        this.requests = requests;
    }
}
