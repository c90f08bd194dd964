/*
 * Shows a list of strings as platform select-dialog rows, each with a delete icon placed left of
 * its text.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.renvino.webweaver.R;

import java.util.List;

public class LoginDeleteArrayAdapter extends ArrayAdapter<String> {

    /**
     * Public constructor.
     * @param context Context to use.
     * @param data    Entries to show.
     */
    public LoginDeleteArrayAdapter(Context context, List<String> data) {
        super(context, android.R.layout.select_dialog_item, data);
    }

    public LoginDeleteArrayAdapter(Context context, String[] data) {
        super(context, android.R.layout.select_dialog_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The superclass inflates or reuses the row and writes the string at this position into
        // android.R.id.text1, so only the icon is added here.
        View v = super.getView(position, convertView, parent);

        TextView text1 = v.findViewById(android.R.id.text1);
        // Zeros leave top, right and bottom without drawables.
        text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.filestorage_icondelete, 0, 0, 0);
        // Converts 12 dp to pixels with the display density, e.g. 24 px at density 2.0.
        text1.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));


        return v;
    }
}
