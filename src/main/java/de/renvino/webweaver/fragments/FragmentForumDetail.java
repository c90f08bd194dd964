/*
 * Edits a forum entry before it is submitted. The fragment holds a Forum object, which is new by
 * default or supplied through setEntry. Text watchers and the icon radio buttons write into it as
 * the user types or taps, and onResume copies its values back into the fields. The six icon
 * choices are split across two RadioGroups, indices 0–2 and 3–5, and onCheckedChanged keeps only
 * one of them checked. The attach button starts an UploadHelper whose callbacks add files to the
 * entry and redraw the file list. Submitting passes the entry to the calling FragmentForumList, or
 * closes the fragment if both title and text are empty.
 */
package de.renvino.webweaver.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.renvino.webweaver.ForumActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.interfaces.UploadHelperInterface;
import de.renvino.webweaver.utility.UploadHelper;
import de.renvino.webweaver.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class FragmentForumDetail extends Fragment implements RadioGroup.OnCheckedChangeListener, UploadHelperInterface, CompoundButton.OnCheckedChangeListener {

    private static final String DEBUG_TAG = "FragmentForumDetail";
    /**
     * Set in onCreateView and later handed to the UploadHelper as the receiver of its upload
     * callbacks.
     */
    private FragmentForumDetail mThis;
    private View        mView;

    // --- For editLayout

    private EditText    editTitle, editText;
    private Button      buttonSubmit;
    /**
     * Non-null only while onCheckedChanged is clearing the other group, which makes it a guard
     * against the nested listener call that the clearing causes.
     */
    private RadioGroup  radioGroup1, radioGroup2, radioSwitcher = null;
    private CheckBox    checkInform;

    /**
     * Replaced by setEntry; whatever object is held here is edited in place and is what saveEntry
     * submits.
     */
    private Forum       entry = new Forum();
    private Forum       parentEntry;

    private TextView       textAttachment;
    private UploadHelper   uploadHelper;

    /**
     * Needed by the attach button, which reads its group's login, and by saveEntry.
     * setCallingFragment should therefore run before the user can press either of them.
     */
    private FragmentForumList callingFragment;

    private LinearLayout    fileListLayout;

    /**
     * Filled in icon order, so list position i holds the button that getCheckId returns for icon
     * i.
     */
    ArrayList<RadioButton>  radioButtonList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        mThis = this;

        mView = inflater.inflate(R.layout.fragment_forum_detail, container, false);

        // Consume touches so they don't reach views below this fragment
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        radioGroup1 = (RadioGroup) mView.findViewById(R.id.fragment_forum_detail_radiogroup);
        radioGroup2 = (RadioGroup) mView.findViewById(R.id.fragment_forum_detail_radiogroup2);
        radioGroup1.setOnCheckedChangeListener(this);
        radioGroup2.setOnCheckedChangeListener(this);

        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio1));
        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio2));
        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio3));
        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio4));
        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio5));
        radioButtonList.add((RadioButton) mView.findViewById(R.id.fragment_forum_detail_radio6));

        for (int i = 0; i < radioButtonList.size(); i++) {
            radioButtonList.get(i).setOnCheckedChangeListener(this);
        }

        editTitle = (EditText) mView.findViewById(R.id.fragment_forum_title_edit);
        editTitle.addTextChangedListener(new EditTextWatcher(editTitle));
        editText = (EditText) mView.findViewById(R.id.fragment_forum_text_edit);
        editText.addTextChangedListener(new EditTextWatcher(editText));
        checkInform = (CheckBox) mView.findViewById(R.id.fragment_forum_detail_notify);
        buttonSubmit = (Button) mView.findViewById(R.id.fragment_forum_detail_button);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
            }
        });

        fileListLayout = (LinearLayout) mView.findViewById(R.id.fragment_forum_detail_filelist);

        textAttachment = (TextView) mView.findViewById(R.id.fragment_forum_detail_attach);
        Utility.setLeftMenuButton(textAttachment);
        textAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumActivity callingActivity = (ForumActivity) getActivity();

                // A fresh helper is made on every tap and registered with the activity, so later
                // callbacks refer to the most recent one through uploadHelper.
                uploadHelper = new UploadHelper(callingActivity);
                uploadHelper.setRelatedObject("forum");
                uploadHelper.setGroupLogin(FragmentForumDetail.this.callingFragment.getGroup().getLogin());
                uploadHelper.uploadHelperInterface = mThis;

                callingActivity.setUploadHelper(uploadHelper);
                uploadHelper.start();
            }
        });

        if (this.callingFragment != null) {
            // Hides the attach option when the group's forum quota has nothing free. The check
            // runs only if the calling fragment was set before the view was created.
            if (this.callingFragment.getGroup().getForumQuota().getFree() == 0) {
                textAttachment.setVisibility(View.GONE);
            }
        }

        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The setText calls fire the text watchers, which write the same text back into the entry,
        // so the entry stays unchanged.
        selectIcon(entry.getIcon());
        editTitle.setText(entry.getTitle());
        editText.setText(entry.getText());
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard using the text field's window token before the fragment leaves
        // the screen.
        if (editText != null) {
            Activity targetActivity = getActivity();
            InputMethodManager inputMethodManager = (InputMethodManager) targetActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }

        super.onPause();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (radioSwitcher != null) return;
        // Clearing a group with check(-1) reports -1 to this listener, and that must not change
        // the icon.
        if (checkedId == -1) return;

        radioSwitcher = group;

        // For example, tapping the fifth button in the second group stores icon 4 and clears the
        // first group. The nested callback from that clearing returns at the radioSwitcher guard.
        entry.setIcon(getIndexForId(checkedId));

        if (group.equals(radioGroup1)) {
            radioGroup2.check(-1);
        } else {
            radioGroup1.check(-1);
        }

        radioSwitcher = null;
    }

    /**
     * Rebuilds the whole list from the entry's files on every call, so repeated calls do not
     * duplicate rows.
     */
    public void updateFileList() {
        fileListLayout.removeAllViews();

        for (int i = 0; i < entry.getApiFiles().size(); i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(entry.getApiFiles().get(i).getName());
            // Opaque blue in ARGB form.
            textView.setTextColor(0xFF0000FF);
            textView.setPadding(5, 5, 5, 5);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            fileListLayout.addView(textView);
        }
    }

    /**
     * A field that holds only spaces still counts as having text, because only emptiness is
     * tested.
     */
    private boolean hasText(EditText editText) {
        if (editText.getText() == null) return false;

        return !editText.getText().toString().isEmpty();
    }

    public void saveEntry() {
        // The entry is dropped only when both fields are empty. A title "Hi" with an empty text is
        // still submitted.
        if (!hasText(editTitle) && !hasText(editText)) {
            ForumActivity targetActivity = (ForumActivity) getActivity();
            targetActivity.removeFragment();
        } else {
            // The notify flag is read from the checkbox only at submit time, unlike title and
            // text, which are copied on every edit.
            entry.setNotifyMe(checkInform.isChecked());
            callingFragment.addEntry(entry);
        }
    }

    public void selectIcon(int icon) {
        Log.d(DEBUG_TAG, "icon: " + icon);

        // Icons 3 to 5 belong to the second group and 0 to 2 to the first. Values outside 0–5 fall
        // into the first group, and getCheckId returns 0 for them.
        if (icon >= 3) {
            radioGroup2.check(getCheckId(icon));
        } else {
            radioGroup1.check(getCheckId(icon));
        }
    }

    /**
     * One class serves both edit fields and tells them apart by the view id passed to its
     * constructor.
     */
    private class EditTextWatcher implements TextWatcher {

        private View view;

        private EditTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            Log.d(DEBUG_TAG, "afterTextChanged");
            String text = editable.toString();
            // Any other view id leaves the entry untouched.
            switch (view.getId()) {
                case R.id.fragment_forum_title_edit:
                    if (entry != null) {
                        entry.setTitle(text);
                    }
                    break;
                case R.id.fragment_forum_text_edit:
                    if (entry != null) {
                        entry.setText(text);
                    }
                    break;
            }
        }
    }

    public Forum getEntry() {
        return entry;
    }

    public void setEntry(Forum entry) {
        this.entry = entry;
    }

    public Forum getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(Forum parentEntry) {
        this.parentEntry = parentEntry;
    }

    public FragmentForumList getCallingFragment() {
        return callingFragment;
    }

    public void setCallingFragment(FragmentForumList callingFragment) {
        this.callingFragment = callingFragment;
    }

    @Override
    public void uploadHelperAborted() {
        Log.d(DEBUG_TAG, "upload aborted");
    }

    @Override
    public void uploadHelperFileUploaded(File file, Uri originalUri, boolean wasStreamUpload) {
        Log.d(DEBUG_TAG, "upload " + file.getAbsolutePath());
        entry.getApiFiles().add(uploadHelper.getSendFile());
        updateFileList();
    }

    @Override
    public void uploadHelperFileFailed(File file) {
        // A null file is ignored entirely, with no toast and no redraw.
        if (file != null) {
            Log.d(DEBUG_TAG, "upload failed " + file.getAbsolutePath());
            Toast.makeText(getActivity(), getString(R.string.message_upload_failed), Toast.LENGTH_LONG).show();
            updateFileList();
        }
    }

    @Override
    public void uploadHelperExportIdReceived(ApiFile apiFile) {
        Log.d(DEBUG_TAG, "export ID received");
        entry.getApiFiles().add(apiFile);
        updateFileList();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecked events are skipped because the button that becomes checked fires its own
        // event, and that event does the recoloring.
        if (!isChecked) return;

        for (int i = 0; i < radioButtonList.size(); i++) {
            if (buttonView != radioButtonList.get(i)) {
                // Recolors every other button, including those in the other group, so only one
                // icon looks selected across both groups.
                Utility.setLeftRadioButton(radioButtonList.get(i), R.color.colorPrimary);
            }
        }

        if (isChecked) {
            Utility.setLeftRadioButton(buttonView, R.color.white);
        }
    }

    /**
     * Maps an icon index 0–5 to its radio button id, and returns 0 for any other index.
     */
    public int getCheckId(int iconIdx) {
        switch (iconIdx) {
            case 0:
                return R.id.fragment_forum_detail_radio1;
            case 1:
                return R.id.fragment_forum_detail_radio2;
            case 2:
                return R.id.fragment_forum_detail_radio3;
            case 3:
                return R.id.fragment_forum_detail_radio4;
            case 4:
                return R.id.fragment_forum_detail_radio5;
            case 5:
                return R.id.fragment_forum_detail_radio6;
            default:
                break;
        }

        return 0;
    }

    /**
     * Reverse of getCheckId. An unknown id yields 0, the same as the first icon.
     */
    public int getIndexForId(int checkId) {
        switch (checkId) {
            case R.id.fragment_forum_detail_radio1:
                return 0;
            case R.id.fragment_forum_detail_radio2:
                return 1;
            case R.id.fragment_forum_detail_radio3:
                return 2;
            case R.id.fragment_forum_detail_radio4:
                return 3;
            case R.id.fragment_forum_detail_radio5:
                return 4;
            case R.id.fragment_forum_detail_radio6:
                return 5;
        }

        return 0;
    }
}
