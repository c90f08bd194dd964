/*
 * Shows a course's sections in a ListView through CourseletSectionAdapter, plus a start/continue
 * button that hands off to the host's continueLearning. The section list and the click interface
 * can be set before or after the view exists. The setters store them in fields that onCreateView
 * passes to the adapter, and they also push them into the adapter directly once it exists.
 * updateTranslations reads savedData, which is created in onCreateView, so it must run after the
 * view is built.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletSectionAdapter;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.List;

public class FragmentCourseletSectionList extends MasterFragment {

    CourseletSectionAdapter sectionAdapter;

    TextView continueButton;

    // This interface handles clicks on items.
    CourseletListClickInterface courseletListClickInterface;

    SavedData savedData;

    List<CourseletSection> sectionArray = new ArrayList<>();

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletsections, container, false);

        // Returning true consumes every touch that reaches the root view, so the touch is not
        // passed on to whatever lies behind this fragment.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        continueButton = mView.findViewById(R.id.textContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CourseletMasterActivity) getActivity()).continueLearning();
            }
        });

        // Construct the adapter for the list
        sectionAdapter = new CourseletSectionAdapter(getActivity(), sectionArray);
        sectionAdapter.setCourseletListClickInterface(courseletListClickInterface);

        ListView listView = mView.findViewById(R.id.listSections);
        listView.setAdapter(sectionAdapter);

        // Created here rather than at field initialisation, because it needs the attached activity
        // as its context.
        savedData = new SavedData(getActivity());

        return mView;
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        // An empty last-courselet id means nothing has been started yet, so the button reads
        // "start". Any other value, including null (since "".equals(null) is false), gives
        // "continue".
        if ("".equals(savedData.getLastCourseletId())) {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_start"));
        } else {
            continueButton.setText(Translator.getTranslation("activity_courseletsection_continue"));
        }
        // Redraws the rows so the adapter can pick up the new language.
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Before onCreateView the list is only stored, and the adapter is built from it later.
     * Afterwards, the existing adapter is given the new list and redrawn.
     */
    public void setSectionArray (List<CourseletSection> sectionArray) {
        this.sectionArray = sectionArray;

        if (sectionAdapter != null) {
            sectionAdapter.setSectionList(sectionArray);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public void setCourseletListClickInterface (CourseletListClickInterface courseletListClickInterface) {
        this.courseletListClickInterface = courseletListClickInterface;

        if (sectionAdapter != null) {
            sectionAdapter.setCourseletListClickInterface(courseletListClickInterface);
        }
    }
}
