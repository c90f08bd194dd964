/*
 * Reads data-storage answers. Each set_focus adds a Group to quotaList and becomes the target of
 * the quota from the next get_state item. get_entries puts the listed storage entries into
 * EXTRA_RESPONSE_PARCEL, and methods that return a file put one ApiFile there. For
 * ACTION_GET_QUOTA_DATASTORAGE, publishSuccess replaces that extra with the collected groups.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.Quota;
import de.renvino.webweaver.api.model.StorageEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a filesystem response.
 */
public class DatastorageResponse extends ApiResponse {
    private Group lastGroup;
    private ArrayList<Group> quotaList = new ArrayList<>();

    public DatastorageResponse(Context context, Intent intent, JSONArray responseArray) {
        super(context, intent, responseArray);
    }

    @Override
    protected void handleReponseItem(JSONObject resultObject) throws JSONException {
        super.handleReponseItem(resultObject);

        if (currentMethod.equals("set_focus")) {
            lastGroup = new Group(resultObject.getJSONObject("user"));
            quotaList.add(lastGroup);
        } else if (currentMethod.equals("get_state")) {
            // A get_state item without a prior set_focus is ignored; a missing quota object gives
            // the group an empty Quota rather than leaving it unset.
            if (lastGroup != null) {
                if (resultObject.has("quota")) {
                    Quota quota = new Quota(resultObject.getJSONObject("quota"));
                    lastGroup.setQuota(quota);
                } else {
                    lastGroup.setQuota(new Quota());
                }
            }
        } else if (currentMethod.equals("get_entries")) {
            ArrayList<StorageEntry> entries = new ArrayList<>();
            JSONArray entryArray = resultObject.getJSONArray("entries");
            for (int i = 0; i < entryArray.length(); i++) {
                entries.add(new StorageEntry(entryArray.getJSONObject(i)));
            }
            // Each get_entries item overwrites the list stored by an earlier one.
            intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", entries);
        } else if ((currentMethod.equals("get_file_download_url") || currentMethod.equals("export_session_file") || currentMethod.equals("import_session_file"))
                && resultObject.has("file")) {
            ApiFile apiFile = new ApiFile(resultObject.getJSONObject("file"));
            intent.putExtra("EXTRA_RESPONSE_PARCEL", apiFile);
        }
    }

    @Override
    public void publishSuccess() {
        if (action.equals("ACTION_GET_QUOTA_DATASTORAGE")) {
            // Groups appear in the order of their set_focus items.
            intent.putParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL", quotaList);
        }
        super.publishSuccess();
    }
}
