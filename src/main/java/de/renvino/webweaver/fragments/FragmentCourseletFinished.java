/*
 * Lists finished courselets in a ListView backed by CourseletFinishedAdapter. A row click from the
 * ListView and the adapter's own item callback both lead to openCourselet. That method looks up
 * the courselet at the given position and asks the hosting CourseletMasterActivity to open it by
 * id.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletFinishedAdapter;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;

public class FragmentCourseletFinished extends MasterFragment {

    ListView listAssigned;
    CourseletFinishedAdapter courseletFinishedAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courselet_finished, container, false);

        listAssigned = (ListView)mView.findViewById(R.id.listAssigned);
        // The row index from the ListView is passed straight through as the adapter position.
        listAssigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openCourselet(i);

            }
        });

        courseletFinishedAdapter = new CourseletFinishedAdapter(getActivity());
        // A second entry point for clicks that the adapter reports itself; it shares the same
        // bounds check.
        courseletFinishedAdapter.setItemClickInterface(new CourseletItemClickInterface() {
            @Override
            public void onItemClick(int position) {
                openCourselet(position);
            }
        });
        listAssigned.setAdapter(courseletFinishedAdapter);

        return mView;
    }

    /**
     * Positions outside 0 to count minus 1 are ignored. For example, with 3 items, position 3 does
     * nothing. The second argument to openCourselet is always null here.
     */
    public void openCourselet(int position) {
        if (position >= 0 && position < courseletFinishedAdapter.getCount()) {
            Courselet courselet = courseletFinishedAdapter.getItem(position);
            ((CourseletMasterActivity)getActivity()).openCourselet(courselet.getId(), null);
        }
    }

    /**
     * Forces the adapter to rebind every row after a translation update.
     */
    @Override
    public void updateTranslations() {
        super.updateTranslations();

        courseletFinishedAdapter.notifyDataSetChanged();
    }
}
