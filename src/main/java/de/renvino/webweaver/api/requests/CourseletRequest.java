/*
 * Static factories that build courselet batches, each starting with set_session. The list-based
 * factories first sort the caller's list in place by login. They then add a set_focus on
 * "courselets" only when the login differs from the previous item, so consecutive items with the
 * same login share one focus call. A JSONException is only printed here, and the calls added
 * before it stay in the batch. getObject tags the batch with OBJECT_COURSELET.
 */
package de.renvino.webweaver.api.requests;

import android.util.Log;

import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseletRequest extends ApiRequest {

    /**
     * Sends the given value as "since", which gives a batch of three calls: set_session, set_focus
     * and get_progress.
     */
    public static CourseletRequest getProgressRequest(long from) {
        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_GET_PROGRESS);
        try {
            courseletRequest.addSetSessionRequest();
            courseletRequest.addSetFocusRequest("courselets");
            courseletRequest.addGetProgressRequest(from);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    public static CourseletRequest getResultsRequest(List<Courselet> courselets) {
        // Sorting matters for the loop below, because a focus call is added only when the login
        // changes. For example, (b,2), (a,1), (a,3) becomes set_session, set_focus a, get_results
        // 1, get_results 3, set_focus b, get_results 2.
        sortCourselets(courselets);

        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_GET_RESULTS);

        try {
            courseletRequest.addSetSessionRequest();
            // Starting from "" means the first item always gets a focus call, unless its own login
            // is empty.
            String lastLogin = "";
            for (int i = 0; i < courselets.size(); i++) {
                String currentLogin = courselets.get(i).getLogin();
                if (!currentLogin.equals(lastLogin)) {
                    courseletRequest.addSetFocusRequest("courselets", currentLogin);
                    lastLogin = currentLogin;
                }
                courseletRequest.addIdRequest(courselets.get(i).getId(), "get_results");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    /**
     * Follows the same sort-then-group pattern as getResultsRequest, with delete_results as the
     * method name.
     */
    public static CourseletRequest deleteResultsRequest(List<Courselet> courselets) {
        sortCourselets(courselets);

        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_DELETE_RESULTS);

        try {
            courseletRequest.addSetSessionRequest();
            String lastLogin = "";
            for (int i = 0; i < courselets.size(); i++) {
                String currentLogin = courselets.get(i).getLogin();
                if (!currentLogin.equals(lastLogin)) {
                    courseletRequest.addSetFocusRequest("courselets", currentLogin);
                    lastLogin = currentLogin;
                }
                courseletRequest.addIdRequest(courselets.get(i).getId(), "delete_results");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    /**
     * Works on a single courselet, so it adds exactly one focus on the given login followed by
     * add_bookmark.
     */
    public static CourseletRequest addBookmarkRequest(String id, String login) {
        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_ADD_BOOKMARK);

        try {
            courseletRequest.addSetSessionRequest();
            courseletRequest.addSetFocusRequest("courselets", login);
            courseletRequest.addIdRequest(id, "add_bookmark");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    public static CourseletRequest deleteBookmarkRequest(String id, String login) {
        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_DELETE_BOOKMARK);

        try {
            courseletRequest.addSetSessionRequest();
            courseletRequest.addSetFocusRequest("courselets", login);
            courseletRequest.addIdRequest(id, "delete_bookmark");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    /**
     * Sorts by login with case-sensitive compareTo, unlike sortCourselets, and then groups the
     * calls by login as the other list factories do.
     */
    public static CourseletRequest setSuspendDataRequest(List<CourseletSuspendData> courseletSuspendDataList) {
        Collections.sort(courseletSuspendDataList, new Comparator<CourseletSuspendData>() {
            public int compare(CourseletSuspendData data1, CourseletSuspendData data2) {
                return data1.getLogin().compareTo(data2.getLogin());
            }
        });

        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_SET_SUSPEND_DATA);
        try {
            courseletRequest.addSetSessionRequest();
            String lastLogin = "";
            for (int i = 0; i < courseletSuspendDataList.size(); i++) {
                String currentLogin = courseletSuspendDataList.get(i).getLogin();
                if (!currentLogin.equals(lastLogin)) {
                    courseletRequest.addSetFocusRequest("courselets", currentLogin);
                    lastLogin = currentLogin;
                }
                courseletRequest.addSetSuspendDataRequest(
                        courseletSuspendDataList.get(i).getCourseletId(),
                        courseletSuspendDataList.get(i).getSuspendData()
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }

    public static CourseletRequest addResultRequest(List<CourseletDetailResult> courseletDetailResults) {

        Log.i("handle Request", "add Results");

        // Sorts the caller's list in place by login (a missing login counts as empty), then by
        // update time, so the results of one login are sent oldest first.
        Collections.sort(courseletDetailResults, new Comparator<CourseletDetailResult>() {
            public int compare(CourseletDetailResult data1, CourseletDetailResult data2){
                int result = (data1.getLogin() == null ? "" : data1.getLogin()).compareTo(data2.getLogin() == null ? "" : data2.getLogin());
                if( result == 0 ) {
                    result = data1.getUpdated().compareTo(data2.getUpdated());
                }
                return result;
            }
        });

        CourseletRequest courseletRequest = new CourseletRequest();
        courseletRequest.setAction(ACTION_COURSELET_ADD_RESULT);
        try {
            courseletRequest.addSetSessionRequest();
            String lastLogin = "";

            // The sort runs before missing logins are filled in, so items without a login come
            // first, sorted as "". For example, [(null, c1), ("x", c2)] where c1 resolves to "y"
            // gives set_focus y, add_result c1, set_focus x, add_result c2. If c1 resolved to "x"
            // instead, a single focus call would cover both.
            for (int i = 0; i < courseletDetailResults.size(); i++) {
                String currentLogin = courseletDetailResults.get(i).getLogin();
                if(currentLogin == null || currentLogin.equals("")) {
                    // Looks up the courselet by id. When it is found, the login is written back to
                    // the result and saved before the call is added.
                    Courselet courselet = StructureLoader.getInstance().getCourselet(courseletDetailResults.get(i).getCourseletId());
                    if(courselet != null) {
                        currentLogin = courselet.getLogin();
                        courseletDetailResults.get(i).setLogin(currentLogin);
                        courseletDetailResults.get(i).save();
                    }
                }
                // A result that still has no login after the lookup gets no call at all, so it is
                // left out of this batch.
                if(currentLogin != null && !currentLogin.equals("")) {
                    if (!currentLogin.equals(lastLogin)) {
                        courseletRequest.addSetFocusRequest("courselets", currentLogin);
                        lastLogin = currentLogin;
                    }
                    courseletRequest.addAddResultRequest(courseletDetailResults.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return courseletRequest;
    }



    /**
     * The "since" value is sent exactly as given.
     */
    private void addGetProgressRequest(long from) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("since", from);
        addRequest("get_progress", params);
    }

    private void addSetSuspendDataRequest(String courseletId, String suspendData) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", courseletId);
        params.put("suspend_data", suspendData);
        addRequest("set_suspend_data", params);
    }

    private void addAddResultRequest(CourseletDetailResult result) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", result.getCourseletId());
        params.put("page_id", result.getPageId());
        // score and time are sent only when a score is set; otherwise the call carries only id and
        // page_id.
        if( result.getScoreSet() ) {
            params.put("score", result.getScore());
            params.put("time", result.getTime());
        }
        addRequest("add_result", params);
    }

    /**
     * Sorts in place by login, ignoring case, then by courselet id, also ignoring case.
     */
    private static void sortCourselets(List<Courselet> courselets) {
        Collections.sort(courselets, new Comparator<Courselet>() {
            public int compare(Courselet o1, Courselet o2) {
                int login = o1.getLogin().compareToIgnoreCase(o2.getLogin());
                return login == 0 ? o1.getId().compareToIgnoreCase(o2.getId()) : login;
            }
        });
    }

    @Override
    String getObject() {
        return OBJECT_COURSELET;
    }
}
