/*
 * Builds batched API requests for the notes object: listing, adding, updating and deleting note
 * entries. Each static factory creates a NotesRequest, tags it with an action name, then appends a
 * session step, a focus on "notes" and one entry operation, in that order. If building the JSON
 * throws, the request list is replaced by an empty array and the request is still returned, so
 * callers never get null.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesRequest extends ApiRequest {

    public static NotesRequest getEntriesRequest() {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_GET_NOTE_ENTRIES");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addRequest("get_entries", null);
        }
        catch (JSONException e) {
            // Discards any steps already appended, so the request does not carry a half-built
            // batch, such as a session step with no operation.
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    public static NotesRequest addEntryRequest(Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_ADD_NOTE_ENTRY");
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addAddEntryRequest(note.getTitle(), note.getText());
        }
        catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    public static NotesRequest setEntryRequest(Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_SET_NOTE_ENTRY");
        // Keeps the note's server id with the request, separate from the JSON body;
        // deleteEntryRequest does the same.
        request.extraString = note.getServerId();
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            request.addSetEntryRequest(note.getServerId(), note.getTitle(), note.getText());
        }
        catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    public static NotesRequest deleteEntryRequest(Note note) {
        NotesRequest request = new NotesRequest();
        request.setAction("ACTION_DELETE_NOTE_ENTRY");
        request.extraString = note.getServerId();
        try {
            request.addSetSessionRequest();
            request.addSetFocusRequest("notes");
            // Deletion needs only the note's server id, so it goes through addIdRequest with the
            // operation name instead of an options builder.
            request.addIdRequest(note.getServerId(), "delete_entry");
        }
        catch (JSONException e) {
            request.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return request;
    }

    private void addAddEntryRequest(String title, String text) throws JSONException {
        JSONObject optionsJson = new JSONObject();
        optionsJson.put("title", title);
        optionsJson.put("text", text);

        addRequest("add_entry", optionsJson);
    }

    /**
     * Unlike add_entry, the options hold the server id next to title and text, naming which
     * existing entry gets the new values.
     */
    private void addSetEntryRequest(String id, String title, String text) throws JSONException {
        JSONObject optionsJson = new JSONObject();
        optionsJson.put("id", id);
        optionsJson.put("title", title);
        optionsJson.put("text", text);

        addRequest("set_entry", optionsJson);
    }

    @Override
    String getObject() {
        // Object identifier this subclass reports for every request it builds.
        return "OBJECT_NOTES";
    }

}
