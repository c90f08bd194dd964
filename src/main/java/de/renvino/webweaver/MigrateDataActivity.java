/*
 * Moves an install's stored data to the current format, then hands over to StartAppActivity. On
 * creation the activity first rewrites the old comma-separated login preferences into LoginStore.
 * It then starts MigrationTask, which copies each MessagesSOAP row from MessengerDataSource into a
 * Message, saves it and deletes the original, reporting progress to the bar. When the task ends,
 * finishMigration records CURRENT_MIGRATION_VERSION and starts StartAppActivity. updateVhs is a
 * separate reset path that clears course data and login information, and it calls finishMigration
 * only after the user confirms its dialog.
 */
package de.renvino.webweaver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renvino.webweaver.SOAP.MessagesSOAP;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.messenger.MessengerDataSource;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.List;
import java.util.Map;

public class MigrateDataActivity extends MasterActivity {

    /**
     * Written under KEY_MIGRATE_VERSION by finishMigration once the migration steps have run.
     */
    public static final int CURRENT_MIGRATION_VERSION = 2;

    TextView infoText;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate_data);


        infoText = (TextView) findViewById(R.id.textInfo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Runs on the main thread before the task starts, so the login conversion is done before
        // any message is copied.
        updatePreferences();

        new MigrationTask().execute();

    }


    /**
     * Converts messages off the main thread. Progress values are fractions between 0 and 1 that
     * onProgressUpdate scales to the bar's percent.
     */
    public class MigrationTask extends AsyncTask<Void, Double, Void>  {

        public MigrationTask() {
            super();

        }

        @Override
        protected Void doInBackground(Void... arg) {

            MessengerDataSource messengerDS = new MessengerDataSource(MigrateDataActivity.this);
            messengerDS.open();


            boolean isFinished = false;

            // Each pass reads from offset 0 again, which reaches the next rows because every
            // copied message is deleted from the old store within the pass. Asking for limit+1
            // rows tells whether more may remain: with 250 messages the passes return 101, 101 and
            // 48, and only the last, being under 101, ends the loop.
            while (!isFinished) {

                int limit = 100;

                List<MessagesSOAP> messages =
                        messengerDS.getAllMessages(0, limit+1);

                isFinished = true;

                if (messages.size() >= limit+1)
                    isFinished = false;

                int i = 0;



                for (MessagesSOAP msg : messages) {

                    Message msgNew = new Message();
                    msgNew.setServerId(msg.getServerId());
                    msgNew.setImportSessionFile(msg.getImportSessionFile());
                    msgNew.setFileName(msg.getFileName());
                    msgNew.setErrorText(msg.getErrorText());
                    msgNew.setLocalFileUrl(msg.getLocalFileUrl());
                    msgNew.setDelivered(msg.getIsDelivered());
                    msgNew.setFromMe(msg.getIsSelf());
                    msgNew.setText(msg.getText());
                    msgNew.setHistory(msg.getIsHistory());
                    msgNew.setUser(msg.getUser());
                    msgNew.setTimestamp(msg.getTimestamp());
                    msgNew.setFlags(msg.getFlags());
                    msgNew.setGroupSenderName(msg.getGroupSender().getName());
                    msgNew.setPartnerLogin(msg.getPartner().getLogin());
                    msgNew.setPartnerName(msg.getPartner().getName());
                    msgNew.setPartnerType(msg.getPartner().getType());
                    msgNew.setFileId(msg.getFileId());
                    msgNew.setFileSize(msg.getFileSize());


                    // Saving before deleting keeps the original in the old store until save has
                    // returned.
                    msgNew.save();

                    messengerDS.deleteMessage(msg);

                    // Progress is relative to the current pass and is published before i is
                    // incremented, so a pass of 101 messages reports 0 up to 100/101, which the
                    // bar shows as 0 to 99.
                    publishProgress(i * 1.0 / messages.size());

                    i += 1;

                }

            }

            messengerDS.close();

            return null;
        }

        @Override
        protected void onProgressUpdate(Double... progress) {


            double p = progress[0];
            // Runs on the main thread; a fraction of 0.5 becomes 50 on the bar.
            progressBar.setProgress((int) (100 * p));
        }

        @Override
        protected void onPostExecute(Void v) {
            // Called on the main thread after doInBackground returns, so the version is stored
            // only after every pass has completed.
            finishMigration();

        }
    }



    /**
     * Empties the three course result tables, whose names are taken from the model classes' simple
     * names. It restarts synchronization by zeroing every CourseletLoader preference that starts
     * with progress_since, plus last_sync. The dialog cannot be cancelled, so finishMigration runs
     * only through its OK button.
     */
    public void updateVhs() {

        DataSource.exec("DELETE FROM " + CourseletDetailResult.class.getSimpleName());
        DataSource.exec("DELETE FROM " + CourseletResult.class.getSimpleName());
        DataSource.exec("DELETE FROM " + CourseletSuspendData.class.getSimpleName());

        final String SETTINGS_KEY = CourseletLoader.class.getSimpleName();
        SharedPreferences sp = getSharedPreferences(SETTINGS_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Map<String, ?> keys = sp.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            Log.i("Settings key", entry.getKey() + " - " + entry.getValue());

            // Only the value is zeroed; the key stays, so a later read gets 0 rather than a
            // missing entry.
            if (entry.getKey().startsWith("progress_since")) {
                Log.i("setting key", entry.getKey());
                editor.putLong(entry.getKey(), 0);
            }
        }

        editor.putLong("last_sync", 0);
        editor.apply();

        LoginStore.getInstance(this).removeAllLoginInformation();

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(Translator.getTranslation("info_update_login"))
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishMigration();
                    }
                })
                .setCancelable(false)
                .create();

        alertDialog.show();
    }

    /**
     * Converts the old preference strings into LoginStore entries. savedLogin holds alternating
     * email and password items: a,p1,b,p2 yields two logins, and a trailing unpaired item is
     * ignored. savedStdLogin uses only its first two items and is the only login saved with the
     * last flag true. The old keys, and globalSettings, are removed afterwards whether or not they
     * were present.
     */
    public void updatePreferences() {

        SharedPreferences sp = getSharedPreferences("WebWeaver_Data", Activity.MODE_PRIVATE);
        String savedLogins = sp.getString("savedLogin", null);
        String savedStdLogin = sp.getString("savedStdLogin", null);

        if (savedLogins != null) {

            String[] logins = savedLogins.split(",");

            for (int i = 0; i < logins.length; i += 2) {

                if (logins.length > i+1) {

                    String email = logins[i];
                    String password = logins[i+1];

                    LoginStore.getInstance(this).saveLogin(email, password, true, false);
                }
            }
        }

        if (savedStdLogin != null) {

            String[] logins = savedStdLogin.split(",");

            if (logins.length > 1) {

                String email = logins[0];
                String password = logins[1];

                LoginStore.getInstance(this).saveLogin(email, password, true, true);
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.remove("savedLogin");
        editor.remove("savedStdLogin");
        editor.remove("globalSettings");
        editor.apply();
    }

    /**
     * Stores the version, then starts StartAppActivity and closes this activity so Back does not
     * return to it.
     */
    public void finishMigration() {

        // mark migration as finished by saving current version
        KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", CURRENT_MIGRATION_VERSION);

        Intent i = new Intent(MigrateDataActivity.this, StartAppActivity.class);
        startActivity(i);
        finish();

    }



}
