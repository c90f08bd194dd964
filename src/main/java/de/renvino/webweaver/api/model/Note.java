package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note entry parsed from JSON; text fields default to empty strings so missing keys never leave
 * them null. An empty serverId marks a note that is not on the server yet.
 */
public class Note implements Parcelable {

	private String serverId = "";
	private String title = "";
	private String text = "";
	private ApiDate created = null;
	private ApiDate modified = null;

	public Note() {
		super();
	}

	/**
	 * Only keys present are read; on a JSONException the fields parsed before the failure are
	 * kept.
	 */
	public Note(final JSONObject noteJson) {
		try {
			if (noteJson.has("id")) {
				this.serverId = noteJson.getString("id");
			}
			if (noteJson.has("title")) {
				this.title = noteJson.getString("title");
			}
			if (noteJson.has("text")) {
				this.text = noteJson.getString("text");
			}
			if (noteJson.has("created")) {
				this.created = new ApiDate(noteJson.getJSONObject("created"));
			}
			if (noteJson.has("modified")) {
				this.modified = new ApiDate(noteJson.getJSONObject("modified"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read order must match writeToParcel: serverId, title, text, created, modified.
	 */
	private Note(final Parcel in) {
		this.serverId = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.created = in.readParcelable(ApiDate.class.getClassLoader());
		this.modified = in.readParcelable(ApiDate.class.getClassLoader());
	}

	/**
	 * Wraps a single note object in a list of one, so callers can treat both response shapes
	 * alike.
	 */
	public static ArrayList<Note> createNotesList(final JSONObject list) throws JSONException {
		final ArrayList<Note> notes = new ArrayList<Note>();

		notes.add(new Note(list));

		return notes;
	}

	/**
	 * An element that is not a JSON object throws JSONException out of this method instead of
	 * being skipped.
	 */
	public static ArrayList<Note> createNotesList(final JSONArray list) throws JSONException {
		final ArrayList<Note> notes = new ArrayList<Note>();

		for (int i = 0; i < list.length(); i++) {
			notes.add(new Note(list.getJSONObject(i)));
		}

		return notes;
	}

	public String getServerId() {
		return this.serverId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getText() {
		return this.text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public ApiDate getCreated() {
		return this.created;
	}

	public ApiDate getModified() {
		return this.modified;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.serverId);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeParcelable(this.created, flags);
		dest.writeParcelable(this.modified, flags);
	}

	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		@Override
		public Note createFromParcel(final Parcel source) {
			return new Note(source);
		}

		@Override
		public Note[] newArray(final int size) {
			return new Note[size];
		}
	};
}
