/*
 * Holds one chat message as parsed from SOAP response tables: its text, flags, read and delivery
 * state, timestamp, ids and an optional attached file, with the partner and group sender as
 * UsersSOAP objects. The two Hashtable setters copy only the keys that are present, so absent keys
 * keep the defaults set at construction. The other members get and set fields directly.
 */
package de.renvino.webweaver.SOAP;

import android.util.Log;

import java.util.Hashtable;

public class MessagesSOAP {

    /**
     * Starts as an empty UsersSOAP rather than null, so the Hashtable overload of setPartner can
     * fill it field by field without an earlier setPartner call.
     */
    private UsersSOAP partner = new UsersSOAP();
    private UsersSOAP groupSender = new UsersSOAP();
    private String text = "";
    private String flags = "";
    private Boolean isNew = true;
    private Boolean isDelivered = false;
    private Boolean isSelf = false;
    private String user = "";
    private Long timestamp = 0l;
    private Long id = 0l;
    private Long serverId = 0l;
    private String fileId = "";
    private String fileName = "";
    private Long fileSize = 0l;
    private String localFileUrl = "";
    private String importSessionFile = "";
    private String errorText = "";
    private Boolean isHistory = false;

    public UsersSOAP getGroupSender() {
        return groupSender;
    }

    public void setGroupSender(UsersSOAP groupSender) {
        this.groupSender = groupSender;
    }

    public UsersSOAP getPartner() {
        return partner;
    }

    /**
     * Updates the current partner object in place instead of replacing it, so a UsersSOAP passed
     * earlier to the other setPartner overload is changed and every holder of it sees the change.
     * Absent keys leave the partner's fields as they were. "type" and "is_online" must hold
     * Integer values, and any other type throws ClassCastException out of this method.
     */
    public void setPartner(Hashtable<String, Object> partnerHash) {
        if (partnerHash.containsKey("login")) {
            partner.setLogin((String) partnerHash.get("login"));
        }
        if (partnerHash.containsKey("name_hr")) {
            partner.setName((String) partnerHash.get("name_hr"));
        }
        if (partnerHash.containsKey("type")) {
            partner.setType((Integer) partnerHash.get("type"));
        }
        if (partnerHash.containsKey("is_online")) {
            partner.setIsOnline((Integer) partnerHash.get("is_online"));
        }
        if (partnerHash.containsKey("type")) {
            partner.setType((Integer) partnerHash.get("type"));
        }

    }

    /**
     * Copies file id, name and size from a server table. A bad cast is caught here: if "id" is not
     * a String, the exception skips the remaining keys, so name and size keep their old values.
     * The size arrives as an Integer and is widened to long, and the log line runs either way.
     */
    public void setFile(Hashtable<String, Object> fileHash) {
        try {
            if (fileHash.containsKey("id")) {
                setFileId((String) fileHash.get("id"));
            }
            if (fileHash.containsKey("name")) {
                setFileName((String) fileHash.get("name"));
            }
            if (fileHash.containsKey("size")) {
                setFileSize(((Integer) fileHash.get("size")).longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("MessagesSOAP setFile", "size: " + fileSize);
    }

    public void setPartner(UsersSOAP partner) {
        this.partner = partner;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the stored timestamp as decimal text, so 1700 becomes "1700"; setDate reads the same
     * form back.
     */
    public String getDate() {
        return timestamp.toString();
    }

    /**
     * Parses decimal text into the timestamp. On unparsable input such as "" or "abc", the
     * exception is printed and the previous timestamp, initially 0, is kept.
     */
    public void setDate(String date) {
        try {
            this.timestamp = Long.parseLong(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public Boolean getIsDelivered() {
        return isDelivered;
    }

    public void setIsDelivered(Boolean isDelivered) {
        this.isDelivered = isDelivered;
    }

    public Boolean getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(Boolean isSelf) {
        this.isSelf = isSelf;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getLocalFileUrl() {
        return localFileUrl;
    }

    public void setLocalFileUrl(String localFileUrl) {
        this.localFileUrl = localFileUrl;
    }

    public String getImportSessionFile() {
        return importSessionFile;
    }

    public void setImportSessionFile(String importSessionFile) {
        this.importSessionFile = importSessionFile;
    }

    /**
     * Maps a null error text to "", so callers can display or compare it without a null check; the
     * setter still accepts null.
     */
    public String getErrorText() {
        return errorText == null ? "" : errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Boolean getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(Boolean isHistory) {
        this.isHistory = isHistory;
    }
}
