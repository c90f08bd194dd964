package de.renvino.webweaver;

import android.os.Bundle;

/**
 * Opens the courselet right away via continueLearning and closes once it is open or has failed.
 */
public class WaitingActivity extends CourseletMasterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bookmarks are available for waiting
        hideBookmarkItem = false;

        continueLearning();
    }

    @Override
    public void openUnzippedCourselet() {
        super.openUnzippedCourselet();

        // close this activity once the courselet is opened
        finish();
    }

    @Override
    public void handleCourseletError() {
        super.handleCourseletError();
        // Also close on error, so an empty waiting screen is not left behind.
        finish();
    }
}
