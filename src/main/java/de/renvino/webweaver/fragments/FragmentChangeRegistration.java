/*
 * Lets the user view and edit their profile. onCreateView binds the text fields and fills four
 * spinners: gender from translations, and country, origin and first language from StructureLoader.
 * It then requests the current profile. setProfile copies a User into the fields and selects the
 * matching spinner entries. sendChanges reads them back into a JSON object for a profile update
 * request. Spinner positions are used directly as indexes into the lists that back the adapters,
 * so those lists must stay in the same order between display and send.
 */
package de.renvino.webweaver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChangeRegistration extends MasterFragment implements View.OnClickListener {

    TextInputLayout labelDisplayname, labelFirstname, labelLastname, labelLanguages, labelOriginOther, labelOtherCountry, labelYearOfBirth;
    EditText editDisplayname, editFirstname, editLastname, editLanguages, editOriginOther, editOtherCountry, editYearOfBirth;
    Spinner spinnerFirstLanguage, spinnerOrigin, spinnerCountry, spinnerGender;

    /**
     * Order matters: the selected position plus one is sent as the gender code.
     */
    ArrayList<String> genders;
    /**
     * Built in the iteration order of StructureLoader's language map; the same order is used to
     * select and to send.
     */
    ArrayList<Language> vhsLanguages;
    /**
     * One list instance backs both the country and origin adapters.
     */
    ArrayList<Country> countries;


    ArrayAdapter<String> genderAdapter;
    ArrayAdapter<Language> languageAdapter;
    ArrayAdapter<Country> countryAdapter, originAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_change_registration, container, false);

        // Views
        labelDisplayname = (TextInputLayout) mView.findViewById(R.id.editDisplaynameWrapper);
        labelFirstname = (TextInputLayout) mView.findViewById(R.id.editFirstnameWrapper);
        labelLastname = (TextInputLayout) mView.findViewById(R.id.editLastnameWrapper);
        labelLanguages = (TextInputLayout) mView.findViewById(R.id.editLanguagesWrapper);
        labelOriginOther = (TextInputLayout) mView.findViewById(R.id.editOriginOtherWrapper);
        labelOtherCountry = (TextInputLayout) mView.findViewById(R.id.editOtherCountryWrapper);
        labelYearOfBirth = (TextInputLayout) mView.findViewById(R.id.editYearOfBirthWrapper);
        editDisplayname = (EditText) mView.findViewById(R.id.editDisplayname);
        editFirstname = (EditText) mView.findViewById(R.id.editFirstname);
        editLastname = (EditText) mView.findViewById(R.id.editLastname);
        editLanguages = (EditText) mView.findViewById(R.id.editLanguages);
        editOriginOther = (EditText) mView.findViewById(R.id.editOriginOther);
        editOtherCountry = (EditText) mView.findViewById(R.id.editOtherCountry);
        editYearOfBirth = (EditText) mView.findViewById(R.id.editYearOfBirth);

        genders = new ArrayList<>();
        genders.add(Translator.getTranslation("gender_male"));
        genders.add(Translator.getTranslation("gender_female"));
        spinnerGender = (Spinner) mView.findViewById(R.id.spinnerGender);
        genderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        // Both country adapters share this list, so one position maps to the same Country in
        // either spinner.
        countries = StructureLoader.getInstance().getCountries();
        spinnerCountry = (Spinner) mView.findViewById(R.id.spinnerCountry);
        countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(countryAdapter);

        spinnerOrigin = (Spinner) mView.findViewById(R.id.spinnerOrigin);
        originAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countries);
        originAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrigin.setAdapter(originAdapter);


        spinnerFirstLanguage = (Spinner) mView.findViewById(R.id.spinnerFirstLanguage);
        vhsLanguages = new ArrayList<>();
        // Each map entry is turned into a Language through toString on its key and value.
        for (Map.Entry item : StructureLoader.getInstance().getVhsLanguages().entrySet()) {
            vhsLanguages.add(new Language(item.getKey().toString(), item.getValue().toString()));
        }
        languageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, vhsLanguages);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFirstLanguage.setAdapter(languageAdapter);

        mView.findViewById(R.id.buttonSave).setOnClickListener(this);

        // Requested last so every view and adapter exists before profile data is applied.
        loadProfile();

        return mView;
    }


    /**
     * Shows the activity spinner and starts the profile request on the activity.
     */
    public void loadProfile() {
        ((MasterActivity)getActivity()).showSpinner();
        UserRequest.getMyProfileRequest().start(getActivity());
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.textPersonTitle, "settings_person_data");
        translateTextView(R.id.textAboutHeader, "tutor_about");
        translateTextView(R.id.labelGender, "tutor_gender");
        translateTextView(R.id.labelFirstLanguage, "tutor_firstlanguage");
        translateTextView(R.id.labelOrigin, "settings_origin");
        translateTextView(R.id.labelCountry, "settings_country");
        translateTextView(R.id.buttonSave, "button_save");

        labelDisplayname.setHint(Translator.getTranslation("tutor_display_name"));
        labelFirstname.setHint(Translator.getTranslation("tutor_firstname"));
        labelLastname.setHint(Translator.getTranslation("tutor_lastname"));
        labelLanguages.setHint(Translator.getTranslation("tutor_languages"));
        labelOriginOther.setHint(Translator.getTranslation("settings_originother"));
        labelOtherCountry.setHint(Translator.getTranslation("settings_othercountry"));
        labelYearOfBirth.setHint(Translator.getTranslation("settings_yearofbirth"));

        // The same list object is cleared and refilled so the adapter stays bound to it. Entries
        // must be added in the same order as in onCreateView, or the position-to-code mapping in
        // sendChanges changes.
        genders.clear();
        genders.add(Translator.getTranslation("gender_male"));
        genders.add(Translator.getTranslation("gender_female"));
        genderAdapter.notifyDataSetChanged();
    }


    /**
     * Only the save button is registered, so every click here means save.
     */
    @Override
    public void onClick(View view) {
        sendChanges();
    }

    /**
     * Each spinner must have a selected entry. With an empty list the position is -1 and the list
     * lookup throws. Year of birth is sent as the raw text, not parsed.
     */
    public void sendChanges() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("fullname", editDisplayname.getText().toString());
            parameter.put("firstname", editFirstname.getText().toString());
            parameter.put("lastname", editLastname.getText().toString());
            // Position 0 (male) is sent as 1, and position 1 (female) as 2.
            parameter.put("gender", spinnerGender.getSelectedItemPosition()+1);
            parameter.put("firstlanguage", vhsLanguages.get(spinnerFirstLanguage.getSelectedItemPosition()).getLocale());
            parameter.put("languagesother", editLanguages.getText().toString());
            parameter.put("origin", countries.get(spinnerOrigin.getSelectedItemPosition()).getKey());
            parameter.put("originother", editOriginOther.getText().toString());
            parameter.put("livingcountry", countries.get(spinnerCountry.getSelectedItemPosition()).getKey());
            parameter.put("livingcountryother", editOtherCountry.getText().toString());
            parameter.put("yearofbirth", editYearOfBirth.getText().toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        ((MasterActivity)getActivity()).showSpinner();
        UserRequest.setMyProfileRequest(parameter).start(getActivity());
    }

    /**
     * A null user leaves the form unchanged. Text fields are filled directly. Spinners are
     * selected by matching the locale or country key, and a value with no match leaves that
     * spinner where it was.
     */
    public void setProfile(User user) {
        if (user != null) {
            editDisplayname.setText(user.getFullname());
            editFirstname.setText(user.getFirstname());
            editLastname.setText(user.getLastname());
            editYearOfBirth.setText(user.getYearOfBirth());
            editOtherCountry.setText(user.getLivingCountryOther());
            editOriginOther.setText(user.getOriginOther());
            editLanguages.setText(user.getLanguages());
            String firstLanguage = user.getFirstLanguage();
            // The loop does not stop at a match, so with duplicate locales the last match is
            // selected.
            for (int i = 0; i < vhsLanguages.size(); i++) {
                if (vhsLanguages.get(i).getLocale().equals(firstLanguage)) {
                    spinnerFirstLanguage.setSelection(i);
                }
            }
            String origin = user.getOrigin();
            String country = user.getLivingCountry();
            // One pass serves both spinners because origin and living country index the same list.
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getKey().equals(origin)) {
                    spinnerOrigin.setSelection(i);
                }
                if (countries.get(i).getKey().equals(country)) {
                    spinnerCountry.setSelection(i);
                }
            }

            try {
                // getGenderInt is used as the spinner position as is. A NumberFormatException is
                // printed and leaves the gender selection unchanged.
                spinnerGender.setSelection(user.getGenderInt());
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
    }
}
