/*
 * Shows the learner's assigned tutor and lets them view the tutor's profile, write a message, or
 * switch to another tutor by course code. Viewing sends a profile request whose success opens
 * FragmentTutorDetail over frameContent. Switching sends a join-group request; its success
 * triggers a reload, and the reload's success hides the spinner, reports the change and re-reads
 * the tutor name from KeyValueStorage. Failures hide the spinner; error 110 and, while online,
 * other errors get a message here.
 */
package de.renvino.webweaver;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.MessengerRequest;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentTutorDetail;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

public class TutorActivity extends CourseletMasterActivity implements View.OnClickListener {

    EditText editGroup;
    TextView textTutorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutor);

        textTutorName = (TextView) findViewById(R.id.textTutor);
        // Read from stored settings, so it shows the name from the last reload; onApiSuccess
        // re-reads it after ACTION_RELOAD.
        textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));

        findViewById(R.id.buttonViewTutor).setOnClickListener(this);
        findViewById(R.id.buttonEmail).setOnClickListener(this);
        findViewById(R.id.buttonChangeTutor).setOnClickListener(this);

        editGroup = (EditText) findViewById(R.id.editTutorCode);
        TextInputLayout editWrapper = (TextInputLayout) findViewById(R.id.editTutorCodeWrapper);
        editWrapper.setHint(Translator.getTranslation("tutor_course_code"));

        updateBackActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);

        setToolbarTitleKey("tutor_title");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();

        translateTextView(R.id.buttonViewTutor, "tutor_view_profile");
        translateTextView(R.id.labelTutorExplanation, "tutor_explanation");
        translateTextView(R.id.buttonEmail, "tutor_start_message");
        translateTextView(R.id.labelChangeExplanation, "tutor_change_explanation");
        translateTextView(R.id.buttonChangeTutor, "tutor_change_label");
        translateTextView(R.id.labelChangeExplanation2, "tutor_change_explanation2");
        translateTextView(R.id.titleTutorChange, "tutor_change_label");
    }

    public void showTutor() {
        showSpinner();
        // Uses the stored moderator login as the profile key; the spinner stays until onApiSuccess
        // or onApiFailed hides it.
        MessengerRequest.getProfileRequest(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN")).start(this);
    }

    public void startEmail() {
        Intent intent = new Intent(this, EmailActivity.class);
        // Opens EmailActivity directly in compose mode.
        intent.putExtra(EmailActivity.KEY_START_WITH_COMPOSE, true);
        startActivity(intent);
    }

    public void joinTutor() {
        showSpinner();

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden only when the input service is available.
            imm.hideSoftInputFromWindow(editGroup.getWindowToken(), 0);
        }

        String group = String.format("%s@groups.%s", editGroup.getText().toString(), StartBaseActivity.addDomainToUserIfMissing.substring(1));
        UserRequest.joinGroupRequest(group).start(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonViewTutor) {
            showTutor();
        } else if (id == R.id.buttonEmail) {
            startEmail();
        } else if (id == R.id.buttonChangeTutor) {
            joinTutor();
        }
    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        // Extends the parent's filter, so the actions it already handles still arrive alongside
        // these three.
        IntentFilter localFilter = super.getApiIntentFilter();
        localFilter.addAction("ACTION_RELOAD");
        localFilter.addAction("ACTION_JOIN_GROUP");
        localFilter.addAction("ACTION_GET_PROFILE");
        return localFilter;
    }

    @Override
    public void onApiSuccess(Intent intent) {
        if ("ACTION_RELOAD".equals(intent.getAction())) {
            hideSpinner();
            showMessage(Translator.getTranslation("tutor_assignment_changed"), Translator.getTranslation("tutor_assignment_changed_message"));
            textTutorName.setText(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));
        } else if ("ACTION_JOIN_GROUP".equals(intent.getAction())) {
            // Joining alone does not refresh the stored tutor; the reload request does, and the
            // spinner shown by joinTutor stays up until its result.
            UserRequest.reloadRequest().start(this);
        } else if ("ACTION_GET_PROFILE".equals(intent.getAction())) {
            hideSpinner();
            User user = intent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");

            FragmentTutorDetail fragmentDetail = new FragmentTutorDetail();
            fragmentDetail.setModerator(user);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Added on top of frameContent and put on the back stack, so Back removes the profile
            // and returns to the tutor screen.
            transaction
                    .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                    .add(R.id.frameContent, fragmentDetail, "Units")
                    .addToBackStack(null)
                    .commit();
        }

        // The parent handler runs for every action after the handling above.
        super.onApiSuccess(intent);
    }

    @Override
    public void onApiFailed(Intent intent) {
        hideSpinner();
        // The parent's failure handling runs first, then the tutor-specific message.
        super.onApiFailed(intent);

        if (intent.hasExtra("EXTRA_ERROR")) {
            ApiError error = intent.getParcelableExtra("EXTRA_ERROR");

            // Error code 110 gets the tutor-not-found message and skips the generic one.
            if (error.getErrorCode() == 110) {
                showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("error_tutor_not_found"));
                return;
            }
        }

        // only show the generic error while a connection is available
        if (NetworkUtility.isConnected(this)) {
            showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("refresh_failed"));
        }
    }
}
