/*
 * Syncs mail data into local storage. get_folders replaces the current user's stored folders, and
 * get_messages reconciles the stored message headers of one folder with the server list.
 * read_message saves a full message and places it in EXTRA_RESPONSE_PARCEL, as export_session_file
 * does with its ApiFile. The folder id and the message row id come from the request's intent
 * extras.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.MailFolder;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an email response.
 */
public class EmailResponse extends ApiResponse {
    public EmailResponse(Context context, Intent intent, JSONArray responseArray) {
        super(context, intent, responseArray);
    }

    @Override
    protected void handleReponseItem(JSONObject resultObject) throws JSONException {
        super.handleReponseItem(resultObject);
        if (currentMethod.equals("get_folders")) {
            importFolders(resultObject.getJSONArray("folders"));
        } else if (currentMethod.equals("get_messages")) {
            String folderId = intent.getStringExtra("EXTRA_STRING_VAR");
            importMails(resultObject.getJSONArray("messages"), folderId);
        } else if (currentMethod.equals("read_message")) {
            // The row id from EXTRA_LONG_VAR (0 if absent) is set on the parsed message before
            // saving, tying it to the local record the request named.
            long id = intent.getLongExtra("EXTRA_LONG_VAR", 0L);

            JSONObject objMessage = resultObject.getJSONObject("message");
            Email email = new Email(objMessage);
            email.setId(id);
            email.save();

            intent.putExtra("EXTRA_RESPONSE_PARCEL", email);
        } else if (currentMethod.equals("export_session_file")) {
            ApiFile apiFile = new ApiFile(resultObject.getJSONObject("file"));
            intent.putExtra("EXTRA_RESPONSE_PARCEL", apiFile);
        }
    }

    /**
     * Read folders from server message.
     *
     * @param folders Json array with folders data
     */
    private void importFolders(JSONArray folders) {
        // delete all old folders of the current user
        DataSource.exec("DELETE FROM " + MailFolder.class.getSimpleName() + " WHERE user = '" + LoginStore.getCurrentLoginEscaped() + "'");

        // Hidden names come as one comma-separated translation; entries are not trimmed, so each
        // must equal the lowercased folder name exactly.
        List<String> hiddenFolders = Arrays.asList(Translator.getTranslation("mail_folders_hide").split(","));

        for (int i = 0; i < folders.length(); i++) {
            try {
                MailFolder mailFolder = new MailFolder(folders.getJSONObject(i));

                if (!hiddenFolders.contains(mailFolder.getFolderName().toLowerCase(Locale.getDefault()))) {
                    mailFolder.save();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Read mails from server message.
     *
     * @param messages Json array with message data
     * @param folderId Id of the folder the messages belong to
     */
    private void importMails(JSONArray messages, String folderId) {
        // Messages that fail to parse are dropped from the list and so count as absent below.
        List<Email> emails = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            try {
                emails.add(new Email(messages.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // quotes are doubled so the folder id cannot break out of the SQL literal
        String folderIdEscaped = folderId != null ? folderId.replace("'", "''") : null;
        List objList = DataSource.readList(Email.class.getSimpleName(), "folderId = '" + folderIdEscaped + "' AND user = '" + LoginStore.getCurrentLoginEscaped() + "'");
        // For each stored message of this folder and user, a server message with the same message
        // id takes over its body and row id, is saved and leaves the incoming list. Stored
        // messages with no match are deleted. For example, with A and B stored and B and C from
        // the server, B is updated and keeps its body, A is deleted, and C is added below.
        for (int i = 0; i < objList.size(); i++) {
            Boolean found = false;
            for (int k = 0; k < emails.size(); k++) {
                if (emails.get(k).getMessageId().equals(((Email) objList.get(i)).getMessageId())) {
                    emails.get(k).setBody(((Email) objList.get(i)).getBody());
                    emails.get(k).setId(((Email) objList.get(i)).getId());
                    emails.get(k).setFolderId(folderId);
                    emails.get(k).save();

                    emails.remove(k);
                    // Setting k past the end stops the search after the first match, so the
                    // shortened list is not read again.
                    k = emails.size();
                    found = true;
                }
            }
            if (!found) {
                DataSource.delete((AbstractModelObject) objList.get(i));
            }
        }

        // add email headers as new entries
        for (int i = 0; i < emails.size(); i++) {
            // Only server messages with no stored counterpart are left at this point.
            emails.get(i).setFolderId(folderId);
            emails.get(i).save();
        }

    }


}
