/*
 * Builds a WebView inside an inflated frame that has two slots: a content frame holding the
 * WebView itself, and a container for a full-screen view the page asks for, such as a playing
 * video. The constructor inflates the frame, adds the view to it and turns on JavaScript, DOM
 * storage, file access and zoom. The inner chrome client then swaps the two slots when the page
 * enters or leaves full screen. The custom view and its callback are shared state between the show
 * and hide handlers.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nordenia.stencil.lib.R;

/**
 * WebView for an unzipped HTML5 package, inside a frame (layout custom_screen) that also shows
 * the page's videos full screen. The activity shows {@link #getLayout()}.
 */
public class HTML5WebView extends WebView {

	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	public HTML5WebView(Context context) {
		super(context);
		// Inflated with no parent, so the frame only joins the screen when a caller adds
		// getLayout() somewhere.
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		mContentView = (FrameLayout) mLayout.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) mLayout.findViewById(R.id.fullscreen_custom_content);
		// The WebView puts itself into its own frame, so callers add the frame returned by
		// getLayout(), not this view.
		mContentView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The package is made of local files that load each other.
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		setWebViewClient(new WebViewClient());
		setWebChromeClient(new ChromeClient());
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	private class ChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one full-screen view is allowed at a time; a second request is turned down at
			// once by telling its callback that it is hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.addView(view);
			mCustomViewContainer.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null) {
				return;
			}
			// Undoes onShowCustomView and then tells the stored callback, so the page leaves full
			// screen.
			mCustomViewContainer.removeView(mCustomView);
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			mContentView.setVisibility(View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView() {
			return LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
		}
	}

}
