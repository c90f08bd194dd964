/*
 * Stores a per-page result for a courselet and login as a row of the local ORM store: score,
 * maximum score, time, attempts and whether it exists. Each row is scoped to the currently
 * logged-in user. Rows are found with SQL where clauses built by string concatenation, with single
 * quotes doubled in the caller's values. findByCourseletIdLoginAndPage returns a stored row, or a
 * new unsaved object prefilled from the courselet structure. fillParams merges server JSON into
 * the object, update stamps it and saves it, and getJsonObject builds the outgoing payload, with
 * updated sent as the date.
 */
package de.renvino.webweaver.api.model;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseletDetailResult extends AbstractModelObject {

	/**
	 * The login current at construction, taken from LoginStore in init; the queries filter on it,
	 * so each logged-in user sees only their own rows.
	 */
	private String user;
	private String login;
	private String lerneinheitIdent;
	private String courseletId;
	private Integer score;
	private Integer scoreMax;
	private Boolean existing;
	private Integer time;
	private Long date;
	private Integer attempts;
	private String pageId;
	private Integer transferState;
	private String title;
	private Long updated;
	private Boolean scoreSet;

	public CourseletDetailResult() {
		super();

		this.init();
	}

	// doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The double cast is needed because DataSource.readList yields AbstractModelObject items; the
	 * result holds every page row of the courselet for this user and login.
	 */
	public static List<CourseletDetailResult> getResultDetails(final String login, final String courseletId) {
		return (List<CourseletDetailResult>) (List) DataSource.readList(CourseletDetailResult.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login = '" + escapeSql(login) + "' AND courseletId = '" + escapeSql(courseletId) + "'");
	}

	public static CourseletDetailResult findByCourseletIdLoginAndPage(final String login, final String courseletId, final String pageId) {
		String where = "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login = '" + escapeSql(login) + "' AND courseletId = '" + escapeSql(courseletId) + "'";
		// A given pageId also matches rows stored with a null or empty pageId, so a page-less row
		// can be taken up for a specific page.
		if (pageId != null) {
			where += " AND (pageId = '" + escapeSql(pageId) + "' OR pageId IS NULL OR pageId = '')";
		}
		final ArrayList<AbstractModelObject> results = DataSource.readList(CourseletDetailResult.class.getSimpleName(), where);
		// A single match gets the requested pageId written onto it; the change lives only in
		// memory until the object is saved.
		if (1 == results.size()) {
			CourseletDetailResult detailResult = (CourseletDetailResult) results.get(0);
			if (pageId != null)
				detailResult.setPageId(pageId);
			return detailResult;
		}
		// No match yields a new, unsaved object; a null pageId becomes an empty string, which the
		// pageId = '' branch of later queries matches.
		if (0 == results.size()) {
			// create an object and evt. try to fill in missing param from master data
			CourseletDetailResult detailResult = new CourseletDetailResult();
			// lerneinheitIdent is filled only when the structure loader knows this courselet id.
			Courselet courselet = StructureLoader.getInstance().getCourselet(courseletId);
			if (null != courselet)
				detailResult.setLerneinheitIdent(courselet.getLerneinheitIdent());
			detailResult.setCourseletId(courseletId);
			detailResult.setLogin(login);
			if (null == pageId)
				detailResult.setPageId("");
			else
				detailResult.setPageId(pageId);
			return detailResult;
		}
		// With several matches, the first row whose pageId equals the requested one wins;
		// otherwise, or when no pageId was given, the first row read is returned.
		if (pageId != null)
			for (int i = 0; i < results.size(); i++)
				if (((CourseletDetailResult) results.get(i)).getPageId().equals(pageId))
					return (CourseletDetailResult) results.get(i);

		return (CourseletDetailResult) results.get(0);
	}

	private void init() {
		this.user = LoginStore.getCurrentLoginString();
	}

	public void update() {
		// Stored in whole seconds; for example, 1700000000123 ms becomes 1700000000.
		this.updated = System.currentTimeMillis() / 1000;
		this.transferState = 1;
		save();
	}

	public void fillParams(final JSONObject sourceObject) throws JSONException {
		if (sourceObject.has("score"))
			this.score = sourceObject.getInt("score");

		if (sourceObject.has("score_max"))
			this.scoreMax = sourceObject.getInt("score_max");

		if (sourceObject.has("time"))
			this.time = sourceObject.getInt("time");

		if (sourceObject.has("exists"))
			this.existing = sourceObject.getBoolean("exists");

		if (sourceObject.has("attempts"))
			this.attempts = sourceObject.getInt("attempts");

		// Any merge from the server resets scoreSet to false, even when the JSON carried no score
		// key.
		this.scoreSet = false;
	}

	public JSONObject getJsonObject() {
		final JSONObject result = new JSONObject();

		try {
			// JSONObject.put with a null value removes the key, so unset fields are simply missing
			// from the payload rather than sent as null.
			result.put("score", this.score);
			result.put("score_max", this.scoreMax);
			result.put("page_id", this.pageId);
			result.put("time", this.time);
			result.put("exists", this.existing);
			result.put("date", this.updated);
			result.put("attempts", this.attempts);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getLogin() {
		return this.login;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public String getLerneinheitIdent() {
		return this.lerneinheitIdent;
	}

	public void setLerneinheitIdent(final String lerneinheitIdent) {
		this.lerneinheitIdent = lerneinheitIdent;
	}

	public String getCourseletId() {
		return this.courseletId;
	}

	public void setCourseletId(final String courseletId) {
		this.courseletId = courseletId;
	}

	/**
	 * A null score or scoreMax reads as 0, which getPercent relies on.
	 */
	public Integer getScore() {
		return this.score == null ? 0 : this.score;
	}

	public void setScore(final Integer score) {
		this.score = score;
	}

	public Integer getScoreMax() {
		return this.scoreMax == null ? 0 : this.scoreMax;
	}

	/**
	 * Returns score divided by max; for example, 3 of 4 gives 0.75, and a max of 0 or an unset max
	 * gives 0 instead of a division by zero.
	 */
	public double getPercent() {
		if (getScoreMax() > 0)
			return getScore() / (double) getScoreMax();
		else
			return 0;
	}

	public void setScoreMax(final Integer scoreMax) {
		this.scoreMax = scoreMax;
	}

	public Boolean getExisting() {
		return this.existing == null ? false : this.existing;
	}

	public void setExisting(final Boolean existing) {
		this.existing = existing;
	}

	public Integer getTime() {
		return this.time;
	}

	public void setTime(final Integer time) {
		this.time = time;
	}

	public Long getDate() {
		return this.date;
	}

	public void setDate(final Long date) {
		this.date = date;
	}

	public Integer getAttempts() {
		return this.attempts;
	}

	public void setAttempts(final Integer attempts) {
		this.attempts = attempts;
	}

	public String getPageId() {
		return this.pageId;
	}

	public void setPageId(final String pageId) {
		this.pageId = pageId;
	}

	public Integer getTransferState() {
		return this.transferState;
	}

	public void setTransferState(final Integer transferState) {
		this.transferState = transferState;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public Long getUpdated() {
		return this.updated;
	}

	public void setUpdated(final Long updated) {
		this.updated = updated;
	}

	public Boolean getScoreSet() {
		return this.scoreSet == null ? false : this.scoreSet;
	}

	public void setScoreSet(final Boolean scoreSet) {
		this.scoreSet = scoreSet;
	}
}
