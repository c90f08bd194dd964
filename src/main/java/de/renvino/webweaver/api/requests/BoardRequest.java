/*
 * Static factories that build board batches. Each factory adds set_session, then a set_focus on
 * "board" with a group login, then the entry call itself. If a JSONException occurs, the array is
 * replaced with an empty one, so the request keeps its action but carries no calls. getObject tags
 * the batch with OBJECT_BOARD.
 */
package de.renvino.webweaver.api.requests;

import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.api.model.Group;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardRequest extends ApiRequest {

    /**
     * Adds one set_focus and get_entries pair per group, so n groups give 1 + 2n calls. For
     * example, two groups give ids 1 to 5, and an empty list leaves only set_session.
     */
    public static BoardRequest getEntriesRequest(List<Group> groups) {
        BoardRequest boardRequest = new BoardRequest();
        boardRequest.setAction(ACTION_GET_BOARD_ENTRIES);

        try {
            boardRequest.addSetSessionRequest();
            for (int i = 0; i < groups.size(); i++) {
                boardRequest.addSetFocusRequest("board", groups.get(i).getLogin());
                boardRequest.addRequest("get_entries", null);
            }
        } catch (JSONException e) {
            boardRequest.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return boardRequest;
    }

    public static BoardRequest addEntryRequest(Board board) {
        BoardRequest boardRequest = new BoardRequest();
        boardRequest.setAction(ACTION_ADD_BOARD_ENTRY);

        try {
            boardRequest.addSetSessionRequest();
            boardRequest.addSetFocusRequest("board", board.getGroup().getLogin());
            boardRequest.addAddEntryRequest(board);
        } catch (JSONException e) {
            boardRequest.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return boardRequest;
    }

    public static BoardRequest setEntryRequest(Board board) {
        BoardRequest boardRequest = new BoardRequest();
        boardRequest.setAction(ACTION_SET_BOARD_ENTRY);
        // The server id is sent twice: as EXTRA_STRING_VAR on the intent and as "id" inside the
        // set_entry params.
        boardRequest.extraString = board.getServerId();

        try {
            boardRequest.addSetSessionRequest();
            boardRequest.addSetFocusRequest("board", board.getGroup().getLogin());
            boardRequest.addSetEntryRequest(board);
        } catch (JSONException e) {
            boardRequest.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return boardRequest;
    }

    public static BoardRequest deleteEntryRequest(Board board) {
        BoardRequest boardRequest = new BoardRequest();
        boardRequest.setAction(ACTION_DELETE_BOARD_ENTRY);
        // As in setEntryRequest, the server id also travels as EXTRA_STRING_VAR, next to the
        // delete_entry call that carries it as "id".
        boardRequest.extraString = board.getServerId();

        try {
            boardRequest.addSetSessionRequest();
            boardRequest.addSetFocusRequest("board", board.getGroup().getLogin());
            boardRequest.addIdRequest(board.getServerId(), "delete_entry");
        } catch (JSONException e) {
            boardRequest.setRequests(new JSONArray());
            e.printStackTrace();
        }

        return boardRequest;
    }

    /**
     * A null title or text is sent as "", so both keys are always present, and the color is put as
     * it is.
     */
    private void addAddEntryRequest(Board board) throws JSONException {
        JSONObject params = new JSONObject();
        if (board.getTitle() != null) {
            params.put("title", board.getTitle());
        } else {
            params.put("title", "");
        }
        if (board.getText() != null) {
            params.put("text", board.getText());
        } else {
            params.put("text", "");
        }
        params.put("color", board.getColor());
        addRequest("add_entry", params);
    }

    /**
     * Builds the same fields as addAddEntryRequest plus the server id, and uses the method name
     * set_entry.
     */
    private void addSetEntryRequest(Board board) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", board.getServerId());
        if (board.getTitle() != null) {
            params.put("title", board.getTitle());
        } else {
            params.put("title", "");
        }
        if (board.getText() != null) {
            params.put("text", board.getText());
        } else {
            params.put("text", "");
        }
        params.put("color", board.getColor());
        addRequest("set_entry", params);
    }

    @Override
    String getObject() {
        return OBJECT_BOARD;
    }
}
