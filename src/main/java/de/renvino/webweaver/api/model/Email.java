package de.renvino.webweaver.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail stored per user and folder; user is the login current when the object was created. The
 * attachments are not persisted, so only a mail read from the server or a parcel carries them.
 */
public class Email extends AbstractModelObject implements Parcelable {
    private String messageId = "";
    private String folderId;
    private String user;
    private String subject = "";
    private String fromAddress = "";
    private String fromName = "";
    private String toName = "";
    private Date date;
    private boolean unread;
    private boolean hasAttachment;
    private String body = "";
    @Ignore private List<StorageEntry> attachments = new ArrayList<>();

    public Email() {
        super();

        init();
    }

    /**
     * Keys are optional. A key of the wrong type throws JSONException, so the caller can skip the
     * mail. The date is given in seconds.
     */
    public Email(JSONObject mail) throws JSONException {
        super();

        init();

        if (mail.has("id")) {
            messageId = mail.getString("id");
        }
        if (mail.has("folder_id")) {
            folderId = mail.getString("folder_id");
        }
        if (mail.has("subject")) {
            subject = mail.getString("subject");
        }
        if (mail.has("from")) {
            Role from = new Role(mail.getJSONObject("from"));
            fromAddress = from.getLogin();
            fromName = from.getName();
        }
        if (mail.has("to")) {
            toName = new Role(mail.getJSONObject("to")).getName();
        }
        if (mail.has("date")) {
            date = new Date(mail.getLong("date") * 1000L);
        }
        if (mail.has("is_unread")) {
            unread = mail.getBoolean("is_unread");
        }
        if (mail.has("has_attachments")) {
            hasAttachment = mail.getBoolean("has_attachments");
        }
        if (mail.has("body_plain")) {
            body = mail.getString("body_plain");
        }
        if (mail.has("files")) {
            JSONArray files = mail.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                attachments.add(new StorageEntry(files.getJSONObject(i)));
            }
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    protected Email(Parcel in) {
        super();

        setId(in.readLong());
        messageId = in.readString();
        folderId = in.readString();
        user = in.readString();
        subject = in.readString();
        fromAddress = in.readString();
        fromName = in.readString();
        toName = in.readString();
        // 0 stands for no date.
        long time = in.readLong();
        date = (time == 0) ? null : new Date(time);
        unread = (in.readInt() == 1);
        hasAttachment = (in.readInt() == 1);
        body = in.readString();
        attachments = in.readArrayList(StorageEntry.class.getClassLoader());
    }

    /**
     * Runs from the no-argument and JSON constructors, before any JSON is read.
     */
    protected void init() {
        // Set login of current user.
        user = LoginStore.getCurrentLoginString();
    }

    /**
     * @return The message id on the server.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @param messageId The message id on the server.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * @return The id of the folder holding this mail.
     */
    public String getFolderId() {
        return folderId;
    }

    /**
     * @param folderId The id of the folder holding this mail.
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return Login of user who stores this data on his cell phone.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user who stores this data on his cell phone.
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return The subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject The subject to set.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return Login of the sender.
     */
    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * @param fromAddress Login of the sender.
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * @return Name of the sender.
     */
    public String getFromName() {
        return fromName;
    }

    /**
     * @param fromName Name of the sender.
     */
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * @return Name of the receiver.
     */
    public String getToName() {
        return toName;
    }

    /**
     * @param toName Name of the receiver.
     */
    public void setToName(String toName) {
        this.toName = toName;
    }

    /**
     * @return The date the mail was sent.
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date The date the mail was sent.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return Whether the mail is unread.
     */
    public boolean getUnread() {
        return unread;
    }

    /**
     * @param unread Whether the mail is unread.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * @return Whether the mail has attachments.
     */
    public boolean getHasAttachment() {
        return hasAttachment;
    }

    /**
     * @param hasAttachment Whether the mail has attachments.
     */
    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    /**
     * @return The plain text body.
     */
    public String getBody() {
        return body;
    }

    /**
     * @param body The plain text body.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return The attachments.
     */
    public List<StorageEntry> getAttachments() {
        return attachments;
    }

    /**
     * @param attachments The attachments to set.
     */
    public void setAttachments(List<StorageEntry> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that Email(Parcel) reads back.
        dest.writeLong(getId());
        dest.writeString(messageId);
        dest.writeString(folderId);
        dest.writeString(user);
        dest.writeString(subject);
        dest.writeString(fromAddress);
        dest.writeString(fromName);
        dest.writeString(toName);
        dest.writeLong(date != null ? date.getTime() : 0L);
        dest.writeInt(unread ? 1 : 0);
        dest.writeInt(hasAttachment ? 1 : 0);
        dest.writeString(body);
        dest.writeList(attachments);
    }

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}
