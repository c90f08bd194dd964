/*
 * Builds one row per learning level from StructureLoader, each showing a translated title, an
 * image and a strip of equal-width segments, one per section. Each segment is coloured by that
 * section's progress. Tapping a row opens that level's index in the hosting CourseletListActivity.
 * The continue button hands off to CourseletMasterActivity.continueLearning. Its label reads start
 * or continue depending on whether a last courselet id is saved, and translation updates rebuild
 * the whole list.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletLearnLevel;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class FragmentCourseletLevelList extends MasterFragment implements View.OnClickListener {

    LinearLayout layoutLevels;
    TextView continueButton;

    SavedData savedData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletlevel, container, false);

        // Returning true consumes every touch on this fragment's root, so taps on empty areas do
        // not pass to views behind it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        continueButton = (TextView) mView.findViewById(R.id.textContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CourseletMasterActivity)getActivity()).continueLearning();
            }
        });

        layoutLevels = (LinearLayout) mView.findViewById(R.id.layoutLevels);

        // Kept as a field because updateTranslations reads the last courselet id from it.
        savedData = new SavedData(getActivity());

        addLevels();

        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        // With no saved courselet id, the button offers to start; otherwise it offers to continue.
        if ("".equals(savedData.getLastCourseletId())) {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_start"));
        }
        else {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_continue"));
        }

        // Rebuilding is how level titles pick up the new language.
        addLevels();
    }

    private void addLevels() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        layoutLevels.removeAllViews();
        for (int i = 0; i < StructureLoader.getInstance().getLevels().size(); i++) {
            CourseletLearnLevel level = StructureLoader.getInstance().getLevels().get(i);
            // Sections are fetched by the same index as the level, so level i shows the sections
            // of group i.
            List<CourseletSection> sections = StructureLoader.getInstance().getSections(i);

            View levelView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_courselet_level, layoutLevels, false);
            TextView title = (TextView) levelView.findViewById(R.id.textTitle);
            ImageView imageView = (ImageView) levelView.findViewById(R.id.image);

            title.setText(Translator.getTranslation(level.getTitle()));
            imageView.setImageResource(Utility.getResourceFromFileName(level.getImage()));

            LinearLayout progressView = (LinearLayout) levelView.findViewById(R.id.layoutProgress);
            progressView.removeAllViews();

            // With weightSum equal to the section count and each segment at weight 1, every
            // segment gets an equal share. For example, 4 sections give each one a quarter of the
            // strip width.
            progressView.setWeightSum(sections.size());

            for(int j = 0; j < sections.size(); j++) {
                View progress = new View(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1.0f;
                progress.setLayoutParams(layoutParams);

                // Exactly 0 is inactive, anything below 0.98 counts as started, and 0.98 or more
                // counts as done. For example, 0.5 is started and 0.985 is done.
                double percent = sections.get(j).getProgress();

                if (percent == 0) {
                    progress.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ProgressStatusInactive));
                }
                else if (percent < 0.98) {
                    progress.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ProgressStatusLevelStarted));
                }
                else {
                    progress.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ProgressStatusDone));
                }

                progressView.addView(progress);
            }

            // The level index is stored as the tag so onClick can recover it.
            levelView.setTag(i);
            levelView.setOnClickListener(this);
            layoutLevels.addView(levelView);
        }
    }

    /**
     * The tag holds the Integer set in addLevels; its string form is parsed back to the level
     * index.
     */
    @Override
    public void onClick(View view) {

        int level = Integer.parseInt(view.getTag().toString());
        ((CourseletListActivity)getActivity()).openLevel(level);
    }
}
