/*
 * Builds the account-level API requests: password and nonce logins, trust creation, session
 * checks, logout, reload, autologin URLs, push-service registration, group joining, and profile
 * reads and writes. Most static factories create a UserRequest, set an action name and append
 * sub-requests in order; the session-based ones start with a session step and a focus step before
 * the actual operation. Private add* helpers each assemble the JSON options for one operation and
 * hand them to addRequest. Several factories read shared state from LoginStore at build time, such
 * as the current login and the Firebase token.
 */
package de.renvino.webweaver.api.requests;

import android.os.Build;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.utility.LoginStore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds requests for logging into an account or performing an action within an account.
 */
public class UserRequest extends ApiRequest {

    public static final String AUTOLOGIN_URL_CONFIRMATION = "bestaetigung-app.php";
    public static final String AUTOLOGIN_URL_MATERIALS = "/wws/materials.php";
    public static final String AUTOLOGIN_URL_TASKS = "/wws/105500.php";
    public static final String AUTOLOGIN_URL_WALL = "55.php";
    public static final String AUTOLOGIN_URL_BROWSER = "";

    /**
     * Appends no sub-requests: it only points serverUrl at the host-lookup URL from resources and
     * keeps the username in extraString.
     */
    public static UserRequest getResponsibleHostRequest(String username) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_RESPONSIBLE_HOST");
        request.serverUrl = WebWeaverApplication.getContext().getString(R.string.url_host_request);
        request.extraString = username;

        return request;
    }

    /**
     * Logs in with a password and asks for account information in the same batch; on a JSON
     * failure the batch is emptied, as in NotesRequest.
     */
    public static UserRequest loginRequest(String username, String password) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_LOGIN_PASSWORD");
        try {
            request.addLoginPasswordRequest(username, password);
            request.addGetInformationRequest();
        }
        catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Request for creating a new (trust) session with the source account (login+password).
     */
    public static UserRequest createTrustRequest(String sourceUsername, String sourcePassword) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_CREATE_TRUST");
        try {
            // In the same batch, register_master comes after the password login and the switch of
            // focus to trusts.
            request.addLoginPasswordRequest(sourceUsername, sourcePassword);
            request.addSetFocusRequest("trusts");
            request.addRegisterMasterRequest();

            // register firebase message service
            String token = LoginStore.getStaticInstance().getFirebaseToken();
            // Push registration is optional: without a stored token, the batch goes straight from
            // register_master to the information step.
            if (token != null) {
                request.addSetFocusRequest("settings");
                request.addRegisterFirebaseRequest(token, WebWeaverApplication.getContext().getPackageName());
            }

            request.addGetInformationRequest();
        }
        catch (JSONException e) {
            // Unlike loginRequest, a JSON failure here leaves in place any steps already appended.
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest loginTokenRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_NONCE");
        try {
            // Requests only a nonce and carries no session or focus step.
            request.addGetNonceRequest();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest loginNonceRequest(String nonceId, String password) {
        // Requires a current login in LoginStore, since its username and stored token are read
        // directly and feed the hashed login below.
        LoginStore.UserLogin login = LoginStore.getInstance(WebWeaverApplication.getContext()).getCurrentLogin();
        String username = login.username;
        String token = login.token;
        UserRequest request = new UserRequest();

        request.setAction("ACTION_LOGIN_TOKEN");
        try {
            // The password itself never enters the payload; addLoginNonceRequest sends only a
            // salted hash built from it.
            request.addLoginNonceRequest(username, token, nonceId, password);
            // register firebase message service
            String firebaseToken = LoginStore.getStaticInstance().getFirebaseToken();
            if (firebaseToken != null) {
                request.addSetFocusRequest("settings");
                request.addRegisterFirebaseRequest(firebaseToken, WebWeaverApplication.getContext().getPackageName());
            }

            request.addGetInformationRequest();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest changePasswordRequest(String username, String oldPassword, String newPassword) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_CHANGE_PASSWORD");
        try {
            // The old password is used in a login step first, then the new password is sent after
            // focusing on trusts.
            request.addLoginPasswordRequest(username, oldPassword);
            request.addSetFocusRequest("trusts");
            request.addChangePasswordRequest(newPassword);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest verifySessionRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_VERIFY_SESSION");
        try {
            request.addSetSessionRequest();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest logoutRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_LOGOUT");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("settings");
            // Push unregistration is queued before the logout step, while the session is still
            // set.
            request.addUnregisterFirebaseRequest();
            request.addRequest("logout", null);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest reloadRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_RELOAD");
        try {
            request.addSetSessionRequest();
            request.addRequest("reload", null);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest getUrlForAutologinRequest(String target_url_path, boolean inMaterials) {
        UserRequest request = new UserRequest();
        // inMaterials changes only the action name; the request body is the same either way.
        request.setAction(inMaterials ? "ACTION_GET_URL_AUTOLOGIN_INTERN" : "ACTION_GET_URL_AUTOLOGIN");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("trusts");
            request.addGetUrlForAutologinRequest(target_url_path);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest registerFirebaseRequest(String token, String application) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_REGISTER_SERVICE");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("settings");
            request.addRegisterFirebaseRequest(token, application);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest joinGroupRequest(String membership_id) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_JOIN_GROUP");
        try {
            request.addSetSessionRequest();
            // Focuses on the given membership id before the join step, which itself takes no
            // options.
            request.addSetFocusRequest("member", membership_id);
            request.addRequest("join", null);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest getMyProfileRequest() {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_GET_MY_PROFILE");
        try {
            request.addSetSessionRequest();
            // The profile focus is keyed by the current login string, and setMyProfileRequest uses
            // the same key.
            request.addSetFocusRequest("profile", LoginStore.getCurrentLoginString());
            request.addGetProfileRequest();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public static UserRequest setMyProfileRequest(JSONObject profile) {
        UserRequest request = new UserRequest();
        request.setAction("ACTION_SET_MY_PROFILE");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("profile", LoginStore.getCurrentLoginString());
            request.addRequest("set_profile", profile);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    private void  addLoginPasswordRequest(String username, String password) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("login", username);
        data.put("password", password);
        // get_miniature is also set in the nonce login, so both login variants ask for the same
        // extra.
        data.put("get_miniature", true);

        addRequest("login", data);
    }

    private void addRegisterMasterRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("remote_application", WebWeaverApplication.getContext().getString(R.string.remote_application));
        data.put("remote_title", WebWeaverApplication.getContext().getString(R.string.remote_title));
        // Identifies the device by manufacturer and model joined by a space, e.g. maker M and
        // model X1 give "M X1".
        data.put("remote_ident", Build.MANUFACTURER + " " + Build.MODEL);

        addRequest("register_master", data);
    }

    private void addGetNonceRequest() throws JSONException {
        addRequest("get_nonce", null);
    }

    private void addChangePasswordRequest(String password) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("password", password);

        addRequest("change_password", data);
    }

    private void addGetUrlForAutologinRequest(String target_url_path) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("enslave_session", true);
        data.put("disable_reception_of_quick_messages", true);
        data.put("disable_logout", true);
        data.put("ping_master", 1);
        // Only the language part of the default locale is sent, e.g. a German default locale
        // yields "de".
        data.put("locale", Locale.getDefault().getLanguage());
        // A null or empty path leaves target_url_path out entirely rather than sending an empty
        // value.
        if (target_url_path != null && !target_url_path.isEmpty()) {
            data.put("target_url_path", target_url_path);
        }

        addRequest("get_url_for_autologin", data);
    }

    private void addRegisterFirebaseRequest(String token, String application) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("service", "fcm");
        data.put("token", token);
        data.put("application", application);

        addRequest("register_service", data);
    }

    private void addUnregisterFirebaseRequest() throws JSONException {
        // Reads the stored token with no null check; if it is null, org.json's put leaves the
        // token key out of the payload.
        String token = LoginStore.getInstance(WebWeaverApplication.getContext()).getFirebaseToken();

        JSONObject data = new JSONObject();
        data.put("service", "fcm");
        data.put("token", token);

        addRequest("unregister_service", data);
    }

    private void addLoginNonceRequest(String username, String token, String nonce, String password) throws JSONException {
        // random salt of 8 to 12 alphanumeric characters
        final SecureRandom rand = new SecureRandom();
        // A draw of 3 from nextInt(5) gives an 11-character salt.
        final int saltLength = 8 + rand.nextInt(5);
        final String saltCharacters = "0123456789qwertyuiopasdfghjklzxcvbnmABCDEFGHIJKLMNOPQRSTUVWXYZ";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < saltLength; i++)
            sb.append(saltCharacters.charAt(rand.nextInt(saltCharacters.length())));

        // The order is password, salt, token; e.g. password p, salt abc12345 and token t hash the
        // string "pabc12345t".
        String tokenHashSeed = password + sb.toString() + token;
        String hash = sha1Hash(tokenHashSeed);

        JSONObject data = new JSONObject();
        data.put("application", WebWeaverApplication.getContext().getString(R.string.remote_application));
        data.put("hash", hash);
        // The salt is sent alongside the hash so the same seed can be rebuilt from the known
        // parts.
        data.put("salt", sb.toString());
        data.put("nonce_id", nonce);
        data.put("algorithm", "sha1");
        data.put("login", username);
        data.put("get_miniature", true);

        addRequest("login", data);
    }

    private void addGetProfileRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("export_image", 1);

        addRequest("get_profile", data);
    }

    private String sha1Hash(String toHash)
    {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            // The UTF-8 bytes are hashed, so a non-ASCII password contributes several bytes per
            // character.
            digest.update(toHash.getBytes("UTF-8"));
            hash = byteToHex(digest.digest());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding or algorithm failure yields an empty string, which then goes into the
            // login payload as the hash.
            return "";
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        return hash;
    }

    /**
     * A 20-byte SHA-1 digest becomes 40 lowercase hex characters; a null array gives an empty
     * string.
     */
    private static String byteToHex(byte[] bytes) {
        if (bytes == null)
            return "";

        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // %02x pads to two digits and prints the byte unsigned, e.g. 10 gives "0a" and -1
            // gives "ff".
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        // The formatter is closed only after its text has been taken out.
        formatter.close();

        return result;
    }

    @Override
    String getObject() {
        // Object identifier this subclass reports for every request it builds.
        return "OBJECT_USER";
    }

}
