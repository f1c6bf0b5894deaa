package com.nordenia.stencil.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

/**
 * Alert dialog with a title, a message and up to two buttons. A null title or negative label
 * leaves that part out. A click goes, with the dialog id, to the target fragment when one is
 * given, otherwise to the activity, when it implements {@link MyAlertDialogFragmentListener}.
 */
public class MyAlertDialogFragment extends DialogFragment {

	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String POSITIVE = "positive";
	private static final String NEGATIVE = "negative";

	public interface MyAlertDialogFragmentListener {
		public void onPositiveClick(int id);

		public void onNegativeClick(int id);
	}

	public static MyAlertDialogFragment newInstance(int id, String title, String message, String positive,
			String negative) {
		MyAlertDialogFragment fragment = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ID, id);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(POSITIVE, positive);
		args.putString(NEGATIVE, negative);
		fragment.setArguments(args);
		return fragment;
	}

	public static MyAlertDialogFragment newInstance(Fragment target, int id, String title, String message,
			String positive, String negative) {
		MyAlertDialogFragment fragment = newInstance(id, title, message, positive, negative);
		if (target != null) {
			fragment.setTargetFragment(target, id);
		}
		return fragment;
	}

	/**
	 * An error dialog: "Error" title and an OK button, id 0.
	 */
	public static MyAlertDialogFragment newInstance(Fragment target, Resources res, String message) {
		return newInstance(target, 0, res.getString(R.string.stencil__dialog_Error), message,
				res.getString(android.R.string.ok), null);
	}

	public static MyAlertDialogFragment newInstance(Resources res, String message) {
		return newInstance(null, res, message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int id = args.getInt(ID);
		// Only the buttons close the dialog, so the listener always hears the answer.
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(args.getString(MESSAGE));
		if (args.getString(TITLE) != null) {
			builder.setTitle(args.getString(TITLE));
		}
		builder.setPositiveButton(args.getString(POSITIVE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyAlertDialogFragmentListener listener = getListener();
				dismiss();
				if (listener != null) {
					listener.onPositiveClick(id);
				}
			}
		});
		if (args.getString(NEGATIVE) != null) {
			builder.setNegativeButton(args.getString(NEGATIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyAlertDialogFragmentListener listener = getListener();
					dismiss();
					if (listener != null) {
						listener.onNegativeClick(id);
					}
				}
			});
		}
		return builder.create();
	}

	private MyAlertDialogFragmentListener getListener() {
		Object listener = getTargetFragment() != null ? getTargetFragment() : getActivity();
		return listener instanceof MyAlertDialogFragmentListener ? (MyAlertDialogFragmentListener) listener : null;
	}

}
