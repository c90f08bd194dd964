/*
 * Shows web content inside the app in a WebView, started by an Intent that carries a start URL, a
 * title key and a close flag. initWebView configures the view and attaches a client that routes
 * URLs: a registration-finished URL ends the activity with the login as its result, non-web
 * schemes and maps links go to external apps, and load errors show a bundled error page. A chrome
 * client drives a thin progress bar, and the shared Handler delays hiding it. Back walks the
 * WebView history unless closeApp is set.
 */
package de.renvino.webweaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.renvino.webweaver.utility.Translator;

public class WebBrowserActivity extends MasterActivity {

    /**
     * Shared by onProgressChanged and finishProgressAfterTime, so the delayed hide can be
     * cancelled and posted again on the same queue.
     */
    private final Handler handler = new Handler();
    public static final String PARAM_START_URL = "PARAM_START_URL";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_LOGIN = "PARAM_LOGIN";
    public static final String PARAM_CLOSE = "PARAM_CLOSE";
    String title = "";
    WebView contentWebView;
    View progressView;

    /**
     * When true, back leaves the activity at once instead of stepping through page history;
     * PARAM_CLOSE or the toolbar home button sets it.
     */
    boolean closeApp = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the inherited setup already sees it as true.
        hasPermission = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webbrowser);
        updateBackActivity();
        contentWebView = findViewById(R.id.contentWebView);
        initWebView(contentWebView);
        progressView = findViewById(R.id.progressView);

        if (getIntent().hasExtra(PARAM_START_URL)) {
            String startUrl = getIntent().getStringExtra(PARAM_START_URL);
            contentWebView.loadUrl(startUrl);
        }
        if (getIntent().hasExtra(PARAM_TITLE)) {
            title = getIntent().getStringExtra(PARAM_TITLE);
        }
        if (getIntent().hasExtra(PARAM_CLOSE)) {
            closeApp = getIntent().getBooleanExtra(PARAM_CLOSE, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitleKey(title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Forces closeApp, so the home button leaves the activity instead of going back one page;
        // the item is then still passed to the superclass.
        if (itemId == android.R.id.home) {
            closeApp = true;
            onBackPressed();

        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        if (closeApp) {
            super.onBackPressed();
        } else {
            // Steps back in page history only when there is history and the current page is not a
            // file URL, such as the bundled error page; otherwise the activity handles back
            // normally.
            if (contentWebView.canGoBack() &&
                    !contentWebView.getUrl().startsWith("file")) {
                contentWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void initWebView(WebView webView) {
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!failingUrl.startsWith("file://")) {
                    view.loadUrl("file:///android_asset/appnotfound.html?link=" + Uri.encode(failingUrl) + "&message=" + Uri.encode(Translator.getTranslation("weberror_message")) + "&title=" + Uri.encode(Translator.getTranslation("weberror_load_new")));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the page is not shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The registration marker is checked first, so even an http URL that carries it
                // ends the activity, returning its login query parameter under PARAM_LOGIN with
                // RESULT_OK. Returning true keeps the WebView from loading the URL; the final
                // false lets it load the remaining http and file URLs itself.
                if (url.contains("registrierung-app-finished")) {
                    String login = Uri.parse(url).getQueryParameter("login");
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_LOGIN, login);
                    setResult(RESULT_OK, intent);
                    finish();
                    Log.i("Registration", url);
                    return true;
                } else if (!url.startsWith("http") && !url.startsWith("file")) {
                    openExternally(url);
                    return true;
                } else if (url.startsWith("http://maps.") || url.startsWith("https://maps.")) {
                    openExternally(url);
                    return true;
                }

                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                if (progressView == null) return;
                if (p < 100 && progressView.getVisibility() == View.GONE) {
                    progressView.setVisibility(View.VISIBLE);
                }
                // Width grows with progress on top of a fixed 50 px. The division is integer: a
                // 1080 px view gives 1030 / 100 = 10 px per percent, so 40 % gives 450 px.
                int currentProgressWidth = (((webView.getWidth() - 50) / 100) * p) + 50;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(currentProgressWidth, convertDpToPixel(3));
                progressView.setLayoutParams(lp);
                progressView.invalidate();
                // At completion the hide is posted 300 ms later after removing any pending one, so
                // only the latest completion decides when the bar disappears.
                if (p == 100) {
                    handler.removeCallbacks(finishProgressAfterTime);
                    handler.postDelayed(finishProgressAfterTime, 300);
                }
            }
        });

    }

    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales by density relative to 160 dpi and truncates, e.g. 3 dp at 480 dpi gives 9 px.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    private Runnable finishProgressAfterTime = new Runnable() {

        @Override
        public void run() {
            if (progressView != null)
                progressView.setVisibility(View.GONE);

            if (handler != null)
                handler.removeCallbacks(this);

        }

    };

    public void openExternally(String url) {
        if(url.startsWith("tel:")) {
            // Strips hyphens, spaces and slashes from phone links, e.g. "tel:030 12-34/5" becomes
            // "tel:03012345".
            url = url.replaceAll("([- \\/])", "");
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        try {
            startActivity(viewIntent);
        }catch (ActivityNotFoundException exception){
            Toast.makeText(this, "Sie haben keine geeignete Anwendung zum Öffnen dieses Dateityps installiert", Toast.LENGTH_LONG).show();
        }
    }

}
