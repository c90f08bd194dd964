/*
 * Models a board entry with a title, text, a color, an owning group and created/modified stamps.
 * It is built from server JSON, either singly or through createBoardList from an object or an
 * array, and it is passed between components as a Parcelable. Missing keys keep the field
 * defaults: empty strings, color 0 and null for the nested objects. getSortTimestamp and
 * getUsername both prefer the modified stamp and fall back to the created one. The parcel layout
 * is id, title, text, color, created, modified, group, and the private Parcel constructor reads it
 * in exactly that order.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Board implements Parcelable {

	/**
	 * These defaults apply only to JSON-built boards; the Parcel constructor overwrites every
	 * field.
	 */
	private Group group = null;
	private String serverId = "";
	private String title = "";
	private String text = "";
	private int color = 0;
	private ApiDate created = null;
	private ApiDate modified = null;

	public Board() {
		super();
	}

	/**
	 * A JSONException stops parsing at the failing key but still yields a Board holding the fields
	 * read so far, so callers never see the exception.
	 */
	public Board(final JSONObject boardJson) {
		try {
			if (boardJson.has("id")) {
				this.serverId = boardJson.getString("id");
			}
			if (boardJson.has("color")) {
				this.color = boardJson.getInt("color");
			}
			if (boardJson.has("title")) {
				this.title = boardJson.getString("title");
			}
			if (boardJson.has("text")) {
				this.text = boardJson.getString("text");
			}
			if (boardJson.has("created")) {
				this.created = new ApiDate(boardJson.getJSONObject("created"));
			}
			if (boardJson.has("modified")) {
				this.modified = new ApiDate(boardJson.getJSONObject("modified"));
			}
			if (boardJson.has("group")) {
				this.group = new Group(boardJson.getJSONObject("group"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must read in the same order as writeToParcel; each nested Parcelable is read with its own
	 * class's loader.
	 */
	private Board(final Parcel in) {
		this.serverId = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.color = in.readInt();
		this.created = in.readParcelable(ApiDate.class.getClassLoader());
		this.modified = in.readParcelable(ApiDate.class.getClassLoader());
		this.group = in.readParcelable(Group.class.getClassLoader());
	}

	/**
	 * Wraps a single board object in a one-element list, so responses holding one board and
	 * responses holding an array give the same list type.
	 */
	public static ArrayList<Board> createBoardList(final JSONObject list) throws JSONException {
		final ArrayList<Board> boards = new ArrayList<Board>();

		boards.add(new Board(list));

		return boards;
	}

	public static ArrayList<Board> createBoardList(final JSONArray list) throws JSONException {
		final ArrayList<Board> boards = new ArrayList<Board>();

		// An element that is not a JSON object makes getJSONObject throw, which aborts the whole
		// list instead of skipping that element.
		for (int i = 0; i < list.length(); i++) {
			boards.add(new Board(list.getJSONObject(i)));
		}

		return boards;
	}

	public String getServerId() {
		return this.serverId;
	}

	public void setServerId(final String serverId) {
		this.serverId = serverId;
	}

	public Group getGroup() {
		return this.group;
	}

	public void setGroup(final Group group) {
		this.group = group;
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

	public int getColor() {
		return this.color;
	}

	public void setColor(final int color) {
		this.color = color;
	}

	public ApiDate getCreated() {
		return this.created;
	}

	public void setCreated(final ApiDate created) {
		this.created = created;
	}

	public ApiDate getModified() {
		return this.modified;
	}

	public void setModified(final ApiDate modified) {
		this.modified = modified;
	}

	/**
	 * Prefers the modified date; ApiDate.getDate returns 0 when unset, so a modified entry without
	 * a date falls back to created, and an entry without either reads as 0.
	 */
	public Long getSortTimestamp() {
		if (this.modified != null && this.modified.getDate() > 0) {
			return this.modified.getDate();
		}

		return this.created != null ? this.created.getDate() : 0L;
	}

	/**
	 * Takes the user of the modified stamp if present, otherwise the user of the created stamp; it
	 * returns an empty string, never null, when neither has a user.
	 */
	public String getUsername() {
		if (this.modified != null && this.modified.getUser() != null) {
			return this.modified.getUser().getName();
		}

		if (this.created != null && this.created.getUser() != null) {
			return this.created.getUser().getName();
		}

		return "";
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
		dest.writeInt(this.color);
		dest.writeParcelable(this.created, flags);
		dest.writeParcelable(this.modified, flags);
		dest.writeParcelable(this.group, flags);
	}

	public static final Parcelable.Creator<Board> CREATOR = new Parcelable.Creator<Board>() {
		@Override
		public Board createFromParcel(final Parcel source) {
			return new Board(source);
		}

		@Override
		public Board[] newArray(final int size) {
			return new Board[size];
		}
	};
}
