/*
 * Publishes courselet loading events, each keyed by a string id, over the in-process
 * LocalBroadcastManager, and routes them back to overridable hooks. The static publish methods
 * send one intent per event. A subclass instance registered through registerReceiver receives
 * those intents, and onReceive dispatches each one by its action to the matching protected hook. A
 * receiver sees only the events sent between its registration and its unregistration.
 */
package de.renvino.webweaver.courselets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CourseletLoadingReceiver extends BroadcastReceiver {

    public static final String ACTION_LOADED = "ACTION_LOADED";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_PROGRESS_UPDATE = "ACTION_PROGRESS_UPDATE";
    public static final String ACTION_UNPACKED = "ACTION_UNPACKED";

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

    /**
     * Matches all four actions, so one registered receiver gets every event kind; an action that
     * is published but left out here would never reach onReceive.
     */
    public static IntentFilter getIntentFilterForAll() {
        IntentFilter intentFilter = new IntentFilter(ACTION_LOADED);
        intentFilter.addAction(ACTION_UNPACKED);
        intentFilter.addAction(ACTION_PROGRESS_UPDATE);
        intentFilter.addAction(ACTION_ERROR);
        return intentFilter;
    }

    public static void registerReceiver(Context context, CourseletLoadingReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver, getIntentFilterForAll());
    }

    /**
     * Pass the same instance that was given to registerReceiver, since LocalBroadcastManager
     * removes the filters registered for that receiver object.
     */
    public static void unregisterReceiver(Context context, CourseletLoadingReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void publishError(Context context, String id) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void publishLoaded(Context context, String id) {
        Intent intent = new Intent(ACTION_LOADED);
        intent.putExtra(EXTRA_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void publishUnpacked(Context context, String id) {
        Intent intent = new Intent(ACTION_UNPACKED);
        intent.putExtra(EXTRA_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The progress goes in as a double extra and onReceive reads it back with getDoubleExtra, so
     * both sides must keep the double type.
     */
    public static void publishProgress(Context context, String id, double progress) {
        Intent intent = new Intent(ACTION_PROGRESS_UPDATE);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Events with a missing or empty id are dropped before any hook runs, whatever their
        // action.
        String id = intent.getStringExtra(EXTRA_ID);
        if(id == null || id.isEmpty()) {
            return;
        }

        if(intent.getAction().equals(ACTION_LOADED)) {
            onCourseletLoaded(id);
        } else if(intent.getAction().equals(ACTION_UNPACKED)) {
            onCourseletUnpacked(id);
        } else if(intent.getAction().equals(ACTION_ERROR)) {
            onCourseletError(id);
        } else if(intent.getAction().equals(ACTION_PROGRESS_UPDATE)) {
            // If the progress extra is missing, the hook receives 0.
            onProgressUpdate(id, intent.getDoubleExtra(EXTRA_PROGRESS, 0d));
        }
    }

    /**
     * Empty by default, so a subclass overrides only the events it cares about.
     */
    protected void onCourseletLoaded(String id) {}
    protected void onCourseletError(String id) {}
    protected void onCourseletUnpacked(String id) {}
    protected void onProgressUpdate(String id, double progress) {}
}
