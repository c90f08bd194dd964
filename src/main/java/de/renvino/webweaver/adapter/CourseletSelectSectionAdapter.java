package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletSection;

import java.util.List;

/**
 * Section list for picking a section: only icon and title are shown. The rows take no clicks of
 * their own, so the ListView's item click listener gets them.
 */
public class CourseletSelectSectionAdapter extends CourseletSectionAdapter {

    public CourseletSelectSectionAdapter(Context context, List<CourseletSection> sectionList) {
        super(context, sectionList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_viewholder);

        // Setting a null listener still leaves a view clickable, so clickable is cleared as well.
        holder.view.setOnClickListener(null);
        holder.view.setClickable(false);
        holder.textTitle.setOnClickListener(null);
        holder.textTitle.setClickable(false);

        holder.imageInfo.setVisibility(View.GONE);
        holder.imageDownload.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.progressDownload.setVisibility(View.GONE);

        return view;
    }
}
