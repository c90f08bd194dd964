package de.renvino.webweaver.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

public class MessengerDataLoader {
    /**
     * Counts loadMessages calls. Starting at 4 makes the first call read the backlog; after that,
     * every fifth call does.
     */
    public static int updateInterval = 4;

    private Context mContext;
    private static boolean messengerOpen;
    private static boolean inForeground;
    private static long timeWentInBackground;
    private static long lastAction;
    private static boolean importing;

    /**
     * All intervals are in seconds, because now() returns seconds.
     */
    private final static long UPDATE_INTERVAL_FOREGROUND = 30;
    private final static long UPDATE_INTERVAL_BACKGROUND = 60;
    /**
     * With a maximum of 0, checkActions never starts an update in the background, and
     * canServiceShutDown is true one second after going to the background.
     */
    private final static long UPDATE_MAX_TIME_BACKGROUND = 0;

    public MessengerDataLoader(Context context) {
        mContext = context;
    }

    /**
     * Überprüft, wie lange die letzte Aktion ausgeführt wurde und updatet
     * bei der eingestellten Verzögerung erneut
     *
     * @param context Context
     * @return Ob ein Update gestartet werden konnte
     */
    public static boolean checkActions(Context context) {
        boolean ret = false;
        if (inForeground)
            if ((now() - lastAction) > UPDATE_INTERVAL_FOREGROUND)
                ret = startActions(context);
            else
                ret = false;
        else {
            if ((now() - lastAction) > UPDATE_INTERVAL_BACKGROUND) {
                // Example: 10 s in the background gives 10 < 0, which is false, so nothing starts.
                if ((now() - timeWentInBackground) < UPDATE_MAX_TIME_BACKGROUND) {
                    ret = startActions(context);
                } else {
                    ret = false;
                }
            } else
                ret = false;
        }
        return ret;
    }

    public static boolean hasValidUser(Context context) {
        // A user counts as valid only with a stored user and a non-empty session ID.
        return (LoginStore.getInstance(context).getCurrentUser() != null)
                && !LoginStore.getStaticSessionId().isEmpty();
    }

    public static boolean startActions(Context context) {
        // Wenn kein gültiger Nutzer vorliegt, dann
        // werden keine Nachrichten geladen
        if (!hasValidUser(context)) {
            return false;
        }

        MessengerDataLoader messengerDataLoader = new MessengerDataLoader(
                context);
        messengerDataLoader.loadMessages();
        // lastAction is updated only when loading actually started, so a missing user lets the
        // next check retry at once.
        lastAction = now();
        return true;
    }

    public void loadMessages() {
        Log.i("ApiMessage", "loadMessages");
        boolean readBackLog;


        // Set until the receiver sees success or failure.
        importing = true;
        updateInterval++;
        // An open messenger always reads the backlog and resets the cycle.
        if ((updateInterval > 4)|| messengerOpen) {
            updateInterval = 0;
            readBackLog = true;
        }
        else {
            readBackLog = false;
        }
        // Each loader instance owns its own receiver. onAnyResult unregisters it after a single
        // result.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mApiReceiver,
                new IntentFilter("ACTION_READ_QUICK_MESSAGES"));
        MessengerRequest.readQuickMessagesRequest(readBackLog).start(mContext);
    }

    public void updateUsers() {
        MessengerRequest
                .getUsersRequest().start(mContext);
    }

    private void loadHistory() {
        importing = true;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mApiReceiver,
                new IntentFilter("ACTION_GET_MESSENGER_HISTORY"));
        MessengerRequest
                .getHistoryRequest().start(mContext);
    }

    private ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            // Cleared before loadHistory sets it again, so importing stays true during the history
            // request.
            importing = false;
            String action = intent.getAction();
            if ("ACTION_READ_QUICK_MESSAGES".equals(action)) {
                // The static counter is read when the response arrives, so another loadMessages in
                // between changes the decision.
                if ((updateInterval == 0) || (updateInterval > 4)) {
                    new MessengerDataLoader(mContext).loadHistory();
                }
            }
        }

        @Override
        public void onFailed(Intent intent) {
            importing = false;
        }

        @Override
        public void onAnyResult(Intent intent) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        }
    };

    /*****************************************************
     * Some static methods, should be rearranged somwhere*
     *****************************************************/

    public static boolean isMessengerOpen() {
        return messengerOpen;
    }

    public static void setMessengerOpen(boolean messengerOpen) {
        MessengerDataLoader.messengerOpen = messengerOpen;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        MessengerDataLoader.inForeground = inForeground;
        // The background time is recorded only when leaving the foreground. The service is started
        // on every change while a user is valid.
        if (!inForeground)
            timeWentInBackground = now();
        Context context = WebWeaverApplication.getContext();
        // start the MessageService
        if (hasValidUser(context))
            ApiHandler.startMessageService(context);
    }

    public static boolean canServiceShutDown() {
        return !inForeground && (now() - timeWentInBackground
                > UPDATE_MAX_TIME_BACKGROUND);
    }

    public static boolean isImporting() {
        return importing;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Holt einen Benutzer mit dem Benutzernamen {@code login} aus
     * der Nachrichtendatenbank
     *
     * @param login Benutzername des gesuchten Benutzers
     * @return das {@code User}-Objekt des Benutzers
     */
    public static User getUserWithLogin(String login) {
        // login must not be null. Its single quotes are doubled so the value stays inside the SQL
        // literal.
        String user = LoginStore.getCurrentLoginEscaped();

        return (User) DataSource.read(User.class.getSimpleName(),
                "user = '" + user + "' AND login = '" + login.replace("'", "''") + "'");
    }

    /**
     * Holt alle Benutzer aus der Nachrichtendatenbank
     *
     * @return List<User>
     */
    public static List<User> getAllUsers() {
        String user = LoginStore.getCurrentLoginEscaped();

        return (List<User>) (List) DataSource.readList(User.class.getSimpleName(),
                "user = '" + user + "'");
    }

    /**
     * Holt alle Nachrichten, die mit diesem Benutzer ausgetauscht wurden und
     * gibt diese absteigend sortiert nach dem Senden zurück.
     *
     * @param partner Benutzer, für den die Nachrichten geholt werden
     * @param offset  Start, ab dem die Nachrichten zurückgeliefert werden
     * @param limit   Anzahl, wie viele Nachrichten zurückgeliefert werden,
     *                bei {@code limit <= 0} wird kein Limit gesetzt
     * @return Liste mit allen Nachrichten zwischen dem aktuellen Benutzer
     * und {@code partner}
     */
    public static List<Message> getMessages(User partner, int offset, int limit) {
        if (partner == null)
            return new ArrayList<>();

        StringBuilder query = new StringBuilder();
        query.append("user = '").append(LoginStore.getCurrentLoginEscaped()).append("'");
        query.append(" AND partnerLogin = '").append(String.valueOf(partner.getLogin()).replace("'", "''")).append("'");
        query.append(" ORDER BY timestamp DESC");
        // The offset only takes effect together with a positive limit.
        if (limit > 0)
            query.append(" LIMIT ").append(offset).append(", ").append(limit);


        return (List<Message>) (List) DataSource.readList(Message.class.getSimpleName(), query.toString());
    }

    public static boolean hasMessages(User partner) {
        // Reads at most one row.
        return getMessages(partner, 0, 1).size() > 0;
    }

    /**
     * Gibt zurück, wie viele ungelesene Nachrichten ein Nutzer mit einem
     * bestimmten Partner hat.
     *
     * @param partner der Partner
     * @return die Zahl der ungelsenen Nachrichten
     */
    public static int getNewMessageCount(User partner) {
        // partner must not be null, unlike in getMessages. Only unread incoming messages are
        // counted.
        String query = "user = '" + LoginStore.getCurrentLoginEscaped() + "'" +
                " AND partnerLogin = '" + String.valueOf(partner.getLogin()).replace("'", "''") + "'" +
                " AND newMessage = 1 AND fromMe = 0";

        return DataSource.getCount(Message.class.getSimpleName(), query);
    }

    /**
     * Gibt alle ungelesenen Nachrichten für den aktuellen Benutzer zurück
     *
     * @return Die Zahl der ungelesenen Nachrichten
     */
    public static int getTotalMessageCount() {
        String query = "user = '" + LoginStore.getCurrentLoginEscaped() + "'" +
                " AND newMessage = 1 AND fromMe = 0";

        return DataSource.getCount(Message.class.getSimpleName(), query);
    }

    public static void setMessagesRead(User partner) {
        // Only messages with newMessage = 1 are updated, so repeated calls change nothing.
        if (partner == null)
            return;
        String query = "UPDATE " + Message.class.getSimpleName() +
                " SET newMessage = 0 WHERE user = '" + LoginStore.getCurrentLoginEscaped() + "' AND" +
                " partnerLogin = '" + String.valueOf(partner.getLogin()).replace("'", "''") + "' AND newMessage = 1";
        DataSource.exec(query);
    }

    public static void deleteAllMessages(User partner) {
        // partner must not be null. Only the current user's rows for this partner are deleted.
        String query = "DELETE FROM " + Message.class.getSimpleName()
                + " WHERE user = '" + LoginStore.getCurrentLoginEscaped() + "' AND partnerLogin = '"
                + String.valueOf(partner.getLogin()).replace("'", "''") + "'";

        DataSource.exec(query);
    }
}
