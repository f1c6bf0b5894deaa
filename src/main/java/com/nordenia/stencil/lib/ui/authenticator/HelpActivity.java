/*
 * Shows the help desk content from the HelpDeskUrl string resource. A value beginning with http,
 * in any letter case, is loaded into a JavaScript-enabled WebView whose progress bar disappears
 * when loading completes. Any other value is shown as text in a dimmed popup sized from the
 * display, which its image button closes. Start and stop are reported to the injected library
 * manager, and tablets are locked to sensor-driven landscape.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;

import roboguice.activity.RoboActivity;

public class HelpActivity extends RoboActivity {

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private Application application;

	private WebView webview;
	private ProgressBar progressbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		String configRequestAccessURL = application.getString(R.string.HelpDeskUrl);
		// Only the prefix is checked, so https values also take the WebView branch; anything else
		// is displayed as plain text.
		if (configRequestAccessURL.toLowerCase().startsWith("http")) {
			setContentView(R.layout.stencil__activity_access_request);
			progressbar = (ProgressBar)findViewById(R.id.stencil__access_request_progress);
			webview = (WebView)findViewById(R.id.stencil__access_request_webview);
			webview.setWebViewClient(new WebViewClient());
			webview.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress is reported many times; the bar is hidden only at 100, and nothing
					// here shows it again.
					if (progress==100 && progressbar != null) {
						progressbar.setVisibility(View.GONE);
					}
				};
			});
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Software layer rendering is requested only on Honeycomb and later, where
				// setLayerType exists.
				webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
			webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webview.loadUrl(configRequestAccessURL);	
		} else {
			// Dims whatever is behind this window, with the window itself at 0.9 alpha and the
			// background dimmed by 0.7.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.9f;
			params.dimAmount = 0.7f;
			getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

			// Set the width and height of the dialog
			Display display = getWindowManager().getDefaultDisplay();
			int measuredwidth = display.getWidth();
			int measuredheight = display.getHeight();

			// The popup height is always half the display height, and the width is half the longer
			// side. For example, portrait 1080x1920 gives 960x960, and landscape 1920x1080 gives
			// 960x540.
			if(measuredheight>measuredwidth) {
				getWindow().setLayout(measuredheight>>1, measuredheight>>1);
			} else {
				getWindow().setLayout(measuredwidth>>1, measuredheight>>1);
			}

			setContentView(R.layout.stencil__activity_help_popup);

			TextView bodyTextView = (TextView) findViewById(R.id.stencil__help_body);
			bodyTextView.setText(configRequestAccessURL);

			ImageButton closeImageButton = (ImageButton) findViewById(R.id.stencil__close_imagebutton);
			closeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}

			});
		}          

		// Runs after either branch, so both the WebView and the popup follow the tablet
		// orientation lock.
		if(this.getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop, so the manager sees each visible period of this
		// screen.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
