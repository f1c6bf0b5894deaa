/*
 * Read-only text field that lets the user pick one item of a ListAdapter from a popup list, and
 * shows that item's text. Gaining focus, or a touch release, hides the soft keyboard and opens the
 * list. When there is no adapter or it is empty, an error dialog opens instead. isDialogVisible
 * stops a second dialog from opening while one is up. A pick records its index in optionSelected
 * and notifies the selection listener, and every setText from code is wrapped in enableInput and
 * disableInput so that it passes the typing block.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;

import com.nordenia.stencil.lib.R;

public class PopupEditAdapter extends PopupEditText {

    public interface OnItemSelectedListener {
        public void notifySelection(int position);
    }

    private InternalListener internalListener;

    private boolean isDialogVisible;

    private AlertDialog dialog;

    private ListAdapter adapter;

    private boolean adapterHasChanged;

    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Active while input is allowed, so no filter limits text set from code.
     */
    private InputFilter[] emptyInputFilter = new InputFilter[] {};

    /**
     * Holds whichever filter set is not active. At the start this is the blocking filter; after
     * enableInput it is the set taken back from the view; it is null while the blocking set is
     * installed. The filter drops any inserted text, and for a deletion returns the removed text
     * so it stays.
     */
    private InputFilter[] savedInputFilters = new InputFilter[] { new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            if (source.length() < 1) {
                return dest.subSequence(dstart, dend);
            }
            return "";
        }
    } };

    /**
     * Index of the chosen adapter item, or -1 when nothing is chosen.
     */
    private int optionSelected = -1;

    private class InternalListener implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking the current item again changes nothing and sends no notification.
            if (optionSelected != which) {
                enableInput();
                setText(adapter.getItem(which).toString());
                disableInput();
                optionSelected = which;
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.notifySelection(which);
                }
            }
            isDialogVisible = false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            isDialogVisible = false;
        }

    }

    public PopupEditAdapter(Context context) {
        super(context);
        internalListener = new InternalListener();
    }

    public PopupEditAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalListener = new InternalListener();
    }

    public PopupEditAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalListener = new InternalListener();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Focus arriving by keyboard navigation also opens the list. When a touch requests
            // focus, showDialog runs here and again in onTouchEvent, and the visibility flag makes
            // the second call do nothing.
            disableInput();
            showDialog();
        } else {
            enableInput();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                requestFocus();
                showDialog();
            }
        }
        // Every touch is consumed, so the cursor and text selection never react to the finger.
        return true;
    }

    public int getOption() {
        return optionSelected;
    }

    public void setOption(int option) {
        if (adapter != null) {
            enableInput();
            // -1 clears the text; any other value must be a valid adapter position.
            if (option == -1) {
                setText("");
            } else {
                setText(adapter.getItem(option).toString());
            }
            disableInput();
            optionSelected = option;
        } else {
            throw new IllegalStateException("Don't call setOption without an adapter");
        }
    }

    public void setAdapter(ListAdapter adapter) {
        if (!isDialogVisible) {
            adapterHasChanged = true;
            this.adapter = adapter;
            // A new adapter drops the old selection index, and the list dialog is rebuilt from it
            // on the next open.
            optionSelected = -1;
        } else {
            throw new IllegalStateException("Don't call setAdapter when the dialog is show");
        }
    }

    private void showDialog() {
        if (!isDialogVisible) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            isDialogVisible = true;

            // The list dialog is rebuilt only when the adapter was replaced or when none was built
            // yet.
            if (adapterHasChanged || dialog == null) {
                // The view's tag, when set, supplies the error text. Without an adapter and
                // without a tag, a string resource is used; for an empty adapter with no tag, the
                // message is null.
                String error = (String) getTag();
                if (adapter == null || adapter.getCount() <= 0) {
                    if (adapter == null && error == null) {
                        error = getContext().getString(R.string.stencil__data_download);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder
                            .setMessage(error)
                            .setCancelable(false)
                            .setPositiveButton(getContext().getString(R.string.stencil__ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // This dialog cannot be cancelled and does not use
                                            // internalListener, so this button is the only path
                                            // that clears the visibility flag.
                                            isDialogVisible = false;
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    dialog = new AlertDialog.Builder(getContext()).setAdapter(adapter,
                            internalListener).setOnCancelListener(internalListener).create();
                    dialog.show();
                }
            }
        }
    }

    private void disableInput() {
        if (savedInputFilters != null) {
            setFilters(savedInputFilters);
            savedInputFilters = null;
        }
    }

    private void enableInput() {
        if (savedInputFilters == null) {
            savedInputFilters = getFilters();
            setFilters(emptyInputFilter);
        }
    }
}
