/*
 * Base for courselet-browsing activities. It holds all sections from StructureLoader and the
 * selected level, section and unit, and opens a courselet by id: an existing local file is
 * unzipped, otherwise the courselet is queued for download behind a progress dialog. A
 * CourseletLoadingReceiver, registered from onResume to onPause, relays loader events. Only events
 * for currentCourseletId advance the chain from download to unzip to openUnzippedCourselet, which
 * starts CourseletBrowserActivity with the selection as extras. Subclasses react through
 * updateCourseletStatus and handleCourseletError.
 */
package de.renvino.webweaver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletLoadingReceiver;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Common Activity for Courselet browsing.
 */
public class CourseletMasterActivity extends MasterActivity {

    /**
     * Replaced in onCreate by every section from StructureLoader; currentSection,
     * currentUnitPosition and currentGlobalSection index into this list.
     */
    public List<CourseletSection> sectionArray = new ArrayList<>();
    int currentLevel = 0;
    int currentSection = -1;
    /**
     * Static, so it outlives single instances; findCourselet sets it together with currentSection,
     * and CourseletListActivity compares the two in onResume.
     */
    public static int currentGlobalSection = -1;
    int currentUnitPosition = -1;

    protected ProgressDialog progressdialog;
    protected String contextHelp;
    protected CourseletUnit currentUnit;
    /**
     * An empty value means no courselet; receiver callbacks ignore keys that differ from it.
     */
    protected String currentCourseletId = "";
    protected String courseletSubFolder = null;
    protected boolean hideBookmarkItem = false;

    protected boolean delaySync = false;
    String login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StructureLoader structureLoader = StructureLoader.getInstance();
        // Progress is recomputed before the sections are taken, so the list carries current
        // progress.
        structureLoader.updateSectionProgress();
        sectionArray = structureLoader.getSections();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionbarUtility.setMenu(popupMenu);
        MenuItem bookmark = menu.findItem(R.id.action_bookmark);
        if (bookmark != null) {
            bookmark.setTitle(Translator.getTranslation("action_bookmark"));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so context help cannot carry over into the next courselet
        // launch.
        contextHelp = null;
        // Registered only while resumed; loader events arriving while paused are not seen by this
        // activity.
        CourseletLoadingReceiver.registerReceiver(this, mUpdateReceiver);
        CourseletLoader.getInstance(this).syncIfNeeded();
    }

    @Override
    public void onPause() {
        CourseletLoadingReceiver.unregisterReceiver(this, mUpdateReceiver);

        // Dismissed but kept, so showProgress can show the same dialog again after resuming;
        // onStop drops it.
        if (progressdialog != null) {
            progressdialog.dismiss();
        }
        super.onPause();
    }

    /**
     * The first call builds a determinate dialog with a maximum of 100, so updateProgress values
     * read as percent. Later calls only replace the message and show the dialog again if it is
     * hidden.
     */
    public void showProgress(String message) {
        if (progressdialog == null) {
            progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(message);
            progressdialog.setMax(100);
            progressdialog.setIndeterminate(false);
            progressdialog.show();

        } else {
            progressdialog.setMessage(message);
            if (!progressdialog.isShowing()) {
                progressdialog.show();
            }
        }
    }

    @Override
    public void onStop() {
        if (progressdialog != null) {
            progressdialog.dismiss();
            progressdialog = null;
        }
        super.onStop();
    }

    /**
     * Clearing the reference makes the next showProgress build a fresh dialog.
     */
    public void hideProgress() {
        if (progressdialog != null) {
            progressdialog.dismiss();
        }
        progressdialog = null;
    }

    /**
     * Ignored when no dialog exists.
     */
    public void updateProgress(int progress) {
        if (progressdialog != null) {
            progressdialog.setProgress(progress);
        }
    }

    public void updateCourseletStatus() {
    }

    /**
     * Searches sections, units and courselets in order; the first id match sets the section (local
     * and global), unit position, unit and login, and returns true. getUnits() and getCourselets()
     * are used without null checks, so each must return a list.
     */
    public boolean findCourselet(String courseletId) {
        for (int i = 0; i < sectionArray.size(); i++) {
            for (int j = 0; j < sectionArray.get(i).getUnits().size(); j++) {
                for (int k = 0; k < sectionArray.get(i).getUnits().get(j).getCourselets().size(); k++) {
                    if (sectionArray.get(i).getUnits().get(j).getCourselets().get(k).getId().equals(courseletId)) {
                        currentSection = i;
                        currentGlobalSection = i;
                        currentUnitPosition = j;
                        currentUnit = sectionArray.get(i).getUnits().get(j);
                        login = sectionArray.get(i).getUnits().get(j).getCourselets().get(k).getLogin();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the saved last courselet id, falling back to the first courselet of the first section's
     * first unit. For example, with no saved id and a first courselet "a", findCourselet sets
     * section 0 and unit 0, then "a" is opened.
     */
    public void continueLearning() {

        SavedData savedData = new SavedData(this);
        String lastCourseletId = savedData.getLastCourseletId();

        if (lastCourseletId.equals("")) {
            // Requires at least one section whose first unit list is not empty.
            if (sectionArray != null && sectionArray.size() > 0 && sectionArray.get(0).getUnits().size() > 0) {
                lastCourseletId = sectionArray.get(0).getUnits().get(0).getCourselets().get(0).getId();
            }
        }

        if (!"".equals(lastCourseletId) && findCourselet(lastCourseletId)) {
            openCourselet(lastCourseletId, null);
        }

    }

    /**
     * Null or empty ids are ignored. The sub-folder is stored first because unzipCourselet reads
     * the field, not a parameter. Both branches run asynchronously and continue in the receiver.
     */
    public void openCourselet(String courseletId, String courseletSubFolder) {
        if (courseletId != null && !courseletId.equals("")) {

            this.courseletSubFolder = courseletSubFolder;
            this.currentCourseletId = courseletId;

            final File file = new File(CourseletLoader.getInstance(this).getLocalPath(currentCourseletId));
            if (file.exists()) {
                unzipCourselet(currentCourseletId);
            } else {
                downloadCourselet(currentCourseletId);
            }
        }
    }


    /**
     * Only ids that StructureLoader knows are queued; completion arrives through
     * onCourseletLoaded.
     */
    public void downloadCourselet(String courseletKey) {
        if (courseletKey != null && !courseletKey.equals("")) {
            showProgress(Translator.getTranslation("dialog_loading"));

            StructureLoader structureLoader = StructureLoader.getInstance();
            Courselet courselet = structureLoader.getCourselet(courseletKey);

            if (courselet != null) {
                CourseletLoader.getInstance(this).addCourselet(courselet);
            }
        }
    }

    public void unzipCourselet(String courseletKey) {
        showProgress(Translator.getTranslation("dialog_unpacking"));

        CourseletLoader courseletloader = CourseletLoader.getInstance(this);
        courseletloader.unzipCourselet(courseletKey, courseletSubFolder);
    }

    protected CourseletLoadingReceiver mUpdateReceiver = new CourseletLoadingReceiver() {

        @Override
        protected void onCourseletLoaded(String courseletKey) {
            // Compared as text. Events for other courselets, such as section downloads, do not
            // start an unzip but still refresh the status.
            if (courseletKey.equals(String.valueOf(currentCourseletId))) {
                unzipCourselet(courseletKey);
            }
            updateCourseletStatus();
        }

        @Override
        protected void onCourseletUnpacked(String courseletKey) {
            // Only the courselet being opened launches the browser.
            if (courseletKey.equals(String.valueOf(currentCourseletId))) {
                hideProgress();
                openUnzippedCourselet();
            }
        }

        @Override
        protected void onProgressUpdate(String courseletKey, double progress) {
            if (courseletKey.equals(String.valueOf(currentCourseletId))) {
                // Truncated, so 42.7 shows as 42.
                updateProgress((int) progress);
            }
        }

        @Override
        protected void onCourseletError(String courseletKey) {
            // Runs for any key, closing the dialog and showing a toast before the subclass hook.
            hideProgress();
            Toast.makeText(CourseletMasterActivity.this, Translator.getTranslation("courselet_could_not_load"), Toast.LENGTH_LONG).show();
            super.onCourseletError(courseletKey);
            handleCourseletError();
        }
    };

    /**
     * No-op here; CourseletInfoActivity overrides it to finish.
     */
    public void handleCourseletError() {

    }

    /**
     * Looks up the courselet for its login and title. KEY_TITLE starts as the courselet title; the
     * unit title replaces it when a unit is selected, and the translated help title replaces it in
     * context-help mode.
     */
    public void openUnzippedCourselet() {

        hideProgress();

        StructureLoader structureLoader = StructureLoader.getInstance();
        Courselet courselet = structureLoader.getCourselet(currentCourseletId);

        Intent myIntent = new Intent(this, CourseletBrowserActivity.class);
        myIntent.putExtra("KEY_COURSELET", currentCourseletId);
        myIntent.putExtra("KEY_LOGIN", courselet.getLogin());
        myIntent.putExtra("KEY_TITLE", courselet.getTitle());
        if (courseletSubFolder != null) {
            myIntent.putExtra("KEY_SUB_FOLDER", courseletSubFolder);
        }

        myIntent.putExtra("KEY_DELAY_SYNC", delaySync);

        // Context-help mode sends no section or unit and always hides the bookmark.
        if (contextHelp == null) {

            if (currentUnit != null) {
                myIntent.putExtra("KEY_TITLE", currentUnit.getTitle());
                myIntent.putExtra("KEY_SECTION", currentSection);
                myIntent.putExtra("KEY_UNIT", currentUnitPosition);
            }
        } else {
            myIntent.putExtra("KEY_TITLE", Translator.getTranslation("context_help_title"));
            myIntent.putExtra("KEY_META_HELP", contextHelp);
            myIntent.putExtra("KEY_NO_BOOKMARK", true);
        }

        if (hideBookmarkItem) {
            myIntent.putExtra("KEY_NO_BOOKMARK", true);
        }

        startActivity(myIntent);
    }

    public void setHideBookmarkItem(boolean hideBookmarkItem) {
        this.hideBookmarkItem = hideBookmarkItem;
    }
}
