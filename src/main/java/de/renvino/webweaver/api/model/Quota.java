/*
 * Holds a storage quota as three Long counts (free, limit and usage), filled from a server JSON
 * object or a Parcel and passed between Android components as a Parcelable. The string getters
 * format each count through FileUtility.getSizeOf.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.utility.FileUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class Quota implements Parcelable {
	
	private Long free;
	private Long limit;
	private Long usage;
	
	public Quota() {
		free = 0L;
		limit = 0L;
		usage = 0L;
	}
	
	public Quota(Parcel in) {
		free = 0L;
		limit = 0L;
		usage = 0L;
		free = in.readLong();
		limit = in.readLong();
		usage = in.readLong();
	}
	
	public Quota(JSONObject params) {
		free = 0L;
		limit = 0L;
		usage = 0L;
		// Each key is read only if present, so an absent key leaves 0. A JSONException, for
		// example a non-numeric "limit", stops reading at that key, keeping the earlier values and
		// 0 for the later ones.
		try {
			if (params.has("free")) {
				free = params.getLong("free");
			}
			if (params.has("limit")) {
				limit = params.getLong("limit");
			}
			if (params.has("usage")) {
				usage = params.getLong("usage");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFreeString() {
		return FileUtility.getSizeOf(free);
	}

	public String getLimitString() {
		return FileUtility.getSizeOf(limit);
	}
	
	public String getUsageString() {
		return FileUtility.getSizeOf(usage);
	}
	
	public Long getFree() {
		return free;
	}

	public void setFree(Long free) {
		this.free = free;
	}

	public Long getLimit() {
		return limit;
	}

	public void setLimit(Long limit) {
		this.limit = limit;
	}

	public Long getUsage() {
		return usage;
	}

	public void setUsage(Long usage) {
		this.usage = usage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order free, limit, usage must match the Parcel constructor, which reads the three
		// longs back in the same order.
		dest.writeLong(free);
		dest.writeLong(limit);
		dest.writeLong(usage);
	}
	
	public static final Parcelable.Creator<Quota> CREATOR = new Parcelable.Creator<Quota>() {
        public Quota createFromParcel(Parcel in) {
            return new Quota(in);
        }

        public Quota[] newArray(int size) {
            return new Quota[size];
        }
    };
	
}
