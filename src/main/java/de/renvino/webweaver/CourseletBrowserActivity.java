/*
 * Shows one courselet, a local HTML package unzipped under the app's files directory, in a WebView
 * and acts as the page's native backend. onCreate builds a query string from intent extras, stored
 * settings and the last result, then loads index.html with it. The page calls back by requesting
 * URLs containing "/external/". shouldInterceptRequest decodes these into JSON, and handleParams
 * either stores suspend data and results, returns them, or reacts to page events. Replies go back
 * as JavaScript through executeJavascript on the UI thread. Bookmark toggles go through API
 * requests whose success callbacks update currentResult and redraw the menu, and progress syncing
 * is debounced through mSyncHandler.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.requests.CourseletRequest;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.CourseletWebView;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Replacement;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.view.CustomMenuItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to show and interact with one courselet WebView
 */
public class CourseletBrowserActivity extends CourseletMasterActivity implements View.OnClickListener {

    /**
     * Intent extra keys. They are read in onCreate, and KEY_TITLE and KEY_NO_BOOKMARK are read
     * again whenever the menu or context popup is built.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_LOGIN = "KEY_LOGIN";
    public static final String KEY_COURSELET = "KEY_COURSELET"; // real usage is courseletId
    public static final String KEY_META_HELP = "KEY_META_HELP";
    public static final String KEY_NO_BOOKMARK = "KEY_NO_BOOKMARK";
    public static final String KEY_SUB_FOLDER = "KEY_SUB_FOLDER";
    public static final String KEY_SECTION = "KEY_SECTION";
    public static final String KEY_UNIT = "KEY_UNIT";
    public static final String KEY_DELAY_SYNC = "KEY_DELAY_SYNC";

    /**
     * Page name from KEY_META_HELP. callMetaHelp jumps to it on the first pageload event and then
     * clears it, so later page loads do not jump again.
     */
    String metaHelp;
    /**
     * Index of openedCourseletId within the current unit, set by createProgressBar. It keeps its
     * old value (initially 0) if the id is not in the unit.
     */
    int courseletPosition = 0;
    /**
     * From KEY_DELAY_SYNC. It selects a 10 s instead of a 2 s debounce in syncDelayed, and makes
     * onStop flush a pending sync at once.
     */
    boolean delaySync = false;
    /**
     * Result record of the opened courselet, assigned in onCreate only when a courselet id was
     * passed. The bookmark menu, the context popup and the API callbacks read its bookmarked flag.
     */
    CourseletResult currentResult;
    Courselet currentCourselet;
    LinearLayout progressLayout;
    /**
     * Layout width the progress bar was last built for. It is 0 until the first layout, so the
     * first non-zero width triggers a build.
     */
    int progressWidth = 0;
    /**
     * One indicator view per courselet of the unit, recreated on each createProgressBar call.
     */
    List<View> progressViews;

    // webview for the courselet content area
    CourseletWebView contentWebView;
    // courseletId for the opened courselet (currentCourseletId can change, e.g. when moving to the next courselet)
    private String openedCourseletId;

    /**
     * Created on the thread that constructs the activity, so mSyncRunnable runs there. syncDelayed
     * and onStop replace pending posts instead of stacking them.
     */
    Handler mSyncHandler = new Handler();
    /**
     * Pushes stored progress through the CourseletLoader singleton, using the application context
     * so the sync does not depend on this activity.
     */
    Runnable mSyncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            CourseletLoader.getInstance(WebWeaverApplication.getContext()).syncProgress();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courseletbrowser);

        updateBackActivity();

        // The WebView clients must be installed before loadUrl below, otherwise the first
        // "/external/" requests from the page would not be intercepted.
        contentWebView = (CourseletWebView) findViewById(R.id.webView);
        initWebView();

        // load courselet object from intent args
        login = this.getIntent().getStringExtra(KEY_LOGIN);
        currentCourseletId = this.getIntent().getStringExtra(KEY_COURSELET); // courseletId is the real identifier
        // Suspend data, results and progress lookups use openedCourseletId, because nextClicked
        // overwrites currentCourseletId.
        openedCourseletId = currentCourseletId;
        metaHelp = this.getIntent().getStringExtra(KEY_META_HELP);
        courseletSubFolder = this.getIntent().getStringExtra(KEY_SUB_FOLDER);
        // The default -1 for section or unit marks a courselet opened outside a unit, which the
        // checks below treat as a search result.
        currentSection = this.getIntent().getIntExtra(KEY_SECTION, -1);
        currentUnitPosition = this.getIntent().getIntExtra(KEY_UNIT, -1);
        delaySync = this.getIntent().getBooleanExtra(KEY_DELAY_SYNC, false);
        progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);
        // Both indices must be valid positions in sectionArray and its unit list, or get() throws.
        if (currentSection >= 0 && currentUnitPosition >= 0) {
            currentUnit = sectionArray.get(currentSection).getUnits().get(currentUnitPosition);
        } else {
            progressLayout.setVisibility(View.GONE);
        }

        if (currentCourseletId != null && !currentCourseletId.isEmpty()) {
            if (currentSection >= 0 && currentUnitPosition >= 0) { // only if not search result
                // Remembers this courselet as the last one opened, but only when it was opened
                // from a unit.
                SavedData savedData = new SavedData(CourseletBrowserActivity.this);
                savedData.setLastCourseletId(currentCourseletId);
            }
            // Builds the query. With a unit and id 42 it starts "?courselet_vhs_id=<translation of
            // courselet_id_vhs>-42&external_link_target=", while a search result leaves
            // courselet_vhs_id empty.
            StringBuilder request = new StringBuilder();
            currentCourselet = StructureLoader.getInstance().getCourselet(currentCourseletId);
            request.append("?courselet_vhs_id=");
            if (currentSection >= 0 && currentUnitPosition >= 0) { // only if not search result
                request.append(Translator.getTranslation("courselet_id_vhs"));
                request.append("-");
                request.append(currentCourseletId);
            }
            request.append("&external_link_target=");
            // Correction courselets get an evaluation button label. The empty external_link_target
            // value ends where this parameter starts.
            if (currentCourselet.isCorrection()) {
                request.append("&button_evaluation_de=");
                request.append("Senden");
            }
            request.append("&user_name=");
            try {
                // A setting of "first last" is encoded as "first+last" and then becomes
                // "first%20last". If the charset is rejected, user_name stays empty and loading
                // continues.
                request.append(URLEncoder.encode(KeyValueStorage.getStringSetting(CourseletBrowserActivity.this, "KEY_USER_NAME"), "utf-8").replace("+", "%20")); // nice URLs conversion of space to %20
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Fixed tail: the DOM id for translations, German locale, and prevent_wraparound=1.
            request.append("&dom_id_translations=courselet_translations&locale=de&prevent_wraparound=1");

            // define last result state
            currentResult = CourseletResult.findByCourseletIdAndLogin(currentCourselet.getLogin(), currentCourselet.getId());
            // if a test courselet is opened, inject last page_id
            if (StructureLoader.getInstance().getTestCourselets().contains(currentCourseletId) && currentResult.getLastPageId() != null && !currentResult.getLastPageId().equals("")) {
                request.append("&page_id=");
                request.append(currentResult.getLastPageId());
            }
            // load local url with query
            String courseletFolder = (courseletSubFolder != null ? courseletSubFolder : "current");
            String courseletFolderPath = getFilesDir() + "/courselets/" + courseletFolder + "/";
            File courseletRoot = new File(courseletFolderPath, "index.html");
            contentWebView.loadUrl("file://" + courseletRoot.getAbsolutePath() + request.toString());
        }
        // Add observer for calculation when progressbar view has been drawn
        progressLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This gets called multiple times, so only rebuild when the width has changed
                if(progressWidth != progressLayout.getWidth() && progressLayout.getWidth() > 0){
                    progressWidth = progressLayout.getWidth();
                    createProgressBar();
                }
            }
        });
    }

    @Override
    public void onPause(){
        // Pauses this WebView first, then pauseTimers, which stops JavaScript timers for all
        // WebViews in the process. onResume undoes this in reverse order.
        contentWebView.onPause();
        contentWebView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        contentWebView.resumeTimers();
        contentWebView.onResume();
    }

    /**
     * Setting the field to null lets JavaScript runnables queued by executeJavascript after
     * destruction skip the call through their null check.
     */
    @Override
    protected void onDestroy() {
        // destroy webview
        contentWebView.destroy();
        contentWebView = null;
        super.onDestroy();
    }

    /**
     * After a language change, the page's translated HTML fragments are replaced again as well.
     */
    public void updateTranslations(){
        super.updateTranslations();
        injectTranslations();
    }

    /**
     * Runs again after each invalidateOptionsMenu from onApiSuccess, so the icon and title follow
     * currentResult's bookmarked flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitleKey(getIntent().getStringExtra(KEY_TITLE));
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        MenuItem menuItem = menu.findItem(R.id.action_bookmark);
        if(menuItem != null){
            menuItem.setVisible(true);
            if(currentResult.getBookmarked()){
                menuItem.setIcon(R.drawable.bookmark);
                menuItem.setTitle(Translator.getTranslation("action_bookmark_done"));
            }
            else {
                menuItem.setIcon(R.drawable.bookmark_disabled);
                menuItem.setTitle(Translator.getTranslation("action_bookmark"));
            }
            // The bookmark action is hidden only when KEY_NO_BOOKMARK is present and true.
            if(this.getIntent().hasExtra(KEY_NO_BOOKMARK) && this.getIntent().getBooleanExtra(KEY_NO_BOOKMARK, false)){
                menuItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Applies the same bookmark rules as onCreateOptionsMenu to the popup's bookmark item. Context
     * help is offered only when the courselet has meta help, and the sound table item is always
     * hidden here.
     */
    @Override
    public void displayContextPopup(){
        super.displayContextPopup();
        if(bookmarkItem != null) {
            bookmarkItem.setVisibility(View.VISIBLE);
            if (currentResult.getBookmarked()) {
                bookmarkItem.getImageIcon().setImageResource(R.drawable.bookmark);
                bookmarkItem.setTitle(Translator.getTranslation("action_bookmark_done"));
            } else {
                bookmarkItem.getImageIcon().setImageResource(R.drawable.bookmark_disabled);
                bookmarkItem.setTitle(Translator.getTranslation("action_bookmark"));
            }
            if (this.getIntent().hasExtra(KEY_NO_BOOKMARK) && this.getIntent().getBooleanExtra(KEY_NO_BOOKMARK, false)) {
                bookmarkItem.setVisibility(View.GONE);
            }
        }
        CustomMenuItem contextHelpItem = (CustomMenuItem) popupContext.findViewById(R.id.action_context_help);
        if(contextHelpItem != null){
            if(currentCourselet != null && currentCourselet.getMetaHelp() != null) { // init the courselet meta help
                contextHelpItem.setVisibility(View.VISIBLE);
            }
            else {
                contextHelpItem.setVisibility(View.GONE);
            }
        }
        CustomMenuItem menuItem = (CustomMenuItem) popupContext.findViewById(R.id.action_sound_table);
        if(menuItem != null){
            menuItem.setVisibility(View.GONE);
        }
    }

    /**
     * Bookmark clicks share handleMenuItem with the popup, so both entry points toggle the same
     * way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id){
            case R.id.action_bookmark:
                return handleMenuItem(R.id.action_bookmark);
            case R.id.action_context_help:
                showContextHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles based on the stored flag. The flag itself changes only in onApiSuccess, after the
     * server confirms.
     */
    @Override
    protected boolean handleMenuItem(int id) {
        switch (id){
            case R.id.action_bookmark:
                if(currentResult.getBookmarked()){
                    deleteBookmark();
                }
                else {
                    setBookmark();
                }
                return true;
            case R.id.action_context_help:
                showContextHelp();
                return true;
            default:
                return super.handleMenuItem(id);
        }
    }

    /**
     * Opens the first context help courselet. contextHelp carries the current courselet's meta
     * help and is checked in openUnzippedCourselet, which then keeps this activity open.
     */
    public void showContextHelp(){
        if(StructureLoader.getInstance().getContextHelp() != null) {
            Courselet helpCourselet = StructureLoader.getInstance().getContextHelp().get(0);
            contextHelp = currentCourselet.getMetaHelp();
            openCourselet(helpCourselet.getId(), "contexthelp");
        }
    }

    /**
     * The spinner is hidden in onAnyApiResult whatever the outcome. The local flag is set in
     * onApiSuccess.
     */
    public void setBookmark(){
        showSpinner();
        CourseletRequest.addBookmarkRequest(currentCourselet.getId(), currentCourselet.getLogin()).start(this);
    }

    public void deleteBookmark(){
        showSpinner();
        CourseletRequest.deleteBookmarkRequest(currentCourselet.getId(), currentCourselet.getLogin()).start(this);
    }

    /**
     * Hidden for fewer than two courselets. Example: width 1000 px, 4 courselets and a 8 px margin
     * give (1000/4)-8 = 242 px each, and 242+8 right margin four times fills 1000 px.
     */
    public void createProgressBar(){
        if(currentSection < 0 || currentUnitPosition < 0){ // only if not search result
            return;
        }
        CourseletUnit unit = sectionArray.get(currentSection).getUnits().get(currentUnitPosition);

        progressLayout.removeAllViews();
        if(unit.getCourselets().size() < 2){
            progressLayout.setVisibility(View.GONE);
        }
        else {
            progressLayout.setVisibility(View.VISIBLE);
        }
        for(int c = 0; c < unit.getCourselets().size(); c++){
            // Matches on openedCourseletId, so the bar and the "n/m" label mark the courselet this
            // activity was opened with.
            if(unit.getCourselets().get(c).getId().equals(openedCourseletId)){
                courseletPosition = c;
                break;
            }
        }
        // The label is written only when an action bar exists, and its custom view must contain
        // textUnitNumber. Position 1 of 4 shows "2/4".
        if(getActionBar() != null) {
            TextView textUnitNumber = (TextView) getActionBar().getCustomView().findViewById(R.id.textUnitNumber);
            textUnitNumber.setText(String.format(Locale.getDefault(), "%d/%d", (courseletPosition + 1), unit.getCourselets().size()));
        }
        progressViews = new ArrayList<>();
        int progWidth = (progressLayout.getWidth() / unit.getCourselets().size()) - getResources().getDimensionPixelSize(R.dimen.progressBarMargin);
        for(int i = 0; i < unit.getCourselets().size(); i++){
            View indicatorView = new View(this);
            if(i == courseletPosition){
                indicatorView.setBackgroundColor(getResources().getColor(R.color.ProgressStatusActive));
            }
            else {
                indicatorView.setBackgroundColor(getResources().getColor(R.color.ProgressStatusInactive));
            }
            progressViews.add(indicatorView);
            LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(progWidth, getResources().getDimensionPixelSize(R.dimen.progressPositionBarHeight));
            progressBarLayoutParams.setMargins(0,0,getResources().getDimensionPixelSize(R.dimen.progressBarMargin),0);
            indicatorView.setLayoutParams(progressBarLayoutParams);
            progressLayout.addView(indicatorView);
        }
    }

    /**
     * Answers a get_suspend_data request with the given id, sending stored data as a single-quoted
     * JavaScript string. A null value is sent as an empty string.
     */
    public void injectSuspendData(int id){
        String data = CourseletSuspendData.findByCourseletLoginAndId(login, openedCourseletId).getSuspendData();
        if(data == null){
            data = "";
        }
        // we have to escape backslashes and line breaks
        data = data.replace("\\","\\\\");
        data = data.replace("\n","\\n");
        data = data.replace("\r","\\r");
        data = data.replace("\"", "\\\"");
        data = data.replace("'", "\\'");
        executeJavascript("courselet_external_callback(" + String.valueOf(id) + ", {'suspend_data':'" + data + "'})");
    }

    /**
     * Answers get_results with {"results":[...]}, one JSON object per stored detail result. If
     * building fails, the object sent may be {}.
     */
    public void injectResults(int id){
        List<CourseletDetailResult> results = CourseletDetailResult.getResultDetails(login, openedCourseletId);
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for(int i = 0; i < results.size(); i++){
                arr.put(results.get(i).getJsonObject());
            }
            obj.put("results", arr);
        } catch (JSONException e) {
        }
        executeJavascript("courselet_external_callback(" + String.valueOf(id) + ", " + obj.toString() + ")");
    }

    /**
     * Plain acknowledgement carrying only the request id, sent by handleParams for every method
     * that does not answer with data.
     */
    public void sendExternalCallback(int id){
        executeJavascript("courselet_external_callback(" + String.valueOf(id) + ")");
    }

    /**
     * Overwrites the record's data, sets transfer state 1 and stamps creation time in Unix
     * seconds.
     */
    public void setSuspendData(String data){
        CourseletSuspendData cSD = CourseletSuspendData.findByCourseletLoginAndId(login, openedCourseletId);
        cSD.setSuspendData(data);
        cSD.setTransferState(1);
        cSD.setCreated(System.currentTimeMillis() / 1000);
        cSD.save();
    }

    /**
     * Test courselets keep one detail record per page_id. Others reuse the record looked up with a
     * null page and overwrite its page id. A JSONException, such as a missing page_id, skips every
     * save below.
     */
    public void addResult(JSONObject result){
        try {
            CourseletDetailResult cdResult;
            if(StructureLoader.getInstance().getTestCourselets().contains(openedCourseletId)){
                cdResult = CourseletDetailResult.findByCourseletIdLoginAndPage(login, openedCourseletId, result.getString("page_id"));
            }
            else {
                cdResult = CourseletDetailResult.findByCourseletIdLoginAndPage(login, openedCourseletId, null);
                cdResult.setPageId(result.getString("page_id"));
            }
            cdResult.fillParams(result);
            cdResult.setScoreSet(true);
            cdResult.setExisting(true);
            cdResult.update();

            // Marks the whole courselet as started and stamps the update time in seconds with
            // transfer state 1, after the page result is stored.
            CourseletResult cResult = CourseletResult.findByCourseletIdAndLogin(login, openedCourseletId);
            cResult.setUpdateTimestamp(System.currentTimeMillis() / 1000);
            cResult.setStarted(true);
            cResult.setTransferState(1);
            cResult.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each replacement, looks up the translation of its key and passes it to
     * courselet_replace_html with the replacement's query as first argument.
     */
    public void injectTranslations() {
        if(currentCourselet != null && currentCourselet.getReplacements() != null) {
            for(int i = 0; i < currentCourselet.getReplacements().size(); i++){
                Replacement replacement = currentCourselet.getReplacements().get(i);
                String data = Translator.getTranslation(replacement.getHtml());
                // we have to remove all necessary breaks
                data = data.replace("\\n","\\\\n");
                data = data.replace("\"", "\\\"");
                data = data.replace("'", "\\'");
                executeJavascript(String.format("courselet_replace_html('%s', '%s')", replacement.getQuery(), data));
            }
        }
    }

    /**
     * Called on every pageload event. Clearing metaHelp makes only the first one jump.
     */
    public void callMetaHelp(){
        if(metaHelp != null) {
            String jsString = String.format("courselet_load_page_by_name('%s');", metaHelp);
            metaHelp = null; // load the meta help page only once
            executeJavascript(jsString);
        }
    }

    /**
     * Posts to the UI thread because the call arrives from request interception. Example with a 2
     * s delay: commits at 0, 1 and 1.5 s give one sync at 3.5 s.
     */
    public void syncDelayed()
    {
        // restart the delay on each call so that successive commits only sync once
        runOnUiThread(new Runnable() {
            public void run() {
                mSyncHandler.removeCallbacks(mSyncRunnable);
                mSyncHandler.postDelayed(mSyncRunnable, delaySync ? 10000 : 2000);
            }
        });

    }

    /**
     * In delayed mode, a pending 10 s sync is replaced by one posted at once. In normal mode, a
     * pending 2 s sync stays scheduled.
     */
    @Override
    public void onStop(){
        if(delaySync) {
            mSyncHandler.removeCallbacks(mSyncRunnable);
            mSyncHandler.post(mSyncRunnable);
        }
        super.onStop();
    }

    /**
     * Expects {"id":n,"method":"...","params":{...}}. For example, {"id":3,"method":"commit"}
     * schedules a sync and then runs courselet_external_callback(3).
     */
    public void handleParams(String sentParam){
        Log.i("handleParams", sentParam);
        try {
            JSONObject resultObj = new JSONObject(sentParam);
            int id = resultObj.getInt("id");
            switch (resultObj.getString("method")){
                case "commit":
                    syncDelayed();
                    break;
                case "get_suspend_data":
                    injectSuspendData(id);
                    break;
                case "get_results":
                    injectResults(id);
                    break;
                case "set_suspend_data":
                    JSONObject dataObject = resultObj.getJSONObject("params");
                    setSuspendData(dataObject.getString("suspend_data"));
                    break;
                case "add_result":
                    addResult(resultObj.getJSONObject("params"));
                    break;
                case "event":
                    JSONObject paramObject = resultObj.getJSONObject("params");
                    // wraparound true means the page would wrap past its last page (the query
                    // asked it not to), so the next courselet is opened instead.
                    switch (paramObject.getString("event")){
                        case "beforenextpageload" :
                            // "wraparound" : true
                            if(paramObject.has("wraparound") && paramObject.getBoolean("wraparound")){
                                nextClicked();
                            }
                            break;
                        // Re-injects translations, jumps to meta help once, refreshes the page's
                        // detail record and stores the page id that onCreate resumes test
                        // courselets from.
                        case "pageload" :
                            injectTranslations();
                            callMetaHelp();
                            String page_id = paramObject.getString("page_id");
                            CourseletDetailResult cdResult = CourseletDetailResult.findByCourseletIdLoginAndPage(login, currentCourselet.getId(), page_id);
                            cdResult.update();

                            CourseletResult cResult = CourseletResult.findByCourseletIdAndLogin(login, openedCourseletId);
                            cResult.setLastPageId(page_id);
                            cResult.save();
                            break;
                    }
                    break;
            }
            // The two data methods already answered with their own callback. Every other method,
            // including unknown ones, gets a bare acknowledgement, and a JSONException before this
            // point sends none.
            if(!resultObj.getString("method").equals("get_suspend_data") && !resultObj.getString("method").equals("get_results")){
                sendExternalCallback(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The WebView must be used on the UI thread, so the call is posted there. Before KitKat,
     * evaluateJavascript is unavailable and a javascript: URL runs the code instead.
     */
    public void executeJavascript(final String executeStr){
        Log.i("execute", executeStr);
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(contentWebView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            contentWebView.evaluateJavascript(executeStr + ";", null);
                        } else {
                            contentWebView.loadUrl("javascript:" + executeStr + ";");
                        }
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void initWebView() {
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Any URL starting with "http" (https included) goes to an external app. true stops
            // the WebView even when no app could open it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // open web links outside of the WebView
                if(url.startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // The platform default applies to this overload, so web links follow only the String
            // overload above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The platform default of this overload forwards to the String overload below, so
                // both paths reach the "/external/" handling.
                return super.shouldInterceptRequest(view, request);
            }

            // "/external/" is 10 characters, so the rest is the URL-encoded JSON. The page gets an
            // empty text/plain response instead of a network or file load.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if(url.contains("/external/")){
                    // get all arguments and send them as json to app function
                    try {
                        String param = URLDecoder.decode(url.substring(url.indexOf("/external/")+10), "UTF-8");
                        handleParams(param);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    InputStream inputStream = new ByteArrayInputStream("".getBytes());
                    return new WebResourceResponse("text/plain", "UTF-8", inputStream);
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            //the following functions enable microphone permission requests on newer Android versions
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                CourseletBrowserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only the microphone is granted, and only to the local courselet pages
                        List<String> granted = new ArrayList<>();
                        String[] requested = request.getResources();
                        if (requested != null) {
                            for (String resource : requested) {
                                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                                    granted.add(resource);
                                }
                            }
                        }
                        Uri origin = request.getOrigin();
                        if (!granted.isEmpty() && origin != null && "file".equals(origin.getScheme())) {
                            request.grant(granted.toArray(new String[0]));
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                super.onShowCustomView(view, requestedOrientation, callback);
            }
        });
    }

    // a click opens the next courselet
    @Override
    public void onClick(View v) {
        nextClicked();
    }

    /**
     * Posted to the UI thread because event handling calls it during request interception. When no
     * next courselet is found, the activity finishes.
     */
    public void nextClicked(){
        runOnUiThread(new Runnable() {
            public void run() {
                Courselet currentCourselet = StructureLoader.getInstance().getCourselet(openedCourseletId);
                currentCourseletId = String.valueOf(currentCourselet.getNext());
                if(findCourselet(currentCourseletId)) {
                    openCourselet(currentCourseletId, null);
                }
                else {
                    finish(); // end here
                }
            }
        });
    }

    /**
     * When showContextHelp set contextHelp, this activity stays open after the help courselet is
     * opened.
     */
    @Override
    public void openUnzippedCourselet() {
        super.openUnzippedCourselet();
        // only finish if no contexthelp
        if(contextHelp == null){
            finish();
        }
    }

    /**
     * hasPermission requires both storage and microphone. The message lists each missing one on
     * its own line, and the non-cancelable dialog can only continue to the request for both.
     */
    @Override
    public void checkPermission() {
        hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        StringBuilder message = new StringBuilder();

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            message.append(Translator.getTranslation("permission_filestorage_question"));
        }
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            if(message.length() > 0){
                message.append("\n");
            }
            message.append(Translator.getTranslation("permission_microphone_message"));
        }

        if(!hasPermission) {
            // Should we show an explanation?
            new AlertDialog.Builder(this)
                .setMessage(message.toString())
                .setPositiveButton(Translator.getTranslation("permission_button_show"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request code is matched in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(CourseletBrowserActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO}, REQUEST_WRITE_STORAGE);
                    }
                })
                .setCancelable(false)
                .create().show();
        }
    }

    /**
     * grantResults[0] belongs to WRITE_EXTERNAL_STORAGE, the first permission requested. A
     * cancelled request has an empty array and, like a denial, shows a toast and goes back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                hasPermission = true;
            } else {
                Toast.makeText(this, Translator.getTranslation("permission_toast_no_access"), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
    }

    // allow additional API intents to handle, if registered in super
    @Override
    protected IntentFilter getApiIntentFilter() {
        // Adds the two bookmark actions so their results reach onAnyApiResult and onApiSuccess.
        IntentFilter intentFilter =  super.getApiIntentFilter();
        intentFilter.addAction("ACTION_COURSELET_ADD_BOOKMARK");
        intentFilter.addAction("ACTION_COURSELET_DELETE_BOOKMARK");
        return intentFilter;
    }

    /**
     * Hides the spinner from setBookmark or deleteBookmark on success and failure alike.
     */
    @Override
    public void onAnyApiResult(Intent intent)
    {
        super.onAnyApiResult(intent);
        hideSpinner();
    }

    /**
     * Saves the confirmed flag locally. invalidateOptionsMenu then rebuilds the menu through
     * onCreateOptionsMenu to swap the icon and title.
     */
    @Override
    public void onApiSuccess(Intent intent){
        if("ACTION_COURSELET_ADD_BOOKMARK".equals(intent.getAction())){
            currentResult.setBookmarked(true);
            currentResult.save();
            invalidateOptionsMenu();
        }
        else if("ACTION_COURSELET_DELETE_BOOKMARK".equals(intent.getAction())){
            currentResult.setBookmarked(false);
            currentResult.save();
            invalidateOptionsMenu();
        }
        super.onApiSuccess(intent);
    }
}
