/*
 * Six-box PIN entry in which each box holds one character and focus walks forward as characters
 * are typed. The text watcher appends each typed character to input and advances position, and the
 * key listener steps back on delete. The focus listener masks a box's character when the box loses
 * focus, and restarts the entry if focus lands on any box other than the next one to fill. Leaving
 * the view altogether is caught by a short delayed reset, which is cancelled when another box
 * takes focus. When all boxes are filled the state becomes END, getPin returns the collected
 * string and the listener is called on a later turn of the message loop.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PinView extends LinearLayout {
    /**
     * Milliseconds between a box losing focus and the reset. A box that gains focus within this
     * window cancels it.
     */
    private static final int FOCUSDELAY = 100;

    public interface OnFullPinListener {
        public void onFullPin(View view, String pin);
    }

    private enum PinState {
        INPUT, END
    }

    private OnFullPinListener listener;
    private List<EditText> editTexts = new ArrayList<EditText>();
    private PinState state = PinState.INPUT;
    /**
     * Index of the next box to fill, from 0 up to the number of boxes. While typing it equals the
     * length of input.
     */
    private int position;
    private String input;
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // A completed PIN survives focus leaving the view; a partial one is discarded.
            if (state != PinState.END) {
                reset();
            }
        }
    };
    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.stencil__pin_without_password_focused);
                removeCallbacks(focusRunnable);
                if (state == PinState.INPUT) {
                    // Tapping any box other than the next one to fill restarts entry from the
                    // first box, so characters cannot be entered out of order. gotoInitialState
                    // focusing box 0 comes back here with index 0 and position 0, so it does not
                    // loop.
                    int index = editTexts.indexOf(v);
                    if (index != position) {
                        gotoInitialState();
                    }
                }
            } else {
                if (v instanceof EditText) {
                    EditText et = (EditText) v;

                    // Clearing the text masks the character, and the background shows whether the
                    // box was filled. This setText re-enters the text watcher with empty text,
                    // which the watcher ignores.
                    if (et.getText().toString().length() > 0) {
                        et.setText("");
                        et.setBackgroundResource(R.drawable.stencil__pin_with_password);
                    } else {
                        et.setBackgroundResource(R.drawable.stencil__pin_without_password);
                    }
                }

                postDelayed(focusRunnable, FOCUSDELAY);
            }
        }
    };
    private TextWatcher textChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String tmp = s.toString();
            // Empty text only comes from clears made by this view, so only a typed character
            // advances the entry.
            if (tmp.length() > 0) {
                input += tmp;
                position++;
                // Example: the sixth character moves position from 5 to 6, which equals the box
                // count and ends entry.
                if (position == editTexts.size()) {
                    state = PinState.END;
                    final String value = input;
                    if (listener != null) {
                        // Clearing focus masks the last character through the focus listener. The
                        // callback is posted and receives the value captured here. Without a
                        // listener, the state still becomes END but focus stays.
                        editTexts.get(position - 1).clearFocus();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFullPin(PinView.this, value);
                            }
                        });
                    }
                } else {
                    editTexts.get(position).requestFocus();
                }
            }
        }

    };
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Delete in END state is swallowed without change, so a finished PIN is
                    // cleared only by clearPin or setPin.
                    if (state != PinState.END) {
                        if (position > 0) {

                            // Example: with position 3 and input "123", delete gives position 2
                            // and input "12", then clears and focuses the third box.
                            position--;
                            input = input.substring(0, position);
                            setContent(position, "");
                            editTexts.get(position).requestFocus();
                        } else {
                            // At the first box there is nothing to step back over, so only that
                            // box is cleared.
                            input = "";
                            setContent(position, "");
                            editTexts.get(0).requestFocus();
                        }
                    }
                    consumed = true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter is consumed so the boxes ignore it.
                    consumed = true;
                }
            }
            return consumed;
        }

    };

    public void setOnFullPinListener(OnFullPinListener l) {
        listener = l;
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated, and the box list stays empty.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.stencil__view_pin, this);

            // The order of these ids sets the order in which boxes are filled, and their count
            // sets the PIN length.
            int[] ids = { R.id.stencil__edittext1, R.id.stencil__edittext2, R.id.stencil__edittext3,
                    R.id.stencil__edittext4, R.id.stencil__edittext5, R.id.stencil__edittext6,
            };

            for (int i = 0; i < ids.length; i++) {
                int viewId = ids[i];
                EditText editText = (EditText) findViewById(viewId);
                editTexts.add(editText);
                editText.setCursorVisible(false);
                editText.addTextChangedListener(textChangedListener);
                editText.setOnFocusChangeListener(focusChangeListener);
                editText.setOnKeyListener(keyListener);
                editText.setBackgroundResource(R.drawable.stencil__pin_without_password);
            }

            reset();

        }
    }

    private void gotoInitialState() {
        reset();
        editTexts.get(0).requestFocus();
        editTexts.get(0).setBackgroundResource(R.drawable.stencil__pin_without_password_focused);
    }

    private void reset() {
        state = PinState.INPUT;
        position = 0;
        input = "";
        for (int i = 0; i < editTexts.size(); i++) {
            setContent(i, "");
        }
    }

    public boolean isComplete() {
        return (input.length() == editTexts.size());
    }

    private void setContent(int index, CharSequence text) {
        EditText entry = editTexts.get(index);
        // The watcher is detached so that text written here is not counted as typed input.
        entry.removeTextChangedListener(textChangedListener);
        entry.setText(text);
        entry.addTextChangedListener(textChangedListener);
        entry.setBackgroundResource(R.drawable.stencil__pin_without_password);
    }

    public void setPin(String pin) {
        // A pin of any other length clears the entry instead.
        if (pin.length() == editTexts.size()) {
            state = PinState.END;
            input = pin;
            position = editTexts.size();
            for (int i = 0; i < editTexts.size(); i++) {
                char c = pin.charAt(i);
                setContent(i, String.valueOf(c));
            }
        } else {
            reset();
        }
    }

    public String getPin() {
        String result = "";
        // A partial entry yields an empty string, so callers never read an incomplete PIN.
        if (state == PinState.END) {
            result = input;
        }
        return result;
    }

    public void clearPin() {
        reset();
    }
}
