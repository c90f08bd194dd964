/*
 * Opens the first info courselet through the inherited open, download and unzip flow, with the
 * bookmark entry hidden. It finishes itself once the browser has been launched or loading has
 * failed, and finishes at once when there is no info.
 */
package de.renvino.webweaver;

import android.os.Bundle;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.StructureLoader;

/**
 * Activity that opens the info courselet.
 */
public class CourseletInfoActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set before openCourselet, so openUnzippedCourselet adds KEY_NO_BOOKMARK to the
        // browser intent.
        hideBookmarkItem = true;

        if (StructureLoader.getInstance().getInfo() != null) {
            Courselet courselet = StructureLoader.getInstance().getInfo().get(0);
            openCourselet(courselet.getId(), "info");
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
