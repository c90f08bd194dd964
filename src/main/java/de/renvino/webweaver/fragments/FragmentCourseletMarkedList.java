/*
 * Shows a sticky-header list of courselets fed by CourseletMarkedSectionAdapter, plus a footer
 * label that is visible only when the database holds completed results for the current user whose
 * login starts with "pool". Row clicks from the list and from the adapter's own callback both go
 * through openPosition, which marks the result read and asks CourseletMarkedSectionAdapter's host
 * CourseletMasterActivity to open the courselet. A swipe refresh and the BROADCAST_DELETE_FINISHED
 * local broadcast both redraw the list and recheck the footer label. The receiver is registered in
 * onCreateView and unregistered in onDestroy.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletMarkedSectionAdapter;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentCourseletMarkedList extends MasterFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    StickyListHeadersListView   stickyList;
    CourseletMarkedSectionAdapter markedAdapter;
    TextView            textFinished;
    View                mView;
    SwipeRefreshLayout  swipeRefreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_courselet_markedlist, container, false);

        stickyList = mView.findViewById(R.id.courseList);
        textFinished = mView.findViewById(R.id.labelStatusActualAssigned);
        textFinished.setOnClickListener(this);

        // The bottom layout is taken out of its inflated parent and re-added as a list footer so
        // it scrolls with the list; a view that still has a parent cannot be added elsewhere.
        LinearLayout layout = mView.findViewById(R.id.layoutBottom);
        ((ViewManager)layout.getParent()).removeView(layout);
        // A list footer needs AbsListView.LayoutParams, so the LinearLayout params it was inflated
        // with are replaced.
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        stickyList.addFooterView(layout);

        // Paired with the unregister call in onDestroy; FragmentCourseletResults defines the
        // action string.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteFinishedReceiver, new IntentFilter(FragmentCourseletResults.BROADCAST_DELETE_FINISHED));

        markedAdapter = new CourseletMarkedSectionAdapter(getActivity());
        markedAdapter.setItemClickInterface(new CourseletItemClickInterface() {
            @Override
            public void onItemClick(int position) {
                openPosition(position);
            }
        });
        stickyList.setAdapter(markedAdapter);
        stickyList.setOnItemClickListener(this);

        swipeRefreshLayout = mView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is stopped as soon as syncProgress returns, and the list
                // and footer label are then redrawn from the data stored at that point.
                CourseletLoader.getInstance(getActivity()).syncProgress();
                swipeRefreshLayout.setRefreshing(false);
                markedAdapter.notifyDataSetChanged();
                updateFinishedStatus();
            }

        });

        updateFinishedStatus();

        return  mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFinishedReceiver);

    }

    /**
     * Hides the activity spinner and redraws after a deletion broadcast; the null check skips the
     * redraw if the adapter has not been created yet.
     */
    BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MasterActivity)getActivity()).hideSpinner();
            if(markedAdapter != null) {
                markedAdapter.notifyDataSetChanged();
                updateFinishedStatus();
            }
        }
    };

    public void updateFinishedStatus() {
        // Counts completed results of the current user whose login begins with "pool"; any count
        // above zero shows the label, and zero hides it with GONE so it takes no space in the
        // footer.
        long count = DataSource.getCount(CourseletResult.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login LIKE 'pool%' AND completed = 1" );
        if(count > 0) {
            textFinished.setVisibility(View.VISIBLE);
        } else {
            textFinished.setVisibility(View.GONE);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openPosition(position);
    }

    /**
     * Shared by the list's item click and the adapter's click callback. Positions at or past the
     * end of the course list, such as the footer row, are ignored, as are courselets with a null
     * or empty id.
     */
    private void openPosition(int position) {
        if(position < markedAdapter.getCourses().size()) {
            Courselet courselet = markedAdapter.getCourses().get(position);
            if(courselet != null && courselet.getId()!=null && !courselet.getId().equals("")) {
                CourseletResult courseletResult = CourseletResult.findByCourseletIdAndLogin(courselet.getLogin(), courselet.getId());
                // The unread flag is cleared and saved before the redraw, so the adapter shows the
                // entry as read when the user comes back.
                courseletResult.setUnread(0);
                courseletResult.save();
                markedAdapter.notifyDataSetChanged();
                ((CourseletMasterActivity)getActivity()).openCourselet(courselet.getId(), null);
            }
        }
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        markedAdapter.notifyDataSetChanged();

        textFinished.setText(Translator.getTranslation("status_assigned_finished_label"));
    }

    /**
     * Only textFinished registers this listener, so any click here means the finished label.
     * FragmentCourseletFinished is added on top of frameContent rather than replacing this
     * fragment, and the back-stack entry lets Back return to this list.
     */
    @Override
    public void onClick(View v) {
        ((MasterActivity) getActivity()).setToolbarTitle(Translator.getTranslation("status_assigned_finished_label"));

        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, new FragmentCourseletFinished(), "Results")
                .addToBackStack(null)
                .commit();
    }
}
