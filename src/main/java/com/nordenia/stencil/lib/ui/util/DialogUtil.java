package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordenia.stencil.lib.R;

/** Dialogs shared by the start-up screens. */
public class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * A dialog that can't be cancelled; its only button closes the activity. The caller shows it.
	 */
	public static AlertDialog closeDialog(final Activity activity, String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.stencil__dialog_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).create();
	}

}
