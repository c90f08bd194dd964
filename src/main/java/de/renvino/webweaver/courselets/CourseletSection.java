/*
 * Models one section of courselets that is built from a JSON object, holding its units plus the
 * state the UI uses for downloading and progress. The JSON constructor fills metadata and creates
 * a CourseletUnit for each entry under "einheiten". updateDownloadStatus then checks the
 * CourseletLoader local path of every courselet in every unit and turns the count of stored files
 * into one of three status constants. The courselet count is read lazily from the StructureLoader
 * singleton and cached.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseletSection {
    /**
     * The three values that downloadStatus can take, chosen by updateDownloadStatus from how many
     * courselet files exist locally.
     */
    public final static int DOWNLOAD_STATUS_NONE = 0;
    public final static int DOWNLOAD_STATUS_PARTLY = 1;
    public final static int DOWNLOAD_STATUS_ALL = 2;

    private String ident;
    /**
     * The JSON constructor never sets this; only setLevel changes it, while the JSON "level" value
     * goes into levelString as text.
     */
    private int level = 0;
    private String levelString;
    private String login;
    private String title;
    private String image;
    private String targetTitle;
    private String targetList;
    /**
     * Stays null when the JSON has no "einheiten" key, because the list is created only inside
     * that branch.
     */
    private List<CourseletUnit> units;
    private int downloadStatus;
    private boolean loading = false;
    private double progress;
    private CourseletUnit finalUnit;
    private int position = 0;

    /**
     * A boxed Integer, so that null can mean the count has not been looked up yet.
     */
    private Integer courseletCount;

    private Map<String, String> vocabulary = new HashMap<>();
    private Map<String, String> phrasebook = new HashMap<>();

    public CourseletSection() {}

    public CourseletSection(JSONObject object) {
        // Each key is optional and is read only if present. A JSONException stops parsing at the
        // failing key, and fields set before it keep their values.
        try {
            if(object.has("ident")) {
                ident = object.getString("ident");
            }

            if(object.has("level")) {
                levelString = object.getString("level");
            }

            if(object.has("login")) {
                login = object.getString("login");
            }

            if(object.has("title")) {
                title = object.getString("title");
            }

            if(object.has("image")) {
                JSONObject imageObject = object.getJSONObject("image");
                if(imageObject.has("png")) {
                    image = imageObject.getString("png");
                }
            }

            if(object.has("lernziele")) {
                if(object.getJSONObject("lernziele").has("heading")) {
                    targetTitle = object.getJSONObject("lernziele").getString("heading");
                }
                if(object.getJSONObject("lernziele").has("list")) {
                    targetList = object.getJSONObject("lernziele").getString("list");
                }
            }

            if(object.has("einheiten")) {
                JSONArray array = object.getJSONArray("einheiten");
                units = new ArrayList<>();
                for(int i=0; i<array.length(); i++) {
                    CourseletUnit unit = new CourseletUnit(array.getJSONObject(i));
                    units.add(unit);
                    // The last entry always satisfies this condition, so with a non-empty array
                    // finalUnit ends up as the last unit; an empty array leaves it null.
                    if(unit.isHidden() || i == array.length() - 1) {
                        finalUnit = unit;
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every courselet in every unit and checks whether a file exists at its local path. For
     * example, 3 stored out of 5 gives PARTLY. When the counts are equal, including 0 of 0, the
     * result is ALL and loading is cleared; the other branches leave loading as it is.
     */
    public void updateDownloadStatus(Context context) {
        int countedCourselets = 0;
        int countedStoredCourselets = 0;
        for(int i=0; i<units.size(); i++) {
            CourseletUnit unit = units.get(i);
            // Units whose courselet list is null add nothing to either count.
            for(int j=0; unit.getCourselets() != null && j<unit.getCourselets().size(); j++) {
                if(new File(CourseletLoader.getInstance(context)
                        .getLocalPath(unit.getCourselets().get(j).getId())).exists()) {
                    countedStoredCourselets++;
                }
                countedCourselets++;
            }
        }

        if(countedStoredCourselets == countedCourselets) {
            downloadStatus = DOWNLOAD_STATUS_ALL;
            loading = false;
        } else if(countedStoredCourselets == 0) {
            downloadStatus = DOWNLOAD_STATUS_NONE;
        } else {
            downloadStatus = DOWNLOAD_STATUS_PARTLY;
        }
    }

    /**
     * Looks the count up by ident in the StructureLoader map on the first call. If the map has no
     * entry, the field stays null, so the lookup runs again on later calls and 0 is returned each
     * time.
     */
    public int getCourseletCount() {
        if(courseletCount == null) {
            courseletCount = StructureLoader.getInstance().getCourseletCountingForIdent().get(getIdent());
        }

        return courseletCount != null ? courseletCount.intValue() : 0;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLevelString() {
        return levelString;
    }

    public void setLevelString(String levelString) {
        this.levelString = levelString;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public List<CourseletUnit> getUnits() {
        return units;
    }

    public void setUnits(List<CourseletUnit> units) {
        this.units = units;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public CourseletUnit getFinalUnit() {
        return finalUnit;
    }

    public void setFinalUnit(CourseletUnit finalUnit) {
        this.finalUnit = finalUnit;
    }

    public Map<String, String> getVocabulary() {
        return vocabulary;
    }

    public void setVocabulary(Map<String, String> vocabulary) {
        this.vocabulary = vocabulary;
    }

    public Map<String, String> getPhrasebook() {
        return phrasebook;
    }

    public void setPhrasebook(Map<String, String> phrasebook) {
        this.phrasebook = phrasebook;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
