/*
 * Form for composing a new board message. Text watchers copy the title and text into a Board as
 * the user types, and the radio group maps colours to integers. A dialog picks the group from
 * those the current user may write to. Saving hands the Board to MessagesActivity.saveEntry, but
 * only once a group is chosen. The Board is created anew in every onCreateView, so rebuilding the
 * view discards earlier input.
 */
package de.renvino.webweaver.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import de.renvino.webweaver.MessagesActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.utility.LoginStore;

import java.util.List;

public class FragmentMessagesEdit extends Fragment {

    private static final String DEBUG_TAG = "FragmentMessagesEdit";

    private View rootView;
    private EditText editTitle, editText;
    private RadioGroup radioColor;
    private Button groupButton;

    /**
     * Holds everything the user entered; this exact object is passed to saveEntry.
     */
    private Board boardEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        boardEntry = new Board();

        rootView = inflater.inflate(R.layout.fragment_messages_edit, container, false);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // implement onTouch to prevent fragments being below it clickable
                return true;
            }
        });

        // add text watchers that copy the input into the board entry
        editText = (EditText)rootView.findViewById(R.id.fragment_messages_text_edittext);
        // Each watcher knows its own view and picks the Board field by that view's id.
        editText.addTextChangedListener(new EditTextWatcher(editText));

        editTitle = (EditText)rootView.findViewById(R.id.fragment_messages_title_edittext);
        editTitle.addTextChangedListener(new EditTextWatcher(editTitle));

        groupButton = (Button)rootView.findViewById(R.id.fragment_messages_group_button);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGroup();
            }
        });

        radioColor = (RadioGroup)rootView.findViewById(R.id.fragment_messages_color_radiogroup);
        radioColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Blue 0, green 1, red 2, yellow 3, white 4; any other id also gives 0.
                switch(checkedId) {
                    case R.id.radio_blue:
                        boardEntry.setColor(0);
                        break;
                    case R.id.radio_green:
                        boardEntry.setColor(1);
                        break;
                    case R.id.radio_red:
                        boardEntry.setColor(2);
                        break;
                    case R.id.radio_yellow:
                        boardEntry.setColor(3);
                        break;
                    case R.id.radio_white:
                        boardEntry.setColor(4);
                        break;
                    default:
                        boardEntry.setColor(0);
                        break;
                }
                Log.i("color changed", "color: " + boardEntry.getColor());
            }
        });

        Button saveButton = (Button)rootView.findViewById(R.id.fragment_messages_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBoardEntry();
            }
        });

        // set option menu, so icon can show up in title
        setHasOptionsMenu(true);

        return rootView;
    }

    private void selectGroup() {
        /* allow to select group, using the write permission */

        final List<Group> groups = LoginStore.getInstance(getActivity()).getCurrentUser().getGroupListByFunctionAndRight("board", "board_write");
        // values is built in the same order as groups, so the dialog index which selects the
        // matching Group. An empty list gives a dialog with only the cancel button.
        CharSequence[] values = new CharSequence[groups.size()];

        for (int i=0; i<groups.size(); i++) {
            values[i] = groups.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.activity_messages_hint_group));
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set group and update text of group button
                boardEntry.setGroup(groups.get(which));
                // The button then shows the chosen group, since the Board itself is not displayed.
                groupButton.setText(groups.get(which).getName());
            }
        })
        .setNegativeButton(getString(R.string.alert_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void saveBoardEntry() {
        // A group is the only required field; empty title or text pass. The error dialog offers
        // only cancel and keeps the form open.
        if (boardEntry.getGroup() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
            builder.setTitle(getString(R.string.activity_messages_save_error_group))
                            .setNegativeButton(getString(R.string.alert_cancel), null);

            AlertDialog dialog = builder.create();
            dialog.show();

            return;
        }

        MessagesActivity messagesActivity = (MessagesActivity) getActivity();
        // The host must be a MessagesActivity, or this cast throws.
        messagesActivity.saveEntry(boardEntry);
    }

    /**
     * One watcher class serves both text fields; only afterTextChanged does any work.
     */
    private class EditTextWatcher implements TextWatcher {

        private View view;

        private EditTextWatcher(View view) {
            this.view = view;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(DEBUG_TAG, "afterTextChanged");
            // The whole current text is copied on each change, so the Board always matches the
            // field, including after deletions.
            String newText = s.toString();

            switch (view.getId()) {
                case R.id.fragment_messages_title_edittext:
                    Log.d(DEBUG_TAG, "title");
                    if (boardEntry != null) {
                        boardEntry.setTitle(newText);
                    }
                    break;
                case R.id.fragment_messages_text_edittext:
                    Log.d(DEBUG_TAG, "detail");
                    if (boardEntry != null) {
                        boardEntry.setText(newText);
                    }
                    break;
                // Views with other ids are ignored.
                default:
            }
        }
    }
}
