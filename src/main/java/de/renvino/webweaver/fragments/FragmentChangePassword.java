/*
 * Shows a change-password form with old, new and repeated new password fields. On save, it checks
 * that the two new entries match and that the new one has at least 8 characters. If either check
 * fails it shows a translated error. Otherwise it shows the activity spinner and starts a
 * change-password request with the current login string and both passwords.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

public class FragmentChangePassword extends MasterFragment implements View.OnClickListener {

    TextInputLayout labelOldPass, labelNewPass, labelNewPassRepeat;
    EditText editOldPass, editNewPass, editNewPassRepeat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is inherited from MasterFragment and is what translateTextView and the returned
        // view rely on.
        mView = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Views
        labelOldPass = (TextInputLayout) mView.findViewById(R.id.editOldPassWrapper);
        labelNewPass = (TextInputLayout) mView.findViewById(R.id.editNewPassWrapper);
        labelNewPassRepeat = (TextInputLayout) mView.findViewById(R.id.editNewPassRepeatWrapper);
        editOldPass = (EditText) mView.findViewById(R.id.editOldPass);
        editNewPass = (EditText) mView.findViewById(R.id.editNewPass);
        editNewPassRepeat = (EditText) mView.findViewById(R.id.editNewPassRepeat);

        mView.findViewById(R.id.buttonSave).setOnClickListener(this);

        return mView;
    }

    /**
     * The hint for the new password also carries the required-length text, so users see the
     * 8-character rule before submitting.
     */
    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.textChangePassword, "settings_change_password");
        translateTextView(R.id.buttonSave, "button_save");

        labelOldPass.setHint(Translator.getTranslation("settings_old_password"));
        labelNewPass.setHint(Translator.getTranslation("settings_new_password") + " " + Translator.getTranslation("settings_password_required_length"));
        labelNewPassRepeat.setHint(Translator.getTranslation("settings_new_password_repeat"));
    }

    /**
     * The match check runs before the length check. For example, "abc" against "abd" gives the
     * repeat error, while "abcdefg" typed twice (7 characters) gives the length error. The old
     * password is sent without any local check.
     */
    public void submitForm() {
        if (!editNewPass.getText().toString().equals(editNewPassRepeat.getText().toString())) {
            ((MasterActivity)getActivity()).showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_password_repeat_wrong"));
            return;
        }
        if (editNewPass.getText().toString().length() < 8) {
            ((MasterActivity)getActivity()).showMessage(Translator.getTranslation("password_length_error_title"), Translator.getTranslation("password_lengt_error_message"));
            return;
        }

        ((MasterActivity)getActivity()).showSpinner();
        // The spinner is shown first so the user sees progress while the request started on the
        // activity runs.
        UserRequest.changePasswordRequest(LoginStore.getCurrentLoginString(), editOldPass.getText().toString(), editNewPass.getText().toString()).start(getActivity());
    }

    /**
     * Only the save button is registered with this listener, but the id check keeps other views
     * from submitting.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonSave) {
            submitForm();
        }
    }
}
