/*
 * Fetches a checksum text and a JSON definition from fixed paths on the shared server and forwards
 * each reply to a registered ApiCourseletHashInterface, choosing the callback by the action code
 * set when the request was started.
 */
package de.renvino.webweaver.json.api;

import android.content.Context;

import de.renvino.webweaver.json.interfaces.ApiCourseletHashInterface;

public class CourseletConnector extends ApiConnector {
	public CourseletConnector(Context context) {
		super(context);
	}

	public void checkCourseletHash () {
		action = ACTION_COURSELETHASH;

		startGetRequest("shared/js/app.json.md5.txt");
	}

	public void getCourseletStructure () {
		action = ACTION_COURSELETSTRUCTURE;

		startGetRequest("shared/js/app.json");
	}

	@Override
	protected void finishedRequest(String result) {
		super.finishedRequest(result);

		// Without a registered listener the reply is dropped.
		if (courseletHashInterface == null)
			return;

		// A null result after a network failure, or an error body, is forwarded unchanged.
		switch (action) {
			case ACTION_COURSELETHASH:
				courseletHashInterface.courseletHashReturned (result);
				break;
			case ACTION_COURSELETSTRUCTURE:
				courseletHashInterface.courseletDefinitionReturned (result);
				break;
		}
	}

	public final static int ACTION_COURSELETHASH = 1;
	public final static int ACTION_COURSELETSTRUCTURE = 2;


	/*
	* Interfaces
	*/

	public void setCourseletHashInterface (ApiCourseletHashInterface courseletHashInterface) {
		this.courseletHashInterface = courseletHashInterface;
	}
	ApiCourseletHashInterface courseletHashInterface;
}
