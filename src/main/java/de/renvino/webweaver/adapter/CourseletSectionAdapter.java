/*
 * Renders the courselet section list, with one row per CourseletSection showing its translated
 * title, icon, progress bar and a download or delete control. The adapter itself is the click
 * listener for every row. Each ViewHolder stores the row position in view tags, and onClick reads
 * that position and routes the click to the CourseletListClickInterface by the id of the view that
 * was clicked. setSectionList swaps the backing list without calling notifyDataSetChanged, so the
 * list shows new data only after a notify.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.interfaces.CourseletListClickInterface;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class CourseletSectionAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    List<CourseletSection> sectionList;

    LayoutInflater layoutInflater;

    CourseletListClickInterface courseletListClickInterface;

    /**
     * This is a special nested class that speeds up view lookups
     */
    public class ViewHolder {

        public View view;

        public ImageView imageIcon;
        public ImageView imageInfo;
        public ImageView imageDownload;

        public TextView textTitle;
        public ProgressBar progressBar;
        public ProgressBar progressDownload;

        public ViewHolder(View v) {
            view = v;
            imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
            imageInfo = (ImageView) view.findViewById(R.id.imageInfo);
            imageDownload = (ImageView) view.findViewById(R.id.imageDownload);

            textTitle = (TextView) view.findViewById(R.id.textTitle);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressDownload = (ProgressBar) view.findViewById(R.id.progressDownload);

            // Every clickable view in the row, including the row itself, reports to the adapter's
            // onClick. That method tells them apart by view id.
            view.setOnClickListener(CourseletSectionAdapter.this);
            imageInfo.setOnClickListener(CourseletSectionAdapter.this);
            imageDownload.setOnClickListener(CourseletSectionAdapter.this);

            textTitle.setOnClickListener(CourseletSectionAdapter.this);
        }

        /**
         * Runs on each getView call, because a recycled row may now be at a different index. The
         * row, title, download and info views all carry the index, so any click target can report
         * its position.
         */
        public void setPosition(int pos) {
            view.setTag(R.id.tag_position, pos);
            textTitle.setTag(R.id.tag_position, pos);
            imageDownload.setTag(R.id.tag_position, pos);
            imageInfo.setTag(R.id.tag_position, pos);
        }

    }

    public CourseletSectionAdapter(Context context, List<CourseletSection> sectionList) {
        this.context = context;
        this.sectionList = sectionList;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSectionList(List<CourseletSection> sectionList) { this.sectionList = sectionList; }

    public int getCount() {
        return sectionList.size();
    }

    public CourseletSection getItem(int position) {
        return sectionList.get(position);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public void setCourseletListClickInterface(CourseletListClickInterface courseletListClickInterface) {
        this.courseletListClickInterface = courseletListClickInterface;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_courselet_section, parent, false);

            holder = new ViewHolder(convertView);
            // The holder is stored under a keyed tag, so it sits beside the tag_position entries
            // that setPosition writes on the same row view.
            convertView.setTag(R.id.tag_viewholder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
        }

        holder.setPosition(position);

        CourseletSection section = sectionList.get(position);
        String title = Translator.getTranslation(section.getTitle());
        holder.textTitle.setText(title);

        // The section's image file name is mapped to a drawable resource id.
        holder.imageIcon.setImageResource(Utility.getResourceFromFileName(section.getImage()));
        // The progress value is scaled by 100 and truncated. For example, 0.357 becomes 35.
        holder.progressBar.setProgress((int) (section.getProgress() * 100.0));

        // While loading, the download icon is cleared with resource 0 and a spinner takes its
        // place. Otherwise the spinner is hidden and the icon reflects the download status.
        if (section.isLoading()) {
            holder.imageDownload.setImageResource(0);
            holder.progressDownload.setVisibility(View.VISIBLE);
        } else {
            holder.progressDownload.setVisibility(View.GONE);

            // Status 2: the section is stored locally, so offer deletion
            if (section.getDownloadStatus() == CourseletSection.DOWNLOAD_STATUS_ALL) {
                holder.imageDownload.setImageResource(R.drawable.filestorage_icondelete);
            } else {
                holder.imageDownload.setImageResource(R.drawable.filestorage_icondownload);
            }
        }

        return convertView;
    }

    public void onClick(View v) {
        if (this.courseletListClickInterface != null) {
            // Clicks are ignored until a click interface is set. When one is set, the position
            // comes from the tag that setPosition wrote on the clicked view.
            int position = Integer.parseInt(v.getTag(R.id.tag_position).toString());

            switch (v.getId()) {
                case R.id.imageInfo:
                    courseletListClickInterface.onSectionInfoClick(position);
                    break;

                case R.id.imageDownload:
                    courseletListClickInterface.onSectionDownloadClick(position);
                    break;

                // Clicks on the row itself or on the title fall through to here and open the
                // section.
                default:
                    courseletListClickInterface.onSectionItemClick(position);
                    break;
            }
        }
    }

}
