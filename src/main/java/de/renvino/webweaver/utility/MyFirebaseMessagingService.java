/*
 * Receives push messages and turns each one into a system notification that opens
 * StartAppActivity. Data fields and the notification payload decide the text, the intent extras
 * telling the activity what to show, and the badge number. New push tokens are passed to
 * LoginStore so they are persisted. displayNotification builds a similar messenger notification
 * for locally produced content.
 */
package de.renvino.webweaver.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renvino.webweaver.R;
import de.renvino.webweaver.StartAppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Intent extra key holding one of the NOTIFICATION_ constants below, read by the started
     * activity.
     */
    public static final String EXTRA_NOTIFICATION_ACTION = "EXTRA_NOTIFICATION_ACTION";

    public static final int NOTIFICATION_EMAIL = 1;
    public static final int NOTIFICATION_COURSELET_STATUS_RESULTS = 2;
    public static final int NOTIFICATION_COURSELET_STATUS_MY_COURSES = 3;
    public static final int NOTIFICATION_COURSELET_STATUS_REFRESH = 4;
    public static final int NOTIFICATION_MESSENGER = 5;

    private static final String TAG = "MyFirebaseMessaging";

    @Override
    public void onNewToken(String token) {
        // The new token replaces the one kept in LoginStore and its preferences.
        super.onNewToken(token);

        LoginStore loginStore = LoginStore.getInstance(getApplicationContext());
        loginStore.setFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Every message produces a notification, whether it has data, a notification payload or
        // both.
        sendNotification(remoteMessage);
    }

    public void sendNotification(RemoteMessage message) {
        String channelName = getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Creating a channel with an existing id is harmless, so this runs on every message.
            NotificationChannel mChannel = new NotificationChannel("channel_01", channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(this, StartAppActivity.class);

        Log.i("data", message.getData().toString());

        String contentText = getString(R.string.app_name);
        int badgeCount = 0;

        if (message.getData().size() > 0) {
            for (String s : message.getData().keySet()) {
                // Data "message" sets the default text; later, a notification body overrides the
                // messageText extra but not the text, which the data message sets again.
                if (s.equals("message")) {
                    intent.putExtra("messageText", message.getData().get(s));
                    contentText = message.getData().get(s);
                }

                // The "ww" value is a JSON string; its numeric type is mapped to an action,
                // unknown types leave none.
                if (s.equals("ww")) {
                    intent.putExtra("ww", message.getData().get("ww"));

                    try {
                        JSONObject notification = new JSONObject(message.getData().get(s));

                        if (notification.has("type")) {
                            int type = notification.getInt("type");

                            if (type == -100) {
                                intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_RESULTS);
                            } else if (type == 42) {
                                intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_MY_COURSES);
                            } else if (type == -101) {
                                intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_COURSELET_STATUS_REFRESH);
                            } else if (type == 13) {
                                intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_EMAIL);
                            }
                        }

                        if (notification.has("object")) {
                            String object = notification.getString("object");

                            // Put after the type mapping, so a messenger object overrides any
                            // action chosen from the type.
                            if ("messenger".equals(object)) {
                                intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_MESSENGER);
                            }
                        }

                        if (notification.has("count")) {
                            badgeCount = notification.getInt("count");
                        }
                    } catch (JSONException e) {
                        // A parse failure leaves the action and badge values set before the
                        // failing field.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Brings an existing StartAppActivity to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (message.getNotification() != null) {
            intent.putExtra("messageText", message.getNotification().getBody());
        }

        // The request code comes from the sent time, so messages with different times keep
        // separate intents and extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) message.getSentTime(), intent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setChannelId("channel_01");
        // Defaults: app name as title, data message or app name as text, then replaced by a
        // non-empty notification title and body.
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(contentText);

        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null && !message.getNotification().getTitle().isEmpty()) {
                notificationBuilder.setContentTitle(message.getNotification().getTitle());
            }
            if (message.getNotification().getBody() != null && !message.getNotification().getBody().isEmpty()) {
                notificationBuilder.setContentText(message.getNotification().getBody());
            }
        }

        if (message.getData().size() > 0) {
            for (String s : message.getData().keySet()) {
                if (s.equals("message")) {
                    // The data message wins over the notification body and is shown in expanded
                    // big-text form.
                    notificationBuilder.setContentText(message.getData().get(s))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message.getData().get(s)));
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        }

        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The badge is the sent count minus the numbers of shown notifications, e.g. count
                // 5 with two active notifications numbered 1 gives 3.
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                for (StatusBarNotification notification : notifications) {
                    badgeCount -= notification.getNotification().number;
                }
            }

            notificationBuilder.setNumber(badgeCount);
            // The id is derived from the sent time, so a message with the same sent time replaces
            // the earlier notification.
            notificationManager.notify((int) (message.getSentTime() - 1500000000), notificationBuilder.build());
        }
    }

    /**
     * Local counterpart of sendNotification: always a messenger action with the given text, using
     * the current time for the request code and id.
     */
    public static void displayNotification(Context context, String content) {
        String channelName = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel mChannel = new NotificationChannel("channel_01", channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(context, StartAppActivity.class);

        intent.putExtra(EXTRA_NOTIFICATION_ACTION, NOTIFICATION_MESSENGER);
        intent.putExtra("messageText", content);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setChannelId("channel_01");
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        }

        if (notificationManager != null) {
            notificationManager.notify((int) (System.currentTimeMillis() - 1500000000), notificationBuilder.build());
        }
    }
}
