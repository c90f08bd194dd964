/*
 * Lists courselet sections and opens the vocabulary courselet that matches the app's selected
 * language. A tap looks up the section's language-to-courselet map; when it holds the selected
 * language, that courselet gets the translated title and opens, otherwise SelectLanguageDialog
 * offers the map's entries. getLanguageMap and titleKey are protected, so a subclass can reuse
 * this flow with another map and title.
 */
package de.renvino.webweaver;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.renvino.webweaver.adapter.CourseletSelectSectionAdapter;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.dialogs.SelectLanguageDialog;
import de.renvino.webweaver.utility.Translator;

import java.util.Map;

public class VocabularyActivity extends CourseletMasterActivity implements AdapterView.OnItemClickListener {

    CourseletSelectSectionAdapter sectionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideBookmarkItem = true;
        setContentView(R.layout.activity_vocabulary);

        // The adapter and onItemClick both index the inherited sectionArray, so tap positions
        // match list entries.
        sectionAdapter = new CourseletSelectSectionAdapter(this, sectionArray);

        ListView sectionList = (ListView) findViewById(R.id.listSections);
        sectionList.setOnItemClickListener(this);
        sectionList.setAdapter(sectionAdapter);
        updateBackActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey(titleKey());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keys are compared with Translator.selectedLanguage and values are used as courselet ids in
     * onItemClick.
     */
    protected Map<String, String> getLanguageMap(CourseletSection section) {
        return section.getVocabulary();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CourseletSection section = sectionArray.get(position);

        // A null selected language skips the lookup and goes straight to the dialog.
        String language = Translator.selectedLanguage;
        if (language != null) {
            Map<String, String> languageMap = getLanguageMap(section);

            if (languageMap.containsKey(language)) {
                String courseletID = languageMap.get(language);
                // The title is set on the loaded courselet before it is opened, using the same key
                // as the toolbar.
                StructureLoader.getInstance().getCourselet(courseletID).setTitle(Translator.getTranslation(titleKey()));

                delaySync = true;

                openCourselet(courseletID, null);

                return;
            }
        }

        // no courselet for the selected language, so let the user pick one
        SelectLanguageDialog dialog = SelectLanguageDialog.getInstance(getLanguageMap(section), titleKey());
        dialog.show(getFragmentManager(), "SelectLanguageDialog");
    }

    protected String titleKey() {
        return "MENU_VOCAB";
    }
}
