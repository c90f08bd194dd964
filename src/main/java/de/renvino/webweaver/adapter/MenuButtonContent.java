package de.renvino.webweaver.adapter;

/**
 * One entry of the menu grid shown by MenuImageAdapter. The tag becomes the button's view tag, so
 * click handling can tell the buttons apart.
 */
public class MenuButtonContent {
    private String text;
    private int icon;
    private String tag;
    /**
     * Null or empty means no badge.
     */
    private String badgeText;

    /**
     * @param text Label of the button.
     * @param icon Drawable resource of the icon.
     * @param tag  Tag that identifies the button on click.
     */
    public MenuButtonContent(String text, int icon, String tag) {
        this.text = text;
        this.icon = icon;
        this.tag = tag;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }

    public String getTag() {
        return tag;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }
}
