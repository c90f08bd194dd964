/*
 * Holds a timestamp and the user attached to it, built from a JSON object with optional "date" and
 * "user" keys and passed between Android components as a Parcelable. Absent keys are skipped, and
 * a JSONException prints its trace and leaves any later field unset. The parcel layout is the date
 * as a long, then the user, and the Parcel constructor reads them back in that order.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiDate implements Parcelable {

	private Long date;
	private User user;

	public ApiDate() {
		init();
	}

	public ApiDate(final JSONObject jsonObject) {
		init();
		readParams(jsonObject);
	}

	protected void init() {

	}

	private void readParams(final JSONObject jsonObject) {
		try {
			if (jsonObject.has("date")) {
				this.date = jsonObject.getLong("date");
			}
			if (jsonObject.has("user")) {
				this.user = new User(jsonObject.getJSONObject("user"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setUser(final JSONObject jsonObject) {
		this.user = new User(jsonObject);
	}

	public Long getDate() {
		// An unset date reads as 0, so callers never receive null here.
		return this.date == null ? 0 : this.date;
	}

	public void setDate(final Long date) {
		this.date = date;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(final User user) {
		this.user = user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Goes through getDate, so a null date is written as 0 and comes back from the parcel as 0
		// rather than null.
		dest.writeLong(getDate());
		dest.writeParcelable(this.user, flags);
	}

	public static final Parcelable.Creator<ApiDate> CREATOR = new Parcelable.Creator<ApiDate>() {
		@Override
		public ApiDate createFromParcel(final Parcel in) {
			return new ApiDate(in);
		}

		@Override
		public ApiDate[] newArray(final int size) {
			return new ApiDate[size];
		}
	};

	public ApiDate(Parcel in) {
		this.date = in.readLong();
		this.user = in.readParcelable(User.class.getClassLoader());
	}
}
