/*
 * Reads one JSON object from a streaming JsonReader into a mutable holder of ident, login, title,
 * three image strings and a list of courselets, skipping any unknown key. Image members go through
 * CourseletJsonReader.readImage, which keeps only the "png" entry. The courselet list goes through
 * readCourseletList, which also registers each courselet in StructureLoader. courseletId is not
 * read from the JSON but taken from the first parsed courselet.
 */
package de.renvino.webweaver.courselets.json;

import android.util.JsonReader;

import de.renvino.webweaver.courselets.Courselet;

import java.io.IOException;
import java.util.List;

public class Badge {

    private String ident;
    private String login;
    private String title;
    private String imageDisabled;
    private String imageEnabled;
    private String imageCompleted;
    /**
     * Derived field: the id of the first element of courselets; stays null when the "courselets"
     * key is absent or its array is empty.
     */
    private String courseletId;
    private List<Courselet> courselets;

    /**
     * Precondition: the reader sits at BEGIN_OBJECT; on return the whole object including
     * END_OBJECT is consumed, so a caller looping over an array can read the next element. Keys
     * that never appear leave their fields null.
     */
    public Badge(JsonReader reader) throws IOException {
        // Gets and stores the display object
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("ident")) {
                this.ident = reader.nextString();
            } else if (name.equals("login")) {
                this.login = reader.nextString();
            } else if (name.equals("title")) {
                this.title = reader.nextString();
            } else if (name.equals("image_disabled")) {
                this.imageDisabled = CourseletJsonReader.readImage(reader);
            } else if (name.equals("image_enabled")) {
                this.imageEnabled = CourseletJsonReader.readImage(reader);
            } else if (name.equals("image_completed")) {
                this.imageCompleted = CourseletJsonReader.readImage(reader);
            } else if (name.equals("courselets")) {
                // Courselets read here get "" as their lerneinheit ident, and any id not yet known
                // to StructureLoader is added to it as a side effect.
                this.courselets = CourseletJsonReader.readCourseletList(reader);
                if (this.courselets != null && this.courselets.size() > 0) {
                    this.courseletId = this.courselets.get(0).getId();
                }
            } else {
                // Skipping the whole value of an unknown key keeps the reader aligned on the next
                // name.
                reader.skipValue();
            }
        }
        reader.endObject();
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

    public String getImageDisabled() {
        return imageDisabled;
    }

    public void setImageDisabled(String imageDisabled) {
        this.imageDisabled = imageDisabled;
    }

    public String getImageEnabled() {
        return imageEnabled;
    }

    public void setImageEnabled(String imageEnabled) {
        this.imageEnabled = imageEnabled;
    }

    public String getImageCompleted() {
        return imageCompleted;
    }

    public void setImageCompleted(String imageCompleted) {
        this.imageCompleted = imageCompleted;
    }

    public String getCourseletId() {
        return courseletId;
    }

    public void setCourseletId(String courseletId) {
        this.courseletId = courseletId;
    }

    public List<Courselet> getCourselets() {
        return courselets;
    }

    public void setCourselets(List<Courselet> courselets) {
        this.courselets = courselets;
    }
}
