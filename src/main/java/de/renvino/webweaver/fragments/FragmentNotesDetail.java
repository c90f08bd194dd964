/*
 * Shows one note for reading and editing: a title field, a body field, a read-only copy of the
 * body and the note's modified or created date. loadNote stores the note, copies its title and
 * text into backupNote for hasChanges, and fills the views only if they already exist; otherwise
 * onCreateView calls it again once they do. Focus on either field, or a tap on the edit image or
 * the read-only text, switches to edit mode, and the save button hands the save to
 * NotesActivity.saveEntry and returns to view mode. Two text watchers write each edit straight
 * into the held Note.
 */
package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.NotesActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiDate;
import de.renvino.webweaver.api.model.Note;

import java.text.DateFormat;
import java.util.Date;

public class FragmentNotesDetail extends Fragment implements View.OnFocusChangeListener, View.OnClickListener {
    private View rootView;
    private EditText editNote;
    private EditText editTitle;
    private TextView textDate;
    private Note note;
    /**
     * Holds the title and text as they were at load time; hasChanges compares the live note
     * against it.
     */
    private Note backupNote;
    private Button saveButton;
    /**
     * The title field's own background, kept so activateEdit can put it back after resetBackground
     * removes it.
     */
    private Drawable editBackground;
    private ImageView imageEdit;
    private TextView textDetail;
    /**
     * True only while loadNote fills the fields, so the text watchers don't copy that programmatic
     * text back into the note.
     */
    private boolean updating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_notes_detail, container, false);
        // Consume touches so they don't reach views below this fragment
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setHasOptionsMenu(true);

        editTitle = (EditText) rootView.findViewById(R.id.activity_notes_title_edit);
        editNote = (EditText) rootView.findViewById(R.id.activity_notes_detail_edit);

        textDate = (TextView) rootView.findViewById(R.id.activity_notes_date_text);
        saveButton = (Button) rootView.findViewById(R.id.activity_notes_detail_button);
        imageEdit = (ImageView) rootView.findViewById(R.id.image_edit);
        textDetail = (TextView) rootView.findViewById(R.id.text_detail);
        // The title background must be captured before resetBackground clears it, or activateEdit
        // would restore null.
        saveButton.setVisibility(View.GONE);
        editBackground = editTitle.getBackground();

        resetBackground();

        editNote.setOnFocusChangeListener(this);
        editTitle.setOnFocusChangeListener(this);

        editNote.addTextChangedListener(new EditTextWatcher(editNote));
        editTitle.addTextChangedListener(new EditTextWatcher(editTitle));


        saveButton.setOnClickListener(this);
        imageEdit.setOnClickListener(this);
        textDetail.setOnClickListener(this);

        // loadNote may have run before the views existed and stopped after storing the note, so
        // the views are filled here.
        if (note != null) {
            loadNote(note);
        }

        return rootView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus starts editing; losing focus does not leave edit mode, the save
        // button does that.
        if (hasFocus) {
            activateEdit();
        }
    }

    public void activateEdit() {
        // Below API level 16 only setBackgroundDrawable is available; from Jelly Bean on
        // setBackground is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            editTitle.setBackgroundDrawable(editBackground);
        } else {
            editTitle.setBackground(editBackground);
        }

        textDetail.setVisibility(View.GONE);
        editNote.setBackgroundResource(R.drawable.textarea_background);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * View mode: both fields lose their backgrounds and the read-only text is refreshed from the
     * current body text.
     */
    public void resetBackground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            editTitle.setBackgroundDrawable(null);
            editNote.setBackgroundDrawable(null);
        } else {
            editTitle.setBackground(null);
            editNote.setBackground(null);
        }

        textDetail.setVisibility(View.VISIBLE);
        textDetail.setText(editNote.getText().toString());
    }

    @Override
    public void onClick(View view) {

        // Any other click, from the edit image or the read-only text, falls through to start
        // editing the body.
        if(view.getId() == R.id.activity_notes_detail_button) {

            ((NotesActivity) getActivity()).saveEntry();
            // Moving focus to the dummy layout takes it off both fields, so a later tap on them
            // fires onFocusChange again.
            LinearLayout dummy = (LinearLayout) rootView.findViewById(R.id.dummy);
            dummy.requestFocus();
            resetBackground();
            saveButton.setVisibility(View.GONE);
            return;
        }

        editNote.requestFocus();
        // Places the cursor after the last character of the body.
        editNote.setSelection(editNote.getText().toString().length());
        // The keyboard is requested 200 ms after focus, letting the focus change settle first.
        editNote.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editNote, 0);
                }
            }
        }, 200);

        activateEdit();
    }

    public void loadNote(Note note) {
        // A null argument gives a new empty Note, so later calls can use this.note without a null
        // check.
        if (note == null) {
            this.note = new Note();
        } else {
            this.note = note;
        }

        backupNote = new Note();
        backupNote.setText(this.note.getText());
        backupNote.setTitle(this.note.getTitle());

        // Views are not inflated yet; onCreateView will call this again with the stored note.
        if(editTitle == null) {
            return;
        }

        updating = true;
        editTitle.setText(this.note.getTitle());
        editNote.setText(this.note.getText());
        updating = false;

        textDetail.setText(this.note.getText());
        editTitle.clearFocus();
        editNote.clearFocus();
        saveButton.setVisibility(View.GONE);
        resetBackground();

        // A note without a title is treated as new, so the title field gets focus and edit mode
        // starts at once.
        if (this.note.getTitle() == null || this.note.getTitle().isEmpty()) {
            editTitle.requestFocus();
            activateEdit();
        }

        // The modified date wins; the created date is used only when no modified date is set.
        ApiDate date = this.note.getModified();

        if (date == null) {
            date = this.note.getCreated();
        }

        if (date != null) {
            DateFormat formatter = DateFormat.getDateTimeInstance();
            // The stored value is multiplied by 1000 because Date takes milliseconds, so 1000
            // becomes 1,000,000 ms.
            textDate.setText(formatter.format(new Date(date.getDate() * 1000)));
        }

        editNote.setVisibility(View.VISIBLE);
        imageEdit.setVisibility(View.VISIBLE);
    }

    public Note getNote() {
        return note;
    }

    /**
     * Returns false before any note is loaded; otherwise true when the text or title differs from
     * the backup taken at load.
     */
    public Boolean hasChanges() {
        if (note == null || backupNote == null) {
            return false;
        }

        if (!note.getText().equals(backupNote.getText()) ||
                !note.getTitle().equals(backupNote.getTitle())) {
            return true;
        }

        return false;
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The title field's window token serves to hide the keyboard for the whole fragment
            // window.
            imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
        }
    }

    /**
     * The id of the watched view decides whether an edit goes to the note's text or its title.
     */
    private class EditTextWatcher implements TextWatcher {
        private View view;

        private EditTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            if (updating) {
                return;
            }

            String text = editable.toString();
            switch (view.getId()) {
                case R.id.activity_notes_detail_edit:
                    if (note != null) {
                        note.setText(text);
                    }
                    break;
                case R.id.activity_notes_title_edit:
                    if (note != null) {
                        note.setTitle(text);
                    }
                    break;
            }
        }
    }
}
