/*
 * Shows a web page in a full-screen WebView, with the page address taken from a string resource
 * and a progress bar that disappears once loading reports full progress. onCreate wires up the
 * views and starts the load, while onStart and onStop report when the activity becomes visible and
 * hidden to the mobile library manager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.SuppressLint;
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

public class AboutActivity extends RoboActivity {
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private Application application;
	
	private WebView webview;
	private ProgressBar progressbar;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the access-request layout, which must contain both the progress bar and the
		// WebView ids looked up below.
		setContentView(R.layout.stencil__activity_access_request);
		
		progressbar = (ProgressBar) findViewById(R.id.stencil__access_request_progress);
		
		String configRequestAccessURL = application.getString(R.string.ABOUT_URL);
		webview = (WebView) findViewById(R.id.stencil__access_request_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Only the value 100 hides the bar, so it stays visible during partial progress
				// and is never shown again for later loads.
				if (progress == 100 && progressbar != null) {
					progressbar.setVisibility(View.GONE);
				}
			}
			
		});
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// setLayerType exists only from API level 11, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= 11) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(configRequestAccessURL);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing 0,0 suppresses the exit animation for this close.
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

}
