/*
 * Lets the user change the name and description of a StorageEntry and hands the changed entry to a
 * listener. The caller configures an AlertDialog.Builder through setTitle, setView, setContent and
 * the button setters, and show then builds and shows a separate AlertDialog. setView must come
 * before setContent and before a positive click, because both look up the two text fields in that
 * view.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.interfaces.EditDialogInterface;

public class EditDialog extends Dialog {

    private AlertDialog.Builder editDataDialogBuilder;
    private View editDialogView;
    private StorageEntry editData;
    private Dialog editDataDialog;

    public EditDialogInterface editDialogInterface = null;

    public EditDialog(Context context) {
        super(context);
        editDataDialogBuilder = new AlertDialog.Builder(context);
    }

    public void setTitle(String title) {
        editDataDialogBuilder.setTitle(title);
    }

    public void setView(View editView) {
        this.editDialogView = editView;
        editDataDialogBuilder.setView(editView);
    }

    /**
     * Keeps a reference to the given entry, which the positive button later edits in place, and
     * copies the entry's name and description into the fields.
     */
    public void setContent(StorageEntry editData) {
        this.editData = editData;

        EditText editTextName = editDialogView.findViewById(R.id.new_folder_dialog_folder_name_editText);
        EditText editTextDescription = editDialogView.findViewById(R.id.new_folder_dialog_folder_description_editText);

        editTextName.setText(this.editData.getName());
        editTextDescription.setText(this.editData.getDescription());
    }

    public void setPositiveButton(String positiveBtnText) {
        editDataDialogBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The fields are read at click time, so whatever the user typed replaces the
                // values loaded by setContent. The entry object from setContent is changed
                // directly and then passed to editDialogInterface.
                EditText editTextName = editDialogView.findViewById(R.id.new_folder_dialog_folder_name_editText);
                EditText editTextDescription = editDialogView.findViewById(R.id.new_folder_dialog_folder_description_editText);

                editData.setName(editTextName.getText().toString());
                editData.setDescription(editTextDescription.getText().toString());

                editDialogInterface.editDialogInterfaceSetFileOrFolder(editData);
            }
        });
    }

    public void setNegativeButton(String negativeBtnText) {
        editDataDialogBuilder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void show() {
        // The dialog is built from the builder only here, so every setter must be called before
        // show. Builder changes made after this point do not reach the dialog already shown.
        editDataDialog = editDataDialogBuilder.create();
        editDataDialog.show();
    }

    /**
     * editDataDialog is assigned only by show, so dismiss needs show to have run first.
     */
    public void dismiss() {
        editDataDialog.dismiss();
    }

}
