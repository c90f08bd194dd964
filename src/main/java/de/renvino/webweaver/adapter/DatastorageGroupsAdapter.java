/*
 * Reuses ForumGroupsAdapter for storage groups, swapping in the storage row layout and taking each
 * group's quota text from Group.getQuotaString with the context.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;

import java.util.List;

public class DatastorageGroupsAdapter extends ForumGroupsAdapter
{
	public DatastorageGroupsAdapter(Context context, List<Group> list)
	{
		super(context, list);
	}

	@Override
	public String getQuotaString(Group group) {
		return group.getQuotaString(context);
	}

	@Override
	public int getLayout() {
		return R.layout.list_item_data_groups;
	}
}
