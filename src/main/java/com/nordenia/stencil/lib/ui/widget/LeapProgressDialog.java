/*
 * A non-cancellable dialog without a title whose message can be set before or after it is created:
 * setText stores the text and shows it once the layout exists.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * Blocking progress dialog: a spinner and a line of text.
 */
public class LeapProgressDialog extends Dialog {

    private String text;

    public LeapProgressDialog(Context context) {
        super(context);
    }

    public LeapProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stencil__dialog_leapprogress);
        setCancelable(false);
        // Shows any text that was set before the view existed.
        setText(text);
    }

    public void setText(String text) {
        this.text = text;
        TextView textView = (TextView) findViewById(R.id.message_dialog_text);
        // Null until onCreate has set the layout; the stored text is applied then.
        if (textView != null) {
            textView.setText(text);
        }
    }

}
