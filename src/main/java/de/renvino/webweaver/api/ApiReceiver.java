/*
 * Sorts API result broadcasts. Intents without EXTRA_RESULT or without an action are ignored; "OK"
 * goes to onSuccess, any other result goes to onFailed, and onAnyResult follows either one.
 */
package de.renvino.webweaver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ApiReceiver extends BroadcastReceiver {

    public abstract void onSuccess(Intent intent);

    public abstract void onFailed(Intent intent);

    public abstract void onAnyResult(Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.hasExtra("EXTRA_RESULT") || intent.getAction() == null)
            return;

        if (intent.getStringExtra("EXTRA_RESULT").equals(ApiHandler.RETURN_RESULT_OK))
            onSuccess(intent);
        else
            onFailed(intent);

        onAnyResult(intent);
    }
}
