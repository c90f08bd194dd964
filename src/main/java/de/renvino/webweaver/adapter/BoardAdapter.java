package de.renvino.webweaver.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Board;
import de.renvino.webweaver.dialogs.DataStorageInfoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This is the adapter for board messages.
 */
public class BoardAdapter extends BaseAdapter {

    /**
     * Context variable.
     */
    private Context context;

    /**
     * LayoutInflater variable.
     */
    private LayoutInflater layoutInflater;

    /**
     * List of board messages.
     */
    private List<Board> boardList = new ArrayList<>();

    /**
     * Simple date format.
     */
    SimpleDateFormat simpleDateFormat;

    /**
     * Data storage info dialog.
     */
    public static DataStorageInfoDialog infoDialog;

    /**
     * Holds a row's child views so that a recycled row skips the findViewById lookups; it is
     * stored as the row's tag.
     */
    public class ViewHolder {
        TextView textGroup;
        TextView textText;
        TextView textTitle;
        TextView textUser;
        TextView textDate;

        View colorView;

        public ViewHolder(View v) {
            textGroup = (TextView) v.findViewById(R.id.list_item_board_name);
            textText = (TextView) v.findViewById(R.id.list_item_board_text);
            textTitle = (TextView) v.findViewById(R.id.list_item_board_title);
            textUser = (TextView) v.findViewById(R.id.list_item_board_user);
            textDate = (TextView) v.findViewById(R.id.list_item_board_date);
            colorView = v.findViewById(R.id.list_item_board_color);
        }

    }

    /**
     * Constructor method.
     *
     * @param context  Context
     * @param boardList List of board messages
     */
    public BoardAdapter(Context context, List<Board> boardList) {
        this.context = context;

        // The pattern is always two-digit day and month and a four-digit year with dots; the
        // device's configured locale is applied only to the formatting.
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list keeps the empty list from the field initializer, so getCount returns 0
        // instead of failing.
        if (boardList != null) {
            this.boardList = boardList;
        }
    }

    /**
     * Get the count of the boardList.
     *
     * @return int count of the boardList
     */
    public int getCount() {
        return boardList.size();
    }

    /**
     * Get the current item.
     *
     * @param position int current position
     * @return Board the current item as an board
     */
    public Board getItem(int position) {
        return boardList.get(position);
    }

    /**
     * Get the item id.
     *
     * @param position int current position
     * @return long the current item id
     */
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list rather than a
        // particular message.
        return position;
    }

    /**
     * Get the view from the current list item.
     *
     * @param position    int current position
     * @param convertView View current view
     * @param parent      ViewGroup parent view
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        Board board = boardList.get(position);

        // Only a fresh row is inflated; a recycled row already carries its holder as its tag.
        if (v == null) {
            v = layoutInflater.inflate(R.layout.list_item_board_messages, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.textGroup.setText(board.getGroup().getName());

        // From Android N on, only the overload with flags is current; older releases only offer
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.textTitle.setText(Html.fromHtml(board.getTitle(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
            holder.textText.setText(Html.fromHtml(board.getText(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            holder.textTitle.setText(Html.fromHtml(board.getTitle()));
            //noinspection deprecation
            holder.textText.setText(Html.fromHtml(board.getText()));
        }

        holder.textUser.setText(board.getUsername());

        int color = board.getColor();
        // Color codes 1 to 4 pick a mark color; 0 and any other value keep blue.
        int colorRes = R.color.MarkBlue;

        switch (color) {
            case 1:
                colorRes = R.color.MarkGreen;
                break;
            case 2:
                colorRes = R.color.MarkRed;
                break;
            case 3:
                colorRes = R.color.MarkYellow;
                break;
            case 4:
                colorRes = R.color.MarkWhite;
                break;
        }
        holder.colorView.setBackgroundColor(context.getResources().getColor(colorRes));

        // The timestamp is in seconds, and Date expects milliseconds, so 1500 becomes 1500000.
        // Zero or a negative value leaves the date blank.
        Long ts = board.getSortTimestamp();
        String dateText = "";

        if (ts > 0) {
            dateText = simpleDateFormat.format(new Date(ts * 1000));
        }
        holder.textDate.setText(dateText);

        return v;
    }

    /**
     * Set the list of board messages.
     *
     * @param boardList List of board messages
     */
    public void setList(List<Board> boardList) {
        // This does not redraw; callers must call notifyDataSetChanged afterwards.
        this.boardList = boardList;
    }

}
