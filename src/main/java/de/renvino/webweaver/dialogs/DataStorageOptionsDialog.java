/*
 * Offers a list of actions for one storage entry as a DialogFragment and reports the chosen action
 * through DataStorageOptionsDialogInterface. The caller sets the entry, the group and the
 * interface first. onCreateDialog then calls setOptionsListByRights, which picks option labels
 * from the entry type, the current user's rights in the group and whether a paste is pending. The
 * click handler maps the chosen label back to an interface call. optionsList is the state shared
 * between these two steps: it is built before the dialog is created and read again on every click.
 */
package de.renvino.webweaver.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.interfaces.DataStorageOptionsDialogInterface;
import de.renvino.webweaver.utility.LoginStore;

public class DataStorageOptionsDialog extends DialogFragment {

	private static final String DEBUG_TAG = "DataStorageOptionsDial";

	/**
	 * Replaced in setOptionsListByRights whenever an entry with at least one right is set; until
	 * then the dialog offers no option.
	 */
	private String[] optionsList = new String[0];

	/**
	 * Set through setItem before the dialog is created. When it is null, the title falls back to a
	 * generic text and no options are built.
	 */
	private StorageEntry listEntrie;

	/**
	 * Read whenever the entry is not of type groups, so it must be set together with such an
	 * entry.
	 */
	private Group group;

	/**
	 * Must be non-null before creation when a non-file entry has write or delete right, because
	 * the options code asks it whether a paste is pending. It also receives every chosen action.
	 */
	public DataStorageOptionsDialogInterface dataStorageOptionsDialogInterface = null;

	private AlertDialog optionsDialog;

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		// The list must be computed before setItems below, which takes the array as it is at this
		// point.
		setOptionsListByRights();
		if( listEntrie != null )
			builder.setTitle( listEntrie.getName() );
		else
			builder.setTitle( getString( R.string.dialog_options ) );

		builder.setNegativeButton( R.string.ALERT_VIEW_CANCEL, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// do nothing
			}
		} ).setItems( optionsList, new DialogInterface.OnClickListener()
		{
			// which indexes optionsList. The handler compares the chosen label with each localized
			// option string, so the labels matter and not their order. Example: for a file with
			// read right only, the list is Read, Download, and which 1 gives Download, which calls
			// dataStorageOptionsDownloadFile.
			public void onClick( DialogInterface dialog, int which )
			{

				optionsDialog.dismiss();

				if( optionsList[ which ].contentEquals(
						getString( R.string.activityDataStorage_Option_Read ) ))
				{
					// Read opens folders and group entries as folders and files as files; any
					// other type triggers no callback.
					if( listEntrie.getType().contentEquals( "folder" )
							|| listEntrie.getType().contentEquals( "groups" ))
					{
						Log.d( DEBUG_TAG,
								"Open folder: " + listEntrie.getName() );
						dataStorageOptionsDialogInterface.dataStorageOptionsOpenFolder(
								listEntrie );
					}
					else
					{
						if( listEntrie.getType().contentEquals( "file" ))
						{
							Log.d( DEBUG_TAG, "Open file: " + listEntrie.getName() );
							dataStorageOptionsDialogInterface.dataStorageOptionsOpenFile(
									listEntrie, true );
						}
					}
				}
				else
				{
					if( optionsList[ which ].contentEquals(
							getString( R.string.activityDataStorage_Option_Download ) ))
					{
						Log.d( DEBUG_TAG, "Download file: " + listEntrie.getName() );
						dataStorageOptionsDialogInterface.dataStorageOptionsDownloadFile(
								listEntrie );
					}
					else
					{
						if( optionsList[ which ].contentEquals(
								getString( R.string.activityDataStorage_Option_Move ) ))
						{
							Log.d( DEBUG_TAG, "Move file: " + listEntrie.getName() );
							dataStorageOptionsDialogInterface.dataStorageOptionsMove( listEntrie );
						}
						else
						{
							if( optionsList[ which ].contentEquals(
									getString( R.string.activityDataStorage_Option_Copy ) ))
							{
								Log.d( DEBUG_TAG, "Copy file: " + listEntrie.getName() );
								dataStorageOptionsDialogInterface.dataStorageOptionsCopy( listEntrie );
							}
							else
							{
								// Paste is only ever offered on folder entries, so the entry
								// passed here is the target folder.
								if( optionsList[ which ].contentEquals(
										getString( R.string.activityDataStorage_Option_Paste ) ))
								{
									Log.d( DEBUG_TAG, "Paste to folder: " + listEntrie.getName() );
									dataStorageOptionsDialogInterface.dataStorageOptionsPaste( listEntrie );
								}
								else
								{
									if( optionsList[ which ].contentEquals(
											getString( R.string.activityDataStorage_Option_Delete ) ))
									{
										Log.d( DEBUG_TAG, "Delete file: " + listEntrie.getName() );
										dataStorageOptionsDialogInterface.dataStorageOptionsDeleteFile( listEntrie );
									}
									else
									{
										// A label that matches none of the options, such as the
										// rights-error text, leads to no callback.
										if( optionsList[ which ].contentEquals(
												getString( R.string.activityDataStorage_Option_Edit ) ))
										{
											Log.d( DEBUG_TAG, "Edit file: " + listEntrie.getName() );
											dataStorageOptionsDialogInterface.dataStorageOptionsEdit( listEntrie );
										}
									}
								}
							}
						}
					}
				}
			}
		} );

		optionsDialog = builder.create();

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void setItem( StorageEntry entry )
	{
		listEntrie = entry;
	}

	public void setGroup( Group group )
	{
		this.group = group;
	}

	/**
	 * Builds optionsList from the entry type and the current user's rights in the group. Group
	 * entries always get Read only. For other entries the rights are tested from strongest to
	 * weakest, delete then write then read, and the first one that holds picks the list. With no
	 * entry, or with no right, the list keeps its previous value.
	 */
	private void setOptionsListByRights()
	{

		if( listEntrie == null || listEntrie.getType() == null || !listEntrie.getType().equals( "groups" ))
		{
			Log.d( DEBUG_TAG, "Set Options based on minimum_right" );

			// get User
			User currentUser = LoginStore.getStaticInstance().getCurrentUser( );

			if( listEntrie != null )
			{
				// Each right is asked of the user with the group login and a flag built from the
				// entry: readable if readable or owned, writable if writable, deletable if
				// writable and owned.
				Boolean readable = currentUser.isReadable( group.getLogin( ),
						listEntrie.isReadable( ) || listEntrie.isMine( ) );
				Boolean writable = currentUser.isWritable( group.getLogin( ), listEntrie.isWritable( ) );
				Boolean deletable = currentUser.isDeletable( group.getLogin( ), listEntrie.isWritable( )
						&& listEntrie.isMine( ) );

				if( deletable )
				{
					Log.d( DEBUG_TAG, "minimum_right of " + listEntrie.getType( ) + " "
							+ listEntrie.getName( ) + " is files_admin" );
					// Files get all six actions. Any other type is treated as a folder and gets
					// Read, Edit and Delete, with Paste put first when the interface reports a
					// pending copy; for example, a folder with a pending copy gets Paste, Read,
					// Edit, Delete.
					if( listEntrie.getType( ).equals( "file" ) )
					{
						optionsList = new String[]
								{
										getString( R.string.activityDataStorage_Option_Read ),
										getString( R.string.activityDataStorage_Option_Download ),
										getString( R.string.activityDataStorage_Option_Move ),
										getString( R.string.activityDataStorage_Option_Edit ),
										getString( R.string.activityDataStorage_Option_Copy ),
										getString( R.string.activityDataStorage_Option_Delete )
								};
					}
					else
					{
						// folder

						if( dataStorageOptionsDialogInterface.dataStorageOptionsCopyPaste( ) == true )
						{
							// another file is ready to be pasted here

							Log.d( DEBUG_TAG, "File ready being pasted somewhere: true" );

							if( listEntrie.getType( ).contentEquals( "groups" ) )
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Paste ),
												getString( R.string.activityDataStorage_Option_Read )
										};
							}
							else
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Paste ),
												getString( R.string.activityDataStorage_Option_Read ),
												getString( R.string.activityDataStorage_Option_Edit ),
												getString( R.string.activityDataStorage_Option_Delete )
										};
							}
						}
						else
						{
							// another file is not ready to be pasted here

							Log.d( DEBUG_TAG, "File ready being pasted somewhere: false" );

							if( listEntrie.getType( ).contentEquals( "groups" ) )
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Read )
										};
							}
							else
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Read ),
												getString( R.string.activityDataStorage_Option_Edit ),
												getString( R.string.activityDataStorage_Option_Delete )
										};
						}
					}
				}
				else if( writable )
				{
					Log.d( DEBUG_TAG, "minimum_right of " + listEntrie.getType( ) + " "
							+ listEntrie.getName( ) + " is files_write" );

					// With write but not delete right, a readable file gets Read, Download and
					// Copy. An unreadable file gets a single item with the rights-error text,
					// which the click handler ignores. Folders get the same lists as with delete
					// right, including Edit and Delete.
					if( listEntrie.getType( ).equals( "file" ) )
					{
						if( readable && deletable )
							optionsList = new String[]{
									getString( R.string.activityDataStorage_Option_Read ),
									getString( R.string.activityDataStorage_Option_Download ),
									getString( R.string.activityDataStorage_Option_Move ),
									getString( R.string.activityDataStorage_Option_Edit ),
									getString( R.string.activityDataStorage_Option_Copy ),
									getString( R.string.activityDataStorage_Option_Delete )
							};
						else if( readable )
							optionsList = new String[]{
									getString( R.string.activityDataStorage_Option_Read ),
									getString( R.string.activityDataStorage_Option_Download ),
									getString( R.string.activityDataStorage_Option_Copy )
							};
						else
							optionsList = new String[]{
									getString( R.string.file_error_rights )
							};
					}
					else
					{
						// folder

						if( dataStorageOptionsDialogInterface.dataStorageOptionsCopyPaste( ) == true )
						{
							// another file is ready to be pasted here

							Log.d( DEBUG_TAG, "File ready being pasted somewhere: true" );

							if( listEntrie.getType( ).contentEquals( "groups" ) )
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Paste ),
												getString( R.string.activityDataStorage_Option_Read )
										};
							}
							else
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Paste ),
												getString( R.string.activityDataStorage_Option_Read ),
												getString( R.string.activityDataStorage_Option_Edit ),
												getString( R.string.activityDataStorage_Option_Delete )
										};
							}
						}
						else
						{
							// another file is not ready to be pasted here

							Log.d( DEBUG_TAG, "File ready being pasted somewhere: false" );

							if( listEntrie.getType( ).contentEquals( "groups" ) )
							{
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Read )
										};
							}
							else
								optionsList = new String[]
										{
												getString( R.string.activityDataStorage_Option_Read ),
												getString( R.string.activityDataStorage_Option_Edit ),
												getString( R.string.activityDataStorage_Option_Delete )
										};
						}
					}
				}
				else if( readable )
				{
					Log.d( DEBUG_TAG,
							"minimum_right of " + listEntrie.getType( ) + " " + listEntrie.getName( )
									+ " is files" );
					// With read right only, files add Download, and every other entry can only be
					// opened.
					if( listEntrie.getType( ).equals( "file" ) )
					{
						optionsList = new String[]{
								getString( R.string.activityDataStorage_Option_Read ),
								getString( R.string.activityDataStorage_Option_Download )
						};
					}
					else
					{
						optionsList = new String[]{
								getString( R.string.activityDataStorage_Option_Read )
						};
					}
				}
			}
		}
		else
		{
			// group entries can only be opened
			optionsList = new String[]{
					getString( R.string.activityDataStorage_Option_Read )
			};
		}
	}
}
