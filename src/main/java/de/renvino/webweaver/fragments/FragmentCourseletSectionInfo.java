/*
 * Shows the info page for one courselet section: its translated title, its detail text rendered
 * from HTML, an icon loaded with Picasso, and a button that returns to the host's section list.
 * The section is handed in through setCourseletSection, and onCreateView and updateTranslations
 * both read it. openPhrasebook and openVocabulary share one pattern: they open a courselet
 * directly when the selected language has an entry in the section's map, and otherwise ask the
 * user to pick a language.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.renvino.webweaver.CourseletListActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.dialogs.SelectLanguageDialog;
import de.renvino.webweaver.utility.Translator;

import java.util.Map;

public class FragmentCourseletSectionInfo extends MasterFragment  implements View.OnClickListener {

    TextView textTitle;
    TextView textDetail;

    CourseletSection courseletSection;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_csectioninfo, container, false);

        textTitle = mView.findViewById(R.id.textTitle);
        textDetail = mView.findViewById(R.id.textDetail);

        ImageView imageView = mView.findViewById(R.id.imageIcon);
        // Any NullPointerException while loading, for example when no section has been set, is
        // only logged. The icon then keeps whatever the layout gives it.
        try {
            Picasso.get().load(courseletSection.getImage()).into(imageView);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        mView.findViewById(R.id.buttonOverview).setOnClickListener(this);
        mView.findViewById(R.id.layoutVocab).setVisibility(View.GONE);
        mView.findViewById(R.id.layoutPhrase).setVisibility(View.GONE);

        // This runs after the field lookups because updateTranslations writes into textTitle and
        // textDetail.
        updateTranslations();

        return mView;
    }

    @Override
    public void updateTranslations () {
        super.updateTranslations();

        translateTextView(R.id.buttonOverview, "section_button_open");
        translateTextView(R.id.textPhrasebook, "MENU_PHRASE");
        translateTextView(R.id.textVocab, "MENU_VOCAB");
        translateTextView(R.id.textInfo, "section_info_title");

        textTitle.setText(Translator.getTranslation(courseletSection.getTargetTitle()));
        String sectionDetailText = Translator.getTranslation(courseletSection.getTargetList());
        // A missing translation leaves the detail text as the layout has it. Otherwise
        // Translator.parseHtml prepares the string and Html.fromHtml turns its markup into styled
        // text.
        if (sectionDetailText != null) {
            textDetail.setText(Html.fromHtml(Translator.parseHtml(sectionDetailText)));
        }
    }

    /**
     * The host activity must be a CourseletListActivity, or the cast throws ClassCastException.
     */
    public void openSectionList () {
        ((CourseletListActivity) getActivity()).openCurrenSectionList();
    }

    public void setCourseletSection (CourseletSection courseletSection) {
        this.courseletSection = courseletSection;
    }

    /**
     * If a language is selected and the phrasebook map has a key for it, that courselet opens
     * directly. For example, with language "en" and the map {"en" -> "c1"}, courselet "c1" opens.
     * With no "en" key, or with no language selected, a dialog lists the map's choices.
     */
    public void openPhrasebook () {
        String language = Translator.selectedLanguage;
        if (language != null) {
            Map<String, String> guides = courseletSection.getPhrasebook();
            if (guides.containsKey(language)) {
                String courseletId = guides.get(language);

                // StructureLoader must already know courseletId, because its result is used
                // without a null check to set the title shown for this courselet.
                StructureLoader.getInstance().getCourselet(courseletId).setTitle(Translator.getTranslation("MENU_PHRASE"));
                ((CourseletListActivity) getActivity()).openCourselet(courseletId, null);
                // Returning here keeps the language dialog below from also appearing.
                return;
            }
        }

        // Show dialog to choose between translations
        SelectLanguageDialog.getInstance(courseletSection.getPhrasebook(), "MENU_PHRASE")
                .show(getFragmentManager(), "SelectLanguageDialog");
    }

    /**
     * Works exactly like openPhrasebook, but uses the section's vocabulary map and the
     * "MENU_VOCAB" title.
     */
    public void openVocabulary () {
        String language = Translator.selectedLanguage;
        if (language != null) {
            Map<String, String> guides = courseletSection.getVocabulary();
            if (guides.containsKey(language)) {
                String courseletId = guides.get(language);

                StructureLoader.getInstance().getCourselet(courseletId).setTitle(Translator.getTranslation("MENU_VOCAB"));
                ((CourseletListActivity) getActivity()).openCourselet(courseletId, null);
                return;
            }
        }

        // Show dialog to choose between translations
        SelectLanguageDialog.getInstance(courseletSection.getVocabulary(), "MENU_VOCAB")
                .show(getFragmentManager(), "SelectLanguageDialog");
    }

    /**
     * Dispatches on the clicked view's id to one of the three navigation actions.
     */
    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.buttonOverview :
                openSectionList();
                break;
            case R.id.layoutVocab :
                openVocabulary();
                break;
            case R.id.layoutPhrase :
                openPhrasebook();
        }
    }
}
