/*
 * Shows a progress dialog with a message, either normal or translucent fullscreen, that the Back
 * key cannot dismiss. newInstance stores the message and the mode in the fragment's argument
 * Bundle, so they survive recreation of the fragment, and onCreateDialog reads them back.
 */
package com.nordenia.stencil.lib.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.nordenia.stencil.lib.ui.widget.LeapProgressDialog;

public class MyProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    private static final String FULLSCREEN = "fullscreen";

    public static MyProgressDialogFragment newInstance(String message) {
        return newInstance(message, false);
    }

    public static MyProgressDialogFragment newInstance(String message, boolean fullscreen) {
        MyProgressDialogFragment fragment = new MyProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putBoolean(FULLSCREEN, fullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(MESSAGE);
        boolean fullscreen = getArguments().getBoolean(FULLSCREEN);
        LeapProgressDialog dialog;
        if (fullscreen) {
            dialog = new LeapProgressDialog(getActivity(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            dialog = new LeapProgressDialog(getActivity());
        }
        dialog.setText(message);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK consumes both its down and up events, so Back
                // never cancels the dialog; all other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        };
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }

}
