/*
 * Builds a yes/no confirmation for leaving the app. Yes resets two entries in the "Session"
 * preferences, finishes the activity and ends the process; No only closes the dialog.
 */
package com.nordenia.stencil.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nordenia.stencil.lib.R;

/**
 * Show exit dialog.
 *
 */
public class ExitAlertDialogFragment extends DialogFragment {

	public static ExitAlertDialogFragment newInstance() {
		return new ExitAlertDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.stencil__dialog_exit)
				.setMessage(R.string.stencil__dialog_sure_exit).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clear the stored session hand-off before exiting
						getActivity().getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
						// commit() writes synchronously, so both values are stored before
						// System.exit ends the process.
						getActivity().getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();
						getActivity().finish();
						// Ends the whole process, not just this activity.
						System.exit(0);
					}
				}).setNegativeButton(android.R.string.no, null).create();
	}
	
}
