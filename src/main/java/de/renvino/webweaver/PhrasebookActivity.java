/*
 * Shows the vocabulary screen with the MENU_PHRASE title key, taking each course section's
 * phrasebook as the map to display.
 */
package de.renvino.webweaver;

import de.renvino.webweaver.courselets.CourseletSection;

import java.util.Map;

public class PhrasebookActivity extends VocabularyActivity {

    @Override
    protected String titleKey() {
        return "MENU_PHRASE";
    }

    @Override
    protected Map<String, String> getLanguageMap(CourseletSection courseletSection) {
        return courseletSection.getPhrasebook();
    }
}
