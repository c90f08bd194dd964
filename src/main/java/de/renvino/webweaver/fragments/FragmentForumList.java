/*
 * Lists a group's forum entries, either the top-level entries or the replies to one parent entry,
 * and handles replying, quoting, deleting and downloading attached files. onCreateView builds the
 * list, putting the parent in row 0, and calls loadEntries, which starts a ForumRequest. Results
 * come back as local broadcasts that mApiReceiver handles while it is registered through
 * becomesVisible(true). Tapping a reply pushes a new instance of this fragment with that reply as
 * its parent, so each level of a thread is one back-stack entry. setParent and setGroup must be
 * called before the view is created, because onCreateView reads both.
 */
package de.renvino.webweaver.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.ForumActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.ForumEntriesAdapter;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiDate;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.requests.ForumRequest;
import de.renvino.webweaver.datastorage.DownloadFile;
import de.renvino.webweaver.interfaces.DownloadFileInterface;

import java.util.ArrayList;
import java.util.List;

public class FragmentForumList extends Fragment implements View.OnClickListener, DownloadFileInterface {

    private static final String DEBUG_TAG = "FragmentForumList";
    private View mView;
    private ListView forumListView = null;
    private List<Forum> forumList;  // forum entries to display
    private ForumEntriesAdapter forumAdapter; // the forum entry adapter
    private Group group; // current group
    private Forum parentEntry; // entry whose replies are listed, null on top level
    /**
     * Detail fragment most recently opened by startEntry; it is given this fragment as its caller.
     */
    FragmentForumDetail mDetailFragment;
    /**
     * One listener shared by the list view and the adapter, so both use the same navigation and
     * the same row-0 guard.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        mView = inflater.inflate(R.layout.fragment_forumlist, container, false);

        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // implement onTouch to prevent fragments being below it clickable
                return true;
            }
        });

        // set option menu, so icon can show up in title
        setHasOptionsMenu(true);

        // group is null if setGroup was not called before the view was built; the title then keeps
        // its layout text.
        if (group != null) {
            TextView title = (TextView)mView.findViewById(R.id.fragment_forum_title);
            title.setText(group.getName());
        }

        // Prepare list
        forumList = new ArrayList<>();
        forumList.clear();

        // The parent goes first, so replies start at position 1; onItemClick and updateEntries
        // both rely on this layout.
        if (parentEntry != null) {
            Log.d(DEBUG_TAG, "parent has id " + parentEntry.getServerId());
            forumList.add(parentEntry);
        }

        forumAdapter = new ForumEntriesAdapter(this, forumList);

        if (parentEntry != null) {
            // Set only when row 0 holds the parent entry.
            forumAdapter.firstSelected = true;
        }


        forumListView = (ListView)mView.findViewById(R.id.fragment_forum_listview);
        forumListView.setAdapter(forumAdapter);

        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the parent entry is shown first and isn't clickable
                if (parentEntry != null) {
                    if (position == 0) {
                        return;
                    }
                }

                Log.d(DEBUG_TAG, "onItemClick");

                // setParent and setGroup run before the transaction commits, so the new fragment's
                // onCreateView already sees them. position indexes forumList directly, which
                // matches because the parent, if any, is at index 0.
                FragmentForumList newFragment = new FragmentForumList();
                ((ForumActivity)getActivity()).addFragment(newFragment);
                newFragment.setParent(forumList.get(position));
                newFragment.setGroup(group);
                // add rather than replace keeps this fragment underneath; the new view consumes
                // touches so rows below stay unclickable, and Back pops it off.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                        .add(R.id.activity_forum_frame, newFragment, getString(R.string.activity_forum_fragment_name))
                        .addToBackStack(null)
                        .commit();
            }
        };

        forumListView.setOnItemClickListener(onItemClickListener);
        forumAdapter.onItemClickListener = onItemClickListener;

        // load entries from server
        loadEntries();

        return mView;
    }

    /**
     * Registers mApiReceiver for the four forum actions when visible and unregisters it when
     * hidden. Unregistering is skipped once the fragment has no activity, since
     * LocalBroadcastManager needs a context.
     */
    public void becomesVisible(boolean visible) {
        // listen for api results only while visible
        if (visible == true) {
            IntentFilter filter = new IntentFilter("ACTION_GET_FORUM_ENTRIES");
            filter.addAction("ACTION_ADD_FORUM_ENTRY");
            filter.addAction("ACTION_DELETE_FORUM_ENTRY");
            filter.addAction("ACTION_EXPORT_SESSION_FILE_FORUM");

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mApiReceiver, filter);
        }
        else {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mApiReceiver);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ensures a destroyed fragment no longer receives request results.
        becomesVisible(false);
        super.onDestroy();
    }

    /**
     * Shows the spinner and requests the children of parentEntry, or those of id "0" on the top
     * level. onAnyResult hides the spinner again.
     */
    public void loadEntries() {
        ((MasterActivity) getActivity()).showSpinner();

        String id = "0";
        if (parentEntry != null) {
            id = parentEntry.getServerId();
        }
        ForumRequest.getEntriesRequest(group, id).start(getActivity());
    }

    /**
     * A successful save arrives as ACTION_ADD_FORUM_ENTRY, which shows a toast and removes the top
     * fragment.
     */
    public void addEntry(Forum newEntry) {
        ((ForumActivity) getActivity()).showSpinner();
        ForumRequest.addEntryRequest(newEntry, group).start(getActivity());

    }

    public Forum getParent() {
        return parentEntry;
    }

    public void setParent(Forum parent) {
        parentEntry = parent;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
    public Group getGroup() { return group;}

    @Override
    public void onClick(View view) {
        // Buttons are told apart by tags: the actions key holds "comment", "zitat" or "delete",
        // while the files key holds the ApiFile to fetch.
        if (view.getTag(R.id.button_forum_actions) != null) {

            String tag = view.getTag(R.id.button_forum_actions).toString();

            if (tag.equals("comment")) {

                // On the top level the new entry stays blank. Below a parent it is a reply with a
                // prefixed title, for example "Hello" becomes "Re: Hello".
                Forum newForumEntry = new Forum();
                if (parentEntry != null) {
                    newForumEntry.setParentId(parentEntry.getServerId());
                    newForumEntry.setTitle("Re: " + parentEntry.getTitle());
                    newForumEntry.setIcon(3);
                }

                startEntry(newForumEntry);
            }

            else if (tag.equals("zitat")) {
                Forum newForumEntry = new Forum();

                if (parentEntry != null) {
                    newForumEntry.setParentId(parentEntry.getServerId());
                    newForumEntry.setTitle("Re: " + parentEntry.getTitle());

                    // The quote starts with the author's login line and prefixes every text line
                    // with ">". For example, login "x" and text "a\nb" give ">{{x}}\n>a\n>b\n".
                    // Trailing empty lines are dropped by split.
                    String quote = ">{{" + parentEntry.getModified().getUser().getLogin() + "}}\n";
                    String[] split = parentEntry.getText().split("\n");
                    for (int i=0; i<split.length; i++) {
                        String subLine = split[i];
                        quote += ">" + subLine + "\n";
                    }
                    newForumEntry.setText(quote);
                    newForumEntry.setIcon(3);
                }

                startEntry(newForumEntry);
            }

            else if (tag.equals("delete")) {
                // The delete target is parentEntry, the entry shown at the top of this level, not
                // a row.
                confirmDelete();
            }
        }
        else if (view.getTag(R.id.button_forum_files) != null) {
            ApiFile sessionFile = (ApiFile) view.getTag(R.id.button_forum_files);
            downloadFile(sessionFile);

        }
    }

    /**
     * A null entry is replaced by a blank one linked to parentEntry, if there is one. The detail
     * fragment is stacked above this one in the same frame.
     */
    public void startEntry(Forum newEntry) {
        // start a detail fragment for adding a new message

        mDetailFragment = new FragmentForumDetail();
        mDetailFragment.setParentEntry(parentEntry);
        mDetailFragment.setCallingFragment(this);

        if (newEntry == null) {
            newEntry = new Forum();
            if (parentEntry != null) {
                newEntry.setParentId(parentEntry.getServerId());
            }
        }

        mDetailFragment.setEntry (newEntry);
        ((ForumActivity) getActivity()).addFragment(mDetailFragment);

        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.activity_forum_frame, mDetailFragment, getString(R.string.activity_forum_fragment_name))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Only the positive button calls deleteEntry; cancel just closes the dialog.
     */
    public void confirmDelete() {
        /* user pressed delete, allow to cancel */

        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
        builder.setTitle(getString(R.string.activity_forum_delete_confirm_title))
                .setMessage(getString(R.string.activity_forum_delete_confirm_text))
                .setPositiveButton(getString(R.string.activity_notes_alert_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        deleteEntry();
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void deleteEntry() {
        // On success the receiver removes the top fragment.
        ForumRequest.deleteEntryRequest(parentEntry, group).start(getActivity());
    }

    /**
     * Rebuilds the list as parent first, then the server entries, and refreshes the parent's child
     * count and most recent child from the new data.
     */
    public void updateEntries(List<Forum> newList) {
        forumList.clear();

        if (parentEntry != null) {
            forumList.add(parentEntry);
        }

        if (newList != null && !newList.isEmpty()) {
            if (parentEntry != null) {
                // calculate child count
                int childCount = newList.size();
                // Starts from the first reply's modification date and takes any later recent-child
                // date from replies that have children.
                ApiDate recentChild = newList.get(0).getModified();
                for (Forum entry : newList) {
                    childCount += entry.getChildCount();
                    if (entry.getChildCount() > 0) {
                        ApiDate thisRecentChild = entry.getRecentChild();
                        if (thisRecentChild.getDate() > recentChild.getDate()) {
                            recentChild = thisRecentChild;
                        }
                    }
                }
                if (recentChild != null) {
                    parentEntry.setRecentChild(recentChild);
                }

                parentEntry.setChildCount(childCount);
            }

            forumList.addAll(newList);
        }
        else {
            // test for parent to clear attributes
            if (parentEntry != null) {
                parentEntry.setRecentChild(null);
                parentEntry.setChildCount(0);
            }
        }

        // This can only happen on the top level, since a parent always occupies one row.
        if (forumList.size()==0) {
            Toast.makeText(getActivity(), R.string.forum_no_messages, Toast.LENGTH_LONG).show();
        }
        forumAdapter.setList(forumList);
        forumAdapter.notifyDataSetChanged();
    }

    /**
     * Two steps: an export request first, whose result (ACTION_EXPORT_SESSION_FILE_FORUM) carries
     * the ApiFile that performDownloadFile then fetches.
     */
    public void downloadFile(ApiFile sessionFile) {
        String id = "0";
        if (parentEntry != null) {
            id = parentEntry.getServerId();
        }

        ForumRequest.exportSessionFileRequest(sessionFile, id, group).start(getActivity());
    }

    public void performDownloadFile(ApiFile sessionFile) {
        DownloadFile downloadFile = new DownloadFile((ForumActivity) getActivity());
        // This fragment gets the completion callback, which hides the spinner shown here.
        downloadFile.downloadFileInterface = this;
        downloadFile.setFileName(sessionFile.getName());
        ((MasterActivity)getActivity()).showSpinner(true);
        downloadFile.downloadFileAndOpen(getActivity(), sessionFile.getDownloadUrl());
    }

    @Override
    public void downloadFileInterfaceDownloadCompleted() {
        ((MasterActivity)getActivity()).hideSpinner();
    }

    /**
     * Dispatches API results by action. onFailed does nothing, and onAnyResult hides the spinner
     * for every result.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent intent) {
            if ("ACTION_GET_FORUM_ENTRIES".equals(intent.getAction())) {
                // The server entries become the list content; a null extra is handled in
                // updateEntries as an empty result.
                ArrayList<Forum> parcelData = intent.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");
                updateEntries(parcelData);
            }
            else if ("ACTION_DELETE_FORUM_ENTRY".equals(intent.getAction())) {
                // Pops the top fragment through the activity after a delete.
                Toast.makeText(getActivity(), getString(R.string.activity_forum_detail_entry_deleted), Toast.LENGTH_SHORT).show();
                ((ForumActivity) getActivity()).removeFragment();
            }
            else if ("ACTION_ADD_FORUM_ENTRY".equals(intent.getAction())) {
                Toast.makeText(getActivity(), getString(R.string.activity_forum_detail_entry_saved), Toast.LENGTH_SHORT).show();
                ((ForumActivity) getActivity()).removeFragment();
            }
            else if ("ACTION_EXPORT_SESSION_FILE_FORUM".equals(intent.getAction())) {
                ApiFile sessionFile = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
                performDownloadFile(sessionFile);
            }
        }

        @Override
        public void onFailed(Intent intent) {

        }

        @Override
        public void onAnyResult(Intent intent) {
            // A result can arrive after the fragment is detached, when getActivity() returns null.
            if (getActivity() != null) {
                ((MasterActivity) getActivity()).hideSpinner();
            }
        }
    };
}
