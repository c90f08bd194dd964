/*
 * Turns a flat list of storage entries into a sectioned list: folders under a folder header, then
 * files under a file header, or a single empty-list header when neither exists. The headers are
 * StorageEntry objects built from string resources and reused on every import. Each entry's
 * getViewType picks one of three row layouts, and the row's ViewHolder lives in its plain tag.
 * Tapping a row's info button opens a DataStorageInfoDialog for that entry and the group set
 * through setGroup, and keeps it in a static field.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.dialogs.DataStorageInfoDialog;
import de.renvino.webweaver.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class DatastorageEntryAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Owned by the adapter and never replaced; importList clears and refills it, and getList hands
	 * out this same instance.
	 */
	private List<StorageEntry> list = new ArrayList<>();			
	private Context context;
	private Group group;

	StorageEntry fileHeader;
	StorageEntry folderHeader;
	StorageEntry emptyHeader;

	/**
	 * Static, so it holds the dialog most recently opened by any instance of this adapter.
	 */
	static DataStorageInfoDialog infoDialog;
	
	public DatastorageEntryAdapter(Context context, List<StorageEntry> list)
	{
		this.context = context;

		fileHeader = new StorageEntry(context.getString(R.string.activityDataStorage_listFilesTitle));
		folderHeader = new StorageEntry(context.getString(R.string.activityDataStorage_listFolderTitle));
		emptyHeader = new StorageEntry(context.getString(R.string.activityDataStorage_listEmpty));

		// Must run after the headers exist, because importList inserts them.
		importList(list);
	}
		
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public StorageEntry getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Matches cases 0 to 2 in getView; the list view expects getItemViewType to stay within 0
		// to 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {

		StorageEntry entry = getItem(position);
		return entry.getViewType();
	}

	public List<StorageEntry> getList() {
		return list;
	}

	public void setList(List<StorageEntry> newList) {
		importList(newList);
	}

	public Group getGroup() {
	return group;
}

	public void setGroup(Group group) {
		this.group = group;
	}

	private void importList(List<StorageEntry> newList)
	{
		// A null list leaves the current rows untouched, so constructing with null gives zero rows
		// rather than the empty header.
		if (newList == null)
			return;

		list.clear();

		List<StorageEntry> folders = new ArrayList<>();
		List<StorageEntry> files = new ArrayList<>();

		// Entries keep their relative order inside each section.
		for (int i = 0; i < newList.size(); i++)
		{
			if ( newList.get(i).isFile())
				files.add(newList.get(i));
			else
				folders.add(newList.get(i));
		}

		if (folders.size() > 0)
		{
			list.add(folderHeader);
			list.addAll(folders);
		}

		if (files.size() > 0)
		{
			list.add(fileHeader);
			list.addAll(files);
		}

		// Example: 2 folders and 3 files give folderHeader, the 2 folders, fileHeader and the 3
		// files, which is 7 rows; an empty input gives just the empty header.
		if (list.size() == 0)
			list.add(emptyHeader);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{				
		StorageEntry entry = getItem(position);

		ViewHolder holder;

		if (convertView == null)
		{
			// The layout is chosen only on inflation; recycled views come back with a matching
			// type through getItemViewType.
			int type = entry.getViewType();

			switch (type)
			{
			  case 0: convertView = LayoutInflater
					  .from(context)
					  .inflate(R.layout.list_item_data_headline, parent, false);
				break;

			  case 1: convertView = LayoutInflater
					  .from(context)
					  .inflate(R.layout.list_item_data_folder, parent, false);
				break;

				case 2: convertView = LayoutInflater
							  .from(context)
							  .inflate(R.layout.list_item_data_file, parent, false);
					break;

			  default: convertView = new View(context); break;
			}

			holder = new ViewHolder(convertView);

			// Damit wir immer auf die ViewHolder zugreifen, über das Tag anstelle der View
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.textName.setText(entry.getName());

		// Only file rows fill textDate, using the entry's modification time as a long passed to
		// Utility.changeFormatOfDate.
		if (entry.isFile())
		{
			String dateNew = context.getString(R.string.activityDataStorage_listModified) + " " + Utility.changeFormatOfDate(entry.getModified().getDate().longValue());
			holder.textDate.setText(dateNew);
		}

		if (holder.buttonInfo != null)
		{
			// The position indexes the sectioned list, headers included, which is the list onClick
			// looks up.
			holder.buttonInfo.setTag(position);
		}
					
		return convertView;		
	}

	@Override
	public void onClick(View view)
	{
		int pos = Integer.parseInt(view.getTag().toString());

		StorageEntry entry = list.get(pos);

		infoDialog = new DataStorageInfoDialog(context);

		infoDialog.setTitle(entry.getName());

		View layout = LayoutInflater.from(context).inflate(R.layout.info_dialog_data_storage, null, false);
		infoDialog.setView(layout);
		// The group is whatever setGroup last stored, possibly null.
		infoDialog.setContent(layout, entry, group);

		// Allow the dialog to be dismissed
		infoDialog.setCancelable(true);

		// Enable the negative button.
		infoDialog.setNegativeButton(context.getString(R.string.activityDataStorage_Close_ListItem_Info));

		infoDialog.show();
	}

	public static DataStorageInfoDialog getInfoDialog() {
		return infoDialog;
	}

	public class ViewHolder
	{
		View view;
		TextView textName;
		TextView textDate;
		Button buttonInfo;

		ViewHolder(View view)
		{
			this.view = view;
			this.textName = (TextView) view.findViewById(R.id.textName);
			this.textDate = (TextView) view.findViewById(R.id.textDate);

			this.buttonInfo = (Button) view.findViewById(R.id.buttonInfo);

			// Only layouts that contain buttonInfo get the click listener, once per inflated row.
			if (this.buttonInfo != null)
			{
				Utility.setLeftMenuButton(this.buttonInfo);
				this.buttonInfo.setOnClickListener(DatastorageEntryAdapter.this);
			}
		}
	}
}
