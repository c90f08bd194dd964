package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message stored per user. Partner, group sender and file are not persisted, so their login,
 * name, type and file fields are kept as columns and the objects are rebuilt from those columns on
 * access.
 */
public class Message extends AbstractModelObject {
    private Long serverId;
    private Long timestamp;
    private String text;
    private String flags;
    private Boolean newMessage;
    private Boolean delivered;
    private Boolean fromMe;
    private Boolean history;
    private String user;
    private String partnerLogin;
    private String partnerName;
    private Integer partnerType;
    private String groupSenderName;
    private String fileId;
    private String fileName;
    private Long fileSize;
    private String localFileUrl;
    private String importSessionFile;
    private String errorText;
    private Integer imageHeight;
    @Ignore private User partner;
    @Ignore private User groupSender;
    @Ignore private ApiFile apiFile;

    public Message() {
        super();

        // Set default values to avoid messages with invalid values.
        serverId = (long) 0;
        timestamp = (long) 0;
        text = "";
        flags = "";
        newMessage = true;
        delivered = false;
        fromMe = false;
        history = false;
        user = "";
        partnerLogin = "";
        partnerName = "";
        partnerType = 0;
        groupSenderName = "";
        fileId = "";
        fileName = "";
        fileSize = (long) 0;
        localFileUrl = "";
        importSessionFile = "";
        errorText = "";
        // Left null, so the getters below rebuild these objects from the columns that a stored
        // message is loaded with.
        partner = null;
        groupSender = null;
        apiFile = null;

        init();
    }

    public Message(JSONObject message) {
        super();
        
        // Set default values to avoid messages with invalid values.
        serverId = (long) 0;
        timestamp = (long) 0;
        text = "";
        flags = "";
        newMessage = true;
        delivered = false;
        fromMe = false;
        history = false;
        user = "";
        partnerLogin = "";
        partnerName = "";
        partnerType = 0;
        groupSenderName = "";
        fileId = "";
        fileName = "";
        fileSize = (long) 0;
        localFileUrl = "";
        importSessionFile = "";
        errorText = "";
        partner = new User();
        groupSender = new User();
        apiFile = new ApiFile();

        // init must run before readParams, which compares the sender's login with user.
        init();
        readParams(message);
    }

    public static Message getInstance(long id) {
        return (Message) DataSource.read(Message.class.getSimpleName(), id);
    }

    /**
     * Reuses the stored message with the same server id for the current user and applies the JSON
     * to it. Without a readable id, a new message is filled instead.
     */
    public static Message getInstance(JSONObject apiMessage) {
        Message message = null;

        try {
            Long serverId = apiMessage.getLong("id");
            // The server id is numeric, so it is put in without quotes.
            String condition = "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND serverId = " + serverId;
            message = (Message) DataSource.read(Message.class.getSimpleName(), condition);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if (message == null) {
            message = new Message();
        }

        message.readParams(apiMessage);

        return message;
    }

    protected void init() {
        // Set login of current user.
        user = LoginStore.getCurrentLoginString();
    }

    /**
     * Keys are optional. The partner is first taken from the receiver, then replaced when the
     * current user sent the message, and cleared for delivery receipts, so the order of these
     * steps decides the result.
     */
    protected void readParams(JSONObject message) {
        try {
            if (message.has("id")) {
                serverId = message.getLong("id");
            }
            if (message.has("date")) {
                timestamp = message.getLong("date");
            }
            if (message.has("flags")) {
                flags = message.getString("flags");
            }
            // A JSON null would otherwise be read as the text null; skipping it keeps the empty
            // default.
            if (message.has("text") && !message.isNull("text")) {
                text = message.getString("text");
            }
            if (message.has("file_name")) {
                // For example a.pdf is stored as [a.pdf]; a file object read next replaces this
                // name through setApiFile.
                fileName = "[" + message.getString("file_name") + "]";
            }
            if (message.has("file")) {
                setApiFile(new ApiFile(message.getJSONObject("file")));
            }
            User sender = null;
            if (message.has("from")) {
                sender = User.getInstance(message.getJSONObject("from"));
            }
            User receiver = null;
            if (message.has("to")) {
                receiver = User.getInstance(message.getJSONObject("to"));
            }
            
            // Setup partner for messages sent to users or groups.
            // When data is from a group, show both the group
            // and the sender.
            if (receiver != null) {
                // A receiver type of 16 or more keeps the sender as group sender and makes the
                // receiver the partner.
                if (receiver.getType() >= 16) {
                    setGroupSender(sender);
                    setPartner(receiver);
                } else {
                    setPartner(sender);
                }
            }
            
            // When a message was sent by the current user, the
            // sender is his login name, so setup the partner.
            if (sender != null && sender.getLogin().equals(user)) {
                setPartner(receiver);
                setFromMe(true);
            }

            // Delivery receipts may not have a source or destination.
            if (flags.equals("1")) {
                delivered = true;
                setPartner(null);
            }
            
            // When a user does not exist on the system, it should be
            // created so that a valid user instance stays for this
            // message.
            if (partner != null && partner.getDidNotExist()) {
                partner.save();
            }
        } catch (JSONException e) {
            // Fields parsed before the failure keep their new values.
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the file into the stored columns; null resets them to empty strings and 0.
     */
    public void setApiFile(ApiFile apiFile) {
        this.apiFile = apiFile;

        if (apiFile != null) {
            setFileId(apiFile.getServerId());
            setFileSize(apiFile.getSize());
            setFileName(apiFile.getName());

            // A missing or empty download URL leaves the previous import session file unchanged.
            if ((apiFile.getDownloadUrl() != null) && !apiFile.getDownloadUrl().isEmpty()) {
                setImportSessionFile(apiFile.getDownloadUrl());
            }
        } else {
            setFileId("");
            setFileSize(0L);
            setFileName("");
            setImportSessionFile("");
        }
    }

    /**
     * @param partner The partner to set.
     */
    public void setPartner(User partner) {
        // Mirrors the partner into the stored columns; null leaves an empty login and name and
        // type 0.
        this.partner = partner;

        if (partner != null) {
            setPartnerLogin(partner.getLogin());
            setPartnerName(partner.getName());
            setPartnerType(partner.getType());
        } else {
            setPartnerLogin("");
            setPartnerName("");
            setPartnerType(0);
        }
    }

    /**
     * @return User instance if anyone but the user which stores
     *         these messages on his cell phone.
     */
    public User getPartner() {
        // Rebuilt from the stored columns after a reload. An empty login still gives a User; only
        // a null login leaves the result null.
        if (partner == null) {
            if (partnerLogin != null) {
                partner = new User();
                partner.setLogin(partnerLogin);
                partner.setName(partnerName);
                partner.setType(partnerType);
            }
        }

        return partner;
    }

    /**
     * @param groupSender The group sender to set.
     */
    public void setGroupSender(User groupSender) {
        this.groupSender = groupSender;

        if (groupSender != null) {
            setGroupSenderName(groupSender.getName());
        } else {
            setGroupSenderName("");
        }
    }

    /**
     * @return User instance of the member in a group who
     *         sent this message.
     */
    public User getGroupSender() {
        // Only the name is stored, so a rebuilt group sender has just its name.
        if (groupSender == null) {
            if (groupSenderName != null) {
                groupSender = new User();
                groupSender.setName(groupSenderName);
            }
        }

        return groupSender;
    }

    /**
     * @return Info about a file attached to this message.
     */
    public ApiFile getApiFile() {
        // If object is null, it should be created from a reloaded message.
        if (apiFile == null) {
            // Needs a non-empty file id; the download URL is not restored into the rebuilt object.
            if ((fileId != null) && !fileId.isEmpty()) {
                apiFile = new ApiFile();
                apiFile.setServerId(fileId);
                apiFile.setName(fileName);
                apiFile.setSize(fileSize);
            }
        }

        return apiFile;
    }

    /**
     * @return The sender of a group message.
     */
    public String getGroupSenderName() {
        return groupSenderName;
    }

    /**
     * @param groupSenderName The sender of a group message.
     */
    public void setGroupSenderName(String groupSenderName) {
        this.groupSenderName = groupSenderName;
    }
    
    /**
     * @return newMessage.
     */
    public Boolean getNewMessage() {
        return newMessage;
    }

    /**
     * @param newMessage The newMessage to set.
     */
    public void setNewMessage(Boolean newMessage) {
        this.newMessage = newMessage;
    }

    /**
     * @return Partner login name.
     */
    public String getPartnerLogin() {
        return partnerLogin;
    }

    /**
     * @param partnerLogin The partner login name.
     */
    public void setPartnerLogin(String partnerLogin) {
        this.partnerLogin = partnerLogin;
    }

    /**
     * @return Partner name.
     */
    public String getPartnerName() {
        return partnerName;
    }

    /**
     * @param partnerName The partner name.
     */
    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    /**
     * @return Partner type.
     */
    public Integer getPartnerType() {
        return partnerType;
    }

    /**
     * @param partnerType The partner type.
     */
    public void setPartnerType(Integer partnerType) {
        this.partnerType = partnerType;
    }

    /**
     * @return The text.
     */
    public String getText() {
        return text;
    }

    /**
     * @param text The text to set.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return Flags string.
     */
    public String getFlags() {
        return flags;
    }

    /**
     * @param flags The flags string to set.
     */
    public void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * @return Whether message was delivered successfully.
     */
    public Boolean getDelivered() {
        return (delivered == null) ? false : delivered;
    }

    /**
     * @param delivered Whether message was delivered successfully.
     */
    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    /**
     * @return Whether this is a sent message.
     */
    public Boolean getFromMe() {
        return fromMe;
    }

    /**
     * @param fromMe Whether this is a sent message.
     */
    public void setFromMe(Boolean fromMe) {
        this.fromMe = fromMe;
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
     * @return The timestamp.
     */
    public Long getTimestamp() {
        // An unset timestamp reads as 0.
        return (timestamp == null) ? 0 : timestamp;
    }

    /**
     * @param timestamp The timestamp to set.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return Message ID.
     */
    public Long getServerId() {
        // An unset server id reads as 0, the same as the default of a new message.
        return (serverId == null) ? 0 : serverId;
    }

    /**
     * @param serverId The message ID.
     */
    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    /**
     * @return Server file ID.
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @param fileId The server file ID.
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * @return File name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName The filename.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return File size in bytes.
     */
    public Long getFileSize() {
        return (fileSize == null) ? 0 : fileSize;
    }

    /**
     * @param fileSize The file size in bytes.
     */
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return The local file URL if a file from the webweaver
     *         server was already downloaded.
     */
    public String getLocalFileUrl() {
        return localFileUrl;
    }

    /**
     * @param localFileUrl The local file path to set.
     */
    public void setLocalFileUrl(String localFileUrl) {
        this.localFileUrl = localFileUrl;
    }

    /**
     * @return The import session file; set from the download URL
     *         of an attached file.
     */
    public String getImportSessionFile() {
        return importSessionFile;
    }

    /**
     * @param importSessionFile The import session file to set.
     */
    public void setImportSessionFile(String importSessionFile) {
        this.importSessionFile = importSessionFile;
    }

    /**
     * @return If a file from a message could not be downloaded,
     *         an error text is set.
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * @param errorText An error text that occurred on file download.
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * @return Whether this message belongs to a complete chat history.
     */
    public Boolean getHistory() {
        return (history == null) ? false : history;
    }

    /**
     * @param history Whether this message belongs to a complete chat history.
     */
    public void setHistory(Boolean history) {
        this.history = history;
    }

    /**
     * @return Bitmap height to calculate list views.
     */
    public Integer getImageHeight() {
        return (imageHeight == null) ? 0 : imageHeight;
    }

    /**
     * @param imageHeight Bitmap height to calculate list views.
     */
    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }
}
