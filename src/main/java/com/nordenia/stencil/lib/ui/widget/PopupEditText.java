/*
 * Base text field that adds an error background, a pluggable validator and a fan-out of focus
 * listeners. initView registers the single platform focus listener, which forwards to a list. In
 * that list the user's listener and the validator's listener are separate entries, so setting one
 * does not drop the other. setError swaps in the error background while keeping padding, and the
 * next text change restores the original one; non-empty text also clears the error. The input
 * connection turns one-character deletions into delete key events, and isDelete records whether
 * the last key sent through it was a delete press.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PopupEditText extends EditText {

    private List<OnFocusChangeListener> onFocusChangeListeners = new ArrayList<OnFocusChangeListener>(
            3);

    /**
     * Set by setError, so that the next text change restores the original background once.
     */
    private boolean wantTextChanged;

    /**
     * Background captured at construction and restored once an error is followed by a text change.
     */
    private Drawable background;

    private int errorBackgroundResId;

    private PopupEditValidator validator;

    private boolean isDelete;

    public PopupEditText(Context context) {
        super(context);
        initView(null);
    }

    public PopupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PopupEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        background = this.getBackground();
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (wantTextChanged) {
                    wantTextChanged = false;
                    // Padding is read before and reapplied after the background change, because
                    // changing the background can reset padding to the drawable's own.
                    int l = PopupEditText.this.getPaddingLeft();
                    int t = PopupEditText.this.getPaddingTop();
                    int r = PopupEditText.this.getPaddingRight();
                    int b = PopupEditText.this.getPaddingBottom();
                    PopupEditText.this.setBackgroundDrawable(background);
                    PopupEditText.this.setPadding(l, t, r, b);
                }

                if (s != null) {
                    if (s.length() > 0) {
                        // Only non-empty text clears the error, so erasing the field leaves it
                        // flagged.
                        if (PopupEditText.this.getError() != null) {
                            PopupEditText.this.setError(null);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Calls super because the override below only edits the list and never reaches the
        // platform.
        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                PopupEditText.this.notifyOnFocusChanged(v, hasFocus);
            }
        });

        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
                R.styleable.PopupEditText);
        int indexTotal = typedArray.getIndexCount();
        for (int i = 0; i < indexTotal; i++) {
            int attr = typedArray.getIndex(i);
            // Only backgroundError is read; the styleable's other attributes are ignored.
            if (attr == R.styleable.PopupEditText_backgroundError) {
                int rId = typedArray.getResourceId(attr, 0);
                setBackgroundError(rId);
            }
        }
        typedArray.recycle();
    }

    protected synchronized void notifyOnFocusChanged(View v, boolean hasFocus) {
        for (OnFocusChangeListener l : onFocusChangeListeners) {
            l.onFocusChange(v, hasFocus);
        }
    }

    protected synchronized void addListener(OnFocusChangeListener l) {
        onFocusChangeListeners.add(l);
    }

    protected synchronized void removeListener(OnFocusChangeListener l) {
        onFocusChangeListeners.remove(l);
    }

    public void setBackgroundError(int resId) {
        errorBackgroundResId = resId;
    }

    public boolean validate() {
        boolean b = true;
        if (validator != null) {
            // Without a validator the field counts as valid.
            b = validator.validate(this, getText().toString());
        }
        return b;
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        if (error != null) {
            wantTextChanged = true;
            int l = PopupEditText.this.getPaddingLeft();
            int t = PopupEditText.this.getPaddingTop();
            int r = PopupEditText.this.getPaddingRight();
            int b = PopupEditText.this.getPaddingBottom();
            setBackgroundResource(errorBackgroundResId);
            PopupEditText.this.setPadding(l, t, r, b);
        }
    }

    private class ValidatorInternalListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validation runs when this field loses focus. The result is dropped, so any visible
            // feedback must come from the validator itself, such as a setError call.
            if (PopupEditText.this.equals(v) && !hasFocus) {
                validate();
            }
        }
    }

    public static interface PopupEditValidator {

        public boolean validate(PopupEditText popupEditText, String text);
    }

    private OnFocusChangeListener userOnFocusChangeListener;

    private OnFocusChangeListener validatorOnFocusChangeListener;

    public void setValidator(PopupEditValidator v) {
        // Null only detaches the focus listener. The same listener instance is reused, which lets
        // it be found and removed later.
        if (v == null) {
            removeListener(validatorOnFocusChangeListener);
        } else {
            if (validatorOnFocusChangeListener == null) {
                validatorOnFocusChangeListener = new ValidatorInternalListener();
            }
            addListener(validatorOnFocusChangeListener);
        }
        this.validator = v;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // The previous user listener is always removed, and passing null leaves none in the list.
        if (userOnFocusChangeListener != null) {
            removeListener(userOnFocusChangeListener);
        }
        if (l != null) {
            userOnFocusChangeListener = l;
            addListener(userOnFocusChangeListener);
        }
    }

    public void setPoputEditEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // Wraps the platform connection, so keyboard deletions pass through ZanyInputConnection.
        return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class ZanyInputConnection extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);

        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Records whether the most recent key event sent through this connection was a delete
            // press. The release that follows sets it back to false.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                isDelete = true;
            } else {
                isDelete = false;
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean result = true;
            // A one-character backspace arriving through this call is replaced by a delete press
            // and release, so key listeners and the isDelete flag see it. The result is true only
            // if both sends succeed, and the release is skipped if the press fails.
            if (beforeLength == 1 && afterLength == 0) {
                result = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                result = super.deleteSurroundingText(beforeLength, afterLength);
            }
            return result;
        }
    }

    public boolean isDelete() {
        return isDelete;
    }
}
