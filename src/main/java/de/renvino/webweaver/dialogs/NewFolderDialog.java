/*
 * Shows a form for a new folder's name and description, and passes the filled StorageEntry to
 * newFolderDialogInterface when the user confirms. The caller assigns the listener, or onAttach
 * takes it from the host activity when the activity implements the interface. onCreateDialog
 * builds the AlertDialog around the inflated form each time the fragment needs a dialog.
 */
package de.renvino.webweaver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.interfaces.NewFolderDialogInterface;

public class NewFolderDialog extends DialogFragment {

    private StorageEntry newFolderData;
    private View newFolderDialogView;

    public NewFolderDialogInterface newFolderDialogInterface = null;

    public NewFolderDialog() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A dialog recreated with its activity (e.g. on rotation) lost the field; the activity
        // that shows it is the one it reports to.
        if (newFolderDialogInterface == null && activity instanceof NewFolderDialogInterface) {
            newFolderDialogInterface = (NewFolderDialogInterface) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Each dialog starts from a fresh entry, which replaces any entry given earlier through
        // setNewFolderData.
        newFolderData = new StorageEntry();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        newFolderDialogView = inflater.inflate(R.layout.new_folder_dialog_data_storage, null, false);
        builder.setView(newFolderDialogView);

        builder.setTitle(R.string.dialog_new_folder)
                .setPositiveButton(R.string.dialog_new_folder_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The field values are read when the create button is pressed. An empty
                        // field yields an empty name or description.
                        EditText editTextName = newFolderDialogView.findViewById(R.id.new_folder_dialog_folder_name_editText);
                        EditText editTextDescription = newFolderDialogView.findViewById(R.id.new_folder_dialog_folder_description_editText);

                        newFolderData.setName(editTextName.getText().toString());
                        newFolderData.setDescription(editTextDescription.getText().toString());

                        newFolderDialogInterface.newFolderCreate(newFolderData);

                    }
                })
                .setNegativeButton(R.string.ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener() {
                    // No work is needed here, because an AlertDialog button closes the dialog by
                    // itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        return builder.create();
    }

    public void setNewFolderData(StorageEntry entry) {
        this.newFolderData = entry;
    }

}
