/*
 * Locks orientation like the other report screens, shows the layout a caller passes (defaulting to
 * the folder layout), and builds an action bar with the report title and a back button.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.IMenuActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

/**
 * Hosts the reports folder layout.
 *
 */
public class FolderActivity extends BaseFragmentActivity implements IMenuActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        Intent extras = getIntent();
        
		// Callers may replace the layout through the intent extra; the folder layout is used
		// otherwise.
		int layoutId = extras.getIntExtra("MenuItem_LAYOUT_ID", R.layout.reports__activity_folder);
		
		setContentView(layoutId);
		// No subtitle, icon or sync handler is given; the back button closes this screen.
		ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__report_title), "", 0, null, "", R.drawable.back_big, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FolderActivity.this.finish();
			}
		}, this);
	}
}
