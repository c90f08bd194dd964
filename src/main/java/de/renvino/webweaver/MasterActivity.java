/*
 * Base screen for the app's activities. It keeps a translated toolbar title, at most one loading
 * spinner, two popup menus opened from toolbar action views, a storage-permission prompt, a
 * redirect to login when no session is stored, and handling of API result broadcasts. Receivers
 * come in lifecycle pairs: language changes run from onCreate to onDestroy, API results from
 * onStart to onStop, and new-message and speech prompts from onResume to onPause. Subclasses
 * extend the overridable hooks (handleMenuItem, getApiIntentFilter, onApiSuccess, onApiFailed).
 * The one popupWindow field is shared by both popups, and openMessages feeds every badge.
 */
package de.renvino.webweaver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.dialogs.SpinnerDialog;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.CustomTypefaceSpan;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;
import de.renvino.webweaver.view.CustomMenuItem;

/**
 * Lifecycle overrides call super first, except onDestroy, which unregisters its receiver before
 * calling super.
 */
public class MasterActivity extends AppCompatActivity
{
    public TextView mTitleTextView;
    /**
     * Request code for the text-to-speech settings screen; onActivityResult compares against it to
     * refresh the speech language.
     */
    private static int REQUEST_INSTALL_TTS = 98;
    /**
     * Request code for the write-storage permission request; onRequestPermissionsResult compares
     * against it.
     */
    public final static int REQUEST_WRITE_STORAGE = 112;

    /**
     * Holds the translation key rather than the shown text, so updateTranslations can resolve the
     * title again after a language change.
     */
    public String toolbarTitleKey;
    /**
     * Non-null only while a spinner is shown; showSpinner and hideSpinner use it as the guard that
     * keeps at most one spinner open.
     */
    public SpinnerDialog spinnerDialog = null;
    public Toolbar toolbar;
    TextView toolbarTitle;
    /**
     * openMessages caches the last total from MessengerDataLoader, so a menu popup inflated later
     * can still show the badge.
     */
    protected int openMessages, openEmails;

    /**
     * Static, so every activity instance shares one typeface; onCreate creates it only while it is
     * still null.
     */
    public static Typeface menuTypeface;

    /**
     * Action views of toolbar items and popup entries; each stays null until its menu is built or
     * its popup is inflated, so every use checks for null first.
     */
    CustomMenuItem overflowMenuItem, messengerItem, bookmarkItem, contextMenuItem;
    View popupMenu;
    View popupContext;
    /**
     * One window serves both popups; each display method dismisses a showing window before
     * creating a new one, so only one popup is visible at a time.
     */
    PopupWindow popupWindow;

    /**
     * Looks the view up in the current layout and does nothing if the id is not there.
     */
    public void translateTextView(int textViewId, String key){
        TextView tvToHandle = (TextView) findViewById(textViewId);
        if(tvToHandle != null) tvToHandle.setText(Translator.getTranslation(key));
    }

    public void updateTranslations()
    {
        // Translates the stored key again; invalidateOptionsMenu then makes the system rebuild the
        // menu through onCreateOptionsMenu, which also refreshes tints and badges.
        if(toolbarTitle != null) toolbarTitle.setText(Translator.getTranslation(toolbarTitleKey));

        invalidateOptionsMenu();
    }

    /**
     * Needs updateAppCompat to have found toolbarTitle before this is called, because the TextView
     * is used without a null check.
     */
    public void setToolbarTitleKey(String toolbarTitleKey)
    {
        this.toolbarTitleKey = toolbarTitleKey;
        toolbarTitle.setText(Translator.getTranslation(toolbarTitleKey));
    }

    /**
     * Sets literal text and leaves toolbarTitleKey as it is, so the next updateTranslations
     * replaces this text with the translation of the stored key.
     */
    public void setToolbarTitle(String toolbarTitle)
    {
        if(this.toolbarTitle != null) this.toolbarTitle.setText(toolbarTitle);
    }


    public void showMessage(String title, String text){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The OK button has no listener, so it only dismisses the dialog.
        alertBuilder.setMessage(text).setTitle(title).setPositiveButton(Translator.getTranslation("OK"), null);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }


    /**
     * Every overload ends in the three-argument version. Example: showSpinner() goes to
     * showSpinner(0), then showSpinner(0, false), which picks R.string.progress_loading because
     * the id is 0, then the empty title and a non-cancelable dialog.
     */
    public void showSpinner(){ showSpinner(0); }
    public void showSpinner(boolean cancelable){ showSpinner(0, cancelable); }
    public void showSpinner(int messageID){ showSpinner(messageID, false);}
    public void showSpinner(int messageID, boolean cancelable){ showSpinner(getString((messageID != 0) ? messageID : R.string.progress_loading), cancelable); }
    public void showSpinner(String msg, boolean cancelable){ showSpinner(msg, null, cancelable); }
    public void showSpinner(String msg, String title, boolean cancelable){
        // A null title becomes an empty string before it is handed to SpinnerDialog.
        if(title == null) title = "";

        // When a spinner is already showing, the call is ignored and its message is not changed.
        // The isDestroyed check stops a dialog from being created on a destroyed activity.
        if(spinnerDialog == null) {
            if(isDestroyed()) return;
            spinnerDialog = new SpinnerDialog(this, msg, title);
            spinnerDialog.showDialog(cancelable);
        }
    }
    /**
     * Clears the reference after dismissing so the next showSpinner creates a fresh dialog. On a
     * destroyed activity it returns early and the reference is kept.
     */
    public void hideSpinner(){
        if(spinnerDialog != null){
            if(isDestroyed()) return;
            spinnerDialog.dismissDialog();
            spinnerDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // hasPermission starts false for each instance. From Android M onward the grant is checked
        // at runtime; on older versions the permission is treated as granted.
        if(!hasPermission){
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.M)
            {
                checkPermission();
            }else{
                hasPermission = true;
            }
        }

        // Registered here and removed in onDestroy, so a language change also reaches activities
        // that are stopped in the back stack.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver,
                new IntentFilter("language-changed"));

        // Reads the fontPath attribute of the DefaultFont style; the asset path is built as fonts/
        // followed by that value.
        TypedArray a = obtainStyledAttributes(R.style.DefaultFont, new int[]{R.attr.fontPath});
        String fontPath = a.getString(0);
        if(fontPath != null && menuTypeface == null) menuTypeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", fontPath));

    }

    @Override
    public void onStart() {
        super.onStart();

        // WebBrowserActivity and LoginActivity skip both the API receiver and the session check;
        // otherwise the login screen would redirect to itself.
        if(!this.getClass().equals(WebBrowserActivity.class) && !this.getClass().equals(LoginActivity.class)){
            LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver,
                    getApiIntentFilter());

            // With an empty stored session id the user is sent to LoginActivity. If the starting
            // intent carried a "message" extra, the target becomes StartAppActivity and the value
            // is forwarded under the key "messageId". CLEAR_TOP and NEW_TASK plus finish() remove
            // this screen.
            if(LoginStore.getInstance(this).getSessionId().equals("")){
                Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);

                Intent startIntent = getIntent();
                if(startIntent != null && startIntent.hasExtra("message")){
                    int messageID = startIntent.getExtras().getInt("message");
                    intent = new Intent(this.getApplicationContext(), StartAppActivity.class);
                    intent.putExtra("messageId", messageID);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshing on every resume also rebuilds the menu, so badge counts are current whenever
        // the screen comes back.
        updateTranslations();
        MessengerDataLoader.setInForeground(true);

        // These two receivers are active only between onResume and onPause, so new-message updates
        // and speech prompts reach only the visible activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("new-message"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mSpeechLanguageNeededReceiver,
                new IntentFilter(WebWeaverApplication.INSTALL_TTS_BROADCAST));
    }

    public boolean closeActivityIfCourseletApp()
    {
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        MessengerDataLoader.setInForeground(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSpeechLanguageNeededReceiver);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Dismisses any open spinner so it does not outlive the visible phase; a later showSpinner
        // creates a new one.
        hideSpinner();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);

        super.onDestroy();
    }

    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTranslations();
        }
    };

    BroadcastReceiver mSpeechLanguageNeededReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Offers to open the system TTS settings. Confirming starts them for a result, and
            // cancelling only closes the dialog.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MasterActivity.this);
            alertBuilder.setMessage(Translator.getTranslation("android_settings_texttospeech"))
                    .setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction("com.android.settings.TTS_SETTINGS");
                            // The result comes back through onActivityResult with
                            // REQUEST_INSTALL_TTS.
                            startActivityForResult(intent, REQUEST_INSTALL_TTS);
                        }
                    })
                    .setNegativeButton(Translator.getTranslation("alert_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Nothing
                        }
                    });
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs for any resultCode, so the speech language is refreshed even when the user just
        // backs out of the settings.
        if (requestCode == REQUEST_INSTALL_TTS) {
            WebWeaverApplication.updateSpeechLanguage(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the toolbar through updateAppCompat, then shows the up arrow; pressing it arrives as
     * android.R.id.home, which onOptionsItemSelected maps to onBackPressed.
     */
    public void updateBackActivity(){
        updateAppCompat();

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
    }
    public void updateAppCompat(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title view is only looked up when the layout has a toolbar; otherwise toolbarTitle
        // keeps its earlier value, and setSupportActionBar receives null.
        if(toolbar != null) toolbarTitle = (TextView) findViewById(R.id.textToolbarTitle);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            // The built-in title is hidden because the custom toolbarTitle TextView shows the
            // title instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Filling comes first so the overflow and context action views are stored before tinting
        // and updateBadges use them.
        fillMenuContent(menu);
        tintMainMenu(menu, false);

        updateBadges();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wraps and tints each top-level icon with colorToolbarAction. With translucent true, the
     * overflow action view keeps its current drawable colour.
     */
    public void tintMainMenu(Menu mainMenu, boolean translucent){
        for(int j=0 ; j < mainMenu.size() ; j++) {
            MenuItem item = mainMenu.getItem(j);
            Drawable iconDrawable = item.getIcon();
            iconDrawable = DrawableCompat.wrap(iconDrawable);
            DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(this, R.color.colorToolbarAction));
            item.setIcon(iconDrawable);
        }
        if(!translucent && overflowMenuItem != null) DrawableCompat.setTint(overflowMenuItem.getImageIcon().getDrawable(), ContextCompat.getColor(this, R.color.colorToolbarAction));
        if(contextMenuItem != null){
            // The context item's image is reset to action_contexthelp on every call before being
            // tinted.
            contextMenuItem.getImageIcon().setImageResource(R.drawable.action_contexthelp);
            DrawableCompat.setTint(contextMenuItem.getImageIcon().getDrawable(), ContextCompat.getColor(this, R.color.colorToolbarAction));
        }
    }

    /**
     * Items with action views do not deliver clicks through the menu themselves. Each view's click
     * is forwarded to onOptionsItemSelected with its matching MenuItem. Items missing from the
     * menu leave their fields unchanged.
     */
    protected void fillMenuContent(Menu mainMenu){

        final MenuItem overflowItem = mainMenu.findItem(R.id.action_overflow);
        if(overflowItem != null){
            overflowMenuItem = (CustomMenuItem) overflowItem.getActionView();
            overflowMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(overflowItem);
                }
            });
        }

        final MenuItem contextItem = mainMenu.findItem(R.id.action_contextmenu);
        if(contextItem != null){
            contextMenuItem = (CustomMenuItem) contextItem.getActionView();
            contextMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(contextItem);
                }
            });
        }

    }

    /**
     * called on every click-event of menu-popup
     * @param id clicked item
     * @return true if action is implemented in this activity
     */
    protected boolean handleMenuItem(int id){
        // The overflow id reopens the menu popup. Any other id returns false, so menuClickListener
        // hands it to ActionbarUtility.startIntentById.
        if(id == R.id.action_overflow){
            displayMenuPopup();
            return true;
        }

        return false;
    }

    /**
     * Tints the overflow submenu with colorMenuItem rather than the toolbar colour and applies the
     * menu typeface to each title.
     */
    public void tintSubMenu(Menu mainMenu){
        MenuItem overflowItem = mainMenu.findItem(R.id.action_overflow);
        if(overflowItem != null){
            int size = overflowItem.getSubMenu().size();

            for(int i = 0 ; i < size ; i++) {
                MenuItem item = overflowItem.getSubMenu().getItem(i);
                Drawable iconDrawable = item.getIcon();
                iconDrawable = DrawableCompat.wrap(iconDrawable);
                DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(this, R.color.colorMenuItem));
                item.setIcon(iconDrawable);
                if(menuTypeface != null)setMenuFont(item);
            }
        }
    }

    /**
     * Spans the whole title with the shared typeface; a five-character title gets a span from 0 to
     * 5 with flags 0. Without a typeface the title is returned unchanged.
     */
    public CharSequence setMenuFont(MenuItem menuItem){
        if(menuTypeface != null) {
            SpannableStringBuilder mNewTitle = new SpannableStringBuilder(menuItem.getTitle());
            mNewTitle.setSpan(new CustomTypefaceSpan(menuTypeface), 0, mNewTitle.length(), 0);
            menuItem.setTitle(mNewTitle);
            return mNewTitle;
        }
        return menuItem.getTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Home goes back, and the overflow and context ids open their popups; other ids go to the
        // default handling.
        switch(id){
            case android.R.id.home :
                onBackPressed();
                return true;
            case R.id.action_overflow :
                displayMenuPopup();
                return true;
            case R.id.action_contextmenu :
                displayContextPopup();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Popup entries carry menu ids as view ids. A click dismisses the popup first, then lets the
     * overridable handleMenuItem claim the id before falling back to ActionbarUtility.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
            if(!handleMenuItem(id)) new ActionbarUtility().startIntentById(v.getId(), MasterActivity.this);
        }
    };

    /**
     * Plays the entry's sound and returns true, which consumes the long press so no click follows
     * it.
     */
    private View.OnLongClickListener menuLongClickListner = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v) {
            CustomMenuItem item = (CustomMenuItem) v;
            item.getTextView().playSound();
            return true;
        }
    };

    public void displayContextPopup()
    {
        // The content view is inflated and wired once, then cached in popupContext; later calls
        // only wrap the cached view in a new PopupWindow.
        if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        if(popupContext == null) {
            popupContext = LayoutInflater.from(this).inflate(R.layout.menu_courselet_context, null);
            ActionbarUtility.setContextMenu(popupContext);

            LinearLayout list = (LinearLayout) popupContext.findViewById(R.id.menuList);
            for(int i = 0 ; i < list.getChildCount() ; i++) {
                View v = list.getChildAt(i);
                if(v instanceof CustomMenuItem){
                    v.setOnClickListener(menuClickListener);
                    v.setOnLongClickListener(menuLongClickListner);
                    ((CustomMenuItem)v).hideCircularBackground();
                }
            }

            bookmarkItem = (CustomMenuItem) popupContext.findViewById(R.id.action_bookmark);
        }

        popupWindow = new PopupWindow(popupContext, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key input, so it can be dismissed with back.
        popupWindow.setFocusable(true);

        // setElevation exists only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        // The first child of the content frame only supplies the window to show in. TOP|END with
        // an x offset of 50dp places this popup 50dp in from the trailing edge.
        ViewGroup content = ((ViewGroup) findViewById(android.R.id.content));
        View v = content.getChildAt(0);

        popupWindow.setAnimationStyle(R.style.popup_window_animation);
        View popupView = popupWindow.getContentView();
        ViewParent parent = popupView.getParent();

        popupWindow.showAtLocation(v, Gravity.TOP | Gravity.END, (int) Utility.pxFromDp(this, 50), 0);
    }


    public void displayMenuPopup()
    {
        if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        // Like the context popup, the menu view is inflated and wired once and then reused; only
        // the PopupWindow is new on each call.
        if(popupMenu == null) {
            popupMenu = LayoutInflater.from(this).inflate(R.layout.menu_default, null);
            ActionbarUtility.setMenu(popupMenu);

            LinearLayout list = (LinearLayout) popupMenu.findViewById(R.id.menuList);
            for(int i = 0 ; i < list.getChildCount() ; i++) {
                View v = list.getChildAt(i);
                if(v instanceof CustomMenuItem) {
                    v.setOnClickListener(menuClickListener);
                    v.setOnLongClickListener(menuLongClickListner);
                    ((CustomMenuItem)v).hideCircularBackground();
                }
            }

            messengerItem = (CustomMenuItem) popupMenu.findViewById(R.id.action_messenger);
            // The badge is set from openMessages when the view is inflated; later changes reach it
            // through updateBadges, because messengerItem keeps the view.
            if(messengerItem != null) messengerItem.setBadge(openMessages);
        }

        popupWindow = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        ViewGroup content = ((ViewGroup) findViewById(android.R.id.content));
        View v = content.getChildAt(0);

        popupWindow.setAnimationStyle(R.style.popup_window_animation);
        View popupView = popupWindow.getContentView();
        ViewParent parent = popupView.getParent();

        // Anchored at the top trailing corner with no offset.
        popupWindow.showAtLocation(v, Gravity.TOP | Gravity.END, 0, 0);
    }

    public void updateBadges()
    {
        // Stores the fresh count so popups inflated later show it, then updates whichever badge
        // views already exist.
        openMessages = MessengerDataLoader.getTotalMessageCount();
        if(overflowMenuItem != null) overflowMenuItem.setBadge(openMessages);
        if(messengerItem != null) messengerItem.setBadge(openMessages);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Triggered by the "new-message" broadcast, which is registered only while resumed.
            updateBadges();
        }
    };

    /**
     * Set by checkPermission and onRequestPermissionsResult; onCreate reads it to decide whether
     * to check again.
     */
    public boolean hasPermission = false;

    public void checkPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            hasPermission = true;
        } else{
            hasPermission = false;
        }

        // The dialog cannot be cancelled and has only one button, so the user can only continue to
        // the system permission request.
        if (!hasPermission)
        {
            String permission_question = getString(R.string.permission_question);
            String permission_show_request = getString(R.string.permission_show_request);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(permission_question).setPositiveButton(permission_show_request, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ActivityCompat.requestPermissions(MasterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                }
            });
            alert.setCancelable(false);
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any result other than a first entry of PERMISSION_GRANTED shows a toast and finishes the
        // activity.
        if (requestCode == REQUEST_WRITE_STORAGE)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                hasPermission = true;
            } else{
                String permission_toast_no_access = getString(R.string.permission_toast_no_access);
                Toast.makeText(this, permission_toast_no_access, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Returns true when the adapter is on and a network id is set. From O_MR1 onward the id check
     * is skipped; for example SDK 28 with Wi-Fi on and id -1 still returns true.
     */
    public boolean checkWifiOnAndConnected() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if( wifiInfo.getNetworkId() == -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
                return false; // Not connected to an access point
            }

            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    // API Receiver
    ApiReceiver mApiReceiver = new ApiReceiver() {
        // Forwards each callback to the overridable methods below, so subclasses never touch the
        // receiver itself.
        @Override
        public void onSuccess(Intent intent) {
            onApiSuccess(intent);
        }

        @Override
        public void onFailed(Intent intent) {
            onApiFailed(intent);
        }

        @Override
        public void onAnyResult(Intent intent) { onAnyApiResult(intent); }
    };

    protected IntentFilter getApiIntentFilter(){
        // Only actions in this filter reach mApiReceiver; overriding subclasses can return a
        // filter with more actions.
        IntentFilter filter = new IntentFilter("ACTION_LOGOUT");
        filter.addAction("ACTION_GET_URL_AUTOLOGIN");
        filter.addAction("ACTION_GET_URL_AUTOLOGIN_INTERN");

        return filter;
    }

    // Override this methods!
    public void onApiSuccess(Intent intent){
        // A missing action is ignored. Both autologin actions need EXTRA_STRING_VAR: the INTERN
        // one opens it in WebBrowserActivity, the other in an external app. A logout success goes
        // to logoutSucceeded(false), which opens the login screen.
        String action = intent.getAction();

        if(action == null) return;

        switch (action) {
            case "ACTION_GET_URL_AUTOLOGIN_INTERN": {
                if (intent.hasExtra("EXTRA_STRING_VAR"))
                    openInAppBrowser(intent.getStringExtra("EXTRA_STRING_VAR"), "MENU_CONFIRMATION_REQUEST");
            }

            break;
            case "ACTION_GET_URL_AUTOLOGIN": {
                if (intent.hasExtra("EXTRA_STRING_VAR"))
                    openBrowser(intent.getStringExtra("EXTRA_STRING_VAR"));
            }

            break;
            case "ACTION_LOGOUT":
                logoutSucceeded(false);

                break;
        }
    }

    public void onAnyApiResult(Intent intent){

    }

    public void onApiFailed(Intent intent){
        String action = intent.getAction();

        if(action == null) return;

        // A missing EXTRA_ERROR is replaced by a fresh ApiError, so handleError and logoutFailed
        // always receive a non-null error.
        ApiError error = (ApiError) intent.getParcelableExtra("EXTRA_ERROR");
        if(error == null) error = new ApiError();

        // Listing default first does not matter, because Java matches case labels before default,
        // so ACTION_LOGOUT still reaches logoutFailed.
        switch (action) {
            default:
                handleError(error, intent);
                break;
            case "ACTION_LOGOUT":
                logoutFailed(error);
                break;
        }
    }


    /**
     * Checks run in order. Code 0 offers a retry that re-sends the same intent with startService.
     * An invalid login, except during a password change, clears stored login data and opens the
     * login screen. Access-denied errors stay silent, not-logged-in errors depend on the retry
     * count, and all other errors become a toast.
     */
    public void handleError(final ApiError e, final Intent intent){
        if(e.getErrorCode()==0){
            AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
            alert.setMessage(e.getErrorString(this))
                    .setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startService(intent);
                        }
                    }).setNegativeButton(R.string.ALERT_VIEW_CANCEL, null);
            AlertDialog dialog = alert.create();
            dialog.show();
        } else if(e.isLoginInvalid() && !"ACTION_CHANGE_PASSWORD".equals(intent.getAction())){
            Toast.makeText(MasterActivity.this, e.getErrorString(this), Toast.LENGTH_LONG).show();
            LoginStore.getInstance(MasterActivity.this).removeAllLoginInformation();
            Intent loginIntent = new Intent(MasterActivity.this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            finish();
        } else if(e.isAccessDenied()){
            // access denied errors are not shown
        } else if(e.isNotLoggedIn()){
            // With numberOfRetries at 1 no toast is shown; at 2 or more the error text is shown.
            if(ApiHandler.numberOfRetries > 1) Toast.makeText(MasterActivity.this, e.getErrorString(this), Toast.LENGTH_LONG).show();
        } else{
            Toast.makeText(MasterActivity.this, e.getErrorString(this), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Clears stored login data and shows the translated success text, falling back to the bundled
     * string. With close true the activity only finishes; otherwise the login screen is opened
     * first.
     */
    public void logoutSucceeded(boolean close){
        MessengerDataLoader.updateInterval = 10;

        Toast.makeText(this, Translator.getOptionalTranslation("logout_success_message", this.getString(R.string.activityLogout_Success_Toast)), Toast.LENGTH_LONG).show();
        LoginStore.getInstance(this).removeAllLoginInformation();

        Log.i("Logout", "called with close: " + close);

        if(!close){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        finish();
    }

    public void logoutFailed(ApiError e){
        // While connected, the error text is shown, or SOAP_errno_notfound when no error was
        // given; offline, a network error text is shown instead.
        if(NetworkUtility.isConnected(this)) {
            if (e != null)
                Toast.makeText(this, e.getErrorString(this), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getString(R.string.SOAP_errno_notfound), Toast.LENGTH_LONG).show();
        } else{
            Toast.makeText(this, Translator.getOptionalTranslation("NETWORK_Error", getString(R.string.NETWORK_Error)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the URL in an external app. If no app can handle it, a toast replaces the
     * ActivityNotFoundException.
     */
    public void openBrowser(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
        }
    }

    public void openInAppBrowser(String url, String title){
        // Opens the URL in WebBrowserActivity, passing the title and PARAM_CLOSE set to true as
        // extras.
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("PARAM_START_URL", url);
        intent.putExtra("PARAM_TITLE", title);
        intent.putExtra("PARAM_CLOSE", true);
        startActivity(intent);
    }

}
