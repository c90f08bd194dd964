/*
 * Builds batched server requests for the file-storage area, each tagged with the
 * OBJECT_DATASTORAGE object and an action name. Every public factory follows the same order: a
 * session step, a focus step naming the area (and usually the owning login), then one operation
 * step whose JSON parameters come from a private helper below. If any step throws JSONException,
 * the request list is replaced by an empty JSONArray, the trace is printed, and the request is
 * still returned. Callers therefore receive no JSONException and must be ready for a request with
 * no steps.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Group;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatastorageRequest extends ApiRequest
{
	@Override
	String getObject() { return "OBJECT_DATASTORAGE"; }

	/**
	 * folderId is stored in extraString as well as sent, so the request still carries which folder
	 * was asked for. When folderId is null, addGetEntriesRequest leaves folder_id out entirely.
	 */
	public static DatastorageRequest getEntriesRequest(String login, String folderId)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.extraString = folderId;
		request.setAction("ACTION_DATASTORAGE_GET_ENTRIES");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addGetEntriesRequest(folderId);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * The operation name is built from dataType, so "file" yields "delete_file" and "folder"
	 * yields "delete_folder". The id itself goes through the inherited addIdRequest.
	 */
	public static DatastorageRequest deleteDataRequest(String login, String dataType, String dataId)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_DELETE_DATA");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addIdRequest(dataId, "delete_" + dataType);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Uses the "session_files" focus with no login, unlike the per-login "files" focus of most
	 * factories here. The data goes into a new entry named fileName.
	 */
	public static DatastorageRequest addFileRequest(String fileName, String fileDataString)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_ADD_FILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("session_files");
			request.addAddFileRequest(fileName, fileDataString);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Same "session_files" focus as addFileRequest. Here dataString is attached to the existing
	 * entry fileId rather than to a new name.
	 */
	public static DatastorageRequest appendFileRequest(String fileId, String dataString)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_APPEND_FILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("session_files");
			request.addAppendFileRequest(fileId, dataString);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * The file is named by fileId and the destination by folderId. A null folderId is still sent,
	 * as an empty folder_id.
	 */
	public static DatastorageRequest importSessionFileRequest(String login, String folderId, String fileId, String description)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_IMPORT_SESSION_FILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addImportSessionFileRequest(folderId, fileId, description);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static DatastorageRequest setFileRequest(String login, String folderId, String fileId, String newName, String newDescription)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_SET_FILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addSetFileRequest(folderId, fileId, newName, newDescription);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static DatastorageRequest setFolderRequest(String login, String folderId, String newName, String newDescription)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_SET_FOLDER");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addSetFolderRequest(folderId, newName, newDescription);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static DatastorageRequest addFolderRequest(String login, String folderId, String newName, String newDescription)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_ADD_FOLDER");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addAddFolderRequest(folderId, newName, newDescription);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static DatastorageRequest getFileDownloadUrlRequest(String login, String fileId)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_GET_FILE_DOWNLOAD_URL");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addIdRequest(fileId, "get_file_download_url");
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Argument order is fileId then login, the reverse of the other factories that take a login.
	 * The second argument to the inherited addExportSessionFileRequest is null.
	 */
	public static DatastorageRequest exportSessionFileRequest(String fileId, String login)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_DATASTORAGE_EXPORT_SESSION_FILE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addExportSessionFileRequest(fileId, null);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * get_state is added with no parameters. Which login it reports on is decided only by the
	 * preceding focus step.
	 */
	public static DatastorageRequest getQuotaRequest(String login)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_GET_QUOTA_DATASTORAGE");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("files", login);
			request.addRequest("get_state", null);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Batches all groups into one request: one session step, then a focus and get_state pair per
	 * group. Two groups give 1 + 2 × 2 = 5 steps, and an empty list gives only the session step. A
	 * failure on any group empties the whole batch.
	 */
	public static DatastorageRequest getQuotaRequest(List<Group> groups)
	{
		DatastorageRequest request = new DatastorageRequest();
		request.setAction("ACTION_GET_QUOTA_DATASTORAGE");
		try
		{
			request.addSetSessionRequest();
			// The focus must precede each get_state, because get_state carries no login of its
			// own.
			for(int i = 0; i < groups.size(); i++)
			{
				request.addSetFocusRequest("files", groups.get(i).getLogin());
				request.addRequest("get_state", null);
			}

		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Always asks for files, folders and the root entry, non-recursively. Only folder_id varies.
	 */
	protected void addGetEntriesRequest(String folderId) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("get_files", 1);
		parameters.put("get_folders", 1);
		parameters.put("get_root", 1);
		parameters.put("recursive", 0);

		if(folderId != null)
		{
			parameters.put("folder_id", folderId);
		}

		this.addRequest("get_entries", parameters);
	}

	private void addAddFileRequest(String fileName, String fileDataString) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		// A null name is left out rather than sent. A non-null name is trimmed, so " a.txt " is
		// sent as "a.txt". data is put even when null.
		if(fileName != null)
		{
			parameters.put("name", fileName.trim());
		}
		parameters.put("data", fileDataString);

		this.addRequest("add_file", parameters);
	}

	private void addAppendFileRequest(String fileId, String fileDataString) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("id", fileId);
		parameters.put("data", fileDataString);

		this.addRequest("append_file", parameters);
	}

	private void addImportSessionFileRequest(String folderId, String fileId, String fileDescription) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("id", fileId);

		if(folderId != null)
		{
			parameters.put("folder_id", folderId);
		}
		else
		{
			// folder_id is always present: a null folderId becomes "".
			parameters.put("folder_id", "");
		}

		if(fileDescription != null)
		{
			parameters.put("description", fileDescription.trim());
		}

		this.addRequest("import_session_file", parameters);
	}

	private void addSetFileRequest(String folderId, String fileId, String newName, String newDescription) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("id", fileId);

		if(folderId != null)
		{
			parameters.put("folder_id", folderId);
		}
		else
		{
			parameters.put("folder_id", "");
		}

		// name and description are each sent only when non-null, and are trimmed. Passing null
		// leaves that field out of the set_file step.
		if(newName != null)
		{
			parameters.put("name", newName.trim());
		}

		if(newDescription != null)
		{
			parameters.put("description", newDescription.trim());
		}

		this.addRequest("set_file", parameters);
	}

	private void addSetFolderRequest(String folderId, String newName, String newDescription) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		// folderId is sent under id here, whereas addAddFolderRequest sends it under folder_id.
		parameters.put("id", folderId);

		if(newName != null)
		{
			parameters.put("name", newName.trim());
		}

		if(newDescription != null)
		{
			parameters.put("description", newDescription.trim());
		}

		this.addRequest("set_folder", parameters);
	}

	private void addAddFolderRequest(String folderId, String newName, String newDescription) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		// folderId goes under folder_id, and unlike the file helpers it is put unchanged even when
		// null.
		parameters.put("folder_id", folderId);

		if(newName != null)
		{
			parameters.put("name", newName.trim());
		}

		if(newDescription != null)
		{
			parameters.put("description", newDescription.trim());
		}

		this.addRequest("add_folder", parameters);
	}
}
