/*
 * Holds one forum entry and builds it in one of three ways: with empty defaults, from a JSON
 * object sent by the server, or from an Android Parcel. The JSON constructor reads the top-level
 * fields, the nested "children" object and the "files" array into dates, counts and ApiFile
 * entries. writeToParcel and the Parcel constructor must keep the same field order so that a Forum
 * can pass between Android components intact. The remaining methods are plain getters and setters.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum implements Parcelable {
    private String serverId;
    private String parentId;
    private String title;
    private String text;
    private int icon;
    private int level;
    private int childCount;
    /**
     * Filled from the "recent" date inside the JSON "children" object, not from a top-level key.
     */
    private ApiDate recentChild;
    private ApiDate modified;
    private ApiDate created;
    private List<ApiFile> apiFiles;
    private Boolean notifyMe;
        
    public Forum() {
        super();

        // All three constructors assign the same defaults, so a key missing from the JSON leaves
        // empty strings, zeros, null dates and an empty file list rather than null strings and a
        // null list.
        serverId = "";
        parentId = "";
        title = "";
        text = "";
        icon = 0;
        level = 0;
        childCount = 0;
        recentChild = null;
        modified = null;
        created = null;
        apiFiles = new ArrayList<>();
        notifyMe = false;
    }

    protected Forum(Parcel in) {
        super();

        serverId = "";
        parentId = "";
        title = "";
        text = "";
        icon = 0;
        level = 0;
        childCount = 0;
        recentChild = null;
        modified = null;
        created = null;
        apiFiles = new ArrayList<>();
        notifyMe = false;

        // These reads replace the defaults above and must follow exactly the order of
        // writeToParcel: four strings, three ints, the notifyMe int, the three dates, then the
        // file list. Any change to one side has to be made to the other.
        serverId = in.readString();
        parentId = in.readString();
        title = in.readString();
        text = in.readString();
        icon = in.readInt();
        level = in.readInt();
        childCount = in.readInt();
        // notifyMe travels as an int: 1 reads back as true and any other value as false.
        notifyMe = (in.readInt() == 1) ? true : false;
        recentChild = in.readParcelable(ApiDate.class.getClassLoader());
        modified = in.readParcelable(ApiDate.class.getClassLoader());
        created = in.readParcelable(ApiDate.class.getClassLoader());
        // The ApiFile class loader is passed so that each list element can be rebuilt as an
        // ApiFile.
        apiFiles = in.readArrayList(ApiFile.class.getClassLoader());
    }

    /**
     * Android uses this static CREATOR to rebuild Forum objects and arrays from a Parcel.
     */
    public static final Creator<Forum> CREATOR = new Creator<Forum>() {
        @Override
        public Forum createFromParcel(Parcel in) {
            return new Forum(in);
        }

        @Override
        public Forum[] newArray(int size) {
            return new Forum[size];
        }
    };

    public Forum(JSONObject forum) {
        super();

        serverId = "";
        parentId = "";
        title = "";
        text = "";
        icon = 0;
        level = 0;
        childCount = 0;
        recentChild = null;
        modified = null;
        created = null;
        apiFiles = new ArrayList<>();
        // notifyMe is never read from the JSON below, so a Forum built from JSON keeps false until
        // setNotifyMe is called.
        notifyMe = false;

        // Every key is optional. A JSONException, for example when "icon" holds text that is not a
        // number, ends parsing at that point. Fields read before it keep their values, later
        // fields keep the defaults, and the error is only printed.
        try {
            if (forum.has("id")) {
                serverId = forum.getString("id");
            }

            if (forum.has("parent_id")) {
                parentId = forum.getString("parent_id");
            }

            if (forum.has("title")) {
                title = forum.getString("title");
            }

            if (forum.has("text")) {
                text = forum.getString("text");
            }

            if (forum.has("icon")) {
                icon = forum.getInt("icon");
            }

            if (forum.has("level")) {
                level = forum.getInt("level");
            }

            if (forum.has("created")) {
                created = new ApiDate(forum.getJSONObject("created"));
            }

            if (forum.has("modified")) {
                modified = new ApiDate(forum.getJSONObject("modified"));
            }

            // "children" is a nested object whose keys are also optional. For example,
            // {"children":{"count":3}} gives childCount 3 and leaves recentChild null.
            if (forum.has("children")) {
                JSONObject apiChildren = forum.getJSONObject("children");

                if (apiChildren.has("count")) {
                    childCount = apiChildren.getInt("count");
                }

                if (apiChildren.has("recent")) {
                    recentChild = new ApiDate(apiChildren.getJSONObject("recent"));
                }
            }

            if (forum.has("files")) {
                JSONArray apiFilesArray = forum.getJSONArray("files");

                // Each element of "files" becomes one ApiFile, added to the list in array order.
                for (int index = 0; index < apiFilesArray.length(); index++) {
                    apiFiles.add(new ApiFile(apiFilesArray.getJSONObject(index)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return The serverId.
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId The serverId to set.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @return The parentId.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * @param parentId The parentId to set.
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return The text.
     */
    public String getText() {
        return text;
    }

    /**
     * @param text The text to set.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return The icon.
     */
    public int getIcon() {
        return icon;
    }

    /**
     * @param icon The icon to set.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * @return The level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level The level to set.
     */
    public void setLevel(int level) {
        this.level = level;
    }    

    /**
     * @return The childCount.
     */
    public int getChildCount() {
        return childCount;
    }

    /**
     * @param childCount The childCount to set.
     */
    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
    
    /**
     * @return The recentChild.
     */
    public ApiDate getRecentChild() {
        return recentChild;
    }

    /**
     * @param recentChild The recentChild to set.
     */
    public void setRecentChild(ApiDate recentChild) {
        this.recentChild = recentChild;
    }    

    /**
     * @return The modified.
     */
    public ApiDate getModified() {
        return modified;
    }

    /**
     * @param modified The modified to set.
     */
    public void setModified(ApiDate modified) {
        this.modified = modified;
    }    

    /**
     * @return The created.
     */
    public ApiDate getCreated() {
        return created;
    }

    /**
     * @param created The created to set.
     */
    public void setCreated(ApiDate created) {
        this.created = created;
    }

    /**
     * @return The apiFiles.
     */
    public List<ApiFile> getApiFiles() {
        // Returns the list held by this forum itself, so changes a caller makes to it also change
        // this object.
        return apiFiles;
    }

    /**
     * @param apiFiles The apiFiles to set.
     */
    public void setApiFiles(List<ApiFile> apiFiles) {
        this.apiFiles = apiFiles;
    }

    /**
     * @return The notifyMe.
     */
    public Boolean getNotifyMe() {
        return notifyMe;
    }

    /**
     * @param notifyMe The notifyMe to set.
     */
    public void setNotifyMe(Boolean notifyMe) {
        this.notifyMe = notifyMe;
    }
        
    @Override
    public int describeContents() {
        // Returns 0 because no special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(parentId);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeInt(icon);
        dest.writeInt(level);
        dest.writeInt(childCount);
        // Written as 1 or 0 to match the int read in the Parcel constructor.
        dest.writeInt((notifyMe) ? 1 : 0);
        dest.writeParcelable(recentChild, flags);
        dest.writeParcelable(modified, flags);
        dest.writeParcelable(created, flags);
        dest.writeList(apiFiles);
    }
}
