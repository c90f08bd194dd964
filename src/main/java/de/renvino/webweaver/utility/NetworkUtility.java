/*
 * Reports whether the device has an active network by asking ConnectivityManager for the active
 * network info.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {
    public static boolean isConnected(Context context) {
        return checkNetwork(context);
    }

    public static boolean checkNetwork(Context context) {
        boolean hasNetwork = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service, the device is reported as offline.
        if(connectivity == null) {
            return hasNetwork;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // Any active network counts, without checking that it can actually reach the internet.
            if(info != null) {
                hasNetwork = true;
            }
            return hasNetwork;
        }
    }
}
