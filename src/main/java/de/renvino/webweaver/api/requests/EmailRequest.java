/*
 * Builds mailbox requests under the OBJECT_EMAIL object. Each factory sets an action name, then
 * adds a session step, a "mailbox" focus step with no login, and one operation step built by a
 * private helper. On JSONException the request list is reset to an empty JSONArray, the trace is
 * printed, and the request is returned anyway.
 */
package de.renvino.webweaver.api.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailRequest extends ApiRequest
{
	@Override
	String getObject() { return "OBJECT_EMAIL"; }

	/**
	 * get_folders is added with no parameters.
	 */
	public static EmailRequest getFoldersRequest()
	{
		EmailRequest request = new EmailRequest();
		request.setAction("ACTION_GET_EMAIL_FOLDERS");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("mailbox");
			request.addRequest("get_folders", null);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * folderId is both sent as folder_id and kept in extraString on the request.
	 */
	public static EmailRequest getEmailsRequest(String folderId)
	{
		EmailRequest request = new EmailRequest();
		request.extraString = folderId;
		request.setAction("ACTION_GET_EMAILS");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("mailbox");
			request.addGetEmailsRequest(folderId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static EmailRequest readEmailRequest(long localId, String folderId, String messageId)
	{
		EmailRequest request = new EmailRequest();
		// localId goes only into extraLong. The server request carries folderId and messageId
		// instead.
		request.extraLong = localId;
		request.setAction("ACTION_READ_EMAIL");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("mailbox");
			// messageId is sent under "message_id".
			request.addReadEmailRequest(folderId, messageId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * All recipients travel as one string under "to". The text is sent only as body_plain.
	 */
	public static EmailRequest sendEmailRequest(String recipients, String subject, String bodyText)
	{
		EmailRequest request = new EmailRequest();
		request.setAction("ACTION_SEND_EMAIL");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("mailbox");
			request.addSendEmailRequest(recipients, subject, bodyText);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * The attachment is identified by three ids together: folder, message and file.
	 */
	public static EmailRequest exportSessionFileRequest(String folderId, String messageId, String fileId)
	{
		EmailRequest request = new EmailRequest();
		request.setAction("ACTION_EXPORT_SESSION_FILE_EMAIL");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("mailbox");
			request.addExportSessionFileRequest(folderId, messageId, fileId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	private void addGetEmailsRequest(String folderId) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("folder_id", folderId);
		this.addRequest("get_messages", parameters);
	}

	private void addReadEmailRequest(String folderId, String messageId) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("folder_id", folderId);
		parameters.put("message_id", messageId);
		this.addRequest("read_message", parameters);
	}

	private void addSendEmailRequest(String recipients, String subject, String bodyPlain) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("to", recipients);
		parameters.put("subject", subject);
		parameters.put("body_plain", bodyPlain);
		this.addRequest("send_mail", parameters);
	}

	/**
	 * Three-argument overload used only by exportSessionFileRequest in this class. It puts
	 * folder_id, message_id and file_id unconditionally.
	 */
	protected void addExportSessionFileRequest(String folderId, String messageId, String fileId) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("folder_id", folderId);
		parameters.put("message_id", messageId);
		parameters.put("file_id", fileId);
		this.addRequest("export_session_file", parameters);
	}
}
