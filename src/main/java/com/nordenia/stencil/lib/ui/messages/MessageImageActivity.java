package com.nordenia.stencil.lib.ui.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import roboguice.activity.RoboActivity;

/**
 * Shows the picture of a message (the file in EXTRA_PATH) over the whole screen; a tap closes it.
 */
public class MessageImageActivity extends RoboActivity {

	public static final String EXTRA_PATH = "path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_messages_image);
		ImageView image = (ImageView) findViewById(R.id.stencil__message_item_image);
		ImageLoader.loadBitmap(getResources(), getIntent().getStringExtra(EXTRA_PATH), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
