/*
 * Models a person record, or a group record when type is 16 or more, that is loaded from the local
 * store through DataSource, filled from server JSON and passed between Android components as a
 * Parcel. getInstance(JSONObject) looks up the stored record by login within the current account,
 * or creates a new one flagged didNotExist, and then overlays whatever fields the JSON carries
 * through readParams. The groups list drives every permission check here. getGroupListByFunction
 * and getGroupListByFunctionAndRight filter it by right strings, and the board, forum and file
 * checks are built on those two. The Parcel constructor must read values in exactly the order
 * writeToParcel writes them.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Role implements Parcelable {

    private Long serverId;

    private Integer isOnline;

    /**
     * Starts as false rather than null because writeToParcel unboxes it directly.
     */
    private Boolean isUpdated = false;

    /**
     * Starts as 0 rather than null because writeToParcel and getNewMessages unbox it directly.
     */
    private Integer newMessages = 0;

    @AbstractModelObject.Ignore
    private Boolean hasMessages = false;

    @AbstractModelObject.Ignore
    private Boolean didNotExist = false;

    private Boolean inContacts = false;

    @AbstractModelObject.Ignore
    private Message lastMessage;

    private String firstname;

    private String lastname;

    // 1: male, 2: female
    private String gender;

    private String company;

    private String visible;

    private String firstLanguage;

    private String languages;

    private String imageUrl;

    private String notes;

    private String title;

    private String city;

    private String homestate;

    private String origin;

    private String originOther;

    private String livingCountry;

    private String livingCountryOther;

    private String yearOfBirth;

    /**
     * Filled by readParams from a "groups" array or by either setGroups overload; stays null until
     * then, and the group queries treat null as no memberships.
     */
    @AbstractModelObject.Ignore
    private List<Group> groups;

    public User() {
        super();
    }

    /**
     * Reads the inherited Role state first, then this class's values in the same sequence
     * writeToParcel emits them. Inserting, removing or reordering a read here without the matching
     * write shifts every later value. isUpdated comes back true only for a written 1.
     */
    private User(Parcel in) {
        super(in);
        serverId = in.readLong();
        isOnline = in.readInt();
        isUpdated = in.readInt() == 1;
        newMessages = in.readInt();
        firstname = in.readString();
        lastname = in.readString();
        gender = in.readString();
        company = in.readString();
        visible = in.readString();
        firstLanguage = in.readString();
        languages = in.readString();
        imageUrl = in.readString();
        notes = in.readString();
        title = in.readString();
        city = in.readString();
        homestate = in.readString();
        origin = in.readString();
        originOther = in.readString();
        livingCountry = in.readString();
        livingCountryOther = in.readString();
        yearOfBirth = in.readString();
    }

    public User(JSONObject json) {
        super(json);
    }

    /**
     * Adds a "groups" array to the inherited JSON only when groups is non-null, so a record
     * without loaded memberships serializes with no groups key at all. If a put fails, the error
     * is printed and the object is returned without the array.
     */
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        try {
            if (groups != null) {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < groups.size(); i++) {
                    ja.put(groups.get(i).toJson());
                }
                jo.put("groups", ja);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public static User getInstance(long objectId) {
        // The table name is the simple class name, so the row is read from the store registered
        // under "User" by its object id.
        return (User) DataSource.read(User.class.getSimpleName(), objectId);
    }

    /**
     * A missing "login" key raises a JSONException that is caught, which leads to the same path as
     * a failed lookup. Either way the result is never null. An existing stored record is updated
     * in place with the JSON fields, and otherwise a new instance is created and marked
     * didNotExist so callers can tell it was not stored yet.
     */
    public static User getInstance(JSONObject json) {
        User user = null;
        try {
            user = getInstance(json.getString("login"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        if (user == null) {
            user = new User();
            user.setDidNotExist(true);
        }

        user.readParams(json);

        return user;
    }

    public static User getInstance(String login) {
        // quotes are doubled so the login can't break out of the SQL string literal
        String escapedLogin = login != null ? login.replace("'", "''") : null;
        // The match is scoped to the currently signed-in account, so the same login stored under
        // another account is not returned.
        String selection = "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login = '" + escapedLogin + "'";
        return (User) DataSource.read(User.class.getSimpleName(), selection);
    }

    /**
     * Inherited fields are read first by Role, then each key below overwrites its field only when
     * present, so absent keys keep earlier values. Every key is read inside one try block. A
     * JSONException, such as a non-object element in "groups", stops the whole read, and all keys
     * after it stay unchanged.
     */
    protected void readParams(JSONObject json) {
        super.readParams(json);
        try {

            if (json.has("is_online")) {
                isOnline = json.getInt("is_online");
            }
            if (json.has("groups")) {
                // The list is replaced, not merged, so memberships missing from the new array are
                // dropped.
                groups = new ArrayList<>();
                JSONArray ja = json.getJSONArray("groups");
                for (int i = 0; i < ja.length(); i++) {
                    groups.add(new Group(ja.getJSONObject(i)));
                }
            }

            if (json.has("firstname")) {
                firstname = json.getString("firstname");
            }
            if (json.has("title")) {
                title = json.getString("title");
            }
            if (json.has("city")) {
                city = json.getString("city");
            }
            if (json.has("homestate")) {
                homestate = json.getString("homestate");
            }
            if (json.has("fullname")) {
                // fullname is an inherited field, set here alongside this class's own name fields.
                fullname = json.getString("fullname");
            }
            if (json.has("lastname")) {
                lastname = json.getString("lastname");
            }
            if (json.has("gender")) {
                gender = json.getString("gender");
            }
            if (json.has("company")) {
                company = json.getString("company");
            }
            if (json.has("visible")) {
                visible = json.getString("visible");
            }
            if (json.has("firstlanguage")) {
                firstLanguage = json.getString("firstlanguage");
            }
            if (json.has("languages")) {
                languages = json.getString("languages");
            }
            // Both keys write languages, and "languagesother" is read second. When both are
            // present, its value is the one kept.
            if (json.has("languagesother")) {
                languages = json.getString("languagesother");
            }
            if (json.has("notes")) {
                notes = json.getString("notes");
            }
            if (json.has("origin")) {
                origin = json.getString("origin");
            }
            if (json.has("originother")) {
                originOther = json.getString("originother");
            }
            if (json.has("livingcountry")) {
                livingCountry = json.getString("livingcountry");
            }
            if (json.has("livingcountryother")) {
                livingCountryOther = json.getString("livingcountryother");
            }
            if (json.has("yearofbirth")) {
                yearOfBirth = json.getString("yearofbirth");
            }
            if (json.has("image")) {
                // The image URL sits in a nested object. An "image" key without "download_url"
                // leaves imageUrl unchanged.
                JSONObject jsonImage = json.getJSONObject("image");
                if (jsonImage.has("download_url")) {
                    imageUrl = jsonImage.getString("download_url");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always puts a group built from this record's own login, name and rights first, so the user's
     * own entry is part of every membership query. A malformed array element is caught inside the
     * loop and skipped on its own, so the remaining elements are still added.
     */
    public void setGroups(JSONArray ja) {
        groups = new ArrayList<>();
        Group group = new Group();
        group.setLogin(login);
        group.setName(name);
        group.setRights(rights);
        groups.add(group);
        for (int i = 0; i < ja.length(); i++) {
            try {
                Group addGroup = new Group(ja.getJSONObject(i));
                groups.add(addGroup);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A group qualifies when its rights contain the plain right, right_admin or right_write, so
     * asking for "files" also returns groups holding only files_admin. Groups with null rights are
     * skipped.
     */
    public List<Group> getGroupListByFunction(String right) {
        List<Group> groupList = new ArrayList<>();
        if (groups == null) {
            return groupList;
        }
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getRights() != null) {
                if (groups.get(i).getRights().contains(right)
                        || groups.get(i).getRights().contains(right + "_admin")
                        || groups.get(i).getRights().contains(right + "_write")) {
                    groupList.add(groups.get(i));
                }
            }
        }

        // The group whose login equals this record's login sorts first. The rest are ordered by
        // name, compared in lower case under the default locale, so "alpha" comes before "Beta".
        Collections.sort(groupList, new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {
                if (o1.getLogin().equals(User.this.login)) {
                    return -1;
                }
                if (o2.getLogin().equals(User.this.login)) {
                    return 1;
                }
                return o1.getName().toLowerCase(Locale.getDefault()).compareTo(o2.getName().toLowerCase(Locale.getDefault()));
            }
        });
        return groupList;
    }

    /**
     * Rights form a ladder for each function. Asking for the plain function accepts function,
     * function_write or function_admin. function_write accepts _write or _admin, and
     * function_admin accepts only _admin. Any other right yields an empty list. As in
     * getGroupListByFunction, groups with null rights are skipped, and null groups give an empty
     * list.
     */
    public List<Group> getGroupListByFunctionAndRight(String function, String right) {
        // Within each branch the else-if chain adds a group at most once, even if it holds several
        // matching rights.
        List<Group> groupList = new ArrayList<>();
        if (groups == null) {
            return groupList;
        }
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getRights() == null) {
                continue;
            }
            if (right.equals(function)) {
                if (groups.get(i).getRights().indexOf(right) >= 0) {
                    groupList.add(groups.get(i));
                } else if (groups.get(i).getRights().indexOf(function + "_write") >= 0) {
                    groupList.add(groups.get(i));
                } else if (groups.get(i).getRights().indexOf(function + "_admin") >= 0) {
                    groupList.add(groups.get(i));
                }
            } else if (right.equals(function + "_write")) {
                if (groups.get(i).getRights().indexOf(function + "_write") >= 0) {
                    groupList.add(groups.get(i));
                } else if (groups.get(i).getRights().indexOf(function + "_admin") >= 0) {
                    groupList.add(groups.get(i));
                }
            } else if (right.equals(function + "_admin")) {
                if (groups.get(i).getRights().indexOf(function + "_admin") >= 0) {
                    groupList.add(groups.get(i));
                }
            }
        }
        return groupList;
    }

    /**
     * Checks this record's own rights, not those of its groups, and matches by prefix. Asking for
     * "files" returns true for a stored "files_write" or "files_admin" as well.
     */
    public boolean hasUserRight(String right) {
        if (rights == null) {
            return false;
        }
        for (int i = 0; i < rights.size(); i++) {
            if (rights.get(i).startsWith(right)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWritableInBoard() {
        // Succeeds when any membership holds board_write or board_admin, because the write rung of
        // the ladder accepts admin too.
        List<Group> groupsWithWriteRights = getGroupListByFunctionAndRight("board", "board_write");
        return groupsWithWriteRights.size() > 0;
    }

    /**
     * Only the forum write or admin rights of the group whose login equals boardGroup's login
     * count. The same rights held in other groups do not.
     */
    public boolean isWritableInForum(Group boardGroup) {
        List<Group> groupsWithWriteRights = getGroupListByFunctionAndRight("forum", "forum_write");

        for (int i = 0; i < groupsWithWriteRights.size(); i++) {
            if (groupsWithWriteRights.get(i).getLogin().equals(boardGroup.getLogin())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires forum_admin in the group with the same login. Memberships with a null login are
     * passed over instead of compared.
     */
    public boolean isDeletableInForum(Group group) {
        if (group == null) {
            return false;
        }
        List<Group> groupsWithAdminRights = getGroupListByFunctionAndRight("forum", "forum_admin");

        for (int i = 0; i < groupsWithAdminRights.size(); i++) {
            if (groupsWithAdminRights.get(i).getLogin() != null) {
                if (groupsWithAdminRights.get(i).getLogin().equals(group.getLogin())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the groups that hold any files right for the one whose login equals target.
     * files_admin grants read access on its own. Plain files or files_write count only when
     * withFolder is true, so with withFolder false only admins can read.
     */
    public boolean isReadable(String target, boolean withFolder) {
        List<Group> fileGroups = getGroupListByFunction("files");
        for (int i = 0; i < fileGroups.size(); i++) {
            if (fileGroups.get(i).getLogin().equals(target)) {
                if (fileGroups.get(i).getRights().indexOf("files_admin") >= 0) {
                    return true;
                }
                if (withFolder) {
                    if (fileGroups.get(i).getRights().indexOf("files") >= 0) {
                        return true;
                    }
                    if (fileGroups.get(i).getRights().indexOf("files_write") >= 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Admin rights in the target group always allow writing. files_write allows it only when
     * withFolder is true, and plain files never does.
     */
    public boolean isWritable(String target, boolean withFolder) {
        List<Group> fileGroups = getGroupListByFunction("files");
        for (int i = 0; i < fileGroups.size(); i++) {
            if (fileGroups.get(i).getLogin().equals(target)) {
                if (fileGroups.get(i).getRights().indexOf("files_admin") >= 0) {
                    return true;
                }
                if (withFolder && (fileGroups.get(i).getRights().indexOf("files_write") >= 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same rule as isWritable: files_admin in the target group, or files_write together
     * with withFolder.
     */
    public boolean isDeletable(String target, boolean withFolder) {
        List<Group> fileGroups = getGroupListByFunction("files");
        for (int i = 0; i < fileGroups.size(); i++) {
            if (fileGroups.get(i).getLogin().equals(target)) {
                if (fileGroups.get(i).getRights().indexOf("files_admin") >= 0) {
                    return true;
                }
                if (withFolder && (fileGroups.get(i).getRights().indexOf("files_write") >= 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the stored code to a translated label, "2" to female and "1" to male. Any other value,
     * including null, gives an empty string.
     */
    public String getGender() {
        if (gender != null && gender.equals("2")) {
            return Translator.getTranslation("gender_female");
        } else if (gender != null && gender.equals("1")) {
            return Translator.getTranslation("gender_male");
        }
        return "";
    }

    /**
     * Returns 1 only for code "2". Code "1", null and any unknown code all give 0, so 0 alone
     * cannot tell male from unset.
     */
    public int getGenderInt() {
        if (gender != null && gender.equals("2")) {
            return 1;
        } else if (gender != null && gender.equals("1")) {
            return 0;
        }
        return 0;
    }

    public boolean isGroup() {
        // type is inherited. A null type counts as not a group.
        return type != null && type >= 16;
    }

    public Long getServerId() {
        // A null id reads as 0, which is also what writeToParcel stores for it.
        return serverId == null ? 0 : serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Integer getIsOnline() {
        return isOnline == null ? 0 : isOnline;
    }

    public void setIsOnline(Integer isOnline) {
        this.isOnline = isOnline;
    }

    public Boolean getUpdated() {
        // A null flag reads as false.
        return isUpdated == null ? false : isUpdated;
    }

    public void setUpdated(Boolean updated) {
        isUpdated = updated;
    }

    /**
     * Boxed overload of the int setter. The stored value must not be null when getNewMessages or
     * writeToParcel runs, since both unbox it.
     */
    public void setNewMessages(Integer newMessages) {
        this.newMessages = newMessages;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    /**
     * Never returns null. When nothing is set, it creates an empty Message and keeps it, so later
     * calls return that same object.
     */
    public Message getLastMessage() {
        if (lastMessage == null) {
            lastMessage = new Message();
        }
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getFirstLanguage() {
        return firstLanguage;
    }

    public void setFirstLanguage(String firstLanguage) {
        this.firstLanguage = firstLanguage;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHomestate() {
        return homestate;
    }

    public void setHomestate(String homestate) {
        this.homestate = homestate;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOriginOther() {
        return originOther;
    }

    public void setOriginOther(String originOther) {
        this.originOther = originOther;
    }

    public String getLivingCountry() {
        return livingCountry;
    }

    public void setLivingCountry(String livingCountry) {
        this.livingCountry = livingCountry;
    }

    public String getLivingCountryOther() {
        return livingCountryOther;
    }

    public void setLivingCountryOther(String livingCountryOther) {
        this.livingCountryOther = livingCountryOther;
    }

    public String getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(String yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Replaces the list reference directly and does not add the self group that the JSONArray
     * overload inserts.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Boolean getHasMessages() {
        return hasMessages;
    }

    public void setHasMessages(Boolean hasMessages) {
        this.hasMessages = hasMessages;
    }

    public Boolean getDidNotExist() {
        return didNotExist;
    }

    public void setDidNotExist(Boolean didNotExist) {
        this.didNotExist = didNotExist;
    }

    public Boolean getInContacts() {
        return inContacts;
    }

    public void setInContacts(Boolean inContacts) {
        this.inContacts = inContacts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeLong and writeInt take primitives, so isUpdated and newMessages must be non-null
        // when parceling; serverId and isOnline start out null and are written as 0. hasMessages,
        // didNotExist, inContacts, lastMessage and groups are not parceled, so they come back at
        // their initial values.
        dest.writeLong(getServerId());
        // Written as 0 when isOnline is null, through the getter's default.
        dest.writeInt(getIsOnline());
        dest.writeInt(isUpdated ? 1 : 0);
        dest.writeInt(newMessages);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(gender);
        dest.writeString(company);
        dest.writeString(visible);
        dest.writeString(firstLanguage);
        dest.writeString(languages);
        dest.writeString(imageUrl);
        dest.writeString(notes);
        dest.writeString(title);
        dest.writeString(city);
        dest.writeString(homestate);
        dest.writeString(origin);
        dest.writeString(originOther);
        dest.writeString(livingCountry);
        dest.writeString(livingCountryOther);
        dest.writeString(yearOfBirth);
    }


    /**
     * Required by Parcelable. It rebuilds instances through the private Parcel constructor, so the
     * read order there is what decodes each value written below.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
