package de.renvino.webweaver.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the requests that ApiRequest.start sends while a screen is in the foreground and hands
 * them to ApiHandler.
 */
public class ApiService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored by requestIntent.
        ApiHandler.getInstance(this).requestIntent(intent);

        // Not restarted if killed; each request starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
