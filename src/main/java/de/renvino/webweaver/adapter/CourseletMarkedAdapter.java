/*
 * Builds a list of the current login's unfinished pool courselets from stored CourseletResult rows
 * and renders each as a row with section, unit, title and a result icon. loadCourses fills the
 * shared courses list: the constructor runs it first, and every notifyDataSetChanged reruns it.
 * getView then reads that list by position, resolves section and unit titles through the
 * StructureLoader singleton, and looks up result records to choose the icon. Subclasses reuse
 * getView and the comparator and override loadCourses with other queries.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CourseletMarkedAdapter extends BaseAdapter {

    protected Context context;
    protected StructureLoader structureLoader;

    protected LayoutInflater inflater;
    protected CourseletItemClickInterface itemClickInterface;

    /**
     * Replaced wholesale by each loadCourses call; getCount, getItem and getView all index into
     * it, so it must be loaded before the list asks for rows.
     */
    protected ArrayList<Courselet> courses;

    /**
     * This is a special nested class that speeds up view lookups.
     */
    public class ViewHolder implements View.OnClickListener {
        public final View mView;
        public final TextView textTitle;
        public final TextView textBoldTitle;
        public final TextView textSection;
        public final TextView textUnit;
        public final ImageView imageFinished;

        public ViewHolder(View v) {
            mView = v;
            textTitle = (TextView) mView.findViewById(R.id.textTitle);
            textBoldTitle = (TextView) mView.findViewById(R.id.textBoldTitle);
            textSection = (TextView)mView.findViewById(R.id.textSection);
            textUnit = (TextView)mView.findViewById(R.id.textUnit);
            imageFinished = (ImageView)mView.findViewById(R.id.imageFinished);
        }

        /**
         * Stores the row index on each text view under tag_position, so a click on a recycled row
         * reports its current position rather than the one it was inflated for.
         */
        public void setPosition(int pos) {
            textTitle.setTag(R.id.tag_position, pos);
            textBoldTitle.setTag(R.id.tag_position, pos);
            textSection.setTag(R.id.tag_position, pos);
            textUnit.setTag(R.id.tag_position, pos);
        }

        @Override
        public void onClick(View v) {
            // Reads back the index stored by setPosition. Clicks are dropped when no
            // itemClickInterface is set.
            int position = Integer.parseInt(v.getTag(R.id.tag_position).toString());

            if (itemClickInterface != null) {
                itemClickInterface.onItemClick(position);
            }
        }
    }

    /**
     * Orders courselets by header id first, then by their path indices compared element by
     * element. For example, header 1 sorts before header 2. With equal headers, paths [0,3] and
     * [0,1] match at index 0 and differ at index 1, so the first sorts after the second.
     */
    public class CourseletComparator implements Comparator<Courselet> {

        @Override
        public int compare(Courselet courselet, Courselet courselet2) {
            int result = (int) courselet.getHeaderId() - (int) courselet2.getHeaderId();

            // If either path is null, as for the placeholder, only the header difference decides.
            // If one path is a prefix of the other, the loop ends with result 0 and the two count
            // as equal.
            if (result == 0 && courselet.getPath() != null && courselet2.getPath() != null) {
                for (int i = 0; i < courselet.getPath().size() && i < courselet2.getPath().size(); i++) {
                    result = courselet.getPath().get(i).compareTo(courselet2.getPath().get(i));

                    if (result != 0) {
                        return result;
                    }
                }
            }
            return result;
        }
    }

    /**
     * The loader is assigned before loadCourses runs, because the loading step and any subclass
     * override resolve courselets through it.
     */
    public CourseletMarkedAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        structureLoader = StructureLoader.getInstance();

        loadCourses();
    }

    /**
     * Reloads from the data source before notifying, so every refresh re-queries the stored
     * results instead of showing stale rows.
     */
    @Override
    public void notifyDataSetChanged() {
        loadCourses();

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Courselet getItem(int position) {
        return courses.get(position);
    }

    public ArrayList<Courselet> getCourses() {
        return courses;
    }

    /**
     * Load the courselets.
     */
    public void loadCourses() {
        // Selects this login's pool results whose completed flag is 0 or null. Courselet ids that
        // the structure loader cannot resolve are skipped.
        courses = new ArrayList<>();

        ArrayList<AbstractModelObject> resultList = DataSource.readList(CourseletResult.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login LIKE 'pool%' AND (completed = 0 OR completed is null)");

        for (int i = 0; i < resultList.size(); i++) {
            CourseletResult courseletResult = (CourseletResult) resultList.get(i);

            Courselet courselet = structureLoader.getCourseletCopy(courseletResult.getCourseletId());
            if (courselet != null) {
                courselet.setAssigned(true);

                courses.add(courselet);
            }
        }

        // The placeholder depends on the query returning no rows, not on the resolved list being
        // empty. It has no id, which getView uses to draw it as a message row.
        if (resultList.size() == 0) {
            Courselet courselet = new Courselet();
            courselet.setTitle(Translator.getTranslation("status_actual_none"));
            courselet.setAssigned(true);

            courses.add(courselet);
        }

        // Sorting places the rows in structure order, by header and then by section and unit path.
        Collections.sort(courses, new CourseletComparator());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_markedcourse, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Courselet course = courses.get(position);

        // Path index 0 selects the section and index 1 the unit within it. For example, path [2,0]
        // with source "pool" reads getPool().get(2), then that section's unit 0.
        if (course.getPath() != null) {
            int sectionIndex = course.getPath().get(0);
            int unitIndex = course.getPath().get(1);

            CourseletSection section;

            if ("pool".equals(course.getSource())) {
                section = structureLoader.getPool().get(sectionIndex);
            } else {
                section = structureLoader.getSections().get(sectionIndex);
            }
            String sectionTitle = Translator.getTranslation(section.getTitle());
            holder.textSection.setText(sectionTitle);

            CourseletUnit unit = section.getUnits().get(unitIndex);
            String unitTitle = Translator.getTranslation(unit.getTitle());
            holder.textUnit.setText(unitTitle);
        }

        holder.textTitle.setText(course.getTitle());
        holder.textBoldTitle.setText(course.getTitle());

        // An empty or null id marks the placeholder row. Its title turns the accent colour and the
        // section and unit lines are hidden. Real rows reset these values, because a recycled view
        // may have shown the placeholder before.
        if (courses.get(position).getId() == null || courses.get(position).getId().equals("")) {
            holder.textTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.textBoldTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.textSection.setVisibility(View.GONE);
            holder.textUnit.setVisibility(View.GONE);
        } else {
            holder.textTitle.setTextColor(context.getResources().getColor(R.color.black));
            holder.textBoldTitle.setTextColor(context.getResources().getColor(R.color.black));
            holder.textSection.setVisibility(View.VISIBLE);
            holder.textUnit.setVisibility(View.VISIBLE);
        }

        holder.setPosition(position);

        // The defaults are the undone icon in the primary colour. They stay unless a result exists
        // with a nonzero maximum score and an existing detail record.
        int color = R.color.colorPrimary;
        int image = R.drawable.ex_undone;
        CourseletDetailResult detailResult = CourseletDetailResult.findByCourseletIdLoginAndPage(course.getLogin(), course.getId(), null);
        CourseletResult result = CourseletResult.findByCourseletIdAndLogin(course.getLogin(), course.getId());
        if (result != null && detailResult.getScoreMax() != 0 && detailResult.getExisting()) {
            // Only a full score counts as right. For example, a score of 7 out of 10 gives the
            // wrong icon tinted ErrorRed, while 10 out of 10 gives the right icon in the primary
            // colour.
            if (detailResult.getScoreMax().equals(detailResult.getScore())) {
                color = R.color.colorPrimary;
                image = R.drawable.ex_right;
            } else {
                color = R.color.ErrorRed;
                image = R.drawable.ex_wrong;
            }
        }

        // Unread values 1 and 3 show the bold title in place of the normal one. Any other value,
        // or a missing result, shows the normal title.
        if (result != null && (result.getUnread() == 1 || result.getUnread() == 3)) {
            holder.textBoldTitle.setVisibility(View.VISIBLE);
            holder.textTitle.setVisibility(View.GONE);
        } else {
            holder.textBoldTitle.setVisibility(View.GONE);
            holder.textTitle.setVisibility(View.VISIBLE);
        }

        if (course.getId() == null || course.getId().equals("")) {
            holder.imageFinished.setVisibility(View.GONE);
        } else {
            holder.imageFinished.setVisibility(View.VISIBLE);
        }

        holder.imageFinished.setImageResource(image);
        // SRC_IN keeps the drawable's shape and replaces its pixels with the chosen colour, so one
        // icon asset serves every state.
        holder.imageFinished.setColorFilter(
                new PorterDuffColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN));

        return convertView;
    }

    public void setItemClickInterface(CourseletItemClickInterface itemClickInterface) {
        this.itemClickInterface = itemClickInterface;
    }

}
