/*
 * Stores the current user's progress state for one courselet and login as a row in the local ORM
 * store: bookmark, correction, conversation and unread flags, last page, completion, start and
 * suspend data. The JSON constructor reads the courselet id and the nested user's login.
 * Everything else comes from a nested "connection" object and its "modified" and "result"
 * sub-objects. findByCourseletIdAndLogin returns the newest stored row after pruning the other
 * rows, or a new unsaved object when none exists.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseletResult extends AbstractModelObject {

	private String login;
	private String courseletId;
	private Integer transferState;
	private String user;
	private Boolean bookmarked;
	private Boolean corrected;
	private Integer unread;
	private Boolean conversation;
	private String lastPageId;
	private Long updateTimestamp;
	private Boolean completed;
	private Boolean started;

	@AbstractModelObject.Ignore
	private String suspendData;

	public CourseletResult() {
		this.init();
	}

	public CourseletResult(final JSONObject jsonObject) {
		this.init();
		this.readParams(jsonObject);
	}

	private void init() {
		// Ties the row to the logged-in user, whose escaped login the lookup filters on.
		this.user = LoginStore.getCurrentLoginString();
	}

	public void readParams(final JSONObject jsonObject) {
		try {
			if (jsonObject.has("id")) {
				this.courseletId = jsonObject.getString("id");
			}
			if (jsonObject.has("user")) {
				// Only the login is kept from the nested user object.
				this.login = new User(jsonObject.getJSONObject("user")).getLogin();
			}
			if (jsonObject.has("connection")) {
				final JSONObject connectionObject = jsonObject.getJSONObject("connection");

				if (connectionObject.has("last_page_id")) {
					this.lastPageId = connectionObject.getString("last_page_id");
				}
				if (connectionObject.has("is_bookmarked")) {
					this.bookmarked = connectionObject.getBoolean("is_bookmarked");
				}
				if (connectionObject.has("is_corrected")) {
					this.corrected = connectionObject.getBoolean("is_corrected");
				}
				if (connectionObject.has("is_conversation")) {
					this.conversation = connectionObject.getBoolean("is_conversation");
				}
				if (connectionObject.has("is_unread")) {
					// is_unread is stored as an int count, and getUnread reads a missing value as
					// 0.
					this.unread = connectionObject.getInt("is_unread");
				}
				if (connectionObject.has("modified")) {
					final JSONObject modifiedObject = connectionObject.getJSONObject("modified");
					if (modifiedObject.has("date")) {
						// updateTimestamp comes from connection.modified.date and drives the
						// newest-first order in findByCourseletIdAndLogin.
						this.updateTimestamp = modifiedObject.getLong("date");
					}
				}
				if (connectionObject.has("result")) {
					final JSONObject resultObject = connectionObject.getJSONObject("result");
					if (resultObject.has("is_completed")) {
						this.completed = resultObject.getBoolean("is_completed");
					}
					if (resultObject.has("is_started")) {
						this.started = resultObject.getBoolean("is_started");
					}
				}
				if (connectionObject.has("suspend_data")) {
					// A JSON null leaves suspendData as it was instead of storing getString's text
					// form of null.
					if (!connectionObject.isNull("suspend_data")) {
						this.suspendData = connectionObject.getString("suspend_data");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static CourseletResult findByCourseletIdAndLogin(final String login, final String courseletId) {
		final ArrayList<AbstractModelObject> results = DataSource.readList(CourseletResult.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login = '" + escapeSql(login) + "' AND courseletId = '" + escapeSql(courseletId) + "' ORDER BY updateTimestamp DESC");

		// No stored row: the result is a new unsaved object whose user init has already set.
		if (results.size() == 0) {
			final CourseletResult result = new CourseletResult();
			result.setCourseletId(courseletId);
			result.setLogin(login);
			return result;
		}

		// drop entries not in transfer state 1 while more than one remains
		for (int i = 0; i < results.size() && results.size() > 1; i++) {
			if (((CourseletResult) results.get(i)).getTransferState() != 1) {
				DataSource.delete(results.get(i));
				results.remove(i);
				i--;
			}
		}
		// Rows are sorted newest first, so this returns the newest row still left after the loop.
		return (CourseletResult) results.get(0);
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getCourseletId() {
		return courseletId;
	}

	public void setCourseletId(String courseletId) {
		this.courseletId = courseletId;
	}

	public Integer getTransferState() {
		return transferState;
	}

	public void setTransferState(Integer transferState) {
		this.transferState = transferState;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Boolean getBookmarked() {
		// Null bookmark and started flags read as false and a null unread count as 0, while
		// getCorrected, getConversation and getCompleted pass null through.
		return this.bookmarked == null ? false : this.bookmarked;
	}

	public void setBookmarked(Boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public Boolean getCorrected() {
		return this.corrected;
	}

	public void setCorrected(Boolean corrected) {
		this.corrected = corrected;
	}

	public Integer getUnread() {
		return this.unread == null ? 0 : this.unread;
	}

	public void setUnread(Integer unread) {
		this.unread = unread;
	}

	public Boolean getConversation() {
		return this.conversation;
	}

	public void setConversation(Boolean conversation) {
		this.conversation = conversation;
	}

	public boolean showAsCorrected() {
		// True when either the corrected or the conversation flag is set; a null flag counts as
		// false.
		if (this.corrected != null && this.corrected)
			return true;
		else if (this.conversation != null && this.conversation)
			return true;
		return false;
	}

	public String getLastPageId() {
		return this.lastPageId;
	}

	public void setLastPageId(String lastPageId) {
		this.lastPageId = lastPageId;
	}

	public Long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public String getSuspendData() {
		return this.suspendData;
	}

	public void setSuspendData(final String suspendData) {
		this.suspendData = suspendData;
	}

	public Boolean getCompleted() {
		return this.completed;
	}

	public void setCompleted(final Boolean completed) {
		this.completed = completed;
	}

	public Boolean getStarted() {
		return this.started == null ? false : this.started;
	}

	public void setStarted(final Boolean started) {
		this.started = started;
	}
}
