/*
 * Builds forum requests under OBJECT_FORUM. Each factory adds a session step, then a "forum" focus
 * step for a group login, then one operation step. JSONException resets the list to an empty
 * JSONArray, and the request is returned anyway. Entry creation flattens a Forum model into fixed
 * JSON fields, filling in defaults so the title, text and parent_id keys are always present.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.api.model.Group;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumRequest extends ApiRequest
{
	@Override
	String getObject() { return "OBJECT_FORUM"; }

	public static ForumRequest getEntriesRequest(Group currentGroup, String currentRoot)
	{
		// A null or empty root is turned into "0" before it is sent as parent_id.
		if (currentRoot == null || currentRoot.isEmpty())
		{
			currentRoot = "0";
		}
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_GET_FORUM_ENTRIES");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("forum", currentGroup.getLogin());
			request.addGetEntriesRequest(currentRoot);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static ForumRequest addEntryRequest(Forum forum, Group currentGroup)
	{
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_ADD_FORUM_ENTRY");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("forum", currentGroup.getLogin());
			request.addAddEntryRequest(forum);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static ForumRequest deleteEntryRequest(Forum forum, Group currentGroup)
	{
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_DELETE_FORUM_ENTRY");
		// The server id of the entry being deleted is also kept in extraString.
		request.extraString = forum.getServerId();

		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("forum", currentGroup.getLogin());
			request.addIdRequest(forum.getServerId(), "delete_entry");
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	public static ForumRequest getQuotaRequest(String login)
	{
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_GET_QUOTA_FORUM");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("forum", login);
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
	 * One batch for all groups: a session step, then a focus and get_state pair per group. An
	 * empty list yields only the session step.
	 */
	public static ForumRequest getQuotaRequest(List<Group> groups)
	{
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_GET_QUOTA_FORUM");
		try
		{
			request.addSetSessionRequest();
			for(int i = 0; i < groups.size(); i++)
			{
				request.addSetFocusRequest("forum", groups.get(i).getLogin());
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
	 * Passes root first and the file's server id second to the inherited
	 * addExportSessionFileRequest.
	 */
	public static ForumRequest exportSessionFileRequest(ApiFile file, String root, Group currentGroup)
	{
		ForumRequest request = new ForumRequest();
		request.setAction("ACTION_EXPORT_SESSION_FILE_FORUM");
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("forum", currentGroup.getLogin());
			request.addExportSessionFileRequest(root, file.getServerId());
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	private void addGetEntriesRequest(String parent_id) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("parent_id", parent_id);
		this.addRequest("get_entries", parameters);
	}

	private void addAddEntryRequest(Forum forum) throws JSONException
	{
		JSONObject parameters = new JSONObject();

		// A null title or text is sent as "", never omitted.
		if (forum.getTitle() != null)
		{
			parameters.put("title", forum.getTitle());
		}
		else
		{
			parameters.put("title", "");
		}

		if (forum.getText() != null)
		{
			parameters.put("text", forum.getText());
		}
		else
		{
			parameters.put("text", "");
		}

		// A parent id that is null or empty is sent as "".
		if (forum.getParentId() != null && !forum.getParentId().isEmpty())
		{
			parameters.put("parent_id", forum.getParentId());
		}
		else
		{
			parameters.put("parent_id", "");
		}

		parameters.put("icon", forum.getIcon());
		// The boolean notify flag is sent as 1 or 0.
		parameters.put("reply_notification_me", forum.getNotifyMe() ? 1 : 0);

		// import_session_files is added only when the entry has at least one file. It lists the
		// server ids in list order.
		if (forum.getApiFiles() != null && forum.getApiFiles().size() > 0)
		{
			JSONArray fileArray = new JSONArray();
			for (int i = 0; i < forum.getApiFiles().size(); i++)
			{
				fileArray.put(forum.getApiFiles().get(i).getServerId());
			}
			parameters.put("import_session_files", fileArray);
		}

		addRequest("add_entry", parameters);
	}
}
