/*
 * Screen that shows the sign-up terms as HTML read from a raw resource and returns the user's
 * choice as the activity result. onCreate wires both buttons to onClick and loads the text into a
 * WebView, hiding the progress bar once the page finishes. onClick and onBackPressed set the
 * result before the activity finishes, and onStart and onStop report the activity to the mobile
 * library manager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import roboguice.activity.RoboActivity;

/**
 * Shows the sign-up terms and conditions (raw resource stencil__terms_and_conditions_signup, HTML).
 * Accept ends with RESULT_OK, Back (button or key) with RESULT_CANCELED; SignupActivity checks or
 * unchecks its terms box accordingly.
 */
public class SignupTermsActivity extends RoboActivity implements View.OnClickListener {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	private Button backBtn;
	private Button acceptBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_terms_and_conditions);

		final ProgressBar progress = (ProgressBar) findViewById(R.id.stencil__term_conditions_progress);
		backBtn = (Button) findViewById(R.id.stencil__term_conditions_progress_back);
		acceptBtn = (Button) findViewById(R.id.stencil__term_conditions_progress_accept);
		backBtn.setOnClickListener(this);
		acceptBtn.setOnClickListener(this);

		WebView webview = (WebView) findViewById(R.id.stencil__term_conditions_webview);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		// The null base and history URLs mean the page is built from the string alone, decoded as
		// UTF-8.
		webview.loadDataWithBaseURL(null, readTerms(), "text/html", "utf-8", null);
	}

	private String readTerms() {
		InputStream in = getResources().openRawResource(R.raw.stencil__terms_and_conditions_signup);
		try {
			// The "\A" delimiter matches only the start of input, so next() returns the whole
			// stream as one token; an empty resource has no token, and "" is returned.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing was written, nothing to lose
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Any click other than Accept, which here is the Back button, ends with RESULT_CANCELED.
		setResult(v.equals(acceptBtn) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
		// Zero for both animations makes the screen close without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, which finishes the activity and hands the
		// result back.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(0, 0);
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
