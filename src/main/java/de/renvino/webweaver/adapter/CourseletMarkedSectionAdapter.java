/*
 * Shows two sticky-header groups in one list: bookmarked courselets under header 1 and corrected
 * or conversation courselets under header 2. The loading step is overridden, while row rendering
 * comes from the base class. getHeaderId exposes each item's header id, and the sticky-header list
 * uses it to group consecutive rows and to ask getHeaderView for the group's label. Because the
 * two groups are appended one after the other, a courselet that is both bookmarked and corrected
 * appears in both.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CourseletMarkedSectionAdapter extends CourseletMarkedAdapter implements StickyListHeadersAdapter {

    public CourseletMarkedSectionAdapter(Context c) {
        super(c);
    }

    /**
     * Holder with textview for section headers.
     */
    public class HeaderViewHolder {
        public final View mView;
        public final TextView textTitle;

        public HeaderViewHolder(View view) {
            mView = view;
            textTitle = (TextView) mView.findViewById(R.id.textHeader);
        }
    }

    /**
     * Load the courselets.
     */
    public void loadCourses() {
        courses = new ArrayList<>();

        // Fetches the shared loader if the field is not yet set, since the method resolves every
        // courselet through it.
        if (structureLoader == null) {
            structureLoader = StructureLoader.getInstance();
        }

        ArrayList<AbstractModelObject> resultList = DataSource.readList(CourseletResult.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND bookmarked = 1");

        for (int i = 0; i < resultList.size(); i++) {
            CourseletResult courseletResult = (CourseletResult) resultList.get(i);

            Courselet courselet = structureLoader.getCourseletCopy(courseletResult.getCourseletId());
            if (courselet != null) {
                courselet.setBookmarked(true);
                // The header id both groups the row under the bookmarked label and is the
                // comparator's primary key.
                courselet.setHeaderId(1);

                courses.add(courselet);
            }
        }

        if (resultList.size() == 0) {
            Courselet courselet = new Courselet();
            courselet.setTitle(Translator.getTranslation("status_bookmarked_none"));
            courselet.setBookmarked(true);
            courselet.setHeaderId(1);

            courses.add(courselet);
        }

        // Only the bookmarked group is sorted, because the corrected group is appended afterwards.
        // Its database order, newest updateTimestamp first and then highest _id, therefore stays
        // unchanged.
        Collections.sort(courses, new CourseletComparator());


        resultList = DataSource.readList(CourseletResult.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (corrected = 1 OR conversation = 1) ORDER BY updateTimestamp DESC, _id DESC");

        for (int i = 0; i < resultList.size(); i++) {
            CourseletResult courseletResult = (CourseletResult) resultList.get(i);

            Courselet courselet = structureLoader.getCourseletCopy(courseletResult.getCourseletId());
            if (courselet != null) {
                courselet.setCorrected(true);
                courselet.setHeaderId(2);

                courses.add(courselet);
            }
        }

        // Each group gets its own placeholder with the matching header id, so both headers are
        // shown even when a group has no results.
        if (resultList.size() == 0) {
            Courselet courselet = new Courselet();
            courselet.setTitle(Translator.getTranslation("status_corrected_none"));
            courselet.setCorrected(true);
            courselet.setHeaderId(2);

            courses.add(courselet);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_markedheader, parent, false);

            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header id of the row at this position picks the label. Rows in one group share an
        // id, so they share a header.
        int headerId = (int) getHeaderId(position);

        switch (headerId) {
            case 1:
                holder.textTitle.setText(Translator.getTranslation("status_bookmarked_label"));
                break;

            case 2:
                holder.textTitle.setText(Translator.getTranslation("status_corrected_label"));
                break;

            // This class assigns only ids 1 and 2, so this label appears only if items carry
            // header id 3.
            case 3:
                holder.textTitle.setText(Translator.getTranslation("status_assigned_finished_label"));
                break;

            default:
                break;
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        return courses.get(i).getHeaderId();
    }

}
