/*
 * Builds a results screen from StructureLoader data: badges sorted into four grids, and a
 * level-by-level list of sections with progress bars and per-test scores. updateLayout rebuilds
 * both parts, and fillBadges must run before fillUnits because fillUnits reads the structureLoader
 * field and section progress that fillBadges sets. Deleting goes in three steps: a click records
 * either a section index or a courselet id and login, a dialog confirms it, and startDeletion
 * hands the selection to CourseletLoader and calls syncProgress. A BROADCAST_DELETE_FINISHED local
 * broadcast then hides the spinner and rebuilds the layout.
 */
package de.renvino.webweaver.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;
import de.renvino.webweaver.view.StyledTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentCourseletResults extends MasterFragment implements View.OnClickListener{

    /**
     * Local broadcast action received here and in FragmentCourseletMarkedList to redraw after
     * results are deleted.
     */
    public static final String  BROADCAST_DELETE_FINISHED = "BROADCAST_DELETE_FINISHED";

    StructureLoader structureLoader;
    List<CourseletSection>      sections;
    LinearLayout                layoutBadges;
    LinearLayout                layoutBadges2;
    LinearLayout                layoutBadgesSpecials;
    LinearLayout                layoutBadgesSounds;
    LinearLayout                layoutSections;
    LayoutInflater              layoutInflater;
    TextView                    listHeader;
    SwipeRefreshLayout          swipeRefreshLayout;
    /**
     * Deletion selection, written by onClick and read by startDeletion. A selectedSection of -1
     * means a single courselet is deleted using selectedCourselet and loginForDelete; a value of 0
     * or more is an index into sections.
     */
    int                         selectedSection = -1;
    String                      selectedCourselet = null;
    String                      loginForDelete = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletresults, container, false);

        layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutBadges = mView.findViewById(R.id.layoutResults);
        layoutBadges2 = mView.findViewById(R.id.layoutResults2);
        layoutBadgesSpecials = mView.findViewById(R.id.layoutResultsSpecial);
        layoutBadgesSounds = mView.findViewById(R.id.layoutResultsSounds);
        layoutSections = mView.findViewById(R.id.layoutSections);

        swipeRefreshLayout = mView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Syncro
                CourseletLoader.getInstance(getActivity()).syncProgress();
                swipeRefreshLayout.setRefreshing(false);
                updateLayout();
            }
        });

        listHeader = mView.findViewById(R.id.textLectionsTests);

        // updateTranslations ends by calling updateLayout, so the first build of badges and
        // sections happens here, before the sync below starts.
        updateTranslations();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteFinishedReceiver, new IntentFilter(BROADCAST_DELETE_FINISHED));

        // Start result synchro with new results
        CourseletLoader.getInstance( getActivity() ).syncProgress();


        return  mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.textSuccessLection2, "results_success_lections_2");
        translateTextView(R.id.textSuccessSpecial, "results_success_specials");
        translateTextView(R.id.textSuccessSounds, "results_success_sounds");
        translateTextView(R.id.textSuccessLection, "results_success_lections");
        translateTextView(R.id.textLectionsTests, "results_lections_tests");

        updateLayout();
    }

    /**
     * Order matters: fillBadges assigns structureLoader and refreshes section progress, and
     * fillUnits reads both.
     */
    public void updateLayout() {
        fillBadges();
        fillUnits();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the badges are rebuilt, because the number of badges per row depends on the screen
        // width.
        fillBadges();

    }

    public void fillBadges() {
        structureLoader = StructureLoader.getInstance();
        structureLoader.updateSectionProgress();

        List<Badge> badges = structureLoader.getBadges();
        List<Badge> badgesMain = new ArrayList<>();
        List<Badge> badges2 = new ArrayList<>();
        List<Badge> badgesSpecials = new ArrayList<>();
        List<Badge> badgesSounds = new ArrayList<>();

        // Sorting by badge string: "L1.2" and "L10.1" go to the main grid because they start with
        // "L1", "L2.3" goes to the second grid, "L3" with no dot goes to the main grid, "C_..."
        // goes to sounds, and anything else goes to specials. So does a badge whose courselet is
        // missing or has no badge string.
        for(int t = 0; t < badges.size(); t++)
        {
            Courselet courselet = StructureLoader.getInstance().getCourselet(badges.get(t).getCourseletId());
            if(courselet != null && courselet.getBadge() != null ) {
                if(courselet.getBadge().startsWith("L")) {
                    if(courselet.getBadge().contains(".") ) {
                        if(courselet.getBadge().startsWith("L1")) {
                            badgesMain.add(badges.get(t));
                        } else {
                            badges2.add(badges.get(t));
                        }
                    } else {
                        badgesMain.add(badges.get(t));
                    }
                } else if(courselet.getBadge().startsWith("C_")) {
                    badgesSounds.add(badges.get(t));
                } else {
                    badgesSpecials.add(badges.get(t));
                }
            } else {
                badgesSpecials.add(badges.get(t));
            }
        }

        fillBadgesIntoLayout(badgesMain, layoutBadges);
        fillBadgesIntoLayout(badges2, layoutBadges2);
        fillBadgesIntoLayout(badgesSpecials, layoutBadgesSpecials);
        fillBadgesIntoLayout(badgesSounds, layoutBadgesSounds);
    }

    public void fillBadgesIntoLayout(List<Badge> badges, LinearLayout layoutBadges) {
        layoutBadges.removeAllViews();

        // Screen width in dp divided by 80 dp per badge and truncated; for example, 360 dp gives
        // 4.5, so 4 badges per row.
        int maxBadgesPerRow     = (int)(Utility.dpFromPx(getActivity(), Utility.getScreenWidth(getActivity())) / 80f);

        LinearLayout current = null;
        for(int t = 0; t < badges.size(); t++) {
            // A new row starts every maxBadgesPerRow badges. Its weightSum equals that count and
            // each badge has weight 1, so each badge takes the same share of the width even in a
            // partly filled last row.
            if( t%maxBadgesPerRow == 0) {
                current = new LinearLayout(getActivity());
                current.setOrientation(LinearLayout.HORIZONTAL);
                current.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                current.setWeightSum(maxBadgesPerRow);
                layoutBadges.addView(current);
            }

            boolean finished = false;
            // A badge counts as finished when a detail result with a null page exists for its
            // login and courselet id (id > 0). Badges without a courselet id are never finished.
            if(badges.get(t).getCourseletId() != null) {
                CourseletDetailResult result = CourseletDetailResult.findByCourseletIdLoginAndPage(badges.get(t).getLogin(), badges.get(t).getCourseletId(), null );
                finished = result.getId() > 0;
            }

            LinearLayout badge = (LinearLayout)layoutInflater.inflate(R.layout.badge, layoutBadges, false);
            // The courselet id tag is read back in the final branch of onClick; only finished
            // badges get the click listener below.
            badge.setTag(badges.get(t).getCourseletId());
            badge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            current.addView(badge);

            ImageView       imageView   = badge.findViewById(R.id.imageView);
            StyledTextView  textView    = badge.findViewById(R.id.textView);
            textView.setText(Translator.getTranslation(badges.get(t).getTitle()));

            if(finished) {
                imageView.setImageResource(Utility.getResourceFromFileName(badges.get(t).getImageCompleted()));
                badge.setOnClickListener(this);
            } else {
                imageView.setImageResource(Utility.getResourceFromFileName(badges.get(t).getImageDisabled()));
            }
        }
    }

    public void fillUnits() {
        sections = structureLoader.getSections();

        layoutSections.removeAllViews();

        // A level heading is added each time the level differs from the previous section's level.
        // Because lastLevel starts at 0, sections at levels 1, 1, 2 get headings before the first
        // and third sections, and leading level-0 sections get none.
        int lastLevel = 0;
        for(int t = 0; t < sections.size(); t++) {
            if(sections.get(t).getLevel() != lastLevel) {
                lastLevel = sections.get(t).getLevel();
                TextView levelTitle = new TextView(new ContextThemeWrapper(getActivity(), R.style.TextTitle));
                // getLevels() is indexed by the level number itself.
                String title = Translator.getTranslation(StructureLoader.getInstance().getLevels().get(lastLevel).getTitle());
                levelTitle.setText(title);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0 , (int)Utility.pxFromDp(getActivity(), 40), 0, 0);
                levelTitle.setLayoutParams(layoutParams);
                layoutSections.addView(levelTitle);
            }

            RelativeLayout section = (RelativeLayout)layoutInflater.inflate(R.layout.list_item_coursesection_progress, layoutSections, false);
            layoutSections.addView(section);

            TextView        labelTitle      = section.findViewById(R.id.textTitle);
            labelTitle.setText(Translator.getTranslation(sections.get(t).getTitle()));
            ImageView       image           = section.findViewById(R.id.imageIcon);
            image.setImageResource(Utility.getResourceFromFileName(sections.get(t).getImage()));
            ProgressBar     progressBar     = section.findViewById(R.id.progressBar);
            // Progress is a fraction scaled to the bar's range; 0.75 becomes 75.
            progressBar.setProgress((int)(sections.get(t).getProgress() * 100));

            LinearLayout    detailLayout   = section.findViewById(R.id.detailLayout);

            // A section above 0.99 counts as complete and gets a delete button tagged with its
            // index t, which onClick parses back into selectedSection.
            if(sections.get(t).getProgress() > 0.99) {
                TextView buttonDelete = section.findViewById(R.id.buttonDelete);
                buttonDelete.setVisibility(View.VISIBLE);
                buttonDelete.setText(Translator.getTranslation("status_delete_all_results"));
                buttonDelete.setTag(t);
                buttonDelete.setOnClickListener(this);
            }

            for(int i = 0; i < sections.get(t).getUnits().size(); i++)
            {
                CourseletUnit unit = sections.get(t).getUnits().get(i);

                // Only units of type TEST or ABSCHLUSSTEST get a row, and only the first courselet
                // of each unit is scored.
                if(unit.getType().equals("TEST") || unit.getType().equals("ABSCHLUSSTEST") )
                {

                    RelativeLayout test = (RelativeLayout)layoutInflater.inflate(R.layout.list_item_coursesection_test, detailLayout, false);

                    TextView textName = test.findViewById(R.id.textTitle);

                    textName.setText(Translator.getTranslation(unit.getTitle()));
                    detailLayout.addView(test);


                    if(unit.getCourselets().size() > 0) {
                        List<CourseletDetailResult> results = CourseletDetailResult.getResultDetails(sections.get(t).getLogin(), unit.getCourselets().get(0).getId());

                        int scoreMax = 0;
                        int score = 0;
                        boolean existing = false;
                        // Score and maximum are summed over all detail results, and the test
                        // counts as existing if any result reports existing.
                        if(results != null) {
                            for(int j = 0; j < results.size(); j++ )
                            {
                                if(results.get(j).getExisting())
                                    existing = true;

                                score += results.get(j).getScore();
                                scoreMax += results.get(j).getScoreMax();
                            }
                        }

                        // If course not started
                        CourseletResult result = CourseletResult.findByCourseletIdAndLogin(sections.get(t).getLogin(), unit.getCourselets().get(0).getId());
                        // A stored result that is not started overrides the detail results, so
                        // such a test shows no score and no delete icon.
                        if(result != null && !result.getStarted()) {
                            existing = false;
                        }


                        // Guarded against division by zero; for example, 18 of 30 points gives
                        // 60.0, shown as "60 %" with the right mark, since the check below
                        // requires a score of at least 60 with a nonzero maximum.
                        double percent = scoreMax > 0 ? score * 100d / scoreMax : 0;


                        if(existing) {
                            ImageView imageDelete = test.findViewById(R.id.imageDelete);
                            // Id and login are stored under separate tag keys so onClick can fill
                            // selectedCourselet and loginForDelete.
                            imageDelete.setTag(R.id.courselet_id, unit.getCourselets().get(0).getId());
                            imageDelete.setTag(R.id.courselet_login, sections.get(t).getLogin());
                            imageDelete.setOnClickListener(this);
                            imageDelete.setVisibility(View.VISIBLE);

                            ImageView imageFinished = test.findViewById(R.id.imageFinished);

                            TextView textProgress = test.findViewById(R.id.textProgress);
                            textProgress.setText(String.format(Locale.getDefault(),"%.0f %%", percent));


                            if(scoreMax > 0 && percent >= 60) {
                                imageFinished.setImageResource(R.drawable.ex_right);
                            } else {
                                imageFinished.setImageResource(R.drawable.ex_wrong);
                                imageFinished.setColorFilter(new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.ErrorRed), PorterDuff.Mode.SRC_IN));
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id: the section delete button, the per-test delete icon, and
        // otherwise a finished badge whose tag holds a courselet id.
        if(v.getId() == R.id.buttonDelete) {
            selectedCourselet = null;
            selectedSection = Integer.valueOf(v.getTag().toString());
            confirmDeleteResults();
        } else if(v.getId() == R.id.imageDelete) {
            selectedCourselet = v.getTag(R.id.courselet_id).toString();
            loginForDelete = v.getTag(R.id.courselet_login).toString();
            selectedSection = -1;
            // Jetzt löschen
            confirmDeleteCourseletResult();
        } else {
            // Before the courselet opens, the bookmark item is hidden; onPause sets it back to
            // visible.
            String courseletId = v.getTag().toString();
            if (courseletId != null && !courseletId.equals("")  ) {
                ((CourseletMasterActivity) getActivity()).setHideBookmarkItem(true);
                ((CourseletMasterActivity) getActivity()).openCourselet(courseletId, null);
            }
        }

    }

    BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MasterActivity)getActivity()).hideSpinner();
            updateLayout();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        ((CourseletMasterActivity)getActivity()).setHideBookmarkItem(false);
    }

    /**
     *  Handle result deletion
     */

    public void confirmDeleteCourseletResult() {
        // Without a connection only an error dialog is shown; startDeletion checks again because
        // the connection can drop while the confirm dialog is open.
        if (!NetworkUtility.isConnected(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Translator.getTranslation("network_error"))
                    .setPositiveButton(Translator.getTranslation("alert_ok"), null)
                    .create()
                    .show();

            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(Translator.getTranslation("delete_result_confirm_title"))
                .setMessage(Translator.getTranslation("delete_result_confirm_message"))
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDeletion();
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void confirmDeleteResults() {
        if (!NetworkUtility.isConnected(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Translator.getTranslation("network_error"))
                    .setPositiveButton(Translator.getTranslation("alert_ok"), null)
                    .create()
                    .show();

            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(Translator.getTranslation("delete_section_confirm_title"))
                .setMessage(Translator.getTranslation("delete_section_confirm_message"))
                .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDeletion();
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }



    public void startDeletion() {
        if (!NetworkUtility.isConnected(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Translator.getTranslation("network_error"))
                    .setPositiveButton(Translator.getTranslation("alert_ok"), null)
                    .create()
                    .show();

            return;
        }

        ((MasterActivity)getActivity()).showSpinner();

        // The section comes from the sections list as it stood at the last fillUnits. In both
        // branches, CourseletLoader only records what to delete; the syncProgress call below
        // carries it out, and the spinner stays until the delete-finished broadcast hides it.
        if(selectedSection >= 0) {
            CourseletLoader.getInstance(getActivity()).setSectionToDelete(sections.get(selectedSection));
        } else {
            CourseletLoader.getInstance(getActivity()).setCourseletToDelete(selectedCourselet);
            CourseletLoader.getInstance(getActivity()).setLoginForDelete(loginForDelete);
        }

        // Start
        ((MasterActivity)getActivity()).showSpinner();
        CourseletLoader.getInstance(getActivity()).syncProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFinishedReceiver);

    }
}
