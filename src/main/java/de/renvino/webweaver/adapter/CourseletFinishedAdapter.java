/*
 * Lists the current login's completed pool courselets, replacing only the loading step while
 * keeping the base class's row rendering, click forwarding and reload on notifyDataSetChanged.
 * Each matching CourseletResult is turned into a copy of its courselet from the structure loader.
 * Unlike the base class, the list is not sorted, so rows keep the order the data source returns.
 */
package de.renvino.webweaver.adapter;

import android.content.Context;

import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;

public class CourseletFinishedAdapter extends CourseletMarkedAdapter {

    public CourseletFinishedAdapter(Context c) {
        super(c);
    }

    /**
     * Load the courselets.
     */
    public void loadCourses() {
        courses = new ArrayList<>();

        // Same query as the base class except completed = 1, so this list and the unfinished one
        // share no result row.
        ArrayList<AbstractModelObject> resultList = DataSource.readList(CourseletResult.class.getSimpleName(),
                "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login LIKE 'pool%' AND completed = 1");

        for (int i = 0; i < resultList.size(); i++) {
            CourseletResult courseletResult = (CourseletResult) resultList.get(i);
            Courselet courselet = structureLoader.getCourseletCopy(courseletResult.getCourseletId());

            if (courselet != null) {
                courselet.setAssigned(true);

                courses.add(courselet);
            }
        }

        // The placeholder is added only when the query returns no rows. If rows exist but none
        // resolve to a courselet, the list stays empty.
        if (resultList.size() == 0) {
            Courselet courselet = new Courselet();
            courselet.setTitle(Translator.getTranslation("status_actual_none"));
            courselet.setAssigned(true);

            courses.add(courselet);
        }
    }

}
