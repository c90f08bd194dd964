/*
 * Holds the text fields of one storage entry as strings, filled through setters and read through
 * getters. Access flags stay text and are turned into booleans by isReadable, isWritable and
 * isMine, which accept only the exact value yes. Size is the one field transformed on the way in,
 * by FileUtility.getSizeOf.
 */
package de.renvino.webweaver.datastorage;

import de.renvino.webweaver.utility.FileUtility;

public class EntriesDataStorage {

	private String name;
	private String type;
	private String size;
	private String description;
	private String id;
	private String quota;
	private String group_login;
	private String readable;
	private String writeable;
	private String minimum_right;
	private String sparse;
	private String mine;
	private String dateOfModification;
	private String dateOfCreation;
	private String username_created;
	private String login_created;
	
	/**
	 * Every field starts null until its setter runs, so getters return null and the is-methods
	 * return false.
	 */
	public EntriesDataStorage(){}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Whatever the field held before, it ends up as the argument, null included; the other
		// setters built this way behave the same.
		if (this.name == null) {
			this.name = new String();
		}
		this.name = name;
	}

	public String getDateOfModification() {
		return dateOfModification;
	}

	public void setDateOfModification(String dateOfModification) {
		if (this.dateOfModification == null) {
			this.dateOfModification = new String();
		}
		this.dateOfModification = dateOfModification;
	}

	public String getDateOfCreation() {
		return dateOfCreation;
	}

	public void setDateOfCreation(String dateOfCreation) {
		if (this.dateOfCreation == null) {
			this.dateOfCreation = new String();
		}
		this.dateOfCreation = dateOfCreation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		if (this.type == null) {
			this.type = new String();
		}
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (this.description == null) {
			this.description = new String();
		}
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		if (this.id == null) {
			this.id = new String();
		}
		this.id = id;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		// An empty string keeps the previous size, or an empty string if none was set, and a null
		// argument throws NullPointerException at equals; any other value is stored as formatted
		// by FileUtility.getSizeOf.
		if (this.size == null) {
			this.size = new String();
		}
		if (!size.equals("")) {
			this.size = FileUtility.getSizeOf (size);
		}
	}

	public String getQuotaString() {
		return quota;
	}

	public void setQuotaString(String quota) {
		if (this.quota == null) {
			this.quota = new String();
		}
		this.quota = quota;
	}

	public String getGroupLogin() {
		return group_login;
	}

	public void setGroupLogin(String group_login) {
		if (this.group_login == null) {
			this.group_login = new String();
		}
		this.group_login = group_login;
	}

	public String getReadable() {
		return readable;
	}

	public void setReadable(String readable) {
		if (this.readable == null) {
			this.readable = new String();
		}
		this.readable = readable;
	}

	public String getWriteable() {
		return writeable;
	}

	public void setWriteable(String writeable) {
		if (this.writeable == null) {
			this.writeable = new String();
		}
		this.writeable = writeable;
	}

	public String getSparse() {
		return sparse;
	}

	public void setSparse(String sparse) {
		if (this.sparse == null) {
			this.sparse = new String();
		}
		this.sparse = sparse;
	}

	public String getMine() {
		return mine;
	}

	public void setMine(String mine) {
		if (this.mine == null) {
			this.mine = new String();
		}
		this.mine = mine;
	}

	public String getMinimumRight() {
		return minimum_right;
	}

	public void setMinimumRight(String minimum_right) {
		if (this.minimum_right == null) {
			this.minimum_right = new String();
		}
		this.minimum_right = minimum_right;
	}

	public String getLoginCreated() {
		return login_created;
	}

	public void setLoginCreated(String login_created) {
		this.login_created = login_created;
	}

	public Boolean isReadable() {
		// The match is exact and case-sensitive, so null, "no" and "Yes" all give false.
		if (readable == null) {
			return false;
		} else if (readable.equals("yes")) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isWritable() {
		// Uses the same exact yes test as isReadable, on the writeable field.
		if (writeable == null) {
			return false;
		} else if (writeable.equals("yes")) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isMine() {
		// Same exact yes test, on the mine field.
		if (mine == null) {
			return false;
		} else if (mine.equals("yes")) {
			return true;
		} else {
			return false;
		}
	}

	public String getUsernameCreated() {
		return username_created;
	}

	public void setUsernameCreated(String username_created) {
		this.username_created = username_created;
	}
}
