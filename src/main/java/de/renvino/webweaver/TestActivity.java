/*
 * Runs a token login for the first stored login and logs the outcome. onCreate copies that login
 * into both the saved and the current slot before starting the token request, and mApiReceiver,
 * registered from onStart to onStop for ACTION_LOGIN_TOKEN only, writes "successful" or "failed"
 * to the log.
 */
package de.renvino.webweaver;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.LoginStore;

import java.util.List;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        List<LoginStore.UserLogin> logins = LoginStore.getInstance(this).getStoredLogins();
        // With no stored logins, nothing is requested and the activity only shows an empty screen.
        if (logins.size() > 0) {
            LoginStore.getInstance(this).setSavedLogin(logins.get(0));
            // The token login reads the current login, as after StartAppActivity.start.
            LoginStore.getInstance(this).setCurrentLogin(logins.get(0));

            UserRequest.loginTokenRequest().start(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("ACTION_LOGIN_TOKEN");

        // Registered in onStart and removed in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, localFilter);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so no result is handled once the activity has stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
        super.onStop();
    }

    /**
     * Only success and failure are logged; onAnyResult does nothing.
     */
    BroadcastReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            Log.i("login", "successful");
        }

        @Override
        public void onAnyResult(Intent intent) {

        }

        @Override
        public void onFailed(Intent intent) {
            Log.i("login", "failed");
        }
    };
}
