/*
 * Shows the news page from the news_url resource in a WebView and hands any other link the page
 * navigates to over to an external app.
 */
package de.renvino.webweaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NewsActivity extends InformationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any layout is set when closeActivityIfCourseletApp returns true.
        if (closeActivityIfCourseletApp())
            return;

        setContentView(R.layout.activity_information);
        updateBackActivity();

        WebView webview = (WebView) findViewById(R.id.activity_information_webview);
        webview.setWebViewClient(new WebViewClient() {

            // Load external links in browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView load the news URL itself. Any other URL gets an
                // ACTION_VIEW intent and a return of true, so the WebView stays on the current
                // page. If no app can handle the link, the exception is dropped and nothing opens.
                if (url.equals(urlToOpen()))
                    return false;
                else {

                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }

                }
                return true;
            }
        });
        webview.loadUrl(urlToOpen());


        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * Compared as an exact string against each navigation, so a URL differing in even one
     * character is treated as external.
     */
    protected String urlToOpen() {
        return getString(R.string.news_url);
    }

    @Override
    protected String title() {
        return getString(R.string.menu_news);
    }

    /**
     * Empty, so this screen performs no permission check.
     */
    @Override
    public void checkPermission() {

    }
}
