/*
 * Acts as the launch screen: it runs one-time data migrations, records share and notification
 * intents, then decides between restoring a login and showing the login flow. onResume calls
 * start, which either sends a token-login or session-verify request or waits on a background
 * thread before calling openLogin. The results come back through mApiReceiver, which is registered
 * only between onStart and onStop: a handled success leads to openNextScreen, and any failure
 * leads to openLogin. SharedData carries the share and notification state from onCreate to
 * openNextScreen, and the static savedData set in onCreate backs the device-ownership dialog.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import java.util.Locale;

public class StartAppActivity extends StartBaseActivity {

    /**
     * Static so other screens can read it; only onCreate sets it, to true, and only for one
     * package name, so once set it stays true for the rest of the process.
     */
    public static boolean OPEN_INFO_EXTERNALLY = false;
    /**
     * Splash delay in seconds; ShowImageThread multiplies it by 1000, so 2 gives a 2000 ms sleep.
     */
    private final long LOGO_TIME = 2L;
    public static boolean hasShownUpdateInfo = false;
    /**
     * Replaced in every onCreate from the application context; openLogin and its dialog callbacks
     * read it, so they rely on onCreate having run past the migration check.
     */
    private static SavedData savedData;

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when never stored. This local copy is not refreshed after the stores
        // below, so a fresh install with no legacy preferences stores 2 in the first block and
        // still runs the second block with the value 0.
        int migrateVersion = KeyValueStorage.getIntSetting(this, "KEY_MIGRATE_VERSION", 0);

        if (migrateVersion < 1) {
            SharedPreferences dataPrefs = getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE);
            SharedPreferences contentPrefs = getSharedPreferences(CourseletLoader.class.getSimpleName(), Context.MODE_PRIVATE);

            // Either legacy key means old data exists, so MigrateDataActivity takes over and this
            // activity finishes before the layout, receivers or intent handling are set up.
            if (dataPrefs.contains("globalSettings") || contentPrefs.contains("last_sync")) {
                Intent intent = new Intent(this, MigrateDataActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                // With nothing to migrate, the version jumps straight to 2.
                KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
            }
        }

        if (migrateVersion < 2) {
            // mark own messages without error as delivered
            DataSource.exec("UPDATE " + Message.class.getSimpleName() +
                    " SET delivered = 1 WHERE fromMe = 1 AND (errorText = '' OR errorText IS NULL)");
            // Stored after the UPDATE, so the statement runs again on a later start only if this
            // store never happened.
            KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 2);
        }

        setContentView(R.layout.activity_start_app);
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver, new IntentFilter("language-changed"));

        // open info page instead of blog in external browser
        if (getPackageName().equals("de.renvino.webweaverlizzynet")) {
            OPEN_INFO_EXTERNALLY = true;
        }

        savedData = new SavedData(getApplicationContext());

        // set device locale
        SharedPreferences prefs = getSharedPreferences(WebWeaverApplication.class.getSimpleName(), Context.MODE_PRIVATE);
        // Saves the language code of the current default locale, for example "de", on every
        // launch, overwriting the previous value.
        prefs.edit().putString("deviceLocale", Locale.getDefault().getLanguage()).apply();

        Intent intent = getIntent();

        // open specific screen depending on notification action
        if (intent.hasExtra("EXTRA_NOTIFICATION_ACTION")) {
            // Only a present extra overwrites the shared action; the default 0 is what
            // openNextScreen treats as no action.
            SharedData.setNotificationAction(intent.getIntExtra("EXTRA_NOTIFICATION_ACTION", 0));
        }

        String action = intent.getAction();
        String type = intent.getType();

        // A share needs both a send action and a MIME type; otherwise the flag is cleared, so a
        // share from an earlier launch does not redirect openNextScreen.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && type != null) {

            // set flag for loading datastorage activity
            SharedData.setDataReceived(true);
            // The shared content is handed over here while the intent is at hand; openNextScreen
            // later checks only the flag.
            UploadHelper.handleSendIntent(intent, this);

            invalidateOptionsMenu();

        } else {
            SharedData.setDataReceived(false);
        }

        // Animation überschreiben
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Registered in onStart, so API results arriving while stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only these four API actions reach mApiReceiver; success is acted on just for session
        // verification and token login, while a failure of any of them leads to openLogin.
        IntentFilter apiLocalFilter = new IntentFilter();
        apiLocalFilter.addAction("ACTION_GET_NONCE");
        apiLocalFilter.addAction("ACTION_LOGIN_TOKEN");
        apiLocalFilter.addAction("ACTION_GET_RESPONSIBLE_HOST");
        apiLocalFilter.addAction("ACTION_VERIFY_SESSION");

        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, apiLocalFilter);
    }

    // method to start first main activity depending on the previous start status
    public void openNextScreen() {
        // If there are documents shared and not already in the storage,
        // then show the loaded activity first.
        if (SharedData.isDataReceived()) {
            Log.i("openNextScreen", "datastorage");
            // The menu is started first without animation, so DataStorageActivity, started right
            // after, opens above it.
            startMenu(false);
            Intent intent = new Intent(getApplicationContext(), DataStorageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (SharedData.getNotificationAction() > 0) {
            startMenu(false);

            int notificationAction = SharedData.getNotificationAction();
            // Action 1 only logs and keeps the non-animated menu started above; 5 opens the
            // messenger over it; any other positive value starts the menu a second time, now
            // animated.
            switch (notificationAction) {
                case 1:
                    Log.i("openNextScreen", "email");
                    break;
                case 5:
                    Log.i("openNextScreen", "messenger");
                    Intent messengerIntent = new Intent(getApplicationContext(), MessengerActivity.class);
                    messengerIntent.putExtra("from_login", true);
                    messengerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    messengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(messengerIntent);
                    break;
                default:
                    Log.i("openNextScreen", "status");
                    startMenu(true);
                    break;
            }

            // reset notification action
            SharedData.setNotificationAction(0);
        } else {
            Log.i("openNextScreen", "menu");
            startMenu(true);
        }

        // Runs after every branch, so the launch screen is removed once navigation has started.
        finish();
    }

    /**
     * Opens FunctionOverviewActivity marked as coming from login, clearing any activities above an
     * existing instance and running it in a new task if needed.
     */
    public void startMenu(boolean animated) {
        Intent menuIntent = new Intent(getApplicationContext(), FunctionOverviewActivity.class);
        menuIntent.putExtra("from_login", true);
        if (!animated) {
            // setFlags replaces all flags, so it has to come before the addFlags calls below or it
            // would drop CLEAR_TOP and NEW_TASK.
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(menuIntent);
    }


    public void openLogin() {
        // Once ownDeviceDefined is true, login opens directly; otherwise the user is asked whether
        // the device is personal or shared, with translated texts that fall back to string
        // resources.
        if (savedData.getBoolean("ownDeviceDefined")) {
            Intent intent = new Intent(getApplicationContext(),
                    LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            String personalDeviceTitle = Translator.getOptionalTranslation("start_personal_device_title",
                    getString(R.string.activity_settings_own_device));
            String personalDeviceMessage = Translator.getOptionalTranslation("start_personal_device_message",
                    getString(R.string.activity_settings_question_message));
            String personalDeviceOwn = Translator.getOptionalTranslation("start_personal_device_button_personal",
                    getString(R.string.activity_settings_own_device));
            String personalDeviceShared = Translator.getOptionalTranslation("start_personal_device_button_shared",
                    getString(R.string.activity_settings_shared_device));

            // The dialog cannot be cancelled, so the user must pick a button; each button stores
            // ownDevice with the matching pushEnabled value and re-enters openLogin, which checks
            // ownDeviceDefined again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(personalDeviceTitle)
                    .setMessage(personalDeviceMessage)
                    .setCancelable(false)
                    .setPositiveButton(personalDeviceOwn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set device ownership and store it.
                            savedData.setBoolean("ownDevice", true);
                            savedData.setBoolean("pushEnabled", true);

                            openLogin();
                        }
                    })
                    .setNeutralButton(personalDeviceShared, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set device ownership and store it.
                            savedData.setBoolean("ownDevice", false);
                            savedData.setBoolean("pushEnabled", false);

                            openLogin();
                        }
                    });

            try {
                // show throws BadTokenException when the activity's window token is no longer
                // valid; then only the trace is printed and no further screen is opened.
                builder.create().show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so start is called again each time the activity returns to the
        // foreground; in debug mode the dialog holds it back until a button is pressed.
        super.onResume();

        // Should the debug warning be displayed?
        if (DebugHelper.isActive) {
            new AlertDialog.Builder(this).setTitle("Debug-Version").setMessage(
                    "This version collects all network traffic " +
                            "processed by the app to detect errors " +
                            "in the communication between server " +
                            "and app. You can send us the collected " +
                            "data by email using the menu item " +
                            "\"Send data\". The data is not " +
                            "encrypted and contains personal " +
                            "information about your account an " +
                            "especially your learning results. " +
                            "Your data will be analysed only for " +
                            "debugging purpose and after that it " +
                            "will be deleted.")
                    .setPositiveButton(Translator.getTranslation("alert_ok"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    start();
                                }
                            })
                    .setNegativeButton(
                            Translator.getTranslation("alert_cancel"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Cancel turns debug mode off for the rest of the process, so
                                    // later resumes skip this dialog, and the start still
                                    // continues.
                                    DebugHelper.isActive = false;
                                    start();
                                }
                            }).setCancelable(false).create().show();
        } else {
            start();
        }
    }

    /**
     * Picks the startup path: a saved login becomes current and is refreshed by a token request
     * when online, a non-empty session id with a current login is checked by a session request,
     * and otherwise the splash delay runs; request results arrive in mApiReceiver.
     */
    public void start() {
        // Is there a saved login?
        if (LoginStore.getInstance(this).getSavedLogin() != null) {
            // Set login as current.
            LoginStore.getInstance(this).setCurrentLogin(LoginStore.getInstance(this).getSavedLogin());

            // Am I connected to the Internet?
            if (NetworkUtility.isConnected(getApplicationContext())) {
                // Perform a login with the saved data.
                UserRequest.loginTokenRequest().start(this);
            } else {
                // no connection, just open login
                openLogin();
            }
        } else if (!"".equals(LoginStore.getInstance(this).getSessionId()) && LoginStore.getInstance(this).getCurrentLogin() != null) {
            // get session data
            UserRequest.verifySessionRequest().start(this);

        } else {
            // With no saved login and no usable session, the splash stays up for LOGO_TIME before
            // the login flow.
            ShowImageThread showImageThread = new ShowImageThread();
            showImageThread.start();
        }
    }

    /**
     * Sleeps off the UI thread so the splash stays visible, then posts openLogin back to the UI
     * thread, because it starts activities and shows dialogs.
     */
    private class ShowImageThread extends Thread {

        @Override
        public void run() {
            // Timeout for the start screen.
            try {
                sleep(LOGO_TIME * 1000);
            } catch (Exception e) {
                // An interrupted sleep is only logged; openLogin still runs, just earlier.
                Log.e(StartAppActivity.class.getName(), e.getMessage());
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    openLogin();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app by opening the home screen instead of returning to an earlier
        // activity, then finishes this one.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        finish();
    }

    /**
     * Fires on the local "language-changed" broadcast while registered, from onCreate until
     * onDestroy.
     */
    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openLoginOrSelectLanguage();
        }
    };

    /**
     * A stored, non-empty language goes straight to openLogin; a null or empty one first shows a
     * language list that cannot be cancelled.
     */
    public void openLoginOrSelectLanguage() {
        SavedData data = new SavedData(this);
        String selectedLanguage = data.getSelectedLanguage();
        if (selectedLanguage != null && !selectedLanguage.isEmpty()) {
            openLogin();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(Translator.getTranslation("start_language_selection", "de"))
                    .setCancelable(false);
            final ArrayAdapter<Language> arrayAdapter = new ArrayAdapter<Language>(this, R.layout.spinner_item);
            arrayAdapter.addAll(Translator.getAppLanguages());
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Language selectedLanguage = arrayAdapter.getItem(which);
                    // A picked language is stored both in SavedData and in Translator, and the
                    // current language is switched before openLogin continues the flow.
                    if (selectedLanguage != null) {
                        data.setSelectedLanguage(selectedLanguage.getLocale());
                        Translator.selectedLanguage = selectedLanguage.getLocale();
                        Translator.setCurrentLanguage(Translator.selectedLanguage);
                        openLogin();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Handles the four actions registered in onStart; onAnyResult is left empty.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            // An intent without an action is ignored; a success for the nonce or responsible-host
            // action also passes through with nothing done.
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "ACTION_VERIFY_SESSION":
                case "ACTION_LOGIN_TOKEN":
                    showLoginConfirmation();
                    break;
            }
        }

        @Override
        public void onAnyResult(Intent intent) {

        }

        @Override
        public void onFailed(Intent intent) {
            // Any failed request sends the user to openLogin, even when a saved login existed.
            openLogin();
        }
    };

    /**
     * Only delegates to openNextScreen after a successful token login or session check.
     */
    public void showLoginConfirmation() {
        openNextScreen();
    }
}
