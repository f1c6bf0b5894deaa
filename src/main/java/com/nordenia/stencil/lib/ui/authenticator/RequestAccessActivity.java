/*
 * Shows a web page inside this screen by loading the URL from the APPREQUEST_ACCESSURL string
 * resource into a WebView with JavaScript enabled, hiding a progress bar once the page reports
 * full progress. Start and stop are reported to the library manager for activity tracking, and
 * Back closes the screen without a transition animation.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;

import roboguice.activity.RoboActivity;

/**
 * 
 * This class is responsible to embed a WebView with the configurable URL 
 * setting by APPREQUEST_ACCESSURL
 * 
 *
 */
public class RequestAccessActivity extends RoboActivity {

	
	@Inject private Application application;
	@Inject private MobileLibraryManager mobileLibraryManager;
	
	private ProgressBar progressbar;
	private WebView webview;
	

    /* (non-Javadoc)
     * @see roboguice.activity.RoboActivity#onCreate(android.os.Bundle)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.stencil__activity_access_request);
    	
    	progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);
    	
    	// The URL comes from the application's string resources, so it is fixed by the app's
    	// configuration, not by any intent extra.
    	String configRequestAccessURL = application.getString(R.string.APPREQUEST_ACCESSURL);
    	
    	webview = (WebView) findViewById(R.id.stencil__access_request_webview);
    	// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
    	// handing it to an external browser.
    	webview.setWebViewClient(new WebViewClient());
    	webview.setWebChromeClient(new WebChromeClient() {
    		
    		@Override
    		public void onProgressChanged(WebView view, int progress) {
    			
    			// Progress runs from 0 to 100, so the bar stays visible until loading is complete;
    			// the null check covers a layout without the progress view.
    			if (progress == 100 && progressbar!=null) {
    				progressbar.setVisibility(View.GONE);
    			}
    			
    		}
    	});
    	webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	
    	// setLayerType exists only from API level 11 (Honeycomb), hence this version check and the
    	// TargetApi annotation on onCreate.
    	if (Build.VERSION.SDK_INT>=11) {
    		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    	webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	webview.getSettings().setJavaScriptEnabled(true);
    	webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webview.loadUrl(configRequestAccessURL);
    	
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing 0 for both animations removes the exit transition.
		overridePendingTransition(0, 0);
		finish();
		
	}

    @Override
	protected void onStart() {
    	super.onStart();
    	// Paired with trackActivityStop in onStop, so each visible period is reported as one start
    	// and one stop.
    	mobileLibraryManager.trackActivityStart(this);
    }

    @Override
	protected void onStop() {
    	super.onStop();
    	mobileLibraryManager.trackActivityStop(this);
    }	
}
