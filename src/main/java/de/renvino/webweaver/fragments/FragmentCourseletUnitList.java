/*
 * Shows a course's units in a ListView through CourseletUnitAdapter. The adapter is built in
 * onCreateView from the list stored at that moment. Unlike the section list fragment, setUnitArray
 * only stores a new list: notifyDatasetChanged must be called afterwards, once the view exists, to
 * hand the list to the adapter and redraw. The click interface follows the same store-then-push
 * pattern as in the section list fragment.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletUnitAdapter;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;

import java.util.ArrayList;
import java.util.List;

public class FragmentCourseletUnitList extends MasterFragment {

    CourseletUnitAdapter unitAdapter;

    // This interface handles clicks on items.
    CourseletListClickInterface courseletListClickInterface;

    List<CourseletUnit> unitArray = new ArrayList<>();

    View mView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletunits, container, false);

        // Consumes every touch that reaches the root so it is not passed on to whatever lies
        // behind this fragment.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Construct the adapter for the list
        unitAdapter = new CourseletUnitAdapter(getActivity(), unitArray);
        unitAdapter.setCourseletListClickInterface(courseletListClickInterface);

        ListView listView = mView.findViewById(R.id.listSections);
        listView.setAdapter(unitAdapter);

        return mView;
    }

    /**
     * Only replaces the stored list. The adapter keeps showing the old one until
     * notifyDatasetChanged is called.
     */
    public void setUnitArray (List<CourseletUnit> unitArray) {
        this.unitArray = unitArray;
    }

    public void setCourseletListClickInterface (CourseletListClickInterface courseletListClickInterface) {
        this.courseletListClickInterface = courseletListClickInterface;

        if (unitAdapter != null) {
            unitAdapter.setCourseletListClickInterface(courseletListClickInterface);
        }
    }

    /**
     * Must run after onCreateView, because unitAdapter is created there.
     */
    public void notifyDatasetChanged () {
        unitAdapter.setUnitList(unitArray);
        unitAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        unitAdapter.notifyDataSetChanged();
    }
}
