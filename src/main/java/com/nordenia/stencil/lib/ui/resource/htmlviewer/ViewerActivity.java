/*
 * Shows the index.html of an unpacked zip in an HTML5WebView, taking the zip's location from the
 * launching intent's data string.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.app.Activity;
import android.os.Bundle;

public class ViewerActivity extends Activity {

	static final String TAG = ViewerActivity.class.getName();
	private static final String INDEX_FILE = "index.html";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        String path = getIntent().getDataString();
        
		// Every ".zip" occurrence is replaced, so "/sd/a.zip" gives the start page
		// "/sd/a_zip/index.html".
		String unzipFolder = path.replace(".zip", "_zip");
		String startingPage = unzipFolder+"/"+INDEX_FILE;
        
        HTML5WebView mWebView = new HTML5WebView(this);
        mWebView.loadUrl( startingPage );
    	
        setContentView( mWebView.getLayout() );
    }    

}
