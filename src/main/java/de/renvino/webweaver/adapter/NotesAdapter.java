package de.renvino.webweaver.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.ApiDate;
import de.renvino.webweaver.api.model.Note;
import de.renvino.webweaver.dialogs.DataStorageInfoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the notes list, showing each note's title and date.
 */
public class NotesAdapter extends BaseAdapter {

    /**
     * Inflater to use layout files in here.
     */
    private LayoutInflater layoutInflater;

    /**
     * Context used to create this adapter class.
     */
    private Context context;

    /**
     * List of note items.
     */
    private List<Note> notesList = new ArrayList<Note>();

    /**
     * Data storage info dialog.
     */
    public static DataStorageInfoDialog infoDialog = null;

    /**
     * Default constructor.
     *
     * @param context Application context.
     * @param data    List of all note entries.
     */
    public NotesAdapter(Context context, List<Note> data) {
        // Store context
        this.context = context;

        // Prepare inflater
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list keeps the empty default list, so getCount returns 0.
        if (data != null) {
            notesList = data;
        }
    }

    @Override
    public int getCount() {
        return notesList.size();
    }

    @Override
    public Note getItem(int position) {
        return notesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetch data of current note
        Note note = notesList.get(position);

        ViewHolder holder = null;

        // A new row gets a ViewHolder stored as its tag, which recycled rows reuse.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_note, parent, false);

            // Save the views in the holder
            holder = new ViewHolder(convertView);

            // Save the holder along the views
            convertView.setTag(holder);
        } else {
            // Get stored holder from view
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textTitle.setText(note.getTitle());

        // Modified date as info
        ApiDate newest = note.getModified();

        // Fallback if this date is not set yet
        if (newest == null) {
            // When both dates are null, the date text stays blank.
            newest = note.getCreated();
        }

        // Get text according to custom locale
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        // Date only, without time, in the app's configured locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        String date = "";
        if (newest != null) {
            // Seconds are converted to milliseconds, e.g. 1500000000 becomes 1500000000000. A
            // value of 0 is formatted rather than left blank.
            date = simpleDateFormat.format(new Date(newest.getDate() * 1000));
        }

        // Set text view of date entry
        holder.textDate.setText(date);
        return convertView;
    }

    /**
     * Set given data into internally stored note list.
     *
     * @param data List to store.
     */
    public void setList(List<Note> data) {
        // Unlike the constructor, this does not guard against null. The caller has to call
        // notifyDataSetChanged.
        notesList = data;
    }

    /**
     * Holder for the views of a list item.
     */
    public class ViewHolder {
        public TextView textTitle, textDate;

        public ViewHolder(View view) {
            textTitle = view.findViewById(R.id.list_item_note_title);
            textDate = view.findViewById(R.id.list_item_note_date);
        }
    }
}
