package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail folder stored per user; user is the login current when the object was created.
 */
public class MailFolder extends AbstractModelObject {
    private Boolean isInbox;
    private Boolean isTrash;
    private Boolean isDrafts;
    private Boolean isSent;
    private String folderId;
    private String folderName;
    private String user;

    public MailFolder() {
        super();

        init();
    }

    /**
     * Keys are optional; a JSONException stops the parsing, so later flags stay null.
     */
    public MailFolder(JSONObject mailFolder) {
        super();
        
        init();

        try {
            if (mailFolder.has("id")) {
                setFolderId(mailFolder.getString("id"));
            }
            if (mailFolder.has("name")) {
                setFolderName(mailFolder.getString("name"));
            }
            if (mailFolder.has("is_inbox")) {
                setInbox(mailFolder.getBoolean("is_inbox"));
            }
            if (mailFolder.has("is_trash")) {
                setTrash(mailFolder.getBoolean("is_trash"));
            }
            if (mailFolder.has("is_drafts")) {
                setDrafts(mailFolder.getBoolean("is_drafts"));
            }
            if (mailFolder.has("is_sent")) {
                setSent(mailFolder.getBoolean("is_sent"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from both constructors, before any JSON is read.
     */
    protected void init() {
        // Set login of current user.
        user = LoginStore.getCurrentLoginString();
    }

    @Override
    public String toString() {
        // folderName must be set first. It is upper-cased without regard to the device's locale to
        // form the translation key, so for example inbox is looked up as INBOX.
        return Translator.getTranslation(folderName.toUpperCase(Locale.ROOT));
    }
    
    /**
     * @return The folderId.
     */
    public String getFolderId() {
        return folderId;
    }

    /**
     * @param folderId The folderId to set.
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return Folder name.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * @param folderName The folder name to set.
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }    

    /**
     * @return The isInbox.
     */
    public Boolean getInbox() {
        // Unlike the other flag getters, this one turns an unset value into false instead of
        // returning null.
        return (isInbox == null) ? false : isInbox;
    }    

    /**
     * @param isInbox The isInbox to set.
     */
    public void setInbox(Boolean isInbox) {
        this.isInbox = isInbox;
    }

    /**
     * The flag under its field's name, by which the ORM stores and reloads it.
     */
    public Boolean getIsInbox() {
        return isInbox;
    }

    public void setIsInbox(Boolean isInbox) {
        this.isInbox = isInbox;
    }

    /**
     * @return The isTrash.
     */
    public Boolean getTrash() {
        return isTrash;
    }    

    /**
     * @param isTrash The isTrash to set.
     */
    public void setTrash(Boolean isTrash) {
        this.isTrash = isTrash;
    }

    /**
     * @return The isDrafts.
     */
    public Boolean getDrafts() {
        return isDrafts;
    }

    /**
     * @param isDrafts The isDrafts to set.
     */
    public void setDrafts(Boolean isDrafts) {
        this.isDrafts = isDrafts;
    }

    /**
     * @return The isSent.
     */
    public Boolean getSent() {
        return isSent;
    }

    /**
     * @param isSent The isSent to set.
     */
    public void setSent(Boolean isSent) {
        this.isSent = isSent;
    }

    /**
     * @return The user.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user to set.
     */
    public void setUser(String user) {
        this.user = user;
    }
}
