/*
 * Adds board entries and two quotas to the role data inherited from Role, and formats those quotas
 * as localised text. loadQuotaForGroups copies quotas from a second list of groups into a first,
 * matching them by login. Parceling writes the Role part through super first and then the three
 * fields of this class. The Parcel constructor reads them back in the same order.
 */
package de.renvino.webweaver.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Group extends Role implements Parcelable {
    private List<Board> boardEntries;
    private Quota quota;
    private Quota forumQuota;

    public Group() {
        super();
    }

    public Group(JSONObject group) {
        super(group);
    }

    /**
     * @return The boardEntries.
     */
    public List<Board> getBoardEntries() {
        // Created on first access, so callers always get a list. This also covers a list that was
        // null when it was written to a Parcel.
        if (boardEntries == null) {
            boardEntries = new ArrayList<Board>();
        }

        return boardEntries;
    }

    /**
     * For each group in groups, finds the first group in groupsQuota with an equal login and
     * copies its quota and forum quota. Groups without a match keep the quotas they already had.
     * The loops run in time proportional to the product of the two list sizes.
     */
    public static void loadQuotaForGroups(List<Group> groups, List<Group> groupsQuota) {
        for (int i = 0; i < groups.size(); i++) {
            for (int j = 0; j < groupsQuota.size(); j++) {
                if (groups.get(i).getLogin().equals(groupsQuota.get(j).getLogin())) {
                    groups.get(i).setQuota(groupsQuota.get(j).getQuota());
                    groups.get(i).setForumQuota(groupsQuota.get(j).getForumQuota());
                    // Setting j to the size of the list ends the inner loop after the first match.
                    // For example, if two entries in groupsQuota share the login, only the earlier
                    // one is used.
                    j = groupsQuota.size();
                }
            }
        }
    }

    /**
     * Checks the inherited rights in the order admin, then write, then the bare module name, and
     * returns the first one found, or null if none is found. For example, with module "files" and
     * rights holding "files_write" and "files", it returns "files_write".
     */
    public String getMinimumRight(String module) {
        if (rights.indexOf(module + "_admin") >= 0) {
            return module + "_admin";
        } else if (rights.indexOf(module + "_write") >= 0) {
            return module + "_write";
        } else if (rights.indexOf(module) >= 0) {
            return module;
        }

        return null;
    }

    /**
     * @param boardEntries The boardEntries to set.
     */
    public void setBoardEntries(List<Board> boardEntries) {
        this.boardEntries = boardEntries;
    }

    /**
     * @return The quota.
     */
    public Quota getQuota() {
        return quota;
    }

    /**
     * @param quota The quota to set.
     */
    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    /**
     * @return The forumQuota.
     */
    public Quota getForumQuota() {
        return forumQuota;
    }

    /**
     * @param forumQuota The forumQuota to set.
     */
    public void setForumQuota(Quota forumQuota) {
        this.forumQuota = forumQuota;
    }

    /**
     * @param context The context to use.
     * @return Quota information as string.
     */
    public String getQuotaString(Context context) {
        if (quota == null) {
            return "";
        }

        // Joins the free amount, a localised word, the limit and a second localised word, each
        // separated by a single space.
        String quotaString = getQuota().getFreeString() + " " + context.getString(R.string.activityDataStorage_Quota_Of) + " " + getQuota().getLimitString() + " " + context.getString(R.string.activityDataStorage_Quota_Free);

        // If either quota string is null, concatenation inserts the literal text "null", so in
        // that case an empty string is returned instead of a partly empty sentence.
        return (quotaString.contains("null")) ? "" : quotaString;
    }

    /**
     * @param context The context to use.
     * @return Forum quota information as string.
     */
    public String getForumQuotaString(Context context) {
        if (forumQuota == null) {
            return "";
        }

        String forumQuotaString = getForumQuota().getFreeString() + " " + context.getString(R.string.activityDataStorage_Quota_Of) + " " + getForumQuota().getLimitString() + " " + context.getString(R.string.activityDataStorage_Quota_Free);

        return (forumQuotaString.contains("null")) ? "" : forumQuotaString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Role fields come first in the Parcel, followed by the board list and the two quotas.
        // Group(Parcel) reads them in this same order.
        super.writeToParcel(dest, flags);
        dest.writeList(boardEntries);
        dest.writeParcelable(quota, flags);
        dest.writeParcelable(forumQuota, flags);
    }

    protected Group(Parcel in) {
        super(in);
        // Reads back in the order used by writeToParcel, after super(in) has consumed the Role
        // part.
        boardEntries = in.readArrayList(Board.class.getClassLoader());
        quota = in.readParcelable(Quota.class.getClassLoader());
        forumQuota = in.readParcelable(Quota.class.getClassLoader());
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
