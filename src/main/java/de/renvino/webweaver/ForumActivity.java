/*
 * Shows the current user's forum groups in a list and stacks a FragmentForumList on top for each
 * group the user opens. The fragments list mirrors the added fragments in order: openForum pushes,
 * removeFragment pops, and both re-evaluate which list is visible and whether the new-entry button
 * shows. Group quotas are requested at creation and after a reload, and onApiSuccess writes them
 * into groupList and redraws the adapter. A file pick is handed to whichever UploadHelper was last
 * registered through setUploadHelper.
 */
package de.renvino.webweaver;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.adapter.ForumGroupsAdapter;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.requests.ForumRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentForumList;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.UploadHelper;

import java.util.ArrayList;
import java.util.List;

public class ForumActivity extends MasterActivity {
    private static final String DEBUG_TAG = "ForumActivity";

    private MenuItem actionBarReload;
    private MenuItem actionBarNewEntry;

    public TextView mTitleTextView;

    /**
     * Replaced wholesale on reload; the adapter and the click handler both index this list, so
     * each replacement is also handed to the adapter.
     */
    List<Group> groupList = new ArrayList<Group>();
    private ListView forumListView;
    ForumGroupsAdapter forumGroupsAdapter;

    private UploadHelper uploadHelper;

    private Group selectedGroup = null;

    private Boolean shouldOpenDefault = false;

    /**
     * Ordered like the stack on screen: the last element is the top fragment, which newEntry,
     * updateBarButtons, removeFragment and reloadFragment all act on.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //if this is the courselet app. Stop running this.
        if (closeActivityIfCourseletApp()) return;

        setContentView(R.layout.activity_forum);

        updateBackActivity();

        forumListView = (ListView) findViewById(R.id.activity_forum_listview);

        // Only the user's groups with the "forum" function are listed, and tap positions map
        // straight onto this list.
        groupList = LoginStore.getInstance(this).getCurrentUser().getGroupListByFunction("forum");
        forumGroupsAdapter = new ForumGroupsAdapter(this, groupList);
        forumListView.setAdapter(forumGroupsAdapter);


        forumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(DEBUG_TAG, "onItemClick");
                openForum(groupList.get(position));
            }
        });

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // Started after the adapter exists, so the quota answer in onApiSuccess has an adapter to
        // refresh.
        ForumRequest.getQuotaRequest(groupList).start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful file pick is forwarded; if no helper has been registered, the result
        // is dropped.
        if (requestCode == UploadHelper.FILE_CHOSEN) {
            if (resultCode == RESULT_OK) {
                if (uploadHelper != null)
                    uploadHelper.startToSendFileWithIntent(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

        // The flag is cleared first, so the default forum is opened once per time it is set.
        if (shouldOpenDefault) {
            shouldOpenDefault = false;
            String login = new SavedData(this).getDefaultForum();
            // The loop does not stop at a match, so every group whose login equals the saved
            // default gets its own delayed open.
            for (final Group group : groupList) {
                if (group.getLogin().equals(login)) {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    openForum(group);
                                }
                            }, 500);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the topmost list as visible again when the activity returns to the foreground.
        updateFragmentVisibility();
    }

    public void openForum(Group group) {
        selectedGroup = group;
        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        FragmentForumList fragmentForumList = new FragmentForumList();
        // selectedGroup is already assigned, so updateBarButtons inside addFragment checks write
        // rights for the group being opened.
        addFragment(fragmentForumList);
        fragmentForumList.setGroup(group);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.activity_forum_frame, fragmentForumList, getString(R.string.activity_forum_fragment_name))
                .addToBackStack(null)
                .commit();
    }

    public void newEntry() {
        // getClass().equals matches only FragmentForumList itself, not subclasses; with no
        // fragment open, the button does nothing.
        if (fragments.size() > 0) {
            Fragment fmtVisible = fragments.get(fragments.size() - 1);
            if (fmtVisible.getClass().equals(FragmentForumList.class)) {
                ((FragmentForumList) fmtVisible).startEntry(null);
            }
        }
    }

    public void addFragment(Fragment fmt) {
        fragments.add(fmt);
        updateBarButtons();
        updateFragmentVisibility();
    }

    public void updateFragmentVisibility() {
        // Hides every list below the top one; the second loop then walks down from the top and
        // shows the first list it finds, so with [list A, list B, other C] A and B are hidden and
        // then B is shown again.
        for (int i = 0; i < (fragments.size() - 1); i++) {
            if (fragments.get(i) instanceof FragmentForumList) {
                ((FragmentForumList) fragments.get(i)).becomesVisible(false);
            }
        }
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof FragmentForumList) {
                ((FragmentForumList) fragments.get(i)).becomesVisible(true);
                // Setting i to 0 lets the following decrement end the loop after the first list
                // found.
                i = 0;
            }
        }
    }

    public void updateBarButtons() {
        Boolean show = false;
        // The button shows only when a forum is open, a group is selected, the user may write in
        // that group, and the top fragment is exactly a FragmentForumList.
        if ((fragments.size() != 0) && (selectedGroup != null)) {
            if (LoginStore.getInstance(this).getCurrentUser().isWritableInForum(selectedGroup)) {
                Fragment fmtVisible = fragments.get(fragments.size() - 1);
                if (fmtVisible.getClass().equals(FragmentForumList.class)) {
                    show = true;
                }
            }
        }
        // actionBarNewEntry is assigned in onCreateOptionsMenu, so this must only run after the
        // menu has been created.
        actionBarNewEntry.setVisible(show);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.actionbar_design, menu);
        toolbarTitle.setText(R.string.TITLE_FORUM);
        actionBarReload = menu.findItem(R.id.action_refresh);
        actionBarReload.setVisible(true);
        actionBarNewEntry = menu.findItem(R.id.action_new);
        actionBarNewEntry.setIcon(R.drawable.add);
        // Sets the new-entry button's visibility for the current fragment stack as soon as the
        // menu exists.
        updateBarButtons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void checkPermission() {

    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // Back first closes the top forum fragment; only when none is open does it leave for
        // FunctionOverviewActivity.
        if (removeFragment()) {
            return;
        }
        //Upper hierarchy level.
        Intent nextScreen = new Intent(this, FunctionOverviewActivity.class);
        // CLEAR_TOP brings an existing FunctionOverviewActivity forward and closes activities
        // above it in the task.
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextScreen);
        ForumActivity.this.finish();
    }

    public Boolean removeFragment() {
        // An empty stack returns false, which tells onBackPressed to leave the activity.
        if (!(fragments.size() > 0))
            return false;

        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_out, R.animator.slide_out);

        // A list added with addToBackStack is not destroyed by remove, so its receiver is
        // unregistered here.
        if (fragments.get(fragments.size() - 1) instanceof FragmentForumList)
            ((FragmentForumList) fragments.get(fragments.size() - 1)).becomesVisible(false);
        // The fragment is removed from the screen before it is dropped from the list, since both
        // steps address the same last index.
        transaction.remove(fragments.get(fragments.size() - 1)).commit();
        fragments.remove(fragments.size() - 1);
        updateBarButtons();
        // The list that is now on top reloads its entries before visibility is recomputed.
        if (fragments.size() > 0) {
            Fragment fmt = fragments.get(fragments.size() - 1);
            if (fmt.getClass().equals(FragmentForumList.class)) {
                ((FragmentForumList) fmt).loadEntries();
            }
        }
        updateFragmentVisibility();
        return true;
    }

    public void reloadFragment() {
        // Refresh reloads the top list; with no forum open it reloads the user data instead, and
        // the ACTION_RELOAD answer rebuilds the group list.
        if (fragments.size() > 0) {
            Fragment fmt = fragments.get(fragments.size() - 1);
            if (fmt.getClass().equals(FragmentForumList.class)) {
                ((FragmentForumList) fmt).loadEntries();
            }
        } else {
            showSpinner();
            UserRequest.reloadRequest().start(this);
        }
    }


    @Override
    protected IntentFilter getApiIntentFilter() {
        // Adds the forum actions to the inherited filter so their results reach onApiSuccess and
        // onAnyApiResult.
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_GET_FORUM_ENTRIES");
        intentFilter.addAction("ACTION_ADD_FORUM_ENTRY");
        intentFilter.addAction("ACTION_DELETE_FORUM_ENTRY");
        intentFilter.addAction("ACTION_GET_QUOTA_FORUM");
        intentFilter.addAction("ACTION_RELOAD");
        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        super.onApiSuccess(intent);
        if ("ACTION_GET_QUOTA_FORUM".equals(intent.getAction())) {
            // Responses come as a raw list of parcels, which Group.loadQuotaForGroups matches onto
            // the groups in groupList.
            ArrayList webserverResponses = intent.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");
            Group.loadQuotaForGroups(groupList, webserverResponses);
            forumGroupsAdapter.setList(groupList);
            forumGroupsAdapter.notifyDataSetChanged();
        } else if ("ACTION_ADD_FORUM_ENTRY".equals(intent.getAction())) {
        } else if ("ACTION_RELOAD".equals(intent.getAction())) {
            // The adapter shows the new list at once, since taps index it; the quota request below
            // fills in its quotas.
            groupList = LoginStore.getInstance(this).getCurrentUser().getGroupListByFunction("forum");
            forumGroupsAdapter.setList(groupList);
            forumGroupsAdapter.notifyDataSetChanged();
            // The spinner covers the quota request and is hidden again in onAnyApiResult.
            showSpinner();
            ForumRequest.getQuotaRequest(groupList).start(this);
        }
    }

    @Override
    public void onAnyApiResult(Intent intent) {
        super.onAnyApiResult(intent);
        // Hides the spinner shown by reloadFragment or by the reload branch each time this
        // callback runs.
        hideSpinner();
    }

    public void setUploadHelper(UploadHelper uploadHelper) {
        // The registered helper receives the next FILE_CHOSEN result in onActivityResult; a later
        // call replaces it.
        this.uploadHelper = uploadHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_new:
                newEntry();
                return true;
            // Refresh either reloads the top forum list or, with none open, the user's group list.
            case R.id.action_refresh:
                reloadFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
