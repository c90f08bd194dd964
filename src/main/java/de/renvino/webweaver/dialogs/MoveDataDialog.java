/*
 * Lets the user browse the groups that have the "files" function, and their folder trees, to pick
 * where a source entry goes. The positive button picks the opened folder, and tapping a file picks
 * that file. Tapping a group or folder registers a local broadcast receiver and starts an entries
 * request. The receiver pushes the returned listing onto entryList, switches the list from groups
 * to entries and extends the breadcrumb bar. Breadcrumb taps pop listings and opened folders back
 * to the chosen level. Callers set the flag, title and content before show, and updateButtons and
 * dismiss need the dialog that show creates.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.DatastorageEntryAdapter;
import de.renvino.webweaver.adapter.DatastorageGroupsAdapter;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.datastorage.BreadCrumpButtonList;
import de.renvino.webweaver.interfaces.BreadCrumpButtonInterface;
import de.renvino.webweaver.interfaces.MoveDataDialogInterface;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class MoveDataDialog extends Dialog implements BreadCrumpButtonInterface {

    private Context context;
    private AlertDialog.Builder moveToDialogBuilder;
    private AlertDialog moveToDialog;
    private ListView listView;

    private Boolean isMoveDialog = true;
    private TextView titleView;

    private StorageEntry moveSource;
    private StorageEntry selectedFolder;
    /**
     * Folders opened below the selected group, in order. Together with the group name they form
     * the target path.
     */
    private List<StorageEntry> selectedFolderList = new ArrayList<>();
    private StorageEntry moveTarget;
    private BreadCrumpButtonList navBtnList;
    /**
     * One listing per level opened so far. Index 0 is the group's root, and each later index holds
     * the contents of the next opened folder. Breadcrumb taps trim this list.
     */
    private List<List<StorageEntry>> entryList = new ArrayList<>();
    private List<Group> groupList;
    private Group selectedGroup;

    private DatastorageEntryAdapter entryAdapter;
    private DatastorageGroupsAdapter groupsAdapter;

    public MoveDataDialogInterface moveDataDialogInterface = null;

    public MoveDataDialog(Context context) {
        super(context);

        this.context = context;

        // The dialog reuses the data storage screen's layout. Its toolbar is hidden because the
        // dialog supplies its own title view.
        View rootView = LayoutInflater.from(context).inflate(R.layout.activity_data_storage, null, false);

        View toolbar = rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        moveToDialogBuilder = new AlertDialog.Builder(context);

        navBtnList = new BreadCrumpButtonList(context, rootView.findViewById(R.id.activityDataStorage_LinearLayout));
        navBtnList.breadCrumpButtonListInterface = this;

        listView = rootView.findViewById(R.id.activityDataStorage_listFolder);

        entryAdapter = new DatastorageEntryAdapter(context, null);
        // Only groups of the current user that have the "files" function are offered, and the list
        // starts on this group view.
        groupList = LoginStore.getInstance(context).getCurrentUser().getGroupListByFunction("files");
        groupsAdapter = new DatastorageGroupsAdapter(context, groupList);
        listView.setAdapter(groupsAdapter);

        moveToDialogBuilder.setView(rootView);

        changeTitleView();

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mApiReceiver);
            }
        });
    }

    /**
     * Installs a custom TextView as the builder's title. setTitle later writes into this same
     * view, so the view must exist before setTitle is called.
     */
    public void changeTitleView() {
        titleView = new TextView(context);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorToolbarTitle));
        titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        int padding = (int)Utility.pxFromDp(context, 10);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setLayoutParams(layoutParams);
        moveToDialogBuilder.setCustomTitle(titleView);
    }

    /**
     * Must be set before setTitle, which reads this flag to decide whether to append the move
     * hint.
     */
    public void setIsMoveDialog(Boolean isMoveDialog) {
        this.isMoveDialog = isMoveDialog;
    }

    public void setArguments(StorageEntry moveSource) {
        this.moveSource = moveSource;
    }

    /**
     * Resets the breadcrumb bar and installs the tap handling. The adapter currently on the list
     * decides what a tap means.
     */
    public void setContent() {

        navBtnList.clearList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A file tapped in a folder listing is a final target. The source, that file and
                // the group's login go to the listener at once, and the dialog closes without a
                // request.
                if(listView.getAdapter().equals(entryAdapter) && entryAdapter.getItem(position).isFile()) {
                    moveDataDialogInterface.moveDataDialogInterfaceMoveData(moveSource, entryAdapter.getItem(position), selectedGroup.getLogin());
                    dismiss();
                } else {

                    // The receiver is registered before each request, and onAnyResult unregisters
                    // it when a response is handled.
                    registerReceiver();

                    if (listView.getAdapter().equals(groupsAdapter)) {
                        // Choosing a group starts a new path at its root. The new entry carries
                        // only the group name, and the opened-folder list is emptied.
                        selectedGroup = groupList.get(position);
                        selectedFolder = new StorageEntry(selectedGroup.getName());
                        selectedFolderList.clear();
                    } else {
                        StorageEntry selectedEntry = entryAdapter.getItem(position);
                        if(selectedEntry.isFile()){
                            return;
                        } else {
                            selectedFolder = selectedEntry;
                            selectedFolderList.add(selectedEntry);
                        }
                    }

                    // Lists the chosen folder, or the group's root, under the group's login. The
                    // answer arrives through mApiReceiver.
                    DatastorageRequest.getEntriesRequest(selectedGroup.getLogin(), selectedFolder.getServerId())
                            .from(this)
                            .start(context);

                }
            }
        });

    }

    public void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mApiReceiver, new IntentFilter("ACTION_DATASTORAGE_GET_ENTRIES"));
    }

    public void setPositiveButton(String positiveBtnText) {

        moveToDialogBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds a display path from the group name and each opened folder. For example,
                // group "Team" with folders "Docs" then "Reports" gives "Team/Docs/Reports". The
                // target takes the server id of the last opened folder, or of the group root
                // entry.
                moveTarget = new StorageEntry();

                StringBuilder targetName = new StringBuilder();

                targetName.append(selectedGroup.getName());

                for(int i = 0; i < selectedFolderList.size(); i++) {
                    targetName.append("/").append(selectedFolderList.get(i).getName());
                }

                moveTarget.setName(targetName.toString());
                moveTarget.setServerId(selectedFolder.getServerId());
                moveDataDialogInterface.moveDataDialogInterfaceMoveData(moveSource, moveTarget, selectedGroup.getLogin());
                moveToDialog.dismiss();
            }
        });

    }

    public void setNegativeButton(String negativeBtnText) {

        moveToDialogBuilder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToDialog.dismiss();
            }
        });

    }

    public void show() {
        moveToDialog = moveToDialogBuilder.create();
        // Buttons exist only once the dialog is shown, so the positive button can be disabled only
        // after show. It stays disabled until updateButtons finds a breadcrumb.
        moveToDialog.getWindow().setGravity(Gravity.TOP);
        moveToDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        moveToDialog.show();
        moveToDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    public void dismiss() {
        moveToDialog.dismiss();
    }

    public void setTitle(String title) {

        // For a move, the localized hint text is appended after the given title.
        if(this.isMoveDialog) {
            titleView.setText(title + " " + context.getString(R.string.activity_datastorage_move_info));
        } else {
            titleView.setText(title);
        }

    }

    public void updateButtons() {
        // The positive button becomes usable once the breadcrumb bar holds an entry, which happens
        // after a group listing has loaded.
        if(navBtnList.getEntryList().size() > 0) {
            moveToDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } else {
            moveToDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

    }

    @Override
    public void breadCrumpButtonClicked(int position) {

        // Clicking the breadcrumb of the level already shown changes nothing. Example: with three
        // listings (root, A, B), a click on position 1 keeps only the root listing, empties the
        // opened folders and targets the group root. Position 0 drops every listing.
        if (entryList.size() != position) {

            for (int i = entryList.size() - 1; i >= position; i--) {
                entryList.remove(i);
            }

            // The folders opened below the chosen level are dropped too, so the target is that
            // level: its last opened folder, or the group's root.
            for (int i = selectedFolderList.size() - 1; i >= Math.max(position - 1, 0); i--) {
                selectedFolderList.remove(i);
            }
            selectedFolder = selectedFolderList.isEmpty() ? new StorageEntry(selectedGroup.getName()) : selectedFolderList.get(selectedFolderList.size() - 1);

            if (position > 0) {

                // Shows the listing of the chosen level, which is now the last one kept in
                // entryList.
                entryAdapter.setList(entryList.get(position - 1));
                entryAdapter.notifyDataSetChanged();

            } else {

                // Position 0 means the group list, since all entry listings were removed above.
                listView.setAdapter(groupsAdapter);
                groupsAdapter.notifyDataSetChanged();

                invalidateOptionsMenu();
            }

            if(position > 0) {
                navBtnList.updateNavigation(position, navBtnList.getEntryList().get(position));
            }

        }
    }

    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onFailed(Intent response) {

        }

        @Override
        public void onSuccess(Intent response) {

            // Only entries responses are handled, and a null list leaves the view unchanged.
            if ("ACTION_DATASTORAGE_GET_ENTRIES".equals(response.getAction())) {

                ArrayList<StorageEntry> list = response.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");

                if (list != null) {

                    entryAdapter.setGroup(selectedGroup);

                    // Each successful response adds one level, so entryList.size() is the
                    // breadcrumb position of the listing just shown.
                    entryList.add(list);

                    entryAdapter.setList(list);

                    // The first listing after a group tap replaces the group list and gets a
                    // breadcrumb named after the group. Deeper listings get a breadcrumb for the
                    // folder that was opened.
                    if (listView.getAdapter().equals(groupsAdapter)) {

                        listView.setAdapter(entryAdapter);

                        StorageEntry entry = new StorageEntry(selectedGroup.getName());

                        navBtnList.updateNavigation(entryList.size(), entry);

                    } else {
                        navBtnList.updateNavigation(entryList.size(), selectedFolder);
                    }

                    entryAdapter.notifyDataSetChanged();
                    updateButtons();

                }
            }
        }

        @Override
        public void onAnyResult(Intent response) {

            // Unregisters once a response reaches this receiver, matching the registration made
            // before each request.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

        }
    };

}
