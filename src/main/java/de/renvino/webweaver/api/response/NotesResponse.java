/*
 * Converts note replies into a list of Note objects on the intent's response parcel. get_entries
 * passes the entries array to Note.createNotesList, while add_entry and set_entry pass the single
 * entry object, so receivers read an ArrayList<Note> extra for all three methods.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.Note;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesResponse extends ApiResponse {
	
	public NotesResponse(Context context, Intent intent, JSONArray responseArray) {
		super(context, intent, responseArray);
	}

	protected void handleReponseItem( JSONObject responseObject ) throws JSONException {
		super.handleReponseItem(responseObject);
		
		if( currentMethod.equals("get_entries") ) {
			ArrayList<Note> notes = Note.createNotesList(responseObject.getJSONArray("entries"));
			intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", notes);
		}
		else if( currentMethod.equals("add_entry") ) {
			ArrayList<Note> notes = Note.createNotesList(responseObject.getJSONObject("entry"));
			intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", notes);
		}
		else if( currentMethod.equals("set_entry") ) {
			ArrayList<Note> notes = Note.createNotesList(responseObject.getJSONObject("entry"));
			intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", notes);
		}
	}
}
