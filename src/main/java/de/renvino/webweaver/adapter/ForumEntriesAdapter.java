package de.renvino.webweaver.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Forum;
import de.renvino.webweaver.dialogs.DataStorageInfoDialog;
import de.renvino.webweaver.fragments.FragmentForumList;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the forum entry list. When firstSelected is true, the entry at position 0 is shown
 * expanded, with links, full text, action buttons and files. Every other row is shown collapsed.
 */
public class ForumEntriesAdapter extends BaseAdapter {

    /**
     * Data storage info dialog.
     */
    public static DataStorageInfoDialog infoDialog;

    /**
     * Inflater to use layout files in here.
     */
    private LayoutInflater layoutInflater;

    /**
     * List of forum items.
     */
    private List<Forum> forumList = new ArrayList<Forum>();

    /**
     * On click listener to handle the click on an element in the list.
     */
    public AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Attribute indicating if the first forum of the list is
     * selected and detailed or not.
     */
    public Boolean firstSelected = false;

    /**
     * Whether this forum may be deleted by the user.
     */
    public boolean isDeletable = false;

    /**
     * Whether this forum may be written by the user.
     */
    public boolean isWritable = false;

    /**
     * Fragment in which this adapter is used.
     */
    private FragmentForumList fragment;

    /**
     * Default constructor.
     *
     * @param fragment Fragment using this adapter.
     * @param data     List of all forum entries.
     */
    public ForumEntriesAdapter(FragmentForumList fragment, List<Forum> data) {
        // Store fragment
        this.fragment = fragment;

        // Prepare inflater
        layoutInflater = (LayoutInflater) fragment.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Check if user can delete entries
        if (fragment != null) {
            // Both permission flags are read once, here, for the fragment's group. getView only
            // reads the stored values, so a later change of user or group is not picked up by this
            // adapter.
            isDeletable = LoginStore.getInstance(WebWeaverApplication.getContext()).getCurrentUser().isDeletableInForum(fragment.getGroup());
        }
        // Check if user can write entries
        if (fragment != null) {
            isWritable = LoginStore.getInstance(WebWeaverApplication.getContext()).getCurrentUser().isWritableInForum(fragment.getGroup());
        }

        // A null list keeps the empty default list, so getCount returns 0 instead of failing.
        if (data != null) {
            forumList = data;
        }
    }

    @Override
    public int getCount() {
        return forumList.size();
    }

    @Override
    public Forum getItem(int position) {
        return forumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when setList swaps the data.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // While the first entry is expanded, it reports itself as disabled to the list. This does
        // not block the row's own click listener set in getView.
        if (firstSelected && position == 0) {
            return false;
        }

        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Fetch data of current item
        Forum forum = forumList.get(position);

        // Try to reuse view
        if (convertView == null) {
            // No view holder is used here, so every bind looks up each child view again.
            convertView = layoutInflater.inflate(R.layout.list_item_forum_entry,
                    parent, false);
        }

        // Set position as tag for onClick
        convertView.setTag(position);

        // Add click listener
        convertView.setOnClickListener(new View.OnClickListener() {

            // The position is read from the tag set on this row in getView. onItemClickListener
            // must be set before the first tap, and it receives null views and id 0.
            @Override
            public void onClick(View v) {
                // Get position from the tag of the item
                int position = Integer.parseInt(v.getTag().toString());

                // Notify click listener
                onItemClickListener.onItemClick(null, null, position, 0);
            }
        });

        // Get title view
        TextView titleView = convertView.findViewById(R.id.list_item_forum_title);

        // Get title
        String text = forum.getTitle();

        // Set title text
        if (text != null && !forum.getTitle().equals("")) {
            // A null or empty title is set to "" explicitly, so a recycled row does not keep the
            // previous entry's title.
            titleView.setText(forum.getTitle());
        } else {
            titleView.setText("");
        }

        // Get text view
        TextView textView = convertView.findViewById(R.id.list_item_forum_text);

        // Set text
        if (forum.getText() != null && !forum.getText().equals("")) {
            textView.setText(forum.getText());
            textView.setVisibility(View.VISIBLE);
        } else {
            // A null or empty text hides the view, and the branch above makes it visible again.
            textView.setVisibility(View.GONE);
        }

        // Get user view
        TextView userView = convertView.findViewById(R.id.list_item_forum_user);

        // Set user name
        userView.setText(forum.getModified().getUser().getName());

        // Get date view
        TextView dateView = convertView.findViewById(R.id.list_item_forum_date);

        // Get text according to custom locale
        Resources resources = fragment.getResources();
        // The locale comes from the fragment's resource configuration, so dates follow the app's
        // locale.
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
        // getModified() must not be null, since it also supplies the user name above.
        Long unixTime = forum.getModified().getDate();

        String date = "";
        // The date is in seconds and is converted to milliseconds, e.g. 86400 becomes 86400000. A
        // value of 0 or less leaves the date blank.
        if (unixTime > 0) {
            date = simpleDateFormat.format(new Date(unixTime * 1000));
        }

        // Set text view of date entry
        dateView.setText(date);

        // Get delete button
        TextView deleteButton = convertView.findViewById(R.id.list_item_forum_deletebutton);

        // Set action tag for this button
        deleteButton.setTag(R.id.button_forum_actions, "delete");

        // Add click listener to this button
        deleteButton.setOnClickListener(fragment);

        // Set background for left menu button
        Utility.setLeftMenuButton(deleteButton);

        // Get comment button
        TextView commentButton = convertView.findViewById(R.id.list_item_forum_commentbutton);

        // Set action tag for this button
        commentButton.setTag(R.id.button_forum_actions, "comment");

        // Add click listener to this button
        commentButton.setOnClickListener(fragment);

        // Set background for left menu button
        Utility.setLeftMenuButton(commentButton);

        // Get quote button
        TextView quoteButton = convertView.findViewById(R.id.list_item_forum_zitatbutton);

        // Set action tag for this button
        quoteButton.setTag(R.id.button_forum_actions, "zitat");

        // Add click listener to this button
        quoteButton.setOnClickListener(fragment);

        // Set background for left menu button
        Utility.setLeftMenuButton(quoteButton);

        // Get file list
        LinearLayout fileList = convertView.findViewById(R.id.list_item_forum_filelist);

        // Check if first element is selected
        if (!firstSelected || position != 0) {
            // Disable clickability
            titleView.setAutoLinkMask(0);
            // Collapsed row. Each property is set in both branches because rows are recycled and
            // would otherwise keep the expanded state.
            textView.setAutoLinkMask(0);

            // Max lines for texts
            textView.setMaxLines(2);

            // Is selectable
            titleView.setTextIsSelectable(false);
            textView.setTextIsSelectable(false);

            // Hide lower area
            deleteButton.setVisibility(View.GONE);
            commentButton.setVisibility(View.GONE);
            quoteButton.setVisibility(View.GONE);
            fileList.setVisibility(View.GONE);
        } else {
            // Enable clickability
            titleView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            // Expanded first row: links are active, up to 99 lines are shown, text is selectable,
            // and the buttons and files are visible.
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            // Max lines for texts
            textView.setMaxLines(99);

            // Is selectable
            titleView.setTextIsSelectable(true);
            textView.setTextIsSelectable(true);

            // Show lower area
            deleteButton.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.VISIBLE);
            quoteButton.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.VISIBLE);

            // Fill file list
            fillFileList(forum, fileList);
        }

        // Hide delete button in certain cases
        if (!isDeletable) {
            // The permission checks must run after the expand branch, which makes all buttons
            // visible again.
            deleteButton.setVisibility(View.GONE);
        }

        // Hide write buttons in certain cases
        if (!isWritable) {
            commentButton.setVisibility(View.GONE);
            quoteButton.setVisibility(View.GONE);
        }

        // Count comments and show them
        TextView commentsView = convertView.findViewById(R.id.list_item_forum_comments);

        // Set comment text
        commentsView.setText(getCommentText(forum));

        // Get icon view
        ImageView icon = convertView.findViewById(R.id.list_item_forum_icon);

        // Set icon for current forum entry
        switch (forum.getIcon()) {
            // Icons 0 to 5 map to forum_icon_1 to forum_icon_6. Any other value leaves the
            // recycled row's previous image.
            case 0:
                icon.setImageResource(R.drawable.forum_icon_1);
                break;
            case 1:
                icon.setImageResource(R.drawable.forum_icon_2);
                break;
            case 2:
                icon.setImageResource(R.drawable.forum_icon_3);
                break;
            case 3:
                icon.setImageResource(R.drawable.forum_icon_4);
                break;
            case 4:
                icon.setImageResource(R.drawable.forum_icon_5);
                break;
            case 5:
                icon.setImageResource(R.drawable.forum_icon_6);
                break;
        }

        return convertView;
    }

    /**
     * Helper method to retrieve the right count text.
     *
     * @param forum Forum entry to retrieve text for.
     * @return Comment text to use.
     */
    public String getCommentText(Forum forum) {
        // With no comments, only the "no entry" text is returned. Otherwise, getRecentChild() must
        // not be null.
        if (forum.getChildCount() == 0) {
            return fragment.getString(R.string.activity_forum_comment_noentry);
        } else {
            String countText = "";

            if (forum.getChildCount() == 1) {
                countText = fragment.getString(R.string.activity_forum_comment_oneentry);
            } else {
                // For example, 3 comments give "3 " followed by the "more entries" text.
                countText = forum.getChildCount() + " "
                        + fragment.getString(R.string.activity_forum_comment_moreentries);
            }

            String dateText = "";

            // Get text according to custom locale
            Resources resources = fragment.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = configuration.locale;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm", locale);
            Long unixTime = forum.getRecentChild().getDate();
            if (unixTime > 0) {
                dateText = simpleDateFormat.format(new Date(unixTime * 1000));
            }

            String userText = fragment.getString(R.string.activity_forum_comment_from)
                    + " " + forum.getRecentChild().getUser().getName();

            // Parts are joined with single spaces, so a blank date leaves two spaces between count
            // and author.
            return countText + " " + dateText + " " + userText;
        }
    }

    /**
     * Method to fill the file list with items.
     *
     * @param forum    Forum entry to fetch files for.
     * @param fileList File list to fill with items.
     */
    public void fillFileList(Forum forum, LinearLayout fileList) {
        // Old file views are removed first because the layout is recycled. The layout stays
        // visible but empty when there are no files.
        fileList.removeAllViews();
        if (forum.getApiFiles().size() == 0) {
            fileList.setVisibility(View.VISIBLE);
        } else {
            fileList.setVisibility(View.VISIBLE);

            // Go through all given files and add entries to the list
            for (ApiFile apiFile : forum.getApiFiles()) {
                // Create a new text view
                TextView textView = new TextView(fragment.getActivity());

                // Set general layout parameters
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Each file view carries its ApiFile under R.id.button_forum_files for the
                // fragment's click handler. The padding of 15 is in pixels, and the text size is
                // in dip.
                textView.setLayoutParams(layoutParams);

                // Set text color
                textView.setTextColor(Color.BLUE);

                // Set button background drawable
                textView.setBackgroundResource(R.drawable.button_background);

                // Set text size
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                // Set padding
                textView.setPadding(0, 15, 0, 15);

                // Set text
                textView.setText(apiFile.getName());

                // Set tag
                textView.setTag(R.id.button_forum_files, apiFile);

                // Set click listener
                textView.setOnClickListener(fragment);

                // Add the new text view to the list
                fileList.addView(textView);
            }
        }
    }

    /**
     * Set given data into internally stored forum list.
     *
     * @param data List to store.
     */
    public void setList(List<Forum> data) {
        // Unlike the constructor, this does not guard against null. The caller has to call
        // notifyDataSetChanged.
        forumList = data;
    }
}
