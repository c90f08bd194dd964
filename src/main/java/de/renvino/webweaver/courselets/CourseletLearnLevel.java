package de.renvino.webweaver.courselets;

/**
 * A learning level read from the "lernstufen" list. The title is a translation key, and the image
 * is the png file name that maps to a bundled drawable.
 */
public class CourseletLearnLevel {
    private String title;
    private String ident;
    private String image;

    public CourseletLearnLevel() {}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
