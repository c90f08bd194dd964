/*
 * Lets the user drill down from a list of sections to a section's units, stacking each level as a
 * fragment in frameContent on the fragment back stack, with info fragments for sections and units.
 * Positions clicked in the section fragment refer to the list for currentLevel; findPosition maps
 * them to indices into the inherited sectionArray, and currentSection then drives the title, unit
 * list, info, download and delete actions. Clicking a unit opens its first courselet through the
 * inherited openCourselet. Section downloads queue every courselet with CourseletLoader, and
 * section deletes remove their local files. Both end in updateCourseletStatus, which recomputes
 * each section's download status and hands the sections back to the section fragment.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.fragments.FragmentCourseletLevelList;
import de.renvino.webweaver.fragments.FragmentCourseletSectionInfo;
import de.renvino.webweaver.fragments.FragmentCourseletSectionList;
import de.renvino.webweaver.fragments.FragmentCourseletUnitInfo;
import de.renvino.webweaver.fragments.FragmentCourseletUnitList;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.List;

/**
 * Activity to list Courselets.
 */
public class CourseletListActivity extends CourseletMasterActivity implements CourseletListClickInterface {

    /**
     * Kept so that updateCourseletStatus and onResume can refresh the visible lists. The unit list
     * stays null until a section is opened, and onResume checks for that.
     */
    FragmentCourseletSectionList fragmentCourseletSectionList;
    FragmentCourseletUnitList fragmentCourseletUnitList;
    FragmentCourseletLevelList fragmentCourseletLevelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the static shared index, so the comparison in onResume starts from "no section".
        currentGlobalSection = -1;

        setContentView(R.layout.activity_courseletsections);
        updateBackActivity();

        fragmentCourseletSectionList = new FragmentCourseletSectionList();
        fragmentCourseletSectionList.setCourseletListClickInterface(this);
        fragmentCourseletSectionList.setSectionArray(sectionArray);

        // The top section list is not put on the back stack, so a back-stack count of 0 in
        // onBackPressed means the activity itself should close.
        getFragmentManager().beginTransaction().add(R.id.frameContent, fragmentCourseletSectionList, "Sections").commit();

        setToolbarTitleKey("MENU_LEKTIONEN");
        updateCourseletStatus();
    }

    public void onResume() {
        super.onResume();
        // Runs only after a section's units have been shown. It refreshes unit progress, which may
        // have changed while the courselet browser was open.
        if (currentSection >= 0 && fragmentCourseletUnitList != null) {
            StructureLoader.getInstance().updateUnitProgress(sectionArray.get(currentSection));
            // Keeps the larger of the two indices. For example, currentSection 2 with a global
            // value of 4 shows section 4's units; a global value of 1 is raised to 2. The shown
            // section therefore only moves forward here.
            if (currentGlobalSection > currentSection) {
                currentSection = currentGlobalSection;
            } else {
                currentGlobalSection = currentSection;
            }
            fragmentCourseletUnitList.setUnitArray(sectionArray.get(currentSection).getUnits());
            fragmentCourseletUnitList.notifyDatasetChanged();
            toolbarTitle.setText(Translator.getTranslation(sectionArray.get(currentSection).getTitle()));
        }
    }

    public void onBackPressed() {

        // The title is chosen before popping. With more than one entry, a section-level fragment
        // stays visible after the pop, so it gets that section's title; otherwise the top list
        // returns with the lessons title.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            setToolbarTitleKey(sectionArray.get(currentSection).getTitle());
        } else {
            setToolbarTitleKey("MENU_LEKTIONEN");
        }
        // Stacked fragments are popped first and the download status is refreshed for the list
        // shown again. Only with an empty stack does the default back behaviour close the
        // activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            updateCourseletStatus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_courselets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The level's sections go only to the new fragment; the field sectionArray keeps all sections.
     * Later clicks map positions back into that field through findPosition with the currentLevel
     * set here.
     */
    public void openLevel(int position) {
        currentLevel = position;
        List<CourseletSection> sectionArray = StructureLoader.getInstance().getSections(currentLevel);

        fragmentCourseletSectionList = new FragmentCourseletSectionList();
        fragmentCourseletSectionList.setCourseletListClickInterface(this);
        fragmentCourseletSectionList.setSectionArray(sectionArray);

        getFragmentManager().beginTransaction().add(R.id.frameContent, fragmentCourseletSectionList, "Sections").addToBackStack(null).commit();

        setToolbarTitleKey("MENU_LEKTIONEN");
    }

    /**
     * Deletes the local file of every courselet in the current section. A null unit or courselet
     * list simply ends its loop, and files that do not exist are skipped. The refresh afterwards
     * lets the section fragment show the new status.
     */
    public void deleteSection() {
        CourseletSection section = sectionArray.get(currentSection);

        for (int j = 0; section.getUnits() != null && j < section.getUnits().size(); j++) {
            CourseletUnit unit = section.getUnits().get(j);
            for (int i = 0; unit.getCourselets() != null && i < unit.getCourselets().size(); i++) {
                File file = new File(CourseletLoader.getInstance(this).getLocalPath(unit.getCourselets().get(i).getId()));
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        updateCourseletStatus();
    }

    /**
     * Marks the section as loading, then queues each courselet using the instance StructureLoader
     * returns for its id. The downloads run asynchronously; each finished one reaches the
     * inherited receiver, which calls updateCourseletStatus again.
     */
    public void downloadSection() {
        CourseletSection section = sectionArray.get(currentSection);
        section.setLoading(true);

        StructureLoader structureLoader = StructureLoader.getInstance();

        for (int j = 0; section.getUnits() != null && j < section.getUnits().size(); j++) {
            CourseletUnit unit = section.getUnits().get(j);

            for (int i = 0; unit.getCourselets() != null && i < unit.getCourselets().size(); i++) {
                Courselet courselet = unit.getCourselets().get(i);
                courselet = structureLoader.getCourselet(courselet.getId());
                CourseletLoader.getInstance(this).addCourselet(courselet);
            }
        }

        updateCourseletStatus();
    }

    /**
     * Overrides the empty hook of the base class. It is called after section downloads and
     * deletes, after back navigation, and for every courselet the loader reports as loaded.
     */
    public void updateCourseletStatus() {
        for (int i = 0; i < sectionArray.size(); i++) {
            CourseletSection courseletSection = sectionArray.get(i);
            courseletSection.updateDownloadStatus(this);
        }

        // The fragment gets the current level's sections, not sectionArray, matching what
        // openLevel gave it.
        if (fragmentCourseletSectionList != null) {
            fragmentCourseletSectionList.setSectionArray(StructureLoader.getInstance().getSections(currentLevel));
        }

    }

    /**
     * Position is relative to the current level's list; findPosition turns it into an index into
     * sectionArray. Unit progress is updated before the unit list reads the units.
     */
    public void onSectionItemClick(int position) {
        currentSection = StructureLoader.getInstance().findPosition(currentLevel, position);
        StructureLoader.getInstance().updateUnitProgress(sectionArray.get(currentSection));

        fragmentCourseletUnitList = new FragmentCourseletUnitList();
        fragmentCourseletUnitList.setCourseletListClickInterface(this);
        fragmentCourseletUnitList.setUnitArray(sectionArray.get(currentSection).getUnits());

        setToolbarTitleKey(sectionArray.get(currentSection).getTitle());

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragmentCourseletUnitList, "Units").addToBackStack(null).commit();
    }

    /**
     * Reverse mapping: the current section's index within the current level's list is passed back
     * in, and onSectionItemClick maps it through findPosition again, reopening the same section's
     * unit list.
     */
    public void openCurrenSectionList() {
        onSectionItemClick(StructureLoader.getInstance().getSections(currentLevel).indexOf(sectionArray.get(currentSection)));
    }

    /**
     * Sets currentSection like a unit-list click, so a later back press titles the screen with
     * this section. The info fragment goes on the back stack under the same "Units" tag as the
     * unit list.
     */
    public void onSectionInfoClick(int position) {
        currentSection = StructureLoader.getInstance().findPosition(currentLevel, position);

        FragmentCourseletSectionInfo fragmentCourseletSectionInfo = new FragmentCourseletSectionInfo();
        fragmentCourseletSectionInfo.setCourseletSection(sectionArray.get(currentSection));

        setToolbarTitleKey(sectionArray.get(currentSection).getTitle());

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragmentCourseletSectionInfo, "Units").addToBackStack(null).commit();
    }

    public void onSectionDownloadClick(int position) {
        currentSection = StructureLoader.getInstance().findPosition(currentLevel, position);

        // A fully downloaded section asks for confirmation and then deletes. Otherwise the
        // download starts directly on Wi-Fi, asks first on any other connection, and only shows a
        // toast when there is no network.
        if (sectionArray.get(currentSection).getDownloadStatus() == CourseletSection.DOWNLOAD_STATUS_ALL) {
            new AlertDialog.Builder(this).setMessage(Translator.getTranslation("activity_courseletlist_delete_text"))
                    .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSection();
                        }
                    }).setNegativeButton(Translator.getTranslation("alert_cancel"), null).create().show();

        } else if (checkWifiOnAndConnected()) {
            downloadSection();

        } else {
            // Only ask before downloading over Mobile
            NetworkUtility networkutility = new NetworkUtility();
            // Reached only when Wi-Fi is not connected, so a reported connection here is a
            // non-Wi-Fi one and needs the user's consent.
            if (networkutility.checkNetwork(this)) {
                new AlertDialog.Builder(this).setMessage(Translator.getTranslation("download_section_without_wifi"))
                        .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadSection();
                            }
                        }).setNegativeButton(Translator.getTranslation("alert_cancel"), null).create().show();
            } else {
                Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onUnitItemClick(int position) {

        // currentSection is -1 until a section has been chosen, so a unit click before that only
        // shows the empty toast.
        if (currentSection >= 0) {
            currentUnitPosition = position;
            currentUnit = sectionArray.get(currentSection).getUnits().get(currentUnitPosition);

            // A unit with no courselets shows the same toast. Otherwise the first courselet's id
            // is stored in currentCourseletId, which the receiver compares against to continue
            // from download to unzip to browser.
            if (currentUnit.getCourselets().size() > 0) {
                currentCourseletId = currentUnit.getCourselets().get(0).getId();
                openCourselet(currentCourseletId, null);
            } else {
                Toast.makeText(this, Translator.getTranslation("activity_courseletlist_error_empty"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, Translator.getTranslation("activity_courseletlist_error_empty"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Unlike onUnitItemClick, there is no check on currentSection, so a section must already have
     * been opened.
     */
    public void onUnitInfoClick(int position) {
        currentUnitPosition = position;
        currentUnit = sectionArray.get(currentSection).getUnits().get(currentUnitPosition);

        FragmentCourseletUnitInfo fragmentCourseletUnitInfo = new FragmentCourseletUnitInfo();
        fragmentCourseletUnitInfo.setCourseletUnit(sectionArray.get(currentSection).getUnits().get(position));

        setToolbarTitleKey(currentUnit.getTitle());

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragmentCourseletUnitInfo, "Units").addToBackStack(null).commit();
    }

}
