/*
 * Configures a WebView for showing courselet content: JavaScript, DOM storage and file access are
 * on, and pages may open windows and play media without a user gesture. Both constructors run
 * init, so the settings apply whether the view is created in code or inflated from a layout.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CourseletWebView extends WebView {

    public CourseletWebView(Context context) {
    	this(context, null);
     }
    
    public CourseletWebView(Context context, AttributeSet attr) {
    	super(context, attr);

        init();
    }

    public void init() {
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setSaveFormData(false);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        getSettings().setSupportMultipleWindows(true);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages loaded from file URLs can read other file URLs, but cross-origin access from them
        // stays off.
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(true);

        // Allows media playback to start without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
	    
	    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

}
