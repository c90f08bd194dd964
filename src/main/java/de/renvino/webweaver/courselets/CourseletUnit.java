/*
 * Holds one unit of a section, built from a JSON object: its ident, title, type string, an
 * optional "lernziele" heading and list, a hidden flag, and its Courselet entries. getTypeImage
 * maps the type string to a drawable resource for display.
 */
package de.renvino.webweaver.courselets;

import de.renvino.webweaver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseletUnit {
	
	/**
	 * Known values of the type field; getTypeImage compares type against them.
	 */
	public final static String TYPE_UEBUNG = "UEBUNG";
	public final static String TYPE_DIASHOW = "DIASHOW";
	public final static String TYPE_FILM = "FILM";
	public final static String TYPE_TEST = "TEST";
	public final static String TYPE_ABSCHLUSSTEST = "ABSCHLUSSTEST";
	public final static String TYPE_LAUTTABELLE = "LAUTTABELLE";
	public final static String TYPE_LEKTIONSENDE = "LEKTIONSENDE";
	
	private String ident;
	private String title;
	private String type;
	private String targetTitle;
	private String targetList;
	/**
	 * Starts as an empty list, so a unit without a "courselets" key returns an empty list rather
	 * than null.
	 */
	private List<Courselet> courselets = new ArrayList<>();
	private double progress;
	private boolean hidden = false;
	
	public CourseletUnit() {}

	public CourseletUnit(JSONObject object) {
		try {
			if(object.has("ident")) {
				ident = object.getString("ident");
			}

			if(object.has("title")) {
				title = object.getString("title");
			}

			if(object.has("type")) {
				type = object.getString("type");
			}

			// Only the integer 1 counts as hidden; any other number is false. A value that cannot
			// be read as an int throws JSONException, which skips the remaining keys.
			if(object.has("hidden")) {
                hidden = object.getInt("hidden") == 1;
            }

			if(object.has("lernziele")) {
				if(object.getJSONObject("lernziele").has("heading")) {
					targetTitle = object.getJSONObject("lernziele").getString("heading");
				}
				if(object.getJSONObject("lernziele").has("list")) {
					targetList = object.getJSONObject("lernziele").getString("list");
				}
			}

			if(object.has("courselets")) {
				JSONArray array = object.getJSONArray("courselets");
				// Replaces the default empty list, so the entries come only from the JSON array,
				// in array order.
				courselets = new ArrayList<Courselet>();
				for(int i=0; i<array.length(); i++) {
					courselets.add(new Courselet(array.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * type must be non-null, because a switch on a null String throws NullPointerException. Types
	 * with no case here, such as UEBUNG, LEKTIONSENDE or any unknown string, return 0 instead of a
	 * resource id.
	 */
	public int getTypeImage() {
	    switch(type) {
            case TYPE_FILM:
                return R.drawable.film;
            case TYPE_LAUTTABELLE:
                return R.drawable.action_lauttabelle;
            case TYPE_TEST:
            case TYPE_ABSCHLUSSTEST:
                return R.drawable.test;
            case TYPE_DIASHOW:
                return R.drawable.diashow;
        }

        return 0;
    }

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}

	public String getTargetList() {
		return targetList;
	}

	public void setTargetList(String targetList) {
		this.targetList = targetList;
	}

	public List<Courselet> getCourselets() {
		return courselets;
	}

	public void setCourselets(List<Courselet> courselets) {
		this.courselets = courselets;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
