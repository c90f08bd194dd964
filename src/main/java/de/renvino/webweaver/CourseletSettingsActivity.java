/*
 * Settings screen with a language spinner, personal device and text to speech switches, the stored
 * login and display name, and buttons that open the password and registration fragments. Picking a
 * language saves it, makes it current in the Translator and retranslates the labels; the
 * userInteraction flag keeps the preselection made in code from counting as a pick. Both fragments
 * go on the back stack. API results for the password change and for getting or setting the profile
 * come in through the listed intent actions. They drive dialogs, fill the registration fragment
 * and trigger back navigation. Destroying the screen sends a local "language-changed" broadcast.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.fragments.FragmentChangePassword;
import de.renvino.webweaver.fragments.FragmentChangeRegistration;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.List;

public class CourseletSettingsActivity extends CourseletMasterActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Kept so a later profile result can be handed to this fragment; it is null until
	 * changeRegistration runs.
	 */
	FragmentChangeRegistration fragmentChangeRegistration;
    SavedData savedData;
    List<Language> languages;

    Switch mSwitchOwnDevice;
    /**
     * False only between a preselection made in code and the next onItemSelected call, which then
     * skips saving.
     */
    boolean userInteraction = true;
    
    TextView languageLabel;
    Spinner spinnerLanguage;
    ArrayAdapter<Language> languageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_courselet);
        updateBackActivity();

        savedData = new SavedData(this);
        languages = Translator.getAppLanguages();
        
        languageLabel = (TextView) findViewById(R.id.textLanguageLabel);
        spinnerLanguage = (Spinner) findViewById(R.id.spinnerLanguage);
        languageAdapter = new ArrayAdapter<Language>(this, R.layout.spinner_selected_item, languages);
        languageAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerLanguage.setAdapter(languageAdapter);
        
        String language = savedData.getSelectedLanguage(); 
        // Finds the entry whose locale equals the saved language. With no match the spinner keeps
        // its default and userInteraction stays true.
        for (int i = 0; i < languages.size(); i++) 
        { 
            if (languages.get(i).getLocale().equals(language)) 
            {
            	// The listener is attached only afterwards; the flag stays false until its first
            	// call, which is then ignored.
            	userInteraction = false;
            	spinnerLanguage.setSelection(i);
            	break;
            }
        }

        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
            	if(userInteraction==true){
	                // Saves the locale, stores it in Translator.selectedLanguage and makes it
	                // current, then retranslates this screen's labels.
	                savedData.setSelectedLanguage(languages.get(position).getLocale());
	                Translator.selectedLanguage=languages.get(position).getLocale();
	                Translator.setCurrentLanguage(Translator.selectedLanguage);

                    updateTranslations();
                }
            	// Reset on every call, so only the single call after a preselection made in code
            	// is skipped.
            	userInteraction=true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
       

        mSwitchOwnDevice = (Switch)findViewById(R.id.checkboxPersonalDevice);
        // The state is set before the listener is attached, so this setChecked does not run
        // onCheckedChanged.
        mSwitchOwnDevice.setChecked(savedData.getBoolean("ownDevice"));
        mSwitchOwnDevice.setOnCheckedChangeListener(this);
        ((Switch) findViewById(R.id.checkboxTextToSpeech)).setChecked(WebWeaverApplication.textToSpeechOn);
        ((Switch) findViewById(R.id.checkboxTextToSpeech)).setOnCheckedChangeListener(this);

        updateContent();

        findViewById(R.id.buttonChangePassword).setOnClickListener(this);
        findViewById(R.id.buttonChangeRegistration).setOnClickListener(this);
    }

    /**
     * update content of views
     */
    private void updateContent()
    {
        // Both values are read from KeyValueStorage; this runs on creation and on each back press,
        // so the labels are refreshed when a fragment closes.
        String loginName = KeyValueStorage.getStringSetting(this, "KEY_USER_LOGIN");
        TextView login = (TextView)findViewById(R.id.textMyAccess);
        login.setText(Utility.getLoginWithoutDomain(loginName));

        String displayname = KeyValueStorage.getStringSetting(this, "KEY_USER_NAME");
        TextView name = (TextView)findViewById(R.id.textDisplayname);
        name.setText(displayname);
    }

    @Override
    protected void onDestroy()
    {
        // Sent on every destroy, whether or not the language was changed here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("language-changed"));
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        setToolbarTitleKey("MENU_SETTINGS");

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void updateTranslations()
    {
        super.updateTranslations();

        translateTextView(R.id.textLanguageLabel, "settings_language_label");
        translateTextView(R.id.labelMyAccess, "settings_my_access");
        translateTextView(R.id.labelDisplayname, "tutor_display_name");
        translateTextView(R.id.buttonChangePassword, "settings_change_password");
        translateTextView(R.id.buttonChangeRegistration, "settings_change_registration");
        translateTextView(R.id.labelPersonalDevice, "settings_personal_device");
        translateTextView(R.id.labelTextToSpeech, "settings_change_text_to_speech");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Turning the personal device switch off also deletes the stored standard login; turning
        // it on only saves the flag.
        if(buttonView.getId()==R.id.checkboxPersonalDevice){
            savedData.setBoolean("ownDevice", isChecked);
            if (isChecked==false) {
                savedData.deleteStdLogin();
            }
        }
        else if(buttonView.getId()==R.id.checkboxTextToSpeech){
            // Only the static flag in WebWeaverApplication changes; nothing here saves it to
            // storage.
            WebWeaverApplication.textToSpeechOn = isChecked;
        }
    }

    /**
     * open the fragment to change the password
     */
    public void changePassword()
    {
        // Both change actions need a network; without one a toast is shown and no fragment opens.
        if (!NetworkUtility.checkNetwork(this))
        {
            Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentChangePassword fragment = new FragmentChangePassword();
        // Added with a back stack entry, so onBackPressed pops it rather than leaving the screen.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragment, "Units")
                .addToBackStack(null)
                .commit();
    }

    /**
     * open the fragment to change the user registration
     */
    public void changeRegistration()
    {
        if (!NetworkUtility.checkNetwork(this))
        {
            Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in the field so onApiSuccess can pass the fetched profile to it.
        fragmentChangeRegistration = new FragmentChangeRegistration();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                .add(R.id.frameContent, fragmentChangeRegistration, "Units")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        // Labels are refreshed and the keyboard hidden before navigation, so edits in a closing
        // fragment show up.
        updateContent();

        View focusView = getCurrentFocus();
        if (focusView != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // If a fragment is open, one is popped; otherwise the menu activity is started and this
        // one finishes.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStackImmediate();
        }
        else
        {
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            Intent intent = new Intent(this, CourseletMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }

    @Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.buttonChangePassword){
			changePassword();
        } else if(v.getId()==R.id.buttonChangeRegistration){
			changeRegistration();
		}
	}

    @Override
    protected IntentFilter getApiIntentFilter()
    {
        // Adds the three actions this screen handles to the parent class's filter, so their
        // results reach the callbacks below.
        IntentFilter filter = super.getApiIntentFilter();
        filter.addAction("ACTION_CHANGE_PASSWORD");
        filter.addAction("ACTION_GET_MY_PROFILE");
        filter.addAction("ACTION_SET_MY_PROFILE");
        return filter;
    }

    @Override
    public void onAnyApiResult(Intent intent)
    {
        // The spinner is hidden for every API result before the parent class handles it.
        hideSpinner();
        super.onAnyApiResult(intent);
    }

    @Override
    public void onApiSuccess(Intent intent)
    {
        // After a password change, both OK and cancelling the dialog run onBackPressed, which
        // closes the password fragment.
        if ("ACTION_CHANGE_PASSWORD".equals(intent.getAction()))
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(Translator.getTranslation("confirm_change_password"))
	        	   .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) {
	        			   	onBackPressed();
	        		   }
	               }).setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						onBackPressed();
						
					}
	               })
	               .create()
	               .show();
        }
        else if ("ACTION_GET_MY_PROFILE".equals(intent.getAction()))
        {
            // A profile result is ignored if the registration fragment was never opened.
            if (fragmentChangeRegistration != null)
            {
                User user = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
                fragmentChangeRegistration.setProfile(user);
            }
        }
        else if ("ACTION_SET_MY_PROFILE".equals(intent.getAction()))
        {
        	// Closes the registration fragment first, then shows the confirmation.
        	onBackPressed();
            showMessage(null, Translator.getTranslation("confirm_registration_change"));
        }

        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent)
    {
        // Only failed password changes and failed profile saves get a message here; a failed
        // profile fetch gets none.
        if ("ACTION_CHANGE_PASSWORD".equals(intent.getAction()))
        {
            showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_change_password"));
        }
        else if ("ACTION_SET_MY_PROFILE".equals(intent.getAction()))
        {
            showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_registration_change"));
        }

        super.onApiFailed(intent);
    }

}
