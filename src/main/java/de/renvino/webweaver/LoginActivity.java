/*
 * Runs the login screen: it shows a translated username and password form, checks the input and
 * starts one of three user requests, chosen by the stored current login and the keep-logged-in
 * box. Each request's result comes back as a local broadcast to mApiReceiver, which is registered
 * only while the activity is resumed. On success, loginSucceeded opens the next screen; on
 * failure, loginFailed shows an error toast. The LoginStore singleton holds the current and saved
 * logins that checkLogin reads and updates. The saved "ownDevice" flag decides several things:
 * whether the select-login button and bottom layouts are shown, whether the boxes start ticked,
 * and whether cached course and messenger data are wiped when the screen is created.
 */
package de.renvino.webweaver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.api.model.CourseletSuspendData;
import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.dialogs.SelectLoginDialog;
import de.renvino.webweaver.dialogs.SpinnerDialog;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.messenger.MessengerDataSource;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;

public class LoginActivity extends Activity {
	public static final String CALLED_FROM_LOGIN_SCREEN = "de.renvino.webweaver.calledFromLoginScreen";

	/**
	 * Set on every global layout pass to whether the scroll view's content is taller than the
	 * scroll view itself; it is read only by that same listener.
	 */
	private Boolean isSmallScreen = false;
	/**
	 * Visibility constant shared by the select-login button and whichever bottom layout is active:
	 * VISIBLE when "ownDevice" is true, otherwise GONE, so on other devices both bottom layouts
	 * stay hidden.
	 */
	private int individualDeviceVisible = 0;

    public static String soapWSDLURL = "";

	private EditText enteredLogin;
	private EditText enteredPWord;

	private String enteredLoginString;
	TextView introText;

	TextView registerIntro;
	TextView loginWelcome;

	CheckBox checkKeepLogged;
    CheckBox checkSaveLogin;

	TextView buttonRegister;
	TextView loginButton;
	TextView chooseButton;

	TextView hintLabel;

	/**
	 * Request code matched in onActivityResult to recognise the return from the registration
	 * browser.
	 */
	private int REQUEST_REGISTER = 74;
	private LinearLayout ll_bottom;
	private LinearLayout ll_bottom_small_screen;

	/**
	 * Spinner shown while a login request runs; it is set to null after dismissal so the result
	 * handlers do not dismiss it twice.
	 */
	private SpinnerDialog loginProgressDialog = null;
	private TextInputLayout labelLogin;
	private TextInputLayout labelPassword;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so language changes are received for
	 * the whole life of the activity, not only while it is visible.
	 */
	BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateTranslations();
		}
	};

	/**
	 * Receives the results of the requests started in checkLogin; it is registered in onResume and
	 * unregistered in onPause, so results broadcast while the activity is paused are not handled
	 * here.
	 */
	ApiReceiver mApiReceiver = new ApiReceiver()
	{
		@Override
		public void onSuccess(Intent intent)
		{
			loginSucceeded();
		}

		@Override
		public void onFailed(Intent intent)
		{
			loginFailed(intent);
		}

		@Override
		public void onAnyResult(Intent intent)
		{
			// Clears the spinner on every result, success or failure; loginFailed makes the same
			// check, and the null reset means whichever of the two runs second finds nothing left
			// to dismiss.
			if (loginProgressDialog != null)
			{
				loginProgressDialog.dismissDialog();
				loginProgressDialog = null;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_login);

		LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver, new IntentFilter("language-changed"));

		CourseletJsonReader.getInstance().loadDefinition();

		findViewById(R.id.activityLogin_buttonLogin).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				checkLogin(v);
			}
		});

		findViewById(R.id.activityLogin_buttonSelectLogin).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectLogin(v);
			}
		});

		buttonRegister = (TextView) findViewById(R.id.buttonRegister);
		if (buttonRegister != null)
		{
			buttonRegister.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showRegistration();
				}
			});
		}

		Translator.translateTextView(buttonRegister, "login_button_register");

		registerIntro = (TextView)findViewById(R.id.registerIntro);
		Translator.translateTextView(registerIntro, "login_register_intro");
		introText = (TextView)findViewById(R.id.introText);
		Translator.translateTextView(introText, "login_intro");
		loginWelcome = (TextView)findViewById(R.id.textHeadline);
		Translator.translateTextView(loginWelcome, "login_welcome");
		loginButton = (TextView)findViewById(R.id.activityLogin_buttonLogin);
		Translator.translateTextView(loginButton, "login_login_button");
		chooseButton = (TextView)findViewById(R.id.activityLogin_buttonSelectLogin);
		Translator.translateTextView(chooseButton, "login_choose_login_button");
		hintLabel = (TextView)findViewById(R.id.textLoginHint);
		Translator.translateTextView(hintLabel, "login_login_hint");
        checkKeepLogged = (CheckBox) findViewById(R.id.activityLogin_checkBoxKeepLoggedIn);
        Translator.translateTextView(checkKeepLogged, "login_check_keep_logged");
        checkSaveLogin = (CheckBox) findViewById(R.id.activityLogin_checkBoxSaveLogin);
        Translator.translateTextView(checkSaveLogin, "login_save_login");

        Log.d("LoginActivity","onCreate");

		final SavedData data = new SavedData(LoginActivity.this);
		// Computed once here; the layout listener added below reads it on every pass, so it must
		// be set before that listener is registered.
		individualDeviceVisible = data.getBoolean("ownDevice") ? LinearLayout.VISIBLE: LinearLayout.GONE;
		chooseButton.setVisibility(individualDeviceVisible);

		overridePendingTransition(R.animator.fade_in,
				R.animator.fade_out);

		checkKeepLogged = (CheckBox)findViewById(R.id.activityLogin_checkBoxKeepLoggedIn);
		checkKeepLogged.setVisibility(individualDeviceVisible);

		// The keep-logged-in box ends up hidden here in every case, but its checked state, set
		// further down from a saved login or the ownDevice flag, still decides in checkLogin
		// whether a trust request or a plain login request is sent.
		checkKeepLogged.setVisibility(View.GONE);

		ll_bottom = (LinearLayout) findViewById(R.id.layoutBottomLogin);
		ll_bottom_small_screen = (LinearLayout) findViewById(R.id.layoutBottomLoginSmallScreen);

		NetworkUtility net = new NetworkUtility();

		net.checkNetwork(this);

		enteredLogin = (EditText)findViewById(R.id.activityLogin_textLogin);
		enteredPWord = (EditText)findViewById(R.id.activityLogin_textPassword);

		labelLogin = (TextInputLayout)findViewById(R.id.editLoginWrapper);
		labelPassword = (TextInputLayout)findViewById(R.id.editPasswordWrapper);
		// Hints come from the translation table when the key exists, with the string resources as
		// fallback.
		labelLogin.setHint(Translator.getOptionalTranslation("login_text_login", getString(R.string.LOGINVIEW_LOGINLABEL)));
		labelPassword.setHint(Translator.getOptionalTranslation("login_text_password", getString(R.string.LOGINVIEW_PASSWORDLABEL)));

		// Detect keyboard state.

		// ContentView is the root view of the layout of this activity.
		final View activityRootView = findViewById(R.id.activity_login_rootview);
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewLogin);
		
	    // Runs after every layout pass, including when the soft keyboard opens or closes, and
	    // moves the bottom controls between the normal container and the small-screen container.
	    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            activityRootView.getWindowVisibleDisplayFrame(r);
	            
	            if (scrollView.getChildAt(0).getHeight() > scrollView.getHeight())
	            {
	            	isSmallScreen = true;
	            }
	            else
	            {
	            	isSmallScreen = false;
	            }
	            
	            // Root view height minus the height of the visible window frame. Example: a root
	            // 1920 high with a visible frame from 0 to 1100 gives 820, which is above 150, so
	            // the small-screen container is used; when the frame spans the full 1920 the
	            // difference is 0.
	            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
	            // The normal bottom layout is used only when the difference is at most 150 and the
	            // content fits; if either condition fails, the small-screen layout is used
	            // instead.
	            if (heightDiff <= 150 && isSmallScreen == false)
	            {
	            	ll_bottom.setVisibility(individualDeviceVisible);
	            	ll_bottom_small_screen.setVisibility(View.GONE);
	            }
	            else
	            {
	            	ll_bottom.setVisibility(View.GONE);
	            	ll_bottom_small_screen.setVisibility(individualDeviceVisible);
	            }
	        }

	    };
	    
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        LoginStore loginStore = LoginStore.getInstance(this);
        // A saved login prefills the username, puts its stored token into the password field and
        // ticks the keep-logged-in box.
        if (loginStore.getSavedLogin() != null)
        {
            setLoginString(loginStore.getSavedLogin().username);
            enteredPWord.setText( loginStore.getSavedLogin().token );
            checkKeepLogged.setChecked(true);
        }
        checkSaveLogin.setVisibility(View.GONE);

        // On a device marked as own, both boxes start ticked even when no login was saved.
        if (data.getBoolean("ownDevice"))
        {
            checkKeepLogged.setChecked(true);
            checkSaveLogin.setChecked(true);
        }

        // Runs on every creation of this screen, before any login is attempted.
        deleteOldData();

		// The lost-password link is optional in the layout; when it is absent, no text or listener
		// is set.
		View lostView = findViewById(R.id.buttonLostPassword);
		if (lostView != null)
		{
			TextView lost = (TextView)lostView;
			lost.setText(Translator.getTranslation("lost_password_title"));
			lost.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showLostPassword();
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);
		super.onDestroy();
	}

	public void updateTranslations()
	{
	}

	/**
	 * Every branch stores the given name unchanged in enteredLoginString and shows it in the login
	 * field; the domain suffix is appended by checkLogin before it calls this method, not here.
	 */
	public void setLoginString(String username)
	{
		if (StartBaseActivity.addDomainToUserIfMissing != null && StartAppActivity.addDomainToUserIfMissing.length() > 0)
		{
			int index = username.indexOf("@");
			if (index < 0)
			{
				enteredLoginString = username;
				username = enteredLoginString;
				enteredLogin.setText(username);
			}
			else
			{
				enteredLoginString = username;
				enteredLogin.setText(enteredLoginString);
			}
		}
		else
		{
			enteredLoginString = username;
			enteredLogin.setText(enteredLoginString);
		}
	}

	/**
	 * Returns the last value passed to setLoginString, which can differ from the field if the user
	 * edited it since then; checkLogin refreshes it before reading it.
	 */
	public String getLoginString()
	{
		return enteredLoginString;
	}

	/**
	 * Opens the translated "password_url" in an external viewer; any failure, such as no app being
	 * able to handle the URI, is only printed and the user stays on this screen.
	 */
	public void showLostPassword()
	{
		try
		{
			String url = Translator.getTranslation("password_url");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Registration opens in the app's own browser screen with the translated URL and the title
	 * key; its result returns through onActivityResult under REQUEST_REGISTER.
	 */
	public void showRegistration()
	{
		String url = Translator.getTranslation("registration_url");
		Intent intent = new Intent(this, WebBrowserActivity.class);
		intent.putExtra("PARAM_START_URL", url);
		intent.putExtra("PARAM_TITLE", "registration_title");
		startActivityForResult(intent, REQUEST_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_REGISTER)
		{
			// A registration that returns a login name fills the username field and moves focus to
			// the password; any other result leaves the form unchanged.
			if (resultCode == RESULT_OK && data.hasExtra("PARAM_LOGIN"))
			{
				setLoginString(data.getStringExtra("PARAM_LOGIN"));
				enteredPWord.requestFocus();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Course result and suspend-data tables, named after their model classes, and the messenger
	 * content are emptied only when "ownDevice" is false; the last_sync value in the preferences
	 * named after CourseletLoader is reset to 0 in every case.
	 */
	public void deleteOldData()
	{
		SavedData data = new SavedData(LoginActivity.this);

		if (!data.getBoolean("ownDevice"))
		{
			DataSource.exec("DELETE FROM " + CourseletResult.class.getSimpleName());
			DataSource.exec("DELETE FROM " + CourseletSuspendData.class.getSimpleName());

			// The messenger source must be opened before removeContent and is closed right after
			// it.
			MessengerDataSource ds = new MessengerDataSource(this);
			ds.open();
			ds.removeContent();
			ds.close();
		}

		SharedPreferences prefs = getSharedPreferences(CourseletLoader.class.getSimpleName(), MODE_PRIVATE);
		prefs.edit().putLong("last_sync", 0).apply();
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// These four action names are the only broadcasts mApiReceiver receives; results under any
		// other action do not reach this screen.
		IntentFilter filter = new IntentFilter("ACTION_LOGIN_PASSWORD");
		filter.addAction("ACTION_CREATE_TRUST");
		filter.addAction("ACTION_GET_RESPONSIBLE_HOST");
		filter.addAction("ACTION_LOGIN_TOKEN");
		LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When an action bar exists, its icon is made transparent and replaced by the custom title
		// layout; returning true still lets the menu be shown.
		if (getActionBar() != null)
		{
			getActionBar().setIcon(android.R.color.transparent);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.actionbar_title);
		}
		return true;
	}

	public void checkLogin(View v)
	{
		Log.d("LoginActivity", "checkLogin");

		final InputMethodManager imm;
		
		// An empty username or password stops here with a toast; no request is started and
		// LoginStore is not touched.
		if (enteredLogin.getText().toString().length() == 0 || enteredPWord.getText().toString().length() == 0)
        {
        	Toast.makeText(this, getString(R.string.activity_login_missing_login), Toast.LENGTH_LONG).show();
        }
        else
        {
        	// A username without "@" gets addDomainToUserIfMissing appended, so "student" becomes
        	// "student" followed by that suffix; a name that already has "@" is used as typed.
        	if(!enteredLogin.getText().toString().contains("@"))
            {
                setLoginString(enteredLogin.getText().toString().concat(StartBaseActivity.addDomainToUserIfMissing));
            } 
            else
            {
            	setLoginString(enteredLogin.getText().toString());
            }
        	
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            
            if (imm != null)
            {
            	imm.hideSoftInputFromWindow(enteredLogin.getWindowToken(), 0);
            }
            
            if (NetworkUtility.checkNetwork(this))
			{
				loginProgressDialog = new SpinnerDialog(this, Translator.getOptionalTranslation("login_checking", getString(R.string.activityLogin_ProgressDialog_Title)), "");
				loginProgressDialog.showDialog();

                // Clears any host request stored by an earlier attempt before the new request
                // starts.
                LoginStore.getInstance(this).setUrlHostRequest(null);

                Log.i("LoginActivity", "login");

                LoginStore.UserLogin login = LoginStore.getInstance(this).getCurrentLogin();
                if (login != null)
				{
                    // When the current login has the same username and the password field still
                    // holds its token, the form is unchanged, so a token login request is started
                    // and the password paths below are skipped.
                    if (login.username != null && login.token != null && login.username.equals(getLoginString()) && login.token.equals(enteredPWord.getText().toString()))
                    {
                        if ( checkKeepLogged.isChecked() )
                        {
                            LoginStore.getInstance(this).setSavedLogin(login);
                        }
                        UserRequest.loginTokenRequest().start(this);
                        return;
                    }

                    // A different user or password: the typed username is kept along with the
                    // states of both boxes, and the current login itself is not replaced here.
                    LoginStore.getInstance(this).keepUsername(getLoginString(), checkSaveLogin.isChecked(), checkKeepLogged.isChecked());
				}
				else
				{
                    // With no current login, the typed credentials become the current login before
                    // the request starts; loginFailed clears it again if the request fails.
                    LoginStore.getInstance(this).setCurrentLogin(getLoginString(), enteredPWord.getText().toString());
				}

                // With keep-logged-in ticked, a trust request is sent with the username and
                // password; otherwise a plain login request is sent.
                if (checkKeepLogged.isChecked())
                {
                    LoginStore.getInstance(this).keepUsername(getLoginString(), checkSaveLogin.isChecked(), checkKeepLogged.isChecked());
                    UserRequest.createTrustRequest(getLoginString(), enteredPWord.getText().toString()).start(this);
                }
                else
				{
                    UserRequest.loginRequest(getLoginString(), enteredPWord.getText().toString()).start(this);
				}
            }
			else
			{
				Toast.makeText(this, getString(R.string.NETWORK_Error), Toast.LENGTH_LONG).show();
			}
        }
	}
	
	public void selectLogin(View v)
	{
        DialogFragment dialog = new SelectLoginDialog();
        dialog.show(getFragmentManager(), "SelectLoginDialog");
	}

	@Override
	public void onBackPressed()
	{
		// Applies the fade transition and closes this screen.
		overridePendingTransition(R.animator.fade_in,
				R.animator.fade_out);
		finish();
	}

	public void loginSucceeded()
	{
		// Sets the messenger loader's update interval to 10 before leaving the login screen.
		MessengerDataLoader.updateInterval = 10;

		overridePendingTransition(R.animator.fade_in,
				R.animator.fade_out);

		// When SharedData reports received data, DataStorageActivity opens with CLEAR_TOP and
		// NEW_TASK; otherwise FunctionOverviewActivity opens with "from_login" set to true. Both
		// paths finish this activity, so pressing back does not return to the login form.
		if( SharedData.isDataReceived() )
		{
			Intent intent = new Intent(getApplicationContext(), DataStorageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		else
		{
			Intent callingIntent = new Intent();
			callingIntent.putExtra("from_login", true);
			Class<?> activity = FunctionOverviewActivity.class;
            callingIntent.setClass(this, activity);
            callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callingIntent);
			finish();
		}
	}

	public void loginFailed(Intent intent)
	{
		ApiError error = null;

		// The current login is cleared before anything else, so the credentials stored for this
		// attempt do not outlive its failure.
		LoginStore.getInstance(this).setCurrentLogin(null);

		if (intent.hasExtra("EXTRA_ERROR"))
		{
			error = intent.getParcelableExtra("EXTRA_ERROR");
		}
		// Falls back to a default ApiError when the broadcast carries none, so the toast always
		// has a message to show.
		if (error == null)
		{
			error = new ApiError();
		}

		if (loginProgressDialog != null)
		{
			// Once the activity is destroyed the spinner is left alone and its reference is kept.
			if (!this.isDestroyed())
			{
				loginProgressDialog.dismissDialog();
				loginProgressDialog = null;
			}
		}

		Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();
	}
}
