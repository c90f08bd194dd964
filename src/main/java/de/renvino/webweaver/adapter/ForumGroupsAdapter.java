package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the forum group list, showing each group's name and forum quota. Subclasses can
 * reuse it through the protected fields and getLayout.
 */
public class ForumGroupsAdapter extends BaseAdapter {

    /**
     * Inflater to use layout files in here.
     */
    protected LayoutInflater layoutInflater;

    /**
     * Context used to create this adapter class.
     */
    protected Context context;

    /**
     * List of group items.
     */
    protected List<Group> groupList = new ArrayList<Group>();

    /**
     * Default constructor.
     *
     * @param context Application context.
     * @param data    List of all group entries.
     */
    public ForumGroupsAdapter(Context context, List<Group> data) {
        // Store context
        this.context = context;

        // Prepare inflater
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (data != null) {
            groupList = data;
        }
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Group getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get associated layout to this adapter.
     *
     * @return Layout ID to use.
     */
    public int getLayout() {
        // Subclasses may return another layout, but it must contain textGroup and textQuota.
        return R.layout.list_item_forum_groups;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetch data of current item
        Group group = groupList.get(position);

        ViewHolder holder = null;

        // A new row gets a ViewHolder stored as its tag. A recycled row must come from this
        // adapter, or the cast fails.
        if (convertView == null) {
            convertView = layoutInflater.inflate(getLayout(), parent, false);

            // Save the views in the holder
            holder = new ViewHolder(convertView);

            // Save the holder along the views
            convertView.setTag(holder);
        } else {
            // Get stored holder from view
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textName.setText(group.getName());

        // The quota string must not be null. Clearing it explicitly keeps a recycled row from
        // showing another group's quota.
        if (!getQuotaString(group).equals("")) {
            holder.textQuota.setText(getQuotaString(group));
        } else {
            // Clear quota text
            holder.textQuota.setText("");
        }

        return convertView;
    }

    /**
     * Set given data into internally stored group list.
     *
     * @param data List to store.
     */
    public void setList(List<Group> data) {
        // The caller has to call notifyDataSetChanged after replacing the list.
        groupList = data;
    }

    /**
     * Helper method to retrieve the right quota text.
     *
     * @param group Group entry to retrieve text for.
     * @return Quota text to use.
     */
    public String getQuotaString(Group group) {
        return group.getForumQuotaString(context);
    }

    /**
     * Holder for the views of a list item.
     */
    public class ViewHolder {
        TextView textName, textQuota;

        public ViewHolder(View view) {
            textName = view.findViewById(R.id.textGroup);
            textQuota = view.findViewById(R.id.textQuota);
        }
    }
}
