/*
 * Shows the board entries of the current user's board groups in a list, and lets users with board
 * write rights add an entry through an edit fragment laid over the list. Each request method shows
 * the spinner before it starts, and onAnyApiResult hides it when any registered result arrives.
 * Results come back as broadcast actions registered in getApiIntentFilter and are handled in
 * onApiSuccess, which also keeps the new-entry action in step with the user's write right. The
 * edit fragment is held in mFragment so that the back key and a successful add can close it.
 */
package de.renvino.webweaver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import de.renvino.webweaver.adapter.BoardAdapter;
import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.api.requests.BoardRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentMessagesEdit;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessagesActivity extends MasterActivity {

    public TextView mTitleTextView;
    private static final String DEBUG_TAG = "MessagesActivity";
    private MenuItem actionBarNewNote;
    private ListView boardListView;
    private FragmentMessagesEdit mFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base check returns true, onCreate stops here, before any layout is set or
        // request started.
        if (closeActivityIfCourseletApp()) {
            return;
        }

        setContentView(R.layout.activity_messages);
        updateBackActivity();

        boardListView = (ListView) findViewById(R.id.activity_messages_listview);

        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        // The first load starts right away; its result arrives later as ACTION_GET_BOARD_ENTRIES.
        getEntries();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(DEBUG_TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.actionbar_design, menu);

        //Title der Activity
        toolbarTitle.setText(R.string.TITLE_MESSAGES);
        menu.findItem(R.id.action_refresh).setVisible(true);

        // Kept in a field so onApiSuccess can toggle it after each result.
        actionBarNewNote = menu.findItem(R.id.action_new);
        actionBarNewNote.setIcon(R.drawable.add);
        actionBarNewNote.setVisible(true);

        // Users without board write rights get no new-entry action, so they cannot open the edit
        // fragment from the menu.
        if (!LoginStore.getInstance(MessagesActivity.this).getCurrentUser().isWritableInBoard()) {
            actionBarNewNote.setVisible(false);
        }

        // The toolbar title supplies the window token later used to hide the soft keyboard.
        mTitleTextView = toolbarTitle;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // With the editor open, back only closes it and the keyboard. Otherwise it starts the
        // function overview in a new task and finishes this activity.
        if (mFragment != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_out, R.animator.slide_out)
                    .remove(mFragment)
                    .commit();
            mFragment = null;

            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleTextView.getWindowToken(), 0);

        } else {
            Intent intent = new Intent(MessagesActivity.this, FunctionOverviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
        }
    }

    public void reloadPushed() {

        this.showSpinner();

        // The reload result arrives as ACTION_RELOAD, and onApiSuccess then fetches the entries
        // again.
        UserRequest request = UserRequest.reloadRequest();
        request.start(this);
    }

    public void getEntries() {

        this.showSpinner();

        // Asks for entries of every group of the current user that has the board function.
        BoardRequest request = BoardRequest.getEntriesRequest(LoginStore.getInstance(MessagesActivity.this).getCurrentUser().getGroupListByFunction("board"));
        request.start(this);
    }

    public void saveEntry(Board entry) {

        this.showSpinner();

        // A successful add comes back as ACTION_ADD_BOARD_ENTRY, which reloads the list and closes
        // the editor.
        BoardRequest request = BoardRequest.addEntryRequest(entry);
        request.start(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:
                reloadPushed();
                return true;
            case R.id.action_new:

                // The null check keeps a second tap from stacking another editor on top of the
                // first.
                if (mFragment == null) {
                    mFragment = new FragmentMessagesEdit();
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                            .add(R.id.activity_messages_frame, mFragment, getString(R.string.activity_messages_fragment_name))
                            .commit();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void checkPermission() {

    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_GET_BOARD_ENTRIES");
        intentFilter.addAction("ACTION_ADD_BOARD_ENTRY");
        intentFilter.addAction("ACTION_SET_BOARD_ENTRY");
        intentFilter.addAction("ACTION_DELETE_BOARD_ENTRY");
        intentFilter.addAction("ACTION_RELOAD");

        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        super.onApiSuccess(intent);

        // Rechecked on every success, so the action follows the current user's state after a
        // reload.
        if (!LoginStore.getInstance(MessagesActivity.this).getCurrentUser().isWritableInBoard()) {
            actionBarNewNote.setVisible(false);
        } else {
            actionBarNewNote.setVisible(true);
        }

        if ("ACTION_GET_BOARD_ENTRIES".equals(intent.getAction())) {
            ArrayList<Board> entries = intent.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");
            // Sorted before display so the newest entries come first.
            Collections.sort(entries, new BoardComparator());

            // A new adapter replaces the whole list on each load.
            boardListView.setAdapter(new BoardAdapter(this, entries));

        } else if ("ACTION_ADD_BOARD_ENTRY".equals(intent.getAction())) {
            // After a successful add the list is fetched again, the editor removed and the
            // keyboard hidden. The set and delete actions reach only the base handler and the
            // write-right update here.
            this.getEntries();
            if (mFragment != null) {
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.slide_out, R.animator.slide_out)
                        .remove(mFragment)
                        .commit();
                mFragment = null;
            }
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleTextView.getWindowToken(), 0);
        } else if ("ACTION_RELOAD".equals(intent.getAction())) {
            this.getEntries();
        }
    }

    @Override
    public void onAnyApiResult(Intent intent) {
        super.onAnyApiResult(intent);
        // Runs for every registered result, so the spinner shown by any request is hidden whether
        // it succeeded or not.
        this.hideSpinner();
    }

    public class BoardComparator implements Comparator<Board> {

        @Override
        public int compare(Board o1, Board o2) {
            // Arguments are reversed for descending order: sort timestamps 5 and 9 give
            // 9.compareTo(5) > 0, so the entry with 9 sorts first.
            return o2.getSortTimestamp().compareTo(o1.getSortTimestamp());
        }
    }
}
