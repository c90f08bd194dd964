/*
 * Parses forum replies into intent extras, in one of two modes chosen by the inherited action. For
 * ACTION_GET_QUOTA_FORUM, items arrive as set_focus/get_state pairs: each set_focus adds a Group
 * and the get_state after it attaches that group's quota, and publishSuccess puts the collected
 * list on the intent. For any other action, each item writes forum entries or an exported file
 * straight onto the intent.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.Quota;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumResponse extends ApiResponse {

	/**
	 * Group created by the most recent set_focus item; get_state items rely on a set_focus having
	 * come before them.
	 */
	private Group lastGroup;
	private ArrayList<Group> quotaList = new ArrayList<>();

	public ForumResponse(Context context, Intent intent, JSONArray responseArray) {
		super(context, intent, responseArray);
	}

	protected void handleReponseItem( JSONObject responseObject ) throws JSONException {
		super.handleReponseItem(responseObject);
		if( action.equals("ACTION_GET_QUOTA_FORUM") ) {
			// Quota
			if( currentMethod.equals("set_focus") ) {
				lastGroup = new Group(responseObject.getJSONObject("user"));
				quotaList.add(lastGroup);
			}
			else if( currentMethod.equals("get_state") ) {
				// A get_state with no quota still attaches an empty Quota, so every group in the
				// list carries one.
				if( responseObject.has("quota") ) {
					Quota quota = new Quota(responseObject.getJSONObject("quota"));
					lastGroup.setForumQuota(quota);
				}
				else
					lastGroup.setForumQuota(new Quota());
			}
		}
		else {
			// Forum
			if( currentMethod.equals("get_entries") ) {
				ArrayList<Forum> forumEntries = new ArrayList<>();
				JSONArray array = responseObject.getJSONArray("entries");
				for( int i = 0; i < array.length(); i++ )
					forumEntries.add(new Forum(array.getJSONObject(i)));
				intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", forumEntries);
			}
			else if( currentMethod.equals("add_entry") ) {
				// A single new entry is still sent as a one-element list, so receivers read the
				// same extra type as for get_entries.
				ArrayList<Forum> forumEntries = new ArrayList<>();
				forumEntries.add(new Forum(responseObject.getJSONObject("entry")));
				intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", forumEntries);
			}
			else if( currentMethod.equals("export_session_file") ) {
				ApiFile file = new ApiFile(responseObject.getJSONObject("file"));
				intent.putExtra("EXTRA_RESPONSE_PARCEL", file);
			}
		}
	}

	@Override
	public void publishSuccess() {
		if( action.equals("ACTION_GET_QUOTA_FORUM") ) {
			intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", quotaList);
		}

		super.publishSuccess();
	}
}
