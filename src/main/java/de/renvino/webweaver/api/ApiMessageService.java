/*
 * Runs one message check each time the alarm starts it, clears the background flag and asks
 * ApiHandler to schedule again; START_NOT_STICKY keeps the system from restarting it after it is
 * killed.
 */
package de.renvino.webweaver.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.renvino.webweaver.messenger.MessengerDataLoader;

public class ApiMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MessengerDataLoader.checkActions(this.getApplicationContext());
        ApiHandler.setRunningBackground(false);
        ApiHandler.startMessageService(getApplicationContext());

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
