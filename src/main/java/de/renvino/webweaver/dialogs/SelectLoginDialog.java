/*
 * Lets the user pick one of the stored logins to fill the login screen, or remove stored logins.
 * onCreateDialog lists the stored logins. A tap makes that login current and writes its user name
 * without domain and its token into the host activity's login and password fields. The neutral
 * button opens a second list built by showDeletePicker, where a tap removes that login by user
 * name and confirms with a toast. With no stored logins, only a title and a cancel button are
 * shown.
 */
package de.renvino.webweaver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import de.renvino.webweaver.R;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class SelectLoginDialog extends DialogFragment {

    public static final String SAVED_LOGINS_WEBWEAVER = "WebWeaver_Logins";

    private SavedData savedData;

    /**
     * Kept from onAttach so that showDeletePicker can build its dialog and toast from this
     * activity.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        savedData = new SavedData(mActivity);
    }

    public SelectLoginDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The list is read once here, and the tap handler indexes this same list, so row which is
        // logins.get(which).
        final List<LoginStore.UserLogin> logins = LoginStore.getInstance(getActivity()).getStoredLogins();

        if(logins.size() > 0) {

            ArrayAdapter<LoginStore.UserLogin> adapter = new ArrayAdapter<LoginStore.UserLogin>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, logins);

            builder.setTitle(Translator.getOptionalTranslation("login_choose_login_button", getString(R.string.LOGINVIEW_SELECTLOGINBUTTON)))
                    .setNeutralButton(Translator.getOptionalTranslation("login_edit", getString(R.string.activity_login_edit_logins)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the delete list as a separate dialog. Pressing this button
                            // also closes the current dialog.
                            showDeletePicker();
                        }
                    })
                    .setNegativeButton(Translator.getOptionalTranslation("alert_cancel", getString(R.string.ALERT_VIEW_CANCEL)), null)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginStore.getInstance(getActivity()).setCurrentLogin(logins.get(which));
                            // The host activity must contain both login fields, because they are
                            // looked up in its view hierarchy.
                            EditText editTextLogin = (EditText) getActivity().findViewById(R.id.activityLogin_textLogin);
                            EditText editTextPassword = (EditText) getActivity().findViewById(R.id.activityLogin_textPassword);
                            editTextLogin.setText(Utility.getLoginWithoutDomain(logins.get(which).username));
                            // The stored token, not a typed password, goes into the password
                            // field.
                            editTextPassword.setText(logins.get(which).token);
                        }
                    });

        } else {
            builder.setTitle(Translator.getOptionalTranslation("login_no_saved_logins", getString(R.string.dialog_login_list_empty)))
                    .setNegativeButton(Translator.getOptionalTranslation("alert_cancel", getString(R.string.ALERT_VIEW_CANCEL)), null);
        }

        return builder.create();
    }

    public void showDeletePicker() {

        // setup the alert builder
        final List<LoginStore.UserLogin> logins = LoginStore.getInstance(getActivity()).getStoredLogins();
        ArrayAdapter<LoginStore.UserLogin> adapter = new ArrayAdapter<LoginStore.UserLogin>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, logins);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(Translator.getOptionalTranslation("login_delete",getString(R.string.activity_login_edit_login_title)))

                // add negative button
                .setNegativeButton(R.string.ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removes the login with this row's user name, then shows a long
                        // confirmation toast. Tapping an item also closes the list dialog.
                        LoginStore.getInstance(getActivity()).removeLogin(logins.get(which).username);

                        Context context = mActivity;
                        CharSequence text = Translator.getOptionalTranslation("login_deleted", context.getString(R.string.activity_login_edit_login_confirmation));
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                    }
                });

        // create and show the alert dialog
        builder.show();
    }
}
