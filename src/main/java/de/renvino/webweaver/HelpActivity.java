/*
 * Opens the first help courselet listed by StructureLoader through the inherited courselet
 * handling, with the bookmark item hidden. The activity finishes itself once the courselet has
 * been opened or has failed, and it finishes at once when no help list is available.
 */
package de.renvino.webweaver;

import android.os.Bundle;

import de.renvino.webweaver.courselets.StructureLoader;

public class HelpActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBookmarkItem = true;
        openCourselet();
    }

    protected void openCourselet() {
        if (StructureLoader.getInstance().getHelp() != null) {
            openCourselet(StructureLoader.getInstance().getHelp().get(0).getId(), "help");
        } else {
            finish();
        }
    }

    @Override
    public void openUnzippedCourselet() {
        super.openUnzippedCourselet();
        finish();
    }

    @Override
    public void handleCourseletError() {
        super.handleCourseletError();
        finish();
    }
}
