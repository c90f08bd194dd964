/*
 * Turns a server answer delivered in an Intent into a result that can be broadcast. handle first
 * scans the JSON array for an overall status and error and stores both in the intent, then picks a
 * subclass from EXTRA_OBJECT and runs handleResult. parseResponse walks each item and refreshes
 * the shared per-item fields (id, method, return value, focus) before calling handleReponseItem.
 * Subclasses override handleReponseItem to read their data into the intent or into local storage.
 * publishSuccess and publishError send that same intent through LocalBroadcastManager, so the
 * extras set during parsing reach the receivers.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an API response from server.
 *
 */
public class ApiResponse {
    /**
     * Shared with subclasses; action is copied from the intent in the constructor, and handle only
     * builds a subclass after checking that action is non-null, since subclasses call
     * action.equals.
     */
    protected Context context;
    protected String action;
    protected Intent intent;
    protected JSONArray responseArray;

    /**
     * Set by parseResponse for the item being handled; currentId keeps the last seen id when an
     * item has none.
     */
    protected String currentMethod = null;
    protected String currentReturn = null;
    protected int currentId = 0;
    protected String previousMethod = null;

    /**
     * Filled by set_focus items and never reset during a parse, so every item after a set_focus
     * sees its object and login.
     */
    protected String focus = null;
    protected String focusLogin = null;

    public ApiResponse(Context context, Intent intent, JSONArray responseArray) {
        this.context = context;
        this.intent = intent;
        this.action = intent.getAction();
        this.responseArray = responseArray;
    }

    /**
     * Creates an instance of response and parse the result from request.
     *
     * @param context Current application context
     * @param intent  Instance of intent
     * @return Instance of ApiResponse
     */
    public static ApiResponse handle(Context context, Intent intent) {
        String action = intent.getAction();
        JSONArray jsonArray = null;
        // result stays ERROR when neither extra is present or the body is not a JSON array;
        // jsonArray then also stays null.
        String result = "ERROR";

        if (intent.hasExtra("EXTRA_RESPONSE")) {
            String response = intent.getStringExtra("EXTRA_RESPONSE");
            // The responsible-host answer goes to UserResponse before any JSON parsing, and handle
            // returns null for it.
            if ("ACTION_GET_RESPONSIBLE_HOST".equals(action)) {
                UserResponse userResponse = new UserResponse(context, intent, null);
                userResponse.handleGetResponsibleHostAnswer();
                return null;
            }

            try {
                jsonArray = new JSONArray(response);
                // Status scan: result starts at OK and any other non-error return value replaces
                // it. The first ERROR or FATAL item, or the first item lacking a result object,
                // sets ERROR, stores an ApiError in EXTRA_ERROR and ends the loop by moving i to
                // the end. For example,
                // [{"result":{"return":"OK"}},{"result":{"return":"FATAL"}},{...}] gives ERROR
                // with the second item's error, and the third item is never read.
                result = "OK";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (item.has("result")) {
                        JSONObject res = item.getJSONObject("result");
                        if (res.has("return")) {
                            String ret = res.getString("return");
                            if (ret.equals("ERROR") || ret.equals("FATAL")) {
                                result = "ERROR";
                                intent.putExtra("EXTRA_ERROR", new ApiError(res));
                                i = jsonArray.length();
                            } else if(!ret.equals("OK")) {
                                result = ret;
                            }
                        }
                    } else {
                        result = "ERROR";
                        // Code -31999 is used when the item carries no error object to build the
                        // ApiError from.
                        ApiError apiError = new ApiError();
                        apiError.setErrorCode(-31999);
                        if (item.has("error")) {
                            apiError = new ApiError(item.getJSONObject("error"));
                        }
                        intent.putExtra("EXTRA_ERROR", apiError);
                        i = jsonArray.length();
                    }
                }
                intent.putExtra("EXTRA_RESULT", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(intent.hasExtra("EXTRA_RESULT")) {
            result = intent.getStringExtra("EXTRA_RESULT");
        }

        intent.putExtra("EXTRA_RESULT", result);
        String object = intent.getStringExtra("EXTRA_OBJECT");
        ApiResponse response = null;
        // Without an action or object type no handler can be chosen, so the error is broadcast
        // straight away.
        if (action == null || object == null) {
            publishError(context, intent);
            return null;
        }

        // An EXTRA_OBJECT value not listed here leaves response null: nothing is parsed or
        // broadcast and null is returned.
        switch (object) {
            case "OBJECT_BOARD":
                response = new BoardResponse(context, intent, jsonArray);
                break;
            case "OBJECT_COURSELET":
                response = new CourseletResponse(context, intent, jsonArray);
                break;
            case "OBJECT_NOTES":
                response = new NotesResponse(context, intent, jsonArray);
                break;
            case "OBJECT_FORUM":
                response = new ForumResponse(context, intent, jsonArray);
                break;
            case "OBJECT_USER":
                response = new UserResponse(context, intent, jsonArray);
                break;
            case "OBJECT_FILE":
                response = new FileResponse(context, intent, jsonArray);
                break;
            case "OBJECT_EMAIL":
                response = new EmailResponse(context, intent, jsonArray);
                break;
            case "OBJECT_DATASTORAGE":
                response = new DatastorageResponse(context, intent, jsonArray);
                break;
            case "OBJECT_MESSENGER":
                response = new MessengerResponse(context, intent, jsonArray);
                break;
        }

        // handleResult only parses; publishSuccess is not called here.
        if(response != null) {
            response.handleResult(action);
        }
        return response;
    }

    /**
     * Try to parse server response or handles action.
     *
     * @param action Given name of handle action.
     */
    public void handleResult(String action) {
        // A JSONException stops parsing at the failing item; intent extras, saved records and
        // fields written for earlier items remain.
        try {
            parseResponse();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends instance of intent to broadcast receivers.
     */
    public void publishSuccess() {
        // Sends the intent as it stands, so subclasses add their extras before calling this.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends instance of intent with ERROR to broadcast receivers.
     */
    protected void publishError() {
        // Overwrites any result stored by the scan in handle, so receivers see ERROR whatever the
        // server returned.
        intent.putExtra("EXTRA_RESULT", "ERROR");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends instance of intent with ERROR to broadcast receivers.
     */
    public static void publishError(Context context, Intent intent) {
        // Static form used by handle before any response instance exists.
        intent.putExtra("EXTRA_RESULT", "ERROR");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Try to parse response from server.
     *
     * @throws JSONException Error on parsing encode properties.
     */
    protected void parseResponse() throws JSONException {
        // Null when the intent carried no parsable body.
        if (responseArray == null) {
            return;
        }
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject response = responseArray.getJSONObject(i);

            // An item without an id keeps the previous item's id in currentId.
            if (response.has("id")) {
                currentId = response.getInt("id");
            }

            // Each item needs a result object here; one without it throws and ends parsing. handle
            // has already flagged such a batch as ERROR.
            JSONObject resultObject = response.getJSONObject("result");
            if (resultObject.has("method")) {
                currentMethod = resultObject.getString("method");
            } else {
                currentMethod = "";
            }

            // set_focus items record the focused object and user login for the items that follow.
            if (currentMethod.equals("set_focus")) {
                if (resultObject.has("object")) {
                    focus = resultObject.getString("object");
                }

                if (resultObject.has("user") && resultObject.getJSONObject("user").has("login")) {
                    focusLogin = resultObject.getJSONObject("user").getString("login");
                }
            }

            if (resultObject.has("return")) {
                currentReturn = resultObject.getString("return");
            } else {
                currentReturn = "";
            }

            // previousMethod is updated only after this call, so while it runs previousMethod
            // still names the prior item's method.
            handleReponseItem(resultObject);

            if (resultObject.has("method")) {
                previousMethod = resultObject.getString("method");
            } else {
                previousMethod = "";
            }
        }
    }

    /**
     * Handles the response item depending itemtype.
     *
     * @param resultObject Instance of JSONObject
     * @throws JSONException Error on parsing encode properties.
     */
    protected void handleReponseItem(JSONObject resultObject) throws JSONException {
        // get_information answers carrying a session_id store it in LoginStore; the overrides
        // shown call this first.
        if (currentMethod.equals("get_information") && resultObject.has("session_id")) {
            LoginStore.getInstance(context).setSessionId(resultObject.getString("session_id"));
        }
    }
}
