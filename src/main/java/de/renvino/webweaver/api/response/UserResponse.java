/*
 * Handles account replies. Login and reload store the user and moderator details, set the current
 * user and resync messenger group rows; register_master saves a trust token; get_nonce immediately
 * starts a follow-up login with the nonce; profile calls return a User parcel.
 * handleGetResponsibleHostAnswer works from the raw response text instead, turning a host entry
 * into the JSON-RPC endpoint URL kept in LoginStore.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResponse extends ApiResponse {

	public UserResponse(Context context, Intent intent, JSONArray responseArray) {
		super(context, intent, responseArray);
	}

	protected void handleReponseItem( JSONObject responseObject ) throws JSONException {
		super.handleReponseItem(responseObject);

		if( currentMethod.equals("login") || currentMethod.equals("reload") ) {
			// reading user account data
			if( responseObject.has("user") ) {
				User loggedInUser = new User(responseObject.getJSONObject("user"));
				// The member array is read whenever a user object is present, so a reply with a
				// user but no member array throws JSONException.
				loggedInUser.setGroups(responseObject.getJSONArray("member"));
				if (responseObject.getJSONObject("user").has("moderator")){
					User moderator = new User(responseObject.getJSONObject("user").getJSONObject("moderator"));
					// stores Moderator login and name
					KeyValueStorage.storeStringSetting(WebWeaverApplication.getContext(), "KEY_MODERATOR_LOGIN", moderator.getLogin());
					KeyValueStorage.storeStringSetting(WebWeaverApplication.getContext(), "KEY_MODERATOR_NAME", moderator.getName());
				}

				// stores user name and login
				KeyValueStorage.storeStringSetting(WebWeaverApplication.getContext(), "KEY_USER_NAME", loggedInUser.getFullname());
				KeyValueStorage.storeStringSetting(WebWeaverApplication.getContext(), "KEY_USER_LOGIN", loggedInUser.getLogin());

				// importMessengerGroups reads the current user back from LoginStore, so this call
				// must come before it.
				LoginStore.getInstance(WebWeaverApplication.getContext()).setCurrentUser(loggedInUser);
				importMessengerGroups();
			}
		}
		else if(currentMethod.equals("register_master")){
			JSONObject trustObject =  responseObject.getJSONObject("trust");
			if(trustObject.has("token")){
				String token = trustObject.getString("token");
				LoginStore.getInstance(WebWeaverApplication.getContext()).addToken(token).save();
			}
		}
		else if(currentMethod.equals("get_nonce")){
			JSONObject nonceObject =  responseObject.getJSONObject("nonce");
			// The nonce id and key go straight into a new login request; nothing is put on this
			// intent.
			UserRequest request = UserRequest.loginNonceRequest(nonceObject.getString("id"), nonceObject.getString("key"));
			request.start(WebWeaverApplication.getContext());
		}
		else if( currentMethod.equals("get_profile") ) {
			JSONObject profileObject = responseObject.getJSONObject("profile");
			User profile = new User(profileObject);
			intent.putExtra("EXTRA_RESPONSE_PARCEL", profile);
		}
		else if( currentMethod.equals("set_profile") ) {
			JSONObject profileObject = responseObject.getJSONObject("profile");
			User profile = new User(profileObject);
			intent.putExtra("EXTRA_RESPONSE_PARCEL", profile);

			// Keeps the stored display name in step with the edited profile.
			KeyValueStorage.storeStringSetting(WebWeaverApplication.getContext(), "KEY_USER_NAME", profile.getFullname());
		}
		else if( currentMethod.equals("get_url_for_autologin") ) {
			if(responseObject.has("url")){
				final String url = responseObject.getString("url");
				intent.putExtra("EXTRA_STRING_VAR", url);
			}
		}
	}

	public void handleGetResponsibleHostAnswer() {
		String response = intent.getStringExtra("EXTRA_RESPONSE");
		// search host inside response
		int start = response.indexOf("<host>") + "<host>".length();
		int stop = response.indexOf("</host>");
		if(start >= 0 && stop >= 0) {
			String host = response.substring(start, stop);
			String url = "https://" + host + "/jsonrpc.php";
			// update LoginStore
			LoginStore.getInstance(context).setUrlHostRequest(url);
		} else {
			// host entry was not found
			LoginStore.getInstance(context).setUrlHostRequest(null);
		}
	}

	/**
	 * Rebuilds a stored User row for each group the current user belongs to, except the entry with
	 * the user's own login. Each row reuses the id of the stored group with the same login, or 0
	 * when there is none, and stored groups left unmatched are deleted.
	 */
	private void importMessengerGroups() {
		User currentUser = LoginStore.getInstance(context).getCurrentUser();
		List<Group> groups = LoginStore.getInstance(context).getCurrentUser().getGroups();
		List<User> users = MessengerDataLoader.getAllUsers();
		
		for( int i = 0; i < users.size(); i++ ) {
			if( ! users.get(i).isGroup() ) {
				// Only stored group rows take part in the matching; i-- keeps the index on the
				// element that shifted into place.
				users.remove(i--);
			}
		}

		for( int i = 0; i < groups.size(); i++ ) {
			if( ! groups.get(i).getLogin().equals(currentUser.getLogin()) ) {
				long id = 0;
				for( int j = 0; j < users.size(); j++ ) {
					if( users.get(j).getLogin().equals(groups.get(i).getLogin()) ) {
						id = users.get(j).getId();
						// Each matched row is removed, so the leftover list ends up holding only
						// orphaned groups. Example: stored g1, g2 and membership g1, g3 save g1
						// with its id and g3 with id 0, then delete g2.
						users.remove(j);
						j = users.size();
					}
				}
				User groupOwner = new User();
				groupOwner.setName(groups.get(i).getName());
				groupOwner.setLogin(groups.get(i).getLogin());
				groupOwner.setType(groups.get(i).getType());
				groupOwner.setUser(LoginStore.getCurrentLoginString());
				groupOwner.setId(id);
				groupOwner.save();
			}
		}
		
		// delete orphaned groups from the database
		for( int i = 0; i < users.size(); i++ ) {
			DataSource.delete(users.get(i));
		}
	}
}
