/*
 * Shows one course unit: its translated title, its HTML detail text, and a row for each of its
 * courselets with a status icon taken from the stored result. The unit comes from
 * setCourseletUnit. The rows are rebuilt in onCreateView and again on every onResume, so results
 * that change elsewhere appear when the user returns. Each row and its title carry the courselet's
 * index in the unit as a tag, and onClick uses that index to open the courselet through the host
 * CourseletListActivity.
 */
package de.renvino.webweaver.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;
import de.renvino.webweaver.utility.Translator;

public class FragmentCourseletUnitInfo extends MasterFragment implements View.OnClickListener {

    /**
     * Kept from onCreateView because updateList, which also runs from onResume, inflates the rows
     * with it.
     */
    LayoutInflater layoutInflater;

    TextView textTitle;
    TextView textDetail;
    LinearLayout courseletLayout;

    CourseletListClickInterface courseletListClickInterface;

    CourseletUnit courseletUnit;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_cunitinfo, container, false);

        layoutInflater = inflater;

        textTitle = mView.findViewById(R.id.textTitle);
        textDetail = mView.findViewById(R.id.textDetail);
        courseletLayout = mView.findViewById(R.id.layoutCourselets);

        updateList();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    public void updateList () {
        // Clearing first stops repeated calls from stacking duplicate rows.
        courseletLayout.removeAllViews();

        if (courseletUnit == null) {
            return;
        }

        // The loop index i is the position in the unit's own courselet list.
        for (int i = 0; i < courseletUnit.getCourselets().size(); i++) {
            RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.list_item_courselet_status, courseletLayout, false);

            TextView textTitle = view.findViewById(R.id.textTitle);

            ImageView statusImage = view.findViewById(R.id.imageStatus);

            String courseletId = courseletUnit.getCourselets().get(i).getId();
            Courselet courselet = StructureLoader.getInstance().getCourselet(courseletId);
            // Courselets that StructureLoader does not know are left out. The tags still use i, so
            // clicks on later rows map to the right entry of courseletUnit.getCourselets().
            if (courselet == null) {
                continue;
            }
            String title = Translator.getTranslation(courselet.getTitle());
            // When no translation exists, the raw title is shown.
            if (title == null) {
                title = courselet.getTitle();
            }
            textTitle.setText(title);
            textTitle.setTag(i);
            textTitle.setOnClickListener(this);

            // The default is the "undone" icon in the primary color. It is kept when there is no
            // result, when scoreMax is 0, or when the result is not marked existing.
            int iconDrawable = R.drawable.ex_undone;
            int color = R.color.colorPrimary;

            CourseletDetailResult detailResult = CourseletDetailResult.findByCourseletIdLoginAndPage(
                    courselet.getLogin(), courselet.getId(), null);
            if (detailResult != null && detailResult.getScoreMax() != 0 && detailResult.getExisting()) {
                // Full marks show the "right" icon. Anything less shows the "wrong" icon in red.
                // For example, a score of 10 of 10 gives "right", and 7 of 10 gives "wrong".
                if (detailResult.getScoreMax().equals(detailResult.getScore())) {
                    iconDrawable = R.drawable.ex_right;
                } else {
                    iconDrawable = R.drawable.ex_wrong;
                    color = R.color.ErrorRed;
                }
            }

            statusImage.setImageResource(iconDrawable);
            // SRC_IN replaces the icon's colors with the chosen color and keeps only its shape.
            statusImage.setColorFilter(new PorterDuffColorFilter(this.getActivity().getResources().getColor(color), PorterDuff.Mode.SRC_IN));

            view.setTag(i);
            view.setOnClickListener(this);

            courseletLayout.addView(view);
        }
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        translateTextView(R.id.textHeadline, "courselet_info_title_infounit");

        // Without a unit only the headline is translated, and the title and detail keep their
        // layout values.
        if (courseletUnit == null) {
            return;
        }

        textTitle.setText(Translator.getTranslation(courseletUnit.getTargetTitle()));
        String unitDetailText = Translator.getTranslation(courseletUnit.getTargetList());
        if (unitDetailText != null) {
            textDetail.setText(Html.fromHtml(Translator.parseHtml(unitDetailText)));
        }
    }

    public void setCourseletUnit (CourseletUnit courseletUnit) {
        this.courseletUnit = courseletUnit;
    }

    @Override
    public void onClick (View view) {
        // The tag holds the Integer index set in updateList. It is read back through toString and
        // used as an index into the unit's courselet list.
        int position = Integer.parseInt(view.getTag().toString());
        ((CourseletListActivity) getActivity()).openCourselet(courseletUnit.getCourselets().get(position).getId(), null);
    }
}
