/*
 * Applies courselet answers to local storage. set_focus fixes the user for later get_results
 * items; get_progress imports each courselet's result and suspend data and decides whether page
 * results must be fetched; get_results stores per-page results. add_result and set_suspend_data
 * mark or drop the local records that were uploaded, and they find their original request in
 * EXTRA_REQUEST by matching its id against currentId. Progress import and page import share a
 * per-user since preference: when test courselets are present, the new value waits under a
 * temporary key until get_results arrives and moves it into place.
 */
package de.renvino.webweaver.api.response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.CourseletRequest;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a courselet response.
 */
public class CourseletResponse extends ApiResponse {
    /**
     * Preference keys for the sync timestamp; the escaped current login is appended, so each user
     * has its own pair.
     */
    private static final String SETTINGS_KEY_SINCE = "progress_since";
    private static final String SETTINGS_KEY_SINCE_TEMP = "progress_since_temp";

    /**
     * Parsed from EXTRA_REQUEST on first use and reused for the remaining items of the same
     * response.
     */
    private JSONArray requestArray = null;
    /**
     * User from the latest set_focus item; importPageResults ignores results until one has been
     * seen.
     */
    private User lastLogin;

    public CourseletResponse(Context context, Intent intent, JSONArray responseArray) {
        super(context, intent, responseArray);
    }

    @Override
    protected void handleReponseItem(JSONObject resultObject) throws JSONException {
        super.handleReponseItem(resultObject);

        if (currentMethod.equals("set_focus")) {
            lastLogin = new User(resultObject.getJSONObject("user"));
        } else if (currentMethod.equals("get_progress")) {
            importProgress(resultObject.getJSONArray("courselets"));
        } else if (currentMethod.equals("get_results")) {
            importPageResults(resultObject.getJSONObject("courselet"));
        } else if (currentMethod.equals("add_result")) {
            updateResults(resultObject);
        } else if (currentMethod.equals("set_suspend_data")) {
            updateSuspendData(resultObject);
        }
    }

    private void updateResults(JSONObject resultObject) {
        try {
            if (requestArray == null) {
                String request = intent.getStringExtra("EXTRA_REQUEST");
                requestArray = new JSONArray(request);
            }

            // Finds the request entry that produced this answer by comparing its id with the
            // current item's id. It reads the courselet and page ids from that entry's params
            // (empty when absent) and stops after the first match by moving i to the end.
            for (int i = 0; i < requestArray.length(); i++) {
                JSONObject item = requestArray.getJSONObject(i);
                if (item.getInt("id") == currentId) {
                    JSONObject oparams = item.getJSONObject("params");
                    String courseletId = "";
                    if (oparams.has("id")) {
                        courseletId = oparams.getString("id");
                    }

                    String pageId = "";
                    if (oparams.has("page_id")) {
                        pageId = oparams.getString("page_id");
                    }

                    // On OK, every stored detail result for the focused login and courselet whose
                    // page id is null, empty or equal to the request's page id gets transfer state
                    // 2 and is saved. For example, with pageId "p1" the rows for "p1" and for a
                    // null page are marked, while a row for "p2" is left as is.
                    if (currentReturn.equals("OK")) {
                        List<CourseletDetailResult> courseletDetailResults = CourseletDetailResult.getResultDetails(focusLogin, courseletId);
                        for (int j = 0; j < courseletDetailResults.size(); j++) {
                            if (courseletDetailResults.get(j).getPageId() == null
                                    || courseletDetailResults.get(j).getPageId().equals("")
                                    || courseletDetailResults.get(j).getPageId().equals(pageId)) {
                                courseletDetailResults.get(j).setTransferState(2);
                                courseletDetailResults.get(j).save();
                            }
                        }
                    } else {
                        // On any other return value, only rows whose page id equals the request's
                        // page id are deleted.
                        List<CourseletDetailResult> courseletDetailResults = CourseletDetailResult.getResultDetails(focusLogin, courseletId);
                        for (int j = 0; j < courseletDetailResults.size(); j++) {
                            if (courseletDetailResults.get(j).getPageId().equals(pageId)) {
                                DataSource.delete(courseletDetailResults.get(j));
                            }
                        }
                    }

                    i = requestArray.length();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateSuspendData(JSONObject resultObject) {

        try {
            if (requestArray == null) {
                String request = intent.getStringExtra("EXTRA_REQUEST");
                requestArray = new JSONArray(request);
            }

            for (int i = 0; i < requestArray.length(); i++) {
                JSONObject item = requestArray.getJSONObject(i);
                if (item.getInt("id") == currentId) {
                    String courseletId = "";
                    JSONObject oparams = item.getJSONObject("params");
                    if (oparams.has("id")) {
                        courseletId = oparams.getString("id");
                    }

                    // On OK the suspend data is marked with transfer state 2 only when it is an
                    // already stored row (id above 0); otherwise the stored row, if found, is
                    // deleted.
                    if (currentReturn.equals("OK")) {
                        CourseletSuspendData suspendData = CourseletSuspendData.findByCourseletLoginAndId(focusLogin, courseletId);
                        if (suspendData.getId() > 0) {
                            suspendData.setTransferState(2);
                            suspendData.save();
                        }
                    } else {
                        CourseletSuspendData suspendData = CourseletSuspendData.findByCourseletLoginAndId(focusLogin, courseletId);
                        if (suspendData != null) {
                            DataSource.delete(suspendData);
                        }
                    }

                    i = requestArray.length();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void importProgress(JSONArray courselets) {
        // Both keys belong to the currently logged-in user, not to the courselet logins read from
        // the items.
        String user = LoginStore.getCurrentLoginEscaped();

        String sinceTemp = SETTINGS_KEY_SINCE_TEMP + user;
        String since = SETTINGS_KEY_SINCE + user;

        SharedPreferences settings = context.getSharedPreferences(CourseletLoader.class.getSimpleName(), Context.MODE_PRIVATE);
        // Starting from the stored since value (0 if unset), lastSync is raised to the newest
        // update timestamp seen; for example, a stored 100 and items updated at 150 and 120 give
        // 150.
        long lastSync = settings.getLong(since, 0L);

        List<Courselet> syncRequestCourselets = new ArrayList<>();
        try {
            for (int i = 0; i < courselets.length(); i++) {
                JSONObject courseletItem = courselets.getJSONObject(i);
                String courseletId = courseletItem.getString("id");
                String courseletLogin = courseletItem.getJSONObject("user").getString("login");

                // Each courselet's result row is looked up by login and id, refreshed from the
                // item and saved, and its suspend data is copied into the matching suspend data
                // row.
                CourseletResult courseletResult = CourseletResult.findByCourseletIdAndLogin(courseletLogin, courseletId);
                courseletResult.readParams(courseletItem);
                courseletResult.save();
                lastSync = Math.max(lastSync, courseletResult.getUpdateTimestamp());

                CourseletSuspendData suspendData = CourseletSuspendData.findByCourseletLoginAndId(courseletLogin, courseletId);
                suspendData.setSuspendData(courseletResult.getSuspendData());
                suspendData.save();

                // Test courselets need per-page results, so they are queued for a get_results
                // request. Other courselets get a single detail row with no page id, filled from
                // connection.result when present.
                if (StructureLoader.getInstance().getTestCourselets().contains(courseletId)) {
                    syncRequestCourselets.add(new Courselet(courseletLogin, courseletId));
                } else {
                    CourseletDetailResult detailResult = CourseletDetailResult.findByCourseletIdLoginAndPage(courseletLogin, courseletId, null);
                    if (courseletItem.has("connection")
                            && courseletItem.getJSONObject("connection").has("result")) {
                        detailResult.fillParams(courseletItem.getJSONObject("connection").getJSONObject("result"));
                    }
                    detailResult.save();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // last_sync records the local import time in seconds, separate from the server timestamps.
        settings.edit().putLong("last_sync", System.currentTimeMillis() / 1000).apply();
        // With queued courselets, the new since value is parked under the temporary key until
        // importPageResults moves it. Without any, it is stored directly, and a results request
        // with an empty list is skipped with a success publish instead of being sent.
        if (syncRequestCourselets.size() > 0) {
            settings.edit().putLong(sinceTemp, lastSync).apply();
            CourseletRequest courseletRequest = CourseletRequest.getResultsRequest(syncRequestCourselets);
            courseletRequest.start(context);
        } else {
            settings.edit().putLong(since, lastSync).apply();
            CourseletRequest courseletRequest = CourseletRequest.getResultsRequest(syncRequestCourselets);
            courseletRequest.skipAndPublishSuccess(context);
        }
    }

    private void importPageResults(JSONObject courseletItem) {
        try {
            // Page results are stored only when the courselet item has an id and a connection and
            // a set_focus user was seen earlier. Each page's result goes to the detail row keyed
            // by login, courselet and page_id.
            if (courseletItem.has("id") && courseletItem.has("connection") && lastLogin != null) {
                String courseletId = courseletItem.getString("id");
                String courseletLogin = lastLogin.getLogin();
                JSONObject connection = courseletItem.getJSONObject("connection");

                if (connection.has("pages")) {
                    JSONArray pages = connection.getJSONArray("pages");
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject page = pages.getJSONObject(i);
                        String pageId = page.getString("page_id");
                        CourseletDetailResult detailResult = CourseletDetailResult.findByCourseletIdLoginAndPage(courseletLogin, courseletId, pageId);
                        detailResult.fillParams(page.getJSONObject("result"));
                        detailResult.save();
                    }
                }
            }

            String user = LoginStore.getCurrentLoginEscaped();

            String sinceTemp = SETTINGS_KEY_SINCE_TEMP + user;
            String since = SETTINGS_KEY_SINCE + user;

            SharedPreferences settings = context.getSharedPreferences(CourseletLoader.class.getSimpleName(), Context.MODE_PRIVATE);
            // Runs whether or not any pages were stored: a parked value above 0 becomes the new
            // since value and the temporary key is removed, so a repeated get_results changes
            // nothing further here.
            long tempSince = settings.getLong(sinceTemp, 0);

            if (tempSince > 0) {

                settings.edit().putLong(since, tempSince).apply();
                settings.edit().remove(sinceTemp).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
