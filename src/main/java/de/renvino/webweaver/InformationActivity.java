/*
 * Shows a bundled HTML page from the app's assets in a WebView and hands any link outside the
 * assets to an external app through ACTION_VIEW. The page is chosen in onCreate: a null filename
 * loads the localized page named in a string resource, and any other value is read as a path below
 * the asset root. Back always starts FunctionOverviewActivity and finishes this activity.
 */
package de.renvino.webweaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class InformationActivity extends MasterActivity {
    public String filename = null;
    public TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        updateBackActivity();

        WebView myWebView = (WebView) findViewById(R.id.activity_information_webview);
        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Asset links return false, so the WebView loads them itself; every other link
                // returns true and is never loaded in the WebView, even when no app can open it.
                if (url.startsWith("file:///android_asset/")) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        //Error Message needed!
                    }
                    return true;
                }
            }
        });

        if (filename == null) {
            myWebView.loadUrl("file:///android_asset/" + getString(R.string.localized_information_html_filename));
        } else {
            myWebView.loadUrl("file:///android_asset/" + filename);
        }
        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * Provides the toolbar text set in onCreateOptionsMenu.
     */
    protected String title() {
        return getString(R.string.TITLE_INFO);
    }

    @Override
    public void checkPermission() {
        //Right now everybody is allowed to open this page.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_design, menu);
        toolbarTitle.setText(title());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        //Upper hierarchy level.
        Intent nextScreen = new Intent(this, FunctionOverviewActivity.class);
        // Unlike ForumActivity's back handling, no CLEAR_TOP flag is added here.
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextScreen);
        InformationActivity.this.finish();
    }
}
