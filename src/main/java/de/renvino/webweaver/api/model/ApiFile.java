/*
 * Extends the storage-entry model with file content, a download URL and an upload URL, read from
 * the "data", "download_url" and "upload_url" keys. Superclass state is handled first in both
 * directions: readParams and writeToParcel call up before touching these three strings. For that
 * reason the Parcel constructor must call super(in) before it reads data, download URL and upload
 * URL, in that order.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiFile extends StorageEntry implements Parcelable {

	/**
	 * Each of these stays null when the JSON lacks its key.
	 */
	private String data = null;
	private String downloadUrl = null;
	private String uploadUrl = null;

	public ApiFile() {

	}

	public ApiFile(final JSONObject jsonObject) {
		super(jsonObject);
		readParams(jsonObject);
	}

	@Override
	protected void readParams(final JSONObject jsonObject) {
		// The superclass reads its own keys before the file-specific ones are parsed.
		super.readParams(jsonObject);
		try {
			if (jsonObject.has("data")) {
				this.data = jsonObject.getString("data");
			}
			if (jsonObject.has("download_url")) {
				this.downloadUrl = jsonObject.getString("download_url");
			}
			if (jsonObject.has("upload_url")) {
				this.uploadUrl = jsonObject.getString("upload_url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getData() {
		return this.data;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setDownloadUrl(final String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUploadUrl() {
		return this.uploadUrl;
	}

	public void setUploadUrl(final String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Superclass fields come first in the parcel, and the Parcel constructor relies on that
		// layout.
		super.writeToParcel(dest, flags);
		dest.writeString(this.data);
		dest.writeString(this.downloadUrl);
		dest.writeString(this.uploadUrl);
	}

	public static final Parcelable.Creator<ApiFile> CREATOR = new Parcelable.Creator<ApiFile>() {
		public ApiFile createFromParcel(final Parcel in) {
			return new ApiFile(in);
		}

		public ApiFile[] newArray(final int size) {
			return new ApiFile[size];
		}
	};

	protected ApiFile(Parcel in) {
		super(in);

		this.data = in.readString();
		this.downloadUrl = in.readString();
		this.uploadUrl = in.readString();
	}
}
