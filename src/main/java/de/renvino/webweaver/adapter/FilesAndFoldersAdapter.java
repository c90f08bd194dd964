/*
 * Displays data-storage entries in one shared row layout, restyled on each bind from the entry's
 * type string: "headline", "groups", "folder" or "file". No view holder is kept, so every bind
 * looks up the children and resets each property a previous type may have changed. Rows other than
 * groups and headlines get an info button that carries its entry as tag and opens a
 * DataStorageInfoDialog held in the static infoDialog. The list is the caller's own, which clear
 * and addAll change in place.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.StartBaseActivity;
import de.renvino.webweaver.datastorage.EntriesDataStorage;
import de.renvino.webweaver.dialogs.DataStorageInfoDialog;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class FilesAndFoldersAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Unboxed when a groups row is bound, so it must not be null then; the two-argument
	 * constructor leaves it true.
	 */
	private Boolean showQuota = true;
	private List<EntriesDataStorage> listFilesAndFolders;
	private Context context;
	/**
	 * Public and static, so it holds the dialog most recently opened by any instance.
	 */
	public static DataStorageInfoDialog infoDialog;
	
	LayoutInflater layoutInflater;
	
	public FilesAndFoldersAdapter(Context context, List<EntriesDataStorage> listFilesAndFolders)
	{		
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listFilesAndFolders = listFilesAndFolders;		
	}
	
	public FilesAndFoldersAdapter(Context context, List<EntriesDataStorage> listFilesAndFolders, Boolean showQuota)
	{		
		this.showQuota = showQuota;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listFilesAndFolders = listFilesAndFolders;		
	}
	
	public Boolean getShowQuota() {
		return showQuota;
	}

	public void setShowQuota(Boolean showQuota) {
		this.showQuota = showQuota;
	}
	
	@Override
	public int getCount() {
		return listFilesAndFolders.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public EntriesDataStorage getItem(int position) {
		return listFilesAndFolders.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{				
		EntriesDataStorage storageItem = listFilesAndFolders.get(position);
		String type = storageItem.getType();
		
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.list_item_data_storage, parent, false);
		}
		
		// Mainlayout
		LinearLayout list_item_layout = (LinearLayout) convertView.findViewById(R.id.linearlayout_list_item);
		// Other rows get back the layout's own (no) background, which a recycled headline row lost.
		if(type.contentEquals("headline"))
		{
			list_item_layout.setBackgroundResource(R.drawable.item_layout_headline);
		}
		else
			list_item_layout.setBackgroundResource(0);
		
		// Logo
		ImageView list_item_file_logo = (ImageView) convertView.findViewById(R.id.list_item_file_logo);		
		// Reset first because a recycled headline row had hidden the logo.
		list_item_file_logo.setVisibility(View.VISIBLE);		
		
		// contains is used here, so the order decides: a type containing both "folder" and "file"
		// shows the folder image, and a type matching none keeps whatever image the recycled view
		// had.
		if(type.contains("folder") || type.contains("groups"))		
			list_item_file_logo.setImageResource(R.drawable.filestorage_folder);
		else if(type.contains("file"))
			list_item_file_logo.setImageResource(R.drawable.filestorage_file);
		else if(type.contentEquals("headline"))
			list_item_file_logo.setVisibility(View.GONE);
		
		// Name
		TextView list_item_file_name = (TextView) convertView.findViewById(R.id.list_item_file_name);
		list_item_file_name.setText(storageItem.getName());
		
		// Padding values are pixels. setTextSize(20) is in sp. Other rows get back the layout's
		// text size, which the subtext keeps, since a recycled headline row had the larger one.
		if(type.contentEquals("headline"))
		{
			list_item_file_name.setPadding(5, 20, 0, 20);
			list_item_file_name.setTextSize(20);			
		}
		else
		{
			list_item_file_name.setPadding(10, 0, 0, 0);		
			// getTextSize returns pixels, so COMPLEX_UNIT_PX keeps the copied value from being
			// scaled again as sp.
			list_item_file_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) convertView.findViewById(R.id.list_item_file_subtext)).getTextSize());
		}
		
		// Subtext
		TextView list_item_file_subtext = (TextView) convertView.findViewById(R.id.list_item_file_subtext);
		
		if(type.contentEquals("groups"))
		{
			// Quota text appears only when both this adapter's flag and
			// StartBaseActivity.showQuota are true; if either is false the subtext is emptied so a
			// recycled row shows no stale text.
			if(showQuota && StartBaseActivity.showQuota)
				list_item_file_subtext.setText(context.getString(R.string.activityDataStorage_listQuota) + " " + storageItem.getQuotaString());
			else
				list_item_file_subtext.setText("");
		}
		else if(type.contentEquals("file"))
			list_item_file_subtext.setText(context.getString(R.string.activityDataStorage_listModified) + " " + Utility.changeFormatOfDate(storageItem.getDateOfModification()));
		else
			list_item_file_subtext.setText("");
		
		// Applied to every row, so a row's subtext padding never depends on its previous type.
		list_item_file_subtext.setPadding(10, 0, 0, 0);
			
		// Hidden only for a headline with neither a modification date nor a quota string; every
		// other row sets it visible again.
		if (storageItem.getDateOfModification() == null && storageItem.getQuotaString() == null && type.contentEquals("headline"))
		{
			list_item_file_subtext.setVisibility(View.GONE);
		}
		else
			list_item_file_subtext.setVisibility(View.VISIBLE);
		
		// Info Button
		Button list_item_file_info_btn = (Button) convertView.findViewById(R.id.list_item_file_info_btn);		
		
		// Groups and headline rows have no info button.
		if (type.equals("groups") || type.contentEquals("headline"))
		{
			list_item_file_info_btn.setVisibility(View.GONE);					
		}
		else
		{
			list_item_file_info_btn.setVisibility(View.VISIBLE);
			
			// Not focusable, so the list row itself can still take item clicks.
			list_item_file_info_btn.setFocusableInTouchMode(false);
			list_item_file_info_btn.setFocusable(false);
			
			list_item_file_info_btn.setOnClickListener(this);
			// The tag holds the entry itself, not a position, and onClick casts it back.
			list_item_file_info_btn.setTag(storageItem);

			list_item_file_info_btn.setBackgroundResource(0);

			list_item_file_info_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_info, 0, 0, 0);

			Utility.setLeftMenuButton(list_item_file_info_btn);
		}
					
		return convertView;		
	}

	@Override
	public void onClick(View v) 
	{		
		EntriesDataStorage entriesDataStorage = (EntriesDataStorage) v.getTag();

		infoDialog = new DataStorageInfoDialog(context);

		infoDialog.setTitle(entriesDataStorage.getName());

		// A fresh layout is inflated for each dialog; only the entry's name reaches the dialog
		// here.
		View layout = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_dialog_data_storage,null,false);
		infoDialog.setView(layout);

		// Allow the dialog to be dismissed
		infoDialog.setCancelable(true);

		// Enable the negative button.
		infoDialog.setNegativeButton(context.getString(R.string.activityDataStorage_Close_ListItem_Info));

		infoDialog.show();
	}	

	public void clear()
	{
		// clear and addAll change the caller's list in place and call no notify method.
		listFilesAndFolders.clear();		
	}

	public void addAll(List<EntriesDataStorage> list) 
	{
		listFilesAndFolders.addAll(list);		
	}	
}
