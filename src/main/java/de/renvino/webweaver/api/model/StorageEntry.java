/*
 * Models one item of a storage listing: a file, a folder, or a header row that carries only a
 * display name. Entries are built from server JSON via readParams or moved between Android
 * components as a Parcelable. getViewType maps the kind to an int view type, and the int flags are
 * exposed as booleans that are true only when equal to 1.
 */
package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageEntry implements Parcelable {

	public static final String TYPE_HEADER = "header";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FOLDER = "folder";

	/**
	 * Defaults to an empty string rather than null, so JSON without "id" still leaves a non-null
	 * serverId.
	 */
	protected String serverId = "";
	protected String type;
	protected String name;
	protected String description;
	protected ApiDate created;
	protected ApiDate modified;

	protected Long size;

	/**
	 * These flags hold the server's integers; only 1 counts as true in the is* methods, so 0, 2 or
	 * a missing key all read as false.
	 */
	protected int readable;
	protected int writable;
	protected int sparse;
	protected int mine;

	/**
	 * Child entries are kept only through the setter; they are neither read from JSON nor written
	 * to the parcel.
	 */
	protected List<StorageEntry> entries;

	public StorageEntry() {
		init();
	}

	/**
	 * Header rows skip init and readParams; with no id they keep serverId "" and all flags 0.
	 */
	public StorageEntry(String header) {
		type = TYPE_HEADER;
		name = header;
	}

	public StorageEntry(JSONObject params) {
		init();
		readParams(params);
	}

	protected void init() {}

	/**
	 * An absent key leaves its field unchanged. A JSONException, such as a non-object "created",
	 * stops parsing at that key and keeps what was already read.
	 */
	protected void readParams(JSONObject params) {
		try {
			if (params.has("id")) {
				serverId = params.getString("id");
			}
			if (params.has("name")) {
				name = params.getString("name");
			}
			if (params.has("description")) {
				description = params.getString("description");
			}
			if (params.has("size")) {
				size = params.getLong("size");
			}
			if (params.has("type")) {
				type = params.getString("type");
			}
			if (params.has("created")) {
				created = new ApiDate(params.getJSONObject("created"));
			}
			if (params.has("modified")) {
				modified = new ApiDate(params.getJSONObject("modified"));
			}
			if (params.has("readable")) {
				readable = params.getInt("readable");
			}
			if (params.has("writable")) {
				writable = params.getInt("writable");
			}
			if (params.has("sparse")) {
				sparse = params.getInt("sparse");
			}
			if (params.has("mine")) {
				mine = params.getInt("mine");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isFile() {
		return (type != null && type.equals(TYPE_FILE));
	}
	
	public boolean isFolder() {
		return (type != null && type.equals(TYPE_FOLDER));
	}

	/**
	 * Folders give 1 and files 2; headers, or any unknown or missing type, give 0.
	 */
	public int getViewType() {
		if (isFolder()) {
			return 1;
		} else if (isFile()) {
			return 2;
		} else {
			return 0;
		}
	}

	public boolean isReadable() {
		return (readable == 1);
	}

	public boolean isWritable() {
		return (writable == 1);
	}

	public boolean isMine() {
		return (mine == 1);
	}

	public boolean isSparse() {
		return (sparse == 1);
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public int getReadable() {
		return readable;
	}

	public void setReadable(int readable) {
		this.readable = readable;
	}

	public int getWritable() {
		return writable;
	}

	public void setWritable(int writable) {
		this.writable = writable;
	}

	public int getSparse() {
		return sparse;
	}

	public void setSparse(int sparse) {
		this.sparse = sparse;
	}

	public int getMine() {
		return mine;
	}

	public void setMine(int mine) {
		this.mine = mine;
	}

	public ApiDate getCreated() {
		return created;
	}

	public void setCreated(ApiDate created) {
		this.created = created;
	}

	public ApiDate getModified() {
		return modified;
	}

	public void setModified(ApiDate modified) {
		this.modified = modified;
	}

	public List<StorageEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<StorageEntry> entries) {
		this.entries = entries;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(type);
		// A null size is written as 0, so after unparcelling getSize returns 0 rather than null.
		dest.writeLong(size != null ? size : 0L);
		dest.writeInt(readable);
		dest.writeInt(writable);
		dest.writeInt(sparse);
		dest.writeInt(mine);
		// ApiDate is nested as a Parcelable, and the constructor reads it back with ApiDate's
		// class loader; the order of all fields here must match that constructor.
		dest.writeParcelable(created, flags);
		dest.writeParcelable(modified, flags);
	}

	public static final Parcelable.Creator<StorageEntry> CREATOR = new Parcelable.Creator<StorageEntry>() {
		public StorageEntry createFromParcel(Parcel in) {
			return new StorageEntry(in);
		}

		public StorageEntry[] newArray(int size) {
			return new StorageEntry[size];
		}
	};

	protected StorageEntry(Parcel in) {
		serverId = in.readString();
		name = in.readString();
		description = in.readString();
		type = in.readString();
		size = in.readLong();
		readable = in.readInt();
		writable = in.readInt();
		sparse = in.readInt();
		mine = in.readInt();
		created = in.readParcelable(ApiDate.class.getClassLoader());
		modified = in.readParcelable(ApiDate.class.getClassLoader());
	}
	
}
