/*
 * Runs two background jobs for courselets. One is a download queue that saves each zip under the
 * app's files/courselets folder and can unpack it together with the shared runtime zip; the other
 * is a server sync chain for results, suspend data and progress. addCourselet queues a download,
 * continueLoading starts it, and each task's onPostExecute starts the next, with isLoading meant
 * to keep one task at a time and progress sent through CourseletLoadingReceiver. The sync steps
 * chain through mApiReceiver, which starts each next request when a local broadcast reports the
 * previous one succeeded. Deletion reads sectionToDelete, courseletToDelete and loginForDelete, so
 * these are set before the get-results step ends.
 */
package de.renvino.webweaver.courselets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.requests.CourseletRequest;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CourseletLoader {
    /**
     * Stays null until init runs; getContext falls back to the application context.
     */
    Context context;
    /**
     * Together with courseletIds this forms the download queue: the set holds pending ids and the
     * map their Courselet, and both must stay in step because continueLoading looks up the map
     * with an id from the set.
     */
    Map<String, Courselet> courseletsToLoad = new HashMap<>();
    /**
     * A HashSet, so queued courselets start in no fixed order and a repeated id is queued once.
     */
    Set<String> courseletIds = new HashSet<String>();
    private SharedPreferences settings;
    private String settingsKey;
    private long since;
    /**
     * Rows pending transfer, kept as fields while their request runs.
     */
    List<CourseletSuspendData> suspendDatasToSend = null;
    List<CourseletDetailResult> resultsToSend = null;
    /**
     * isLoading blocks load from starting a second download; isSyncing stops syncProgress from
     * starting a second chain and is cleared by every success or failure callback.
     */
    boolean isLoading = false, isSyncing = false;
    CourseletSection sectionToDelete = null;
    String courseletToDelete = null, loginForDelete = null;
    private final NetworkUtility networkStatus = new NetworkUtility();

    /**
     * One shared instance; getInstance creates it on first use.
     */
    static CourseletLoader mInstance = null;

    public Context getContext () {
        if (context != null) return this.context;
        return WebWeaverApplication.getContext();
    }

    /**
     * Drives the sync chain: a successful add-result request leads to sendSuspendData, which leads
     * to getProgress, while a get-results response starts deleteCourselets and a delete response
     * clears the delete targets.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            isSyncing = false;
            if ("ACTION_COURSELET_ADD_RESULT".equals(intent.getAction())) {
                sendSuspendData();
            } else if ("ACTION_COURSELET_SET_SUSPEND_DATA".equals(intent.getAction())) {
                getProgress();
            } else if ("ACTION_COURSELET_GET_PROGRESS".equals(intent.getAction())) {
            } else if ("ACTION_COURSELET_GET_RESULTS".equals(intent.getAction())) {
                deleteCourselets();
            } else if ("ACTION_COURSELET_DELETE_RESULTS".equals(intent.getAction())) {
                courseletToDelete = null;
                sectionToDelete = null;
                loginForDelete = null;
            }
        }

        @Override
        public void onFailed(Intent intent) {
            // Any failed request ends syncing and broadcasts BROADCAST_DELETE_FINISHED, so a
            // screen waiting on a deletion is released even if an earlier step failed.
            isSyncing = false;
            Intent callbackIntent = new Intent("BROADCAST_DELETE_FINISHED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(callbackIntent);
        }

        @Override
        public void onAnyResult(Intent intent) {
            // For a delete response this broadcast lets waiting screens refresh.
            if ("ACTION_COURSELET_DELETE_RESULTS".equals(intent.getAction())) {
                Intent callbackIntent = new Intent("BROADCAST_DELETE_FINISHED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(callbackIntent);
            }
        }
    };

    public static CourseletLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CourseletLoader(context);
        }
        // Gives the instance a context when it has none; init then also registers the receiver.
        if (mInstance.context == null) {
            mInstance.init(context);
        }
        return mInstance;
    }

    /**
     * Each call registers mApiReceiver with this context's LocalBroadcastManager, for the actions
     * in getApiIntentFilter.
     */
    public void init(Context context) {
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(mApiReceiver, getApiIntentFilter());
    }

    private CourseletLoader(Context context) {
        init(context);
    }

    public CourseletSection getSectionToDelete() {
        return this.sectionToDelete;
    }


    public void setSectionToDelete(CourseletSection sectionToDelete) {
        this.sectionToDelete = sectionToDelete;
    }

    public void setCourseletToDelete (String courseletToDelete) {
        this.courseletToDelete = courseletToDelete;
    }

    public void setLoginForDelete (String loginForDelete) {
        this.loginForDelete = loginForDelete;
    }

    /**
     * Takes a courselet id and its URL; returns the id on success and "" on any failure, which
     * onPostExecute reads as the error signal.
     */
    private class DownloadTask extends AsyncTask<String, Double, String> {
        String courseletId;

        @Override
        protected String doInBackground(String... params) {
            courseletId = params[0];
            Log.i("CourseletLoader", "Download "+courseletId);
            String filePath = getLocalPath(courseletId);
            try {
                // The id becomes part of the file path, so an id with '..' segments could resolve
                // outside files/courselets; such ids are refused before any network access.
                if (!isInsideCourseletsFolder(filePath)) {
                    Log.i("CourseletLoader", "Invalid courselet path "+courseletId);
                    return "";
                }
                URL url = new URL(params[1]);
                if (params[1] == null || params[1].isEmpty()) {
                    Log.i("empty url", "courselet"+params[0]);
                }
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                long total = 0;
                File file = new File(filePath);
                // Creates the target folder and removes an older zip so the download writes into a
                // new file.
                File parent = new File(file.getParent());
                parent.mkdirs();
                if (file.exists()) {
                    file.delete();
                }
                urlConnection.setDoInput(true);
                InputStream inputStream = new BufferedInputStream(
                        urlConnection.getInputStream());
                // getContentLength gives -1 when the server sends no length; with a known length,
                // progress is total/fileLength, e.g. 512 of 2048 bytes gives 0.25.
                int fileLength = urlConnection.getContentLength();
                FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                BufferedOutputStream out = new BufferedOutputStream(
                        fileOutputStream, 1024);
                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream, which ends the loop; each chunk holds up to
                // 1024 bytes.
                while ((count = inputStream.read(data, 0, 1024)) >= 0) {
                    out.write(data, 0, count);
                    total += count;
                    double progress = (double)total / (double)fileLength;
                    publishProgress(Double.valueOf(progress));
                }
                out.close();
                inputStream.close();
                return courseletId;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("CourseletLoader", "Courselet loaded "+result);
            // The id leaves both queue structures before the result is checked, so a failing
            // download is not retried by continueLoading; the runtime package is the one case
            // queued again below.
            CourseletLoader.this.courseletIds.remove(courseletId);
            Courselet load = CourseletLoader.this.courseletsToLoad.get(courseletId);
            CourseletLoader.this.courseletsToLoad.remove(courseletId);
            if (result == null || result.equals("")) {
                CourseletLoadingReceiver.publishError(CourseletLoader.this.getContext(), courseletId);
                // Without network the whole queue is dropped and every section's loading flag
                // reset, as each further download would fail as well.
                if (!networkStatus.checkNetwork(CourseletLoader.this.context)) {
                    CourseletLoader.this.courseletIds.clear();
                    CourseletLoader.this.courseletsToLoad.clear();
                    for (CourseletSection section : StructureLoader.getInstance().getSections()) {
                        section.setLoading(false);
                    }
                }
                // A failed runtime download is queued again
                if (courseletId.equals("runtime") && load != null) {
                    CourseletLoader.this.addCourselet(load);
                    // isLoading was still true inside addCourselet, so its load call did nothing;
                    // the queued runtime starts on the next load or addCourselet call.
                    CourseletLoader.this.isLoading = false;
                    return;
                }
            }
            else {
                CourseletLoadingReceiver.publishLoaded(CourseletLoader.this.getContext(), courseletId);
            }
            // Clearing isLoading before continueLoading lets the next queued id start; with an
            // empty queue nothing happens.
            CourseletLoader.this.isLoading = false;
            CourseletLoader.this.continueLoading();
        }

        @Override
        protected void onProgressUpdate(Double... progress) {
            CourseletLoadingReceiver.publishProgress(CourseletLoader.this.getContext(), courseletId,
                            progress[0]);
        }
    }

    /**
     * Unpacks the courselet zip and then the runtime zip into files/courselets/<packName>/, with
     * packName "current" when none is given; returns the id on success or "" on failure.
     */
    private class UnzipTask extends AsyncTask<String, Void, String> {
        String courseletId;

        @Override
        protected String doInBackground(String... params) {
            courseletId = params[0];
            String sourceFilePath = getLocalPath("runtime");
            String filePath = getLocalPath(courseletId);
            String packName = "current";
            if (params.length > 1 && params[1] != null) {
                packName = params[1];
            }
            String destinationFolder = getContext().getFilesDir() + "/courselets/" + packName
                    + "/";
            try {
                // All three paths must resolve under files/courselets, so an id or pack name with
                // '..' segments ends the task with "".
                if (!isInsideCourseletsFolder(filePath)
                        || !isInsideCourseletsFolder(sourceFilePath)
                        || !isInsideCourseletsFolder(destinationFolder)) {
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            boolean unzipSuccess = FileUtility.unpackZip(filePath, destinationFolder);
            if (unzipSuccess) {
                unzipSuccess = FileUtility.unpackZip(sourceFilePath, destinationFolder);
                if (unzipSuccess) {
                    // Mark the unpacked courselet as running inside the app
                    String updatePath = destinationFolder + "index.html";
                    String index = FileUtility.readFromFilePath(updatePath);
                    index = index.replace("/*PARAMS*/", ",app:1");
                    FileUtility.writeToPath(index, updatePath);
                    return courseletId;
                } else {
                    // Only the zip that failed to unpack is deleted from disk, so a later attempt
                    // does not reuse it.
                    File corruptedZip = new File(sourceFilePath);
                    corruptedZip.delete();
                }
            } else {
                File corruptedZip = new File(filePath);
                corruptedZip.delete();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result covers every failure in doInBackground; the queue continues either
            // way.
            if (result.equals("")) {
                CourseletLoadingReceiver.publishError(CourseletLoader.this.context, courseletId);
            }
            else {
                CourseletLoadingReceiver.publishUnpacked(CourseletLoader.this.context,
                            courseletId);
            }
            CourseletLoader.this.isLoading = false;
            CourseletLoader.this.continueLoading();
        }
    }

    public String getLocalPath (String courseletId) {
        // For id 42 this gives <filesDir>/courselets/42.zip; the shared runtime package uses the
        // id "runtime".
        return getContext().getFilesDir() + "/courselets/" + courseletId
                + ".zip";
    }

    /**
     * Canonical paths resolve '..' and symbolic links before comparing; the trailing separator
     * keeps a sibling folder such as courselets2 from matching.
     */
    private boolean isInsideCourseletsFolder(String path) throws IOException {
        String base = new File(getContext().getFilesDir(), "courselets").getCanonicalPath()
                + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }


    public void syncIfNeeded () {
        if (getContext() == null) return;
        SharedPreferences sp = getContext().getSharedPreferences(CourseletLoader.class.getSimpleName(),
                Activity.MODE_PRIVATE);
        // Time is counted in seconds: a sync starts when more than 3600 s have passed since
        // last_sync, and a missing key reads as 0, so it then always starts.
        long now = System.currentTimeMillis() / 1000;
        long lastSync = sp.getLong("last_sync", 0);
        if (now - lastSync > 3600) {
            syncProgress();
        }
    }

    public void resetLastSync () {
        SharedPreferences sp = getContext().getSharedPreferences(
                CourseletLoader.class.getSimpleName(), Activity.MODE_PRIVATE);
        sp.edit().putLong("last_sync", 0).apply();
    }

    public void syncProgress() {
        // Skipped while a chain is running; otherwise last_sync is reset to 0 and the chain
        // restarts at sendResults.
        if (!isSyncing) {
            resetLastSync();
            sendResults();
        }
    }

    public void getProgress() {
        SharedPreferences sp = getContext().getSharedPreferences(CourseletLoader.class.getSimpleName(),
                Activity.MODE_PRIVATE);
        // The start time is stored per login under "progress_since" plus the escaped login and
        // defaults to 0 when absent.
        long progressSince = sp.getLong("progress_since" + LoginStore.getCurrentLoginEscaped(),
                0);
        isSyncing = true;
        CourseletRequest.getProgressRequest(progressSince).start(this.context);
    }

    public void sendSuspendData() {
        // Reads the current login's suspend data rows with transferState 1.
        suspendDatasToSend = (List<CourseletSuspendData>) (List) DataSource.readList(
                CourseletSuspendData.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped()
                        + "' AND transferState = 1");
        if (suspendDatasToSend.size() > 0) {
            isSyncing = true;
            for (int i = 0; i < suspendDatasToSend.size(); i++) {
                // Each row takes the login of its courselet from the loaded structure; rows still
                // without a login are dropped, and i-- keeps the index on the element that moved
                // into the removed slot.
                Courselet courselet = StructureLoader.getInstance().getCourselet(
                        suspendDatasToSend.get(i).getCourseletId());
                if (courselet != null) {
                    suspendDatasToSend.get(i).setLogin(courselet.getLogin());
                }
                if (suspendDatasToSend.get(i).getLogin() == null
                        || suspendDatasToSend.get(i).getLogin().isEmpty()) {
                    suspendDatasToSend.remove(i);
                    i--;
                }

            }
            CourseletRequest.setSuspendDataRequest(suspendDatasToSend).start(
                    this.context);
        } else {
            getProgress();
        }
    }

    public void sendResults() {
        // First step of the sync chain: when no result rows wait with transferState 1, it goes
        // straight to suspend data.
        resultsToSend = (List<CourseletDetailResult>) (List) DataSource.readList(
                CourseletDetailResult.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped()
                        + "' AND transferState = 1");
        if (resultsToSend.size() > 0) {
            isSyncing = true;
            CourseletRequest.addResultRequest(resultsToSend).start(this.context);
        }
        else {
            sendSuspendData();
        }
    }

    public void unzipCourselet(String courseletId, String packName) {
        new UnzipTask().execute(courseletId, packName);
    }

    public void addCourselet(Courselet courselet) {
        if (courselet.getUrl() == null || courselet.getUrl().isEmpty()) {
            // A courselet without a URL is swapped for the one StructureLoader holds under the
            // same id.
            courselet = StructureLoader.getInstance().getCourselet(courselet.getId());
        }
        if (courselet.getUrl() == null || courselet.getUrl().isEmpty()
                || courselet.getId().equals("2325")) {
            Log.i("courselet", ":"+courselet.getId());
        }
        // Queuing an id that is already pending just overwrites its map entry.
        this.courseletIds.add(courselet.getId());
        this.courseletsToLoad.put(courselet.getId(), courselet);
        this.load();
    }

    public void load () {
        if (!this.isLoading) {
            this.continueLoading();
        }
    }

    private void continueLoading () {
        // Takes some id from the set without removing it; the DownloadTask removes it when it
        // finishes.
        if (this.courseletIds.size() > 0) {
            Iterator<String> idIterator = this.courseletIds.iterator();
            if (idIterator.hasNext()) {
                this.isLoading = true;
                String currentId = idIterator.next();
                Courselet nextCourselet = this.courseletsToLoad.get(currentId);
                new DownloadTask().execute(nextCourselet.getId(), nextCourselet.getUrl());
            }
        }
    }

    /**
     * Must list every action mApiReceiver handles, or that callback is never delivered.
     */
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = new IntentFilter("ACTION_COURSELET_ADD_RESULT");
        filter.addAction("ACTION_COURSELET_SET_SUSPEND_DATA");
        filter.addAction("ACTION_COURSELET_GET_PROGRESS");
        filter.addAction("ACTION_COURSELET_GET_RESULTS");
        filter.addAction("ACTION_COURSELET_DELETE_RESULTS");
        return filter;
    }

    public void deleteCourselets () {
        // Collects the single courselet and every courselet in every unit of sectionToDelete,
        // deletes each one's result, suspend data and detail results for its login from the local
        // database, then asks the server to delete them. With nothing collected,
        // BROADCAST_DELETE_FINISHED goes out at once.
        ArrayList<Courselet> toDelete = new ArrayList<>();
        if (this.courseletToDelete != null) {
            toDelete.add(new Courselet(this.loginForDelete, courseletToDelete));
            CourseletResult result = CourseletResult.findByCourseletIdAndLogin(this.loginForDelete,
                    this.courseletToDelete);
            if (result != null && result.getId() > 0) {
                DataSource.delete(result);
            }
            CourseletSuspendData suspendData = CourseletSuspendData.findByCourseletLoginAndId(this.loginForDelete,
                    this.courseletToDelete);
            if (suspendData != null && suspendData.getId() > 0){
                DataSource.delete(suspendData);
            }
            List<CourseletDetailResult> details = CourseletDetailResult.getResultDetails(this.loginForDelete,
                    this.courseletToDelete);
            for (int iDetail = 0; iDetail < details.size(); iDetail++) {
                DataSource.delete(details.get(iDetail));
            }
        }
        if (this.sectionToDelete != null) {
            // loginForDelete takes the section's login; the single courselet above was already
            // built with the earlier value.
            this.loginForDelete = this.sectionToDelete.getLogin();
            for (int iUnit = 0; iUnit < this.sectionToDelete.getUnits().size(); iUnit++) {
                for (int iClet = 0; iClet < this.sectionToDelete.getUnits().get(iUnit).getCourselets().size(); iClet++) {
                    Courselet courselet = this.sectionToDelete.getUnits().get(iUnit).getCourselets().get(iClet);
                    toDelete.add(new Courselet(this.sectionToDelete.getLogin(), courselet.getId()));
                    CourseletResult result = CourseletResult.findByCourseletIdAndLogin(this.sectionToDelete.getLogin(),
                            courselet.getId());
                    if (result != null && result.getId() > 0) {
                        DataSource.delete(result);
                    }
                    CourseletSuspendData suspendData = CourseletSuspendData.findByCourseletLoginAndId(this.sectionToDelete.getLogin(),
                            courselet.getId());
                    if (suspendData != null && suspendData.getId() > 0){
                        DataSource.delete(suspendData);
                    }
                    List<CourseletDetailResult> details = CourseletDetailResult.getResultDetails(this.sectionToDelete.getLogin(),
                            courselet.getId());
                    for (int iDetail = 0; iDetail < details.size(); iDetail++) {
                        DataSource.delete(details.get(iDetail));
                    }
                }
            }
            // Cleared here, while courseletToDelete and loginForDelete stay set until the delete
            // request succeeds.
            this.sectionToDelete = null;
        }
        if (toDelete.size() > 0) {
            isSyncing = true;
            CourseletRequest.deleteResultsRequest(toDelete).start(this.context);
        }
        else {
            Intent callbackIntent = new Intent("BROADCAST_DELETE_FINISHED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(callbackIntent);
        }
    }
}
