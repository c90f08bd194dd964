/*
 * Shows a moderator's profile: names, gender, title, company, an HTML about text, first language,
 * other languages and a photo. setModerator has to be called before the view is created, since
 * onCreateView reads the moderator without a null check. Each empty or null field hides its value
 * together with its label, and for about and company also its section header. updateTranslations,
 * run by MasterFragment on resume and on each language change, sets the label texts from
 * translation keys and sets the gender again.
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

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.Map;

public class FragmentTutorDetail extends MasterFragment {
    /**
     * Supplied through setModerator; every read in this class assumes it is non-null.
     */
    User moderator;

    public FragmentTutorDetail() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mView so MasterFragment.translateTextView can find the labels in this layout.
        mView = inflater.inflate(R.layout.fragment_tutordetail, container, false);

        ((TextView) mView.findViewById(R.id.textFullname)).setText(moderator.getFullname());
        ((TextView) mView.findViewById(R.id.textFirstname)).setText(moderator.getFirstname());
        ((TextView) mView.findViewById(R.id.textLastname)).setText(moderator.getLastname());
        ((TextView) mView.findViewById(R.id.textGender)).setText(moderator.getGender());

        ((TextView) mView.findViewById(R.id.textTutorTitle)).setText(moderator.getTitle());
        ((TextView) mView.findViewById(R.id.textCompany)).setText(moderator.getCompany());

        // The stored first language is looked up in the language map; if it is not a key there,
        // the raw value is shown.
        String firstLanguage = moderator.getFirstLanguage();
        Map<String, String> languages =
                StructureLoader.getInstance().getVhsLanguages();

        if (languages.containsKey(firstLanguage)) {
            firstLanguage = languages.get(firstLanguage);
        }

        // The about text is HTML and is rendered as styled text; a null value leaves the view
        // unset.
        if (moderator.getNotes()  != null) {
            ((TextView) mView.findViewById(R.id.textAbout)).setText(Html.fromHtml(moderator.getNotes()));
        }
        ((TextView) mView.findViewById(R.id.textFirstLanguage)).setText(firstLanguage);
        ((TextView) mView.findViewById(R.id.textLanguages)).setText(moderator.getLanguages());
        ImageView tutorImageView = (ImageView) mView.findViewById(R.id.imageTutor);
        // Picasso loads the image asynchronously and fills the view when it arrives.
        Picasso.get().load(moderator.getImageUrl()).into(tutorImageView);

        // An empty about text hides its value, label and section header together.
        if (moderator.getNotes() == null || moderator.getNotes().isEmpty()) {
            mView.findViewById(R.id.textAbout).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorAbout).setVisibility(View.GONE);
            mView.findViewById(R.id.textAboutHeader).setVisibility(View.GONE);
        }

        if (moderator.getCompany() == null || moderator.getCompany().isEmpty()) {
            mView.findViewById(R.id.textCompany).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorOrganisation).setVisibility(View.GONE);
            mView.findViewById(R.id.textOrgaHeader).setVisibility(View.GONE);
        }

        // Checks the raw first language, not the mapped name, so a value missing from the map is
        // still shown.
        if (moderator.getFirstLanguage() == null || moderator.getFirstLanguage().isEmpty()) {
            mView.findViewById(R.id.textFirstLanguage).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorFirstlanguage).setVisibility(View.GONE);
        }

        // Languages are hidden as value and label only; their section header stays visible.
        if (moderator.getLanguages() == null || moderator.getLanguages().isEmpty()) {
            mView.findViewById(R.id.textLanguages).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorLanguages).setVisibility(View.GONE);
        }

        if (moderator.getTitle() == null || moderator.getTitle().isEmpty()) {
            mView.findViewById(R.id.labelTutorTitle).setVisibility(View.GONE);
            mView.findViewById(R.id.textTutorTitle).setVisibility(View.GONE);
        }

        if (moderator.getFirstname() == null || moderator.getFirstname().isEmpty()) {
            mView.findViewById(R.id.textTutorFirstname).setVisibility(View.GONE);
            mView.findViewById(R.id.textFirstname).setVisibility(View.GONE);
        }

        if (moderator.getLastname() == null || moderator.getLastname().isEmpty()) {
            mView.findViewById(R.id.textTutorLastname).setVisibility(View.GONE);
            mView.findViewById(R.id.textLastname).setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        ((TextView) mView.findViewById(R.id.textGender)).setText(moderator.getGender());

        translateTextView(R.id.labelFullname, "tutor_display_name");
        translateTextView(R.id.textTutorFirstname, "tutor_firstname");
        translateTextView(R.id.textTutorLastname, "tutor_lastname");
        translateTextView(R.id.textTutorOrganisation, "tutor_organisation");
        translateTextView(R.id.textTutorGender, "tutor_gender");
        translateTextView(R.id.textTutorAbout, "tutor_about");
        translateTextView(R.id.textTutorFirstlanguage, "tutor_firstlanguage");
        translateTextView(R.id.textTutorLanguages, "tutor_languages");
        translateTextView(R.id.textPersonTitle, "settings_person_data");
        translateTextView(R.id.labelTutorTitle, "tutor_title_label");
        translateTextView(R.id.textAboutHeader, "tutor_about");
        translateTextView(R.id.textOrgaHeader, "tutor_orga_header");
        translateTextView(R.id.textLanguagesHeader, "settings_languages");
    }

    public void setModerator(User moderator) {
        this.moderator = moderator;
    }
}
