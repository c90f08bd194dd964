/*
 * Lists, views, creates, edits and deletes notes through NotesRequest calls whose results come
 * back as broadcast intents. The list fragment is added once in onCreate. openEntry places a
 * detail fragment over it on the back stack and sets selectedNote, which decides whether the menu
 * shows refresh and new or only delete. Each request shows the spinner and onAnyApiResult hides
 * it. onApiSuccess loads the list for a fetch and refetches after any add, change or delete, which
 * also drops the detail view and the selection.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.renvino.webweaver.api.model.Note;
import de.renvino.webweaver.api.requests.NotesRequest;
import de.renvino.webweaver.fragments.FragmentNotesDetail;
import de.renvino.webweaver.fragments.FragmentNotesList;

import java.util.ArrayList;

public class NotesActivity extends MasterActivity  {


    // FRAGMENTS
    private FragmentNotesList fragmentNotesList;
    /**
     * Replaced by each openEntry; saveEntry reads the edited note from the detail that was opened
     * last.
     */
    private FragmentNotesDetail fragmentNotesDetail;

    /**
     * Null while the list is shown. It is set by openEntry, cleared by getEntries and Back, and
     * switches the menu between list and detail actions.
     */
    private Note selectedNote;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (closeActivityIfCourseletApp())
            return;

        setContentView(R.layout.activity_notes);

        updateBackActivity();

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        fragmentNotesList = new FragmentNotesList();

        getFragmentManager().beginTransaction().add(R.id.frameContent, fragmentNotesList).commit();

       // Fetches the notes right away; the list fragment is filled when ACTION_GET_NOTE_ENTRIES
       // arrives.
       getEntries();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.actionbar_design, menu);
        toolbarTitle.setText(R.string.notes);

        MenuItem refresh = menu.findItem(R.id.action_refresh);
        MenuItem edit = menu.findItem(R.id.action_new);
        edit.setIcon(R.drawable.add);
        MenuItem delete = menu.findItem(R.id.action_delete);

        // With no note selected the refresh and new actions appear; with one selected only delete
        // is shown.
        if (selectedNote == null) {
            refresh.setVisible(true);
            edit.setVisible(true);
            delete.setVisible(false);
        }
        else {
            refresh.setVisible(false);
            edit.setVisible(false);
            delete.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {

        // A back stack entry means a detail view is open, so Back closes it and rebuilds the menu
        // for the list. Otherwise it goes to FunctionOverviewActivity and finishes this one.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            selectedNote = null;
            invalidateOptionsMenu();
        }
        else {
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            Intent i = new Intent(this, FunctionOverviewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }


    // REST API

    public void getEntries() {
        showSpinner();
        // Clearing the selection and popping an open detail before the request means the list is
        // what is visible when the results come in.
        selectedNote = null;
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            invalidateOptionsMenu();
        }
        NotesRequest.getEntriesRequest().start(this);
    }

    public void openEntry(Note note) {

        this.selectedNote = note;

        fragmentNotesDetail = new FragmentNotesDetail();
        fragmentNotesDetail.loadNote(note);
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragmentNotesDetail).addToBackStack(null).commit();
    }

    public void newEntry() {
        openEntry(new Note());
    }

    public void deleteEntry() {

        // A note whose server id equals the empty string has no server copy to delete, so only an
        // information dialog appears; otherwise deletion waits for confirmation.
        if (selectedNote == null || "".equals(selectedNote.getServerId())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_notes_alert_delete_noentry))
                    .setNeutralButton(getString(R.string.activity_notes_alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        } })
                    .show();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_notes_alert_delete_title))
                    .setMessage(getString(R.string.activity_notes_alert_delete_message))
                    .setPositiveButton(getString(R.string.activity_notes_alert_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Deletes the selectedNote current at the time of the click, which is
                            // the note whose detail is open.
                            deleteEntry(selectedNote);
                        }
                    })
                    .setNeutralButton(getString(R.string.activity_notes_alert_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        } })
                    .show();
        }
    }

    public void deleteEntry(Note note) {
        showSpinner();
        NotesRequest.deleteEntryRequest(note).start(this);
    }

    /**
     * Hides the keyboard first. With no changes nothing is sent and the spinner stays hidden. An
     * empty server id sends an add request, and any other id sends a set request.
     */
    public void saveEntry() {
        fragmentNotesDetail.closeKeyboard();
        if (fragmentNotesDetail.hasChanges()) {
            showSpinner();
            if ("".equals(fragmentNotesDetail.getNote().getServerId())) {
                NotesRequest.addEntryRequest(fragmentNotesDetail.getNote()).start(this);
            }
            else {
                NotesRequest.setEntryRequest(fragmentNotesDetail.getNote()).start(this);
            }
        }
    }


    // ACTIONBAR ITEMS

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.action_new :
                newEntry();
                return true;

            case R.id.action_refresh :
                getEntries();
                return true;

            case R.id.action_delete :
                deleteEntry();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // API RESPONSE

    @Override
    protected IntentFilter getApiIntentFilter() {
        // Adds the four note actions to the parent's filter so their results reach onApiSuccess
        // and onAnyApiResult here.
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_GET_NOTE_ENTRIES");
        intentFilter.addAction("ACTION_SET_NOTE_ENTRY");
        intentFilter.addAction("ACTION_DELETE_NOTE_ENTRY");
        intentFilter.addAction("ACTION_ADD_NOTE_ENTRY");
        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        super.onApiSuccess(intent);
        // Read for every action but used only for the list fetch, where it is passed to the list
        // fragment as an untyped list.
        ArrayList response = intent.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");

        if ("ACTION_GET_NOTE_ENTRIES".equals(intent.getAction())) {
            fragmentNotesList.loadNotes(response);
        }
        else if ("ACTION_ADD_NOTE_ENTRY".equals(intent.getAction()) || "ACTION_SET_NOTE_ENTRY".equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.activity_notes_alert_save_confirm), Toast.LENGTH_SHORT).show();
            // Refetching after a save or delete also closes the detail view and clears the
            // selection through getEntries.
            getEntries();
        }
        else if ("ACTION_DELETE_NOTE_ENTRY".equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.activity_notes_alert_delete_confirm), Toast.LENGTH_SHORT).show();
            getEntries();
        }
    }

    @Override
    public void onApiFailed(Intent intent) {
        super.onApiFailed(intent);
    }

    @Override
    public void onAnyApiResult(Intent intent) {
        super.onAnyApiResult(intent);
        // Hides the spinner that each request shows, after the parent's handling has run.
        hideSpinner();
    }

    /**
     * Empty, so this screen performs no permission check.
     */
    @Override
    public void checkPermission() {

    }
}
