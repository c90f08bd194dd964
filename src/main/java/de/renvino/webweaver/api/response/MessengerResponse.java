/*
 * Applies messenger replies to local storage and to the outgoing intent. handleReponseItem
 * dispatches on the current method: contacts are synced against stored users, quick messages and
 * history are saved as Message rows with attachment downloads started, and a send result updates
 * the locally stored outgoing message. History import runs in HistoryLoaderTask off the main
 * thread, so publishSuccess skips the history action and the task broadcasts the intent itself
 * when it finishes.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerResponse extends ApiResponse {
	public MessengerResponse(Context context, Intent intent, JSONArray responseArray) {
		super(context, intent, responseArray);
	}
	
	protected void handleReponseItem( JSONObject responseObject ) throws JSONException {
		super.handleReponseItem(responseObject);
		if( currentMethod.equals("get_users") ) {
			JSONArray array = responseObject.getJSONArray("users");
			importUsers(array);
		}
		else if( currentMethod.equals("read_quick_messages") ) {
			JSONArray array = responseObject.getJSONArray("messages");
			importMessages(array);
		}
		else if( currentMethod.equals("get_history") ) {
			JSONArray array = responseObject.getJSONArray("messages");
			importHistory(array);
		}
		else if( currentMethod.equals("get_profile") ) {
			JSONObject profile = responseObject.getJSONObject("profile");
			User user = new User(profile);
			intent.putExtra("EXTRA_RESPONSE_PARCEL", user);
		}
		else if( currentMethod.equals("send_quick_message") ) {
			// EXTRA_LONG_VAR holds the local id of the message being sent; 0 means none, and then
			// no local row is updated.
			long messageId = intent.getLongExtra("EXTRA_LONG_VAR", 0);
			Message message = null;
			if( responseObject.has("message") )
				message = new Message(responseObject.getJSONObject("message"));
			if( messageId > 0 ) {
				Message sentMessage = Message.getInstance(messageId);
				if( sentMessage != null ) {
					if( message != null )
						sentMessage.setServerId(message.getServerId());
					// The outcome comes from EXTRA_RESULT, not from the reply body. Anything other
					// than OK marks the message undelivered, using the attached ApiError text or a
					// generic text when no error is attached.
					if( intent.getStringExtra("EXTRA_RESULT").equals("OK") ) {
						sentMessage.setDelivered(true);
						sentMessage.setErrorText("");
					}
					else {
						sentMessage.setDelivered(false);
						ApiError error = null;
						if( intent.hasExtra("EXTRA_ERROR") )
							error = intent.getParcelableExtra("EXTRA_ERROR");
						if( error != null )
							sentMessage.setErrorText(error.getErrorString(context));
						else
							sentMessage.setErrorText(context.getString(R.string.messenger_message_error));
					}
					sentMessage.save();
				}
			}
		}
	}
	
	/**
	 * Saves every message, then reports the count and fires a new-message broadcast, even for an
	 * empty array. Only the last message in the array drives the notification, and only while the
	 * messenger is not open.
	 */
	private void importMessages( JSONArray array ) throws JSONException {
		Message message = null;
		for( int i = 0; i < array.length(); i++ ) {
			message = Message.getInstance(array.getJSONObject(i));
			message.save();
			if( message.getImportSessionFile() != null && ! message.getImportSessionFile().isEmpty() )
				FileRequest.downloadMessengerAttachment(message).start(context);
		} 
		intent.putExtra("EXTRA_LONG_VAR", (long) array.length());
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("new-message"));
		
		if( message != null && ! MessengerDataLoader.isMessengerOpen() ) {
			MyFirebaseMessagingService.displayNotification(context, message.getText());
		}
	}
	
	private void importHistory( JSONArray array ) throws JSONException {
		// A negative EXTRA_LONG_VAR marks a search for the newest id. With ids 5, 12 and 9, a
		// marker message with server id 12 is saved; an empty array saves one with server id 0.
		long requestSearchId = intent.getLongExtra("EXTRA_LONG_VAR", 0);
		// receiving highest id by search
		if( requestSearchId < 0 ) {
			long maximum = 0;
			for( int i = 0; i < array.length(); i++ )
				maximum = Math.max(maximum, array.getJSONObject(i).getLong("id"));
			Message historyMessage = new Message();
			historyMessage.setServerId(maximum);
			historyMessage.setHistory(true);
			historyMessage.setNewMessage(false);
			historyMessage.save();
		}
		else {
			new HistoryLoaderTask(context, intent, array).execute();
		}
	}
	
	/**
	 * Syncs contacts: every listed user is saved as in contacts. Users stored locally but missing
	 * from the list, matched by login, are then deleted if they are not groups and have no
	 * messages.
	 */
	private void importUsers( JSONArray array ) throws JSONException {
		List<User> remainingUser = MessengerDataLoader.getAllUsers();
		List<User> users = new ArrayList<User>();
		for( int i = 0; i < array.length(); i++ ) {
			User newUser = User.getInstance(array.getJSONObject(i));
			newUser.setInContacts(true);
			newUser.save();
			users.add(newUser);
		}
		// handle users which are no longer listed
		for( int i = 0; i < remainingUser.size(); i++ )
			for( int j = 0; j < users.size(); j++ )
				if( users.get(j).getLogin().equals(remainingUser.get(i).getLogin()) ) {
					// Removing at i shifts the next user into i, so i-- makes the outer loop
					// recheck that index, and j = users.size() ends the inner loop. With local a,
					// b, c and server a, c, only b remains.
					remainingUser.remove(i);
					j = users.size();
					i--;
				}
		
		// Reports how many users the server sent, not how many remain.
		intent.putExtra("EXTRA_LONG_VAR", (long) array.length());

		for( int i = 0; i < remainingUser.size(); i++ ) {
			if( ! remainingUser.get(i).isGroup() ) {
				if( MessengerDataLoader.getMessages(remainingUser.get(i), 0, 1).size() == 0 ) {
					DataSource.delete(remainingUser.get(i));
				}
			}
		}
	}
	
	public void publishSuccess() {
		if( ! action.equals("ACTION_GET_MESSENGER_HISTORY") )
			super.publishSuccess();
	}
	
	static class HistoryLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private Context context;
		private Intent intent;
		private JSONArray messages;
		
		public HistoryLoaderTask( Context context, Intent intent, JSONArray messages ) {
			this.context = context;
			this.intent = intent;
			this.messages = messages;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if( messages != null && messages.length() > 0 ) {
				for( int i = 0; i < messages.length(); i++ ) {
					try {
						Message message = Message.getInstance(messages.getJSONObject(i));
						// An id of 0 is treated as a message not yet stored, so it is saved as a
						// read history message. Otherwise the stored row is reloaded, and only its
						// history flag, group sender name and attachment file are updated.
						if( message.getId() == 0 ) {
							message.setHistory(true);
							message.setNewMessage(false);
							message.save();
							if( message.getImportSessionFile() != null && ! message.getImportSessionFile().isEmpty() )
								FileRequest.downloadMessengerAttachment(message).start(context);
						}
						else { 
							Message existing = Message.getInstance(message.getId());
							existing.setHistory(true);
							existing.setGroupSenderName(message.getGroupSenderName());
							existing.setImportSessionFile(message.getImportSessionFile());
							existing.save();
							if( existing.getImportSessionFile() != null && ! existing.getImportSessionFile().isEmpty() )
								FileRequest.downloadMessengerAttachment(existing).start(context);
						}
					}
					catch( JSONException e ) {
						// A malformed item is logged and skipped, so the rest of the history still
						// imports.
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result ) {
			// Runs on the main thread after the import, so receivers of this intent and of
			// new-message see the saved rows.
			intent.putExtra("EXTRA_LONG_VAR", (long) messages.length());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("new-message"));
		}
	}
}
