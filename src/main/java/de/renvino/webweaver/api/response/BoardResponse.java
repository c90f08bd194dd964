/*
 * Collects board entries for ACTION_GET_BOARD_ENTRIES: each set_focus item sets the group that the
 * following get_entries items attach to their Board objects. publishSuccess puts the gathered list
 * into EXTRA_RESPONSE_PARCEL before broadcasting. add_entry and set_entry answers put their single
 * returned entry into the same extra, whatever the action.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.api.model.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a board response.
 */
public class BoardResponse extends ApiResponse {
    private ArrayList<Board> boardList = new ArrayList<>();
    private Group lastGroup;

    public BoardResponse(Context context, Intent intent, JSONArray responseArray) {
        super(context, intent, responseArray);
    }

    @Override
    protected void handleReponseItem(JSONObject resultObject) throws JSONException {
        super.handleReponseItem(resultObject);

        if (action.equals("ACTION_GET_BOARD_ENTRIES")) {
            if (currentMethod.equals("set_focus")) {
                // A get_entries item that comes before any set_focus leaves its boards with a null
                // group.
                lastGroup = new Group(resultObject.getJSONObject("user"));
            } else if (currentMethod.equals("get_entries")) {
                JSONArray entries = resultObject.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    Board board = new Board(entries.getJSONObject(i));
                    board.setGroup(lastGroup);
                    boardList.add(board);
                }
            }
        }

        // A later add_entry or set_entry item replaces the extra written by an earlier one.
        if (currentMethod.equals("add_entry")) {
            intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", Board.createBoardList(resultObject.getJSONObject("entry")));
        } else if (currentMethod.equals("set_entry")) {
            intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", Board.createBoardList(resultObject.getJSONObject("entry")));
        }
    }

    @Override
    public void publishSuccess() {
        // Replaces any entry list written by add_entry or set_entry during parsing.
        if (action.equals("ACTION_GET_BOARD_ENTRIES")) {
            intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", boardList);
        }

        super.publishSuccess();
    }

}
