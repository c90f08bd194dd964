/*
 * Builds messenger requests under OBJECT_MESSENGER. Each factory adds a session step, a focus step
 * (usually "messenger"), then one or more operation steps. The history request first reads the
 * highest stored history message id from the local database, so it asks the server only for newer
 * messages. JSONException resets the list to an empty JSONArray, and the request is returned
 * anyway.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Message;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerRequest extends ApiRequest
{
	@Override
	String getObject() { return "OBJECT_MESSENGER"; }

	public static MessengerRequest getUsersRequest()
	{
		MessengerRequest request = new MessengerRequest();
		request.setAction("ACTION_GET_MESSENGER_USERS");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("messenger");
			request.addGetUsersRequest();
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * With sync set, a get_users step follows read_quick_messages in the same batch, under the
	 * same focus.
	 */
	public static MessengerRequest readQuickMessagesRequest(boolean sync)
	{
		MessengerRequest request = new MessengerRequest();
		request.setAction("ACTION_READ_QUICK_MESSAGES");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("messenger");
			request.addReadQuickMessagesRequest();
			if (sync == true)
			{
				request.addGetUsersRequest();
			}
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static MessengerRequest getHistoryRequest()
	{
		// Resumes after the highest stored id: a maximum of 41 gives start_id 42. A negative
		// maximum gives start_id 0.
		long firstId = getMaxMessageId();
		long startId = firstId >= 0 ? firstId + 1 : 0;

		MessengerRequest request = new MessengerRequest();
		// extraLong holds the stored maximum itself, not the start id sent to the server.
		request.extraLong = firstId;
		request.setAction("ACTION_GET_MESSENGER_HISTORY");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("messenger");
			request.addGetHistoryRequest(startId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static MessengerRequest sendQuickMessageRequest(Message message)
	{
		MessengerRequest request = new MessengerRequest();
		request.extraLong = message.getId();
		request.setAction("ACTION_SEND_QUICK_MESSAGE");
		try
		{
			request.addSetSessionRequest();
			// For a group partner, the focus switches to "members" with the group's login, and no
			// login is put in the message parameters. For a single user, the focus is "messenger"
			// and the partner login is sent as login.
			if(message.getPartner().isGroup() == true)
			{
				request.addSetFocusRequest("members", message.getPartnerLogin());
				request.addSendQuickMessageRequest(message.getText(), null, message.getImportSessionFile());
			}
			else
			{
				request.addSetFocusRequest("messenger");
				request.addSendQuickMessageRequest(message.getText(), message.getPartnerLogin(), message.getImportSessionFile());
			}
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static MessengerRequest getProfileRequest (String userId)
	{
		MessengerRequest request = new MessengerRequest();
		request.setAction("ACTION_GET_PROFILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("messenger");
			request.addGetProfileRequest(userId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	private void addGetUsersRequest() throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("only_online", 0);
		parameters.put("get_miniatures", 1);
		this.addRequest("get_users", parameters);
	}

	private void addReadQuickMessagesRequest() throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("export_session_file", 1);
		this.addRequest("read_quick_messages", parameters);
	}

	private void addGetHistoryRequest(long startId) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("start_id", startId);
		parameters.put("export_session_file", true);
		// start_id is the first id wanted. export_session_file is sent as a JSON boolean here, but
		// as 1 in read_quick_messages.
		this.addRequest("get_history", parameters);
	}

	private void addSendQuickMessageRequest(String text, String userId, String sessionFile) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("text", text);
		if (userId != null)
		{
			parameters.put("login", userId);
		}

		// The session file is attached only when non-null and non-empty. An empty string sends a
		// text-only message.
		if(sessionFile != null && !sessionFile.isEmpty())
		{
			parameters.put("import_session_file", sessionFile);
		}

		this.addRequest("send_quick_message", parameters);
	}

	private void addGetProfileRequest(String login) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("login", login);
		parameters.put("export_image", 1);
		this.addRequest("get_profile", parameters);
	}

	private static long getMaxMessageId()
	{
		// Restricts the maximum to history rows of the current login. The login text is spliced
		// straight into the selection string.
		String selection = "history = 1 AND user = '" + LoginStore.getCurrentLoginEscaped() + "'";
		return DataSource.getMax(Message.class.getSimpleName(), "serverId", selection);
	}
}
