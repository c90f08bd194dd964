/*
 * Turns the reply to a get_file_upload_url call into intent extras: the parsed file as the
 * response parcel, plus its upload URL and server id as separate extras, so a receiver can start
 * the upload without unpacking the parcel.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileResponse extends ApiResponse {
	public FileResponse(Context context, Intent intent, JSONArray responseArray) {
		super(context, intent, responseArray);
	}
	
	protected void handleReponseItem( JSONObject responseObject ) throws JSONException {
		super.handleReponseItem(responseObject);
		if( currentMethod.equals("get_file_upload_url") ) {
			ApiFile file = new ApiFile( responseObject.getJSONObject("file") );
			intent.putExtra("EXTRA_RESPONSE_PARCEL", file);
			intent.putExtra("EXTRA_TARGET_URL", file.getUploadUrl());
			intent.putExtra("EXTRA_STRING_VAR", file.getServerId());
		}
	}
}
