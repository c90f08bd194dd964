/*
 * Shows the learner's status screen. The screen has a ListView of marked courselets fed by
 * CourseletMarkedAdapter, with a label moved in as the list header and the bottom status block
 * moved in as its footer. It also has buttons that lead to courses, results and confirmation
 * requests. A local broadcast named "BROADCAST_DELETE_FINISHED" hides the host's spinner and
 * refreshes the list; the receiver is registered in onCreateView and unregistered in onDestroy.
 * Taps from the ListView and taps reported by the adapter both go through openCourselet.
 */
package de.renvino.webweaver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.CourseletStatusActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletMarkedAdapter;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.Translator;

public class FragmentCourseletStatus extends MasterFragment implements View.OnClickListener {

    ListView listAssigned;

    CourseletMarkedAdapter courseletMarkedAdapter;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courseletstatus, container, false);

        mView.findViewById(R.id.buttonResults).setOnClickListener(this);
        mView.findViewById(R.id.buttonTraining).setOnClickListener(this);
        mView.findViewById(R.id.buttonConfirmationRequest).setOnClickListener(this);

        listAssigned = mView.findViewById(R.id.listAssigned);

        // The label and the bottom layout are first taken out of their parent layout, because a
        // view can belong to only one parent before it can become a list header or footer.
        // ListView lays out its rows with AbsListView.LayoutParams, so the params from the old
        // parent are replaced.
        TextView labelAssigned = mView.findViewById(R.id.labelStatusActualAssigned);
        ((ViewManager) labelAssigned.getParent()).removeView(labelAssigned);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelAssigned.setLayoutParams(headerParams);
        listAssigned.addHeaderView(labelAssigned);

        // The same detach-and-reparent steps turn the bottom status layout into the list footer.
        LinearLayout layoutStatus = mView.findViewById(R.id.layoutBottom);
        ((ViewManager) layoutStatus.getParent()).removeView(layoutStatus);
        layoutStatus.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listAssigned.addFooterView(layoutStatus);

        // ListView positions count the header row as position 0, which is why openCourselet
        // subtracts one.
        listAssigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCourselet(position);
            }
        });

        // Registered before the adapter is created, which is why the receiver checks the adapter
        // for null. Every registration must be matched by the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteFinishedReceiver, new IntentFilter("BROADCAST_DELETE_FINISHED"));

        courseletMarkedAdapter = new CourseletMarkedAdapter(getActivity());
        // Clicks that the adapter reports itself also go through openCourselet, which subtracts
        // one from the position it is given.
        courseletMarkedAdapter.setItemClickInterface(new CourseletItemClickInterface() {
            @Override
            public void onItemClick (int position) {
                openCourselet(position);
            }
        });
        listAssigned.setAdapter(courseletMarkedAdapter);

        return mView;
    }

    /**
     * Cleans up after a delete: the host must be a MasterActivity so its spinner can be hidden,
     * and the list is then redrawn without the removed entries.
     */
    BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MasterActivity) getActivity()).hideSpinner();
            if (courseletMarkedAdapter != null) {
                courseletMarkedAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Redraws the list on every return to this screen, so marks changed elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (courseletMarkedAdapter != null) {
            courseletMarkedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns a ListView position into an adapter index and ignores the header and footer rows. For
     * example, the first courselet row is position 1, which becomes index 0 and opens item 0. The
     * header at 0 becomes -1 and is ignored. The footer at count+1 becomes count, which is out of
     * range and also ignored.
     */
    public void openCourselet (int position) {
        position--;
        if (position >= 0 && position < courseletMarkedAdapter.getCount()) {
            Courselet marked = courseletMarkedAdapter.getItem(position);
            ((CourseletMasterActivity) getActivity()).openCourselet(marked.getId(), null);
        }
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        translateTextView(R.id.labelStatusActualAssigned, "status_actual_assigned");
        translateTextView(R.id.labelMyCourses, "title_my_courses");
        translateTextView(R.id.labelMyResults, "title_my_results");
        translateTextView(R.id.buttonTraining, "status_view_courses");
        translateTextView(R.id.buttonResults, "status_view_results");

        translateTextView(R.id.labelConfirmationRequest, "status_confirmations");
        translateTextView(R.id.buttonConfirmationRequest, "MENU_CONFIRMATION_REQUEST");

        TextView textView = mView.findViewById(R.id.labelStatusAssigned);
        // Each status label gets a bullet and a space in front of its translated text, giving "• "
        // followed by the translation.
        textView.setText(String.format("\u2022 %s", Translator.getTranslation("status_assigned_finished_label")));

        textView = mView.findViewById(R.id.labelStatusBookmarked);
        textView.setText(String.format("\u2022 %s", Translator.getTranslation("status_bookmarked_label")));

        textView = mView.findViewById(R.id.labelStatusCorrected);
        textView.setText(String.format("\u2022 %s", Translator.getTranslation("status_corrected_label")));

        textView = mView.findViewById(R.id.labelStatusReached);
        textView.setText(String.format("\u2022 %s", Translator.getTranslation("status_reached_badges")));

        textView = mView.findViewById(R.id.labelLectionsTests);
        textView.setText(String.format("\u2022 %s", Translator.getTranslation("status_lections_tests")));

        // The adapter is created in onCreateView, so this method must not run before the view
        // exists.
        courseletMarkedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick (View view) {

        // The courses and results buttons require a CourseletStatusActivity host. The confirmation
        // button instead starts the screen that ActionbarUtility maps to the action_confirmation
        // menu id.
        switch (view.getId()) {
            case R.id.buttonTraining :
                ((CourseletStatusActivity) getActivity()).openMyCourses();
                break;
            case R.id.buttonResults :
                ((CourseletStatusActivity) getActivity()).openResults();
                break;
            case R.id.buttonConfirmationRequest :
                ActionbarUtility actionUtility = new ActionbarUtility();
                actionUtility.startIntentById(R.id.action_confirmation, getActivity());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFinishedReceiver);
    }
}
