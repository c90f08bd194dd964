/*
 * Runs API request intents through one shared handler. requestIntent gives each intent a UUID,
 * drops a repeat of the newest open action, and either starts it on a background task or parks it
 * in requestQueue until a host URL is known. Tasks report back through requestFinished, which
 * removes the open entry and publishes the result. On a session error it starts a re-login and
 * parks the intent; a later success re-sends the queue head with the fresh session id. The static
 * retry counter allows one re-login or RETRY per cycle, and the static methods schedule a periodic
 * message check guarded by runningBackground.
 */
package de.renvino.webweaver.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import de.renvino.webweaver.LoginActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.api.response.ApiResponse;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.api.tasks.HostRequestTask;
import de.renvino.webweaver.api.tasks.JsonApiTask;
import de.renvino.webweaver.api.tasks.UploadTask;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandler implements RequestInterface {

    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_SERVER_URL = "EXTRA_SERVER_URL";
    public static final String EXTRA_RESPONSE_CODE = "EXTRA_RESPONSE_CODE";
    public static final String RETURN_RESULT_OK = "OK";
    public static final String RETURN_RESULT_ERROR = "ERROR";
    public static final String RETURN_RESULT_FATAL = "FATAL";
    public static final String RETURN_RESULT_RETRY = "RETRY";
    public static final String RETURN_RESULT_RESUME = "RESUME";
    public static final String EXTRA_TARGET_PATH = "EXTRA_TARGET_PATH";
    private static final long TIME_INTERVAL = 5000L;
    private static final String TAG = "ApiHandler";
    private static final String EXTRA_UUID = "EXTRA_UUID";
    /**
     * Created lazily in getInstance and holding only the application context, so no Activity is
     * kept alive by it.
     */
    private static ApiHandler mInstance;
    private static boolean runningBackground = false;
    /**
     * Shared by all requests. It rises when a re-login starts or a RETRY is re-sent, and while it
     * is above 0 neither happens again. Only a result that is neither ERROR nor RETRY resets it to
     * 0.
     */
    public static int numberOfRetries = 0;
    /**
     * Intents started or queued but not yet finished, matched by EXTRA_UUID in requestFinished;
     * only the last entry's action is used to drop duplicates.
     */
    List<Intent> openRequests = new ArrayList<>();
    /**
     * Intents waiting for a host lookup or a session renewal. A successful result sends one of
     * them; an error that is not handled publishes all of them as errors.
     */
    List<Intent> requestQueue = new ArrayList<>();
    private Context context;

    private ApiHandler(Context context) {
        this.context = context;
    }

    public static ApiHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiHandler(context.getApplicationContext());
        }
        return mInstance;
    }

    public void requestIntent(Intent request) {

        if (request == null) {
            return;
        }

        // add uuid to intent
        request.putExtra(EXTRA_UUID, UUID.randomUUID().toString());

        // A new request whose action equals the newest open one is dropped without any reply. For
        // example, two ACTION_X in a row keep only the first, while ACTION_DOWNLOAD_FILE is always
        // accepted.
        if (openRequests.size() > 0 &&
                openRequests.get(openRequests.size() - 1).getAction().equals(request.getAction()) && !request.getAction().equals("ACTION_DOWNLOAD_FILE")) {
            return;
        }

        // Added before the host check, so parked requests also count as open.
        openRequests.add(request);

        // check send state and start request
        if (LoginStore.getUrlHostRequest() != null || "ACTION_GET_RESPONSIBLE_HOST".equals(request.getAction())) {
            // The host lookup itself has to bypass the check, or it could never run before a host
            // URL exists.
            startIntent(request);
        } else {
            final LoginStore.UserLogin currentLogin = LoginStore.getInstance(context).getCurrentLogin();

            if (currentLogin != null) {
                // The parked request is sent later from requestFinished, after a successful
                // result.
                UserRequest.getResponsibleHostRequest(currentLogin.username).start(context);
            } else {
                // Without a login the request fails at once, yet it is still added to the queue
                // below.
                ApiResponse.publishError(context, request);
            }

            requestQueue.add(request);
        }
    }

    private void startIntent(Intent request) {

        // A server URL set by the caller is kept; otherwise the resolved host is used.
        if (request.getStringExtra(EXTRA_SERVER_URL) == null)
            request.putExtra(EXTRA_SERVER_URL, LoginStore.getUrlHostRequest());

        String action = request.getAction();

        // Each task receives this handler as its callback, and all of them share the thread pool
        // executor, so several requests can run in parallel.
        if ("ACTION_DOWNLOAD_FILE".equals(action)) {
            new DownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if ("ACTION_UPLOAD_FILE".equals(action)) {
            new UploadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if ("ACTION_GET_RESPONSIBLE_HOST".equals(action)) {
            new HostRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            new JsonApiTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    @Override
    public void requestFinished(Intent intent) {

        // remove from open requests array
        for (int i = 0; i < openRequests.size(); i++) {
            // Matches by the UUID set in requestIntent; setting i to the size ends the loop after
            // the first match.
            if (openRequests.get(i).getStringExtra(EXTRA_UUID).equals(intent.getStringExtra(EXTRA_UUID))) {
                openRequests.remove(i);
                i = openRequests.size();
            }
        }

        ApiResponse response = ApiResponse.handle(context, intent);

        String result = intent.getStringExtra("EXTRA_RESULT");

        if (RETURN_RESULT_ERROR.equals(result)) {

            ApiError error = null;

            if (intent.hasExtra(EXTRA_ERROR)) {
                error = intent.getParcelableExtra(EXTRA_ERROR);
            }

            // A missing error extra becomes a default ApiError, so handleError never gets null.
            boolean handled = handleError(error == null ? new ApiError() : error, intent);

            // true means a login request was started; the failed intent goes to the back of the
            // queue and is re-sent after later successes.
            if (handled) {
                // end this cycle as session renewal was started
                ApiHandler.numberOfRetries += 1;
                requestQueue.add(intent);
            } else {
                // Without a pending login nothing would ever send the parked requests, so each one
                // is published as an error.
                if (requestQueue.size() > 0) {
                    for (int i = 0; i < requestQueue.size(); i++) {
                        ApiResponse.publishError(context, requestQueue.get(i));
                    }
                    requestQueue.clear();
                }
                ApiResponse.publishError(context, intent);
            }

        } else if (RETURN_RESULT_RETRY.equals(result)) {
            // Only one retry is allowed. Any later RETRY is published as an error.
            if (ApiHandler.numberOfRetries == 0) {
                ApiHandler.numberOfRetries += 1;
                startIntent(intent);
            } else {
                ApiResponse.publishError(context, intent);
            }
        } else {

            // Any other result (OK, FATAL, RESUME or none) ends the cycle. For example, the
            // counter set to 1 by a re-login returns to 0 once the login succeeds.
            ApiHandler.numberOfRetries = 0;

            if (response != null)
                response.publishSuccess();

            // Only one parked request is sent per success, so the queue drains as a chain of
            // results; a nonce result does not advance it.
            if (requestQueue.size() > 0 && !"ACTION_GET_NONCE".equals(intent.getAction())) {
                // replaceSessionId writes in the session id obtained while the request was
                // waiting.
                startIntent(replaceSessionId(requestQueue.get(0)));
                requestQueue.remove(0);
            }
        }
    }

    /**
     * Returns true only when it has started a login that will later release the queue. That needs
     * a connection, a not-logged-in error, a first attempt and an action other than a password
     * change. A token login is tried first, then a password login on the user's own device, then a
     * saved login when none is current. On a shared device it clears the stored logins, shows a
     * toast, opens LoginActivity and returns false.
     */
    public boolean handleError(ApiError error, Intent request) {

        if (NetworkUtility.isConnected(context) &&
                error.isNotLoggedIn() &&
                ApiHandler.numberOfRetries == 0 && !"ACTION_CHANGE_PASSWORD".equals(request.getAction())) {

            // release old sessionId
            LoginStore.getInstance(context).setSessionId("");

            final LoginStore.UserLogin currentLogin = LoginStore.getInstance(context).getCurrentLogin();

            if (currentLogin != null) {
                // Token login is chosen over the stored password whenever a token is present.
                if (currentLogin.token != null && !currentLogin.token.isEmpty()) {
                    UserRequest.loginTokenRequest().start(context);
                    return true;
                } else if (currentLogin.password != null && !currentLogin.password.isEmpty()) {

                    // only restart login with userpassword if this is user's own device
                    SavedData preferencesData = new SavedData(context);

                    if (preferencesData.getBoolean("ownDevice")) {
                        UserRequest.loginRequest(currentLogin.username, currentLogin.password).start(context);
                    } else {
                        // On a shared device the stored credentials are wiped and the user must
                        // log in by hand; returning false fails every parked request.
                        LoginStore.getInstance(context).removeAllLoginInformation();

                        Toast.makeText(context, Translator.getOptionalTranslation("error_session_expired", context.getString(R.string.error_session_expired)),
                                Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK is required because context is the application context, not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        return false;
                    }

                    return true;
                }
            } else {
                // With no current login, the saved login is made current and re-authenticated by
                // token.
                LoginStore.UserLogin saved = LoginStore.getInstance(context).getSavedLogin();

                if (saved != null) {
                    LoginStore.getInstance(context).setCurrentLogin(saved);
                    UserRequest.loginTokenRequest().start(context);

                    return true;
                }
            }
        }

        // Reached when no login was started, for example when offline or on a second failure.
        if (error.isLoginInvalid() && !"ACTION_CHANGE_PASSWORD".equals(request.getAction())) {
            LoginStore.getInstance(context).removeAllLoginInformation();
        }

        return false;
    }

    public static void setRunningBackground(boolean setting) {
        runningBackground = setting;
    }

    /**
     * runningBackground stops a second schedule while one is pending; each run clears the flag and
     * calls this again, so checks repeat as a chain until MessengerDataLoader reports the service
     * can stop.
     */
    public static void startMessageService(Context context) {
        if (!runningBackground && context != null) {
            // return, if service is not needed
            if (MessengerDataLoader.canServiceShutDown()) {
                stopMessageService(context);
                return;
            }

            runningBackground = true;

            // JobScheduler is only available from API 21; older devices use AlarmManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startJobScheduler(context);
            } else {
                startClassicService(context);
            }
        }
    }

    public static void stopMessageService(Context context) {
        runningBackground = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // cancelAll removes every job of this app, not only job id 1.
                scheduler.cancelAll();
            }
        } else {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // Same target class and request code 0 as in startClassicService, so this
                // PendingIntent matches the alarm and cancel removes it.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, ApiMessageService.class), 0);
                manager.cancel(pendingIntent);
            }
        }
    }

    private static void startJobScheduler(Context context) {
        // Android 5.0+
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed job id 1 means a new schedule replaces a pending job instead of adding one.
        JobInfo.Builder builder = new JobInfo.Builder(
                1,
                new ComponentName(
                        context.getPackageName(),
                        ApiJobService.class.getName()
                )
        );
        builder.setPersisted(true);
        // A one-shot job run 5 to 10 seconds later; the repetition comes from ApiJobService
        // calling startMessageService again.
        builder.setMinimumLatency(TIME_INTERVAL);
        builder.setOverrideDeadline(TIME_INTERVAL * 2);

        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

    private static void startClassicService(Context context) {
        PendingIntent messageCheckIntent = PendingIntent.getService(context, 0, new Intent(context, ApiMessageService.class), 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (manager != null) {
            Calendar calendar = Calendar.getInstance();

            manager.cancel(messageCheckIntent);
            // RTC does not wake the device. The first run comes about 5 s from now, then inexactly
            // every 5 s.
            manager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + TIME_INTERVAL, TIME_INTERVAL, messageCheckIntent);
        }
    }

    /**
     * Finds the first call whose method is set_session, puts the current static session id into
     * its params, and stores the rebuilt array back in EXTRA_REQUEST. For example,
     * [{"method":"set_session","params":{"session_id":"old"}},{"method":"x"}] gets the current id
     * in its first entry. Unparsable JSON or no such call returns the intent unchanged.
     */
    private Intent replaceSessionId(Intent intent) {
        String jsonString = intent.getStringExtra("EXTRA_REQUEST");

        try {
            JSONArray array = new JSONArray(jsonString);

            for (int i = 0; i < array.length(); i++) {
                JSONObject call = array.getJSONObject(i);

                if (call.has("method") && call.getString("method").equals("set_session")) {

                    // put current session id
                    JSONObject params = call.getJSONObject("params");
                    params.put("session_id", LoginStore.getStaticSessionId());
                    call.put("params", params);

                    // rebuild array with the updated entry
                    JSONArray newArray = new JSONArray();

                    // Copies the entries before and after i around the updated call, so the order
                    // of calls stays the same.
                    for (int j = 0; j < i; j++) {
                        newArray.put(array.getJSONObject(j));
                    }

                    newArray.put(call);

                    for (int j = i + 1; j < array.length(); j++) {
                        newArray.put(array.getJSONObject(j));
                    }

                    intent.putExtra("EXTRA_REQUEST", newArray.toString());

                    return intent;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return intent;
    }

}
