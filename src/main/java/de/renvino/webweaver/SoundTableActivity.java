/*
 * Opens the first sound table entry from StructureLoader as a course page with the soundtable tag,
 * or closes the activity when there is no sound table.
 */
package de.renvino.webweaver;

import de.renvino.webweaver.courselets.StructureLoader;

public class SoundTableActivity extends HelpActivity {
    @Override
    protected void openCourselet() {
        if (StructureLoader.getInstance().getSoundTable() != null) {
            openCourselet(StructureLoader.getInstance().getSoundTable().get(0).getId(), "soundtable");
        }
        else
            finish();
    }
}
