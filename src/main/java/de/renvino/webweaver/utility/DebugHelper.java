package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.Intent;

/**
 * Collects the network traffic of the app while active, so the user can send it for debugging.
 * The data is kept in memory only and is not encrypted.
 */
public class DebugHelper {

    /**
     * Set to false by the user in the start dialog, which turns the collecting off for the rest
     * of the process.
     */
    public static boolean isActive = false;

    private static DebugHelper mInstance;

    private final StringBuilder data = new StringBuilder();

    public static synchronized DebugHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DebugHelper();
        }
        return mInstance;
    }

    /**
     * Called from the request tasks, which may run at the same time.
     */
    public synchronized void addRequest(String request, String response) {
        data.append("Request:\n").append(request).append("\n\nResponse:\n").append(response).append("\n\n");
    }

    /**
     * Lets the user send the collected data as text, for example by email.
     */
    public void shareData(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug data");
        synchronized (this) {
            intent.putExtra(Intent.EXTRA_TEXT, data.toString());
        }
        Intent chooser = Intent.createChooser(intent, null);
        // The context need not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
