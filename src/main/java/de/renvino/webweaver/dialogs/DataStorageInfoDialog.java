/*
 * Shows the details of one storage entry in an AlertDialog that this class builds itself, even
 * though it extends Dialog. setView, setTitle and setNegativeButton feed an AlertDialog.Builder,
 * show creates a new dialog from that builder, and dismiss closes it. setContent fills a layout
 * supplied by the caller: it reveals action buttons according to the current user's rights in the
 * group, hides table rows that do not apply to the entry, and stores the entry for getEntry.
 * Everything must be configured before show, because the builder is only read when show runs.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.interfaces.DataStorageInfoDialogInterface;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Utility;

public class DataStorageInfoDialog extends Dialog {

	public DataStorageInfoDialogInterface dataStorageInfoDialogInterface = null;

	private final AlertDialog.Builder infoDialogBuilder;

	/**
	 * A new dialog is created on each show call and dismiss uses it, so dismiss is only valid
	 * after show.
	 */
	private AlertDialog infoDialog;

	/**
	 * True only for the normal screen size; in that case setContent clears the text of the action
	 * buttons it reveals.
	 */
	private boolean is_normal_screen = false;

	private StorageEntry entry;

	public DataStorageInfoDialog( Context context )
	{
		super( context );

		// Check the screen size within the dialog context
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// The mask isolates the size bits of screenLayout, so small, large and xlarge screens all
		// leave this false.
		is_normal_screen = ( screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL );

		infoDialogBuilder = new AlertDialog.Builder( context );
	}

	public void setView( View view )
	{
		// Builder settings reach a visible dialog only through the next show call, which creates a
		// new dialog from the builder.
		infoDialogBuilder.setView( view );
	}

	public void setNegativeButton( String negativeButtonText )
	{
		// The empty listener still adds the button. AlertDialog closes itself when one of its
		// buttons is pressed.
		infoDialogBuilder.setNegativeButton( negativeButtonText, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// do nothing
			}
		} );
	}

	public void show() {
		infoDialog = infoDialogBuilder.create();
		infoDialog.show();
	}

	public void dismiss() {
		infoDialog.dismiss();
	}

	public void setTitle( String title ) {
		infoDialogBuilder.setTitle( title );
	}

	/**
	 * Fills the given view for one entry of a group and stores the entry. Rights come from the
	 * logged-in user in LoginStore. Each check receives the group login and a flag built from the
	 * entry: for reading, readable or owned; for deleting, writable and owned.
	 */
	public void setContent( View v, StorageEntry listEntrie, Group group )
	{
		entry = listEntrie;

		// get User
		User currentUser = LoginStore.getStaticInstance().getCurrentUser();

		// get rights
		boolean readable = currentUser.isReadable( group.getLogin(),
				listEntrie.isReadable() || listEntrie.isMine() );
		currentUser.isWritable( group.getLogin(),
				listEntrie.isWritable() );
		boolean deletable = currentUser.isDeletable( group.getLogin(),
				listEntrie.isWritable() && listEntrie.isMine() );

		// Buttons keep their layout state unless the group has a minimum right for files. Within
		// that case, open needs read, download and copy need read on a file, move needs delete on
		// a file, and edit and delete need delete. On normal screens each revealed button has its
		// text cleared.
		if (group.getMinimumRight( "files" ) != null)
		{
			if( readable )
			{
				Button open_button = (Button) v.findViewById( R.id.info_dialog_open_button );
				Utility.setTopMenuButton( open_button );
				open_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					open_button.setText( null );
			}

			if (readable && listEntrie.isFile()) {
				Button download_button = (Button) v.findViewById( R.id.info_dialog_download_button );
				Utility.setTopMenuButton( download_button );
				download_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					download_button.setText( null );
			}

			if( deletable && listEntrie.isFile() )
			{
				Button move_button = (Button) v.findViewById( R.id.info_dialog_move_button );
				Utility.setTopMenuButton( move_button );
				move_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					move_button.setText( null );
			}

			if( deletable )
			{
				Button edit_button = (Button) v.findViewById( R.id.info_dialog_edit_button );
				Utility.setTopMenuButton( edit_button );
				edit_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					edit_button.setText( null );
			}

			if( deletable )
			{
				Button del_button = (Button) v.findViewById( R.id.info_dialog_delete_button );
				Utility.setTopMenuButton( del_button );
				del_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					del_button.setText( null );
			}

			if( readable && listEntrie.isFile() )
			{
				Button copy_button = (Button) v.findViewById( R.id.info_dialog_copy_button );
				Utility.setTopMenuButton( copy_button );
				copy_button.setVisibility( View.VISIBLE );

				if( is_normal_screen )
					copy_button.setText( null );
			}
		}

		TextView datastorageInfoDialogFileDescription =
				(TextView) v.findViewById( R.id.info_dialog_item_description );

		if( listEntrie.getDescription() != null )
		{
			datastorageInfoDialogFileDescription.setText( listEntrie.getDescription() );
		}


		TextView datastorageInfoDialogFileSize =
				(TextView) v.findViewById( R.id.info_dialog_item_size );

		// The size row appears only when size and type are both known and the type string contains
		// file. Otherwise the whole row is hidden.
		if( listEntrie.getSize() != null && listEntrie.getType() != null
				&& listEntrie.getType().contains( "file" ))
		{
			datastorageInfoDialogFileSize.setText( FileUtility.getSizeOf( listEntrie.getSize() ));
		}
		else
		{
			TableRow sizetable = (TableRow) v.findViewById(
					R.id.info_dialog_tableRow_file_size );

			sizetable.setVisibility( View.GONE );
		}

		TextView datastorageInfoDialogFileType =
				(TextView) v.findViewById( R.id.info_dialog_item_file_type );

		// Folders show the group login and hide the creator row. Any other entry shows the
		// creator's login, so getCreated and its user must be non-null for it.
		if( listEntrie.isFolder() )
		{
			datastorageInfoDialogFileType.setText( R.string.file_type_folder );

			TextView groupLogin = (TextView) v.findViewById( R.id.info_dialog_item_group_login );
			groupLogin.setText( group.getLogin() );

			TableRow userTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_file_user_login );

			userTableRow.setVisibility( View.GONE );
		}
		else
		{
			datastorageInfoDialogFileType.setText( R.string.file_type_file );

			TextView userLogin = (TextView) v.findViewById( R.id.info_dialog_item_user_login );
			userLogin.setText( listEntrie.getCreated().getUser().getLogin() );

			TableRow groupTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_file_group_login );

			groupTableRow.setVisibility( View.GONE );
		}

		// Creation date and creator name apply to files only. For other entries the heading and
		// both rows are hidden.
		if( listEntrie.isFile() )
		{
			TextView dateCreated =
					(TextView) v.findViewById( R.id.info_dialog_item_date_created );
			String createdDate = Utility.changeFormatOfDate(
					listEntrie.getCreated().getDate() );
			dateCreated.setText( createdDate );

			TextView loginCreated =
					(TextView) v.findViewById( R.id.info_dialog_item_login_created );
			loginCreated.setText( listEntrie.getCreated().getUser().getName() );
		}
		else
		{
			TableRow dateCreateHeaderTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_headline_created );

			dateCreateHeaderTableRow.setVisibility( View.GONE );

			TableRow dateCreatedTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_file_date_created );

			dateCreatedTableRow.setVisibility( View.GONE );

			TableRow loginCreatedTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_login_created );

			loginCreatedTableRow.setVisibility( View.GONE );
		}

		// Only folders show a modification date; other entries hide its heading and row.
		if( listEntrie.isFolder() )
		{
			TextView dateModified =
					(TextView) v.findViewById( R.id.info_dialog_item_date_modified );
			String modifiedDate = Utility.changeFormatOfDate(
					listEntrie.getModified().getDate() );
			dateModified.setText( modifiedDate );
		}
		else
		{
			TableRow dateModifyHeaderTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_headline_modified );

			dateModifyHeaderTableRow.setVisibility( View.GONE );

			TableRow dateModifiedTableRow =
					(TableRow) v.findViewById( R.id.info_dialog_tableRow_file_date_modified );

			dateModifiedTableRow.setVisibility( View.GONE );
		}

		TableRow loginModifiedTableRow =
				(TableRow) v.findViewById( R.id.info_dialog_tableRow_login_modified );

		// The modifier row is hidden for every entry.
		loginModifiedTableRow.setVisibility( View.GONE );
	}

	/**
	 * Returns the entry from the last setContent call, or null before the first one.
	 */
	public StorageEntry getEntry() {
		return entry;
	}

}
