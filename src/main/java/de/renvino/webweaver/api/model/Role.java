/*
 * Models a role parsed from server JSON: names, login, miniature data, type and a rights list.
 * readParams feeds the rights, base_rights, member_rights and reduced_rights arrays, in that
 * order, through updateMinimumRights, so each later array can only keep, lower or drop rights kept
 * from earlier ones. toJson writes the fields back, and writeToParcel and the Parcel constructor
 * share a fixed field order.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Role extends AbstractModelObject implements Parcelable {

	protected List<String> rights;
	protected String user;
	protected String name;
	protected String login;
	protected String fullname;
	protected String miniature;
	protected Integer type;

	public Role() {
		init();
	}

	public Role(JSONObject params) {
		init();
		readParams(params);
	}

	/**
	 * The JSON and no-arg constructors call this to stamp user with the current login; the Parcel
	 * constructor skips it and restores user from the parcel instead.
	 */
	protected void init() {
		user = LoginStore.getCurrentLoginString();
	}

	protected void readParams(JSONObject params) {
		try {
			if (params.has("login")) {
				login = params.getString("login");
			}
			// name_hr is checked after name, so when both are present name_hr wins for both name
			// and fullname.
			if (params.has("name")) {
				fullname = params.getString("name");
				name = params.getString("name");
			}
			if (params.has("name_hr")) {
				fullname = params.getString("name_hr");
				name = params.getString("name_hr");
			}
			if (params.has("miniature")) {
				JSONObject miniature = params.getJSONObject("miniature");
				if (miniature.has("data")) {
					this.miniature = miniature.getString("data");
				}
			}
			if (params.has("type")) {
				type = params.getInt("type");
			}
			// The first array present seeds rights as-is; each later one intersects with it via
			// updateMinimumRights.
			if (params.has("rights")) {
				updateMinimumRights(params.getJSONArray("rights"));
			}
			if (params.has("base_rights")) {
				updateMinimumRights(params.getJSONArray("base_rights"));
			}
			if (params.has("member_rights")) {
				updateMinimumRights(params.getJSONArray("member_rights"));
			}
			if (params.has("reduced_rights")) {
				updateMinimumRights(params.getJSONArray("reduced_rights"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			if (login != null) {
				jsonObject.put("login", login);
			}
			// name is written under both keys, then fullname, when set, overwrites name_hr, so
			// name_hr ends as fullname whenever that is non-null.
			if (name != null) {
				jsonObject.put("name", name);
				jsonObject.put("name_hr", name);
			}
			if (fullname != null) {
				jsonObject.put("name_hr", fullname);
			}
			if (miniature != null) {
				jsonObject.put("miniature", new JSONObject().put("data", miniature));
			}
			if (type != null) {
				jsonObject.put("type", type);
			}
			if (rights != null) {
				jsonObject.put("rights", new JSONArray(rights));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		return name;
	}

	private void updateMinimumRights(JSONArray rolesArray) throws JSONException {
		List<String> roles = new ArrayList<>();

		for (int i = 0; i < rolesArray.length(); i++) {
			roles.add(rolesArray.getString(i));
		}

		updateMinimumRights(roles);
	}

	// Keeps only the weakest level of each right that appears in both the current rights and the given list
	private void updateMinimumRights(List<String> roles) {
		// With no rights yet, the given list is copied in unchanged, duplicates included.
		if (rights == null) {
			rights = new ArrayList<>();
			rights.addAll(roles);
		} else {
			// Example: rights [files_admin, mail] with roles [files_write, mail_admin, calendar]
			// gives files_write (admin held, write asked) and mail (only bare held), and drops
			// calendar, leaving [files_write, mail].
			List<String> local = new ArrayList<>();
			for (int i = 0; i < roles.size(); i++) {
				String role = roles.get(i);
				// Suffix tests use contains, so "_admin" anywhere in the string picks this branch;
				// each branch falls back from the asked level to the lower levels held.
				if (role.contains("_admin")) {
					if (rights.contains(role)) {
						local.add(role);
					} else if (rights.contains(role.replace("_admin", "_write"))) {
						local.add(role.replace("_admin", "_write"));
					} else if (rights.contains(role.replace("_admin", ""))) {
						local.add(role.replace("_admin", ""));
					}
				} else if (role.contains("_write")) {
					if (rights.contains(role)) {
						local.add(role);
					} else if (rights.contains(role.replace("_write", "_admin"))) {
						local.add(role);
					} else if (rights.contains(role.replace("_write", ""))) {
						local.add(role.replace("_write", ""));
					}
				} else if (rights.contains(role + "_write")) {
					// A bare right is the lowest level, so it is kept as itself whenever any level
					// of it is held.
					local.add(role);
				} else if (rights.contains(role + "_admin")) {
					local.add(role);
				} else if (rights.contains(role)) {
					local.add(role);
				}
			}
			// Rights held now but absent from roles are dropped, since local starts empty.
			rights = local;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin() {
		return login != null ? login : "";
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getMiniature() {
		return miniature;
	}

	public void setMiniature(String miniature) {
		this.miniature = miniature;
	}

	public List<String> getRights() {
		return rights;
	}

	public void setRights(List<String> rights) {
		this.rights = rights;
	}
	
	public int getType() {
		return type == null ? 0 : type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor; getType turns a null type into 0, which is
		// what comes back.
		dest.writeString(user);
		dest.writeString(name);
		dest.writeString(login);
		dest.writeString(fullname);
		dest.writeString(miniature);
		dest.writeStringList(rights);
		dest.writeInt(getType());
	}

	public static final Parcelable.Creator<Role> CREATOR = new Parcelable.Creator<Role>() {
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        public Role[] newArray(int size) {
            return new Role[size];
        }
    };

    protected Role(Parcel in) {
		user = in.readString();
		name = in.readString();
		login = in.readString();
		fullname = in.readString();
		miniature = in.readString();
		rights = in.createStringArrayList();
		type = in.readInt();
	}
	
}
