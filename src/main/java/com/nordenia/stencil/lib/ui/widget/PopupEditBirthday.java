/*
 * Read-only text field that opens a date picker for a birth date and shows the picked date as
 * month-day-year. Focus or a touch release hides the keyboard and builds a new BirthDateDialog.
 * The dialog opens at the last picked date and is held between 110 and 18 years before the current
 * time. Picks are stored in mYear, mMonth and mDay, so the next dialog starts from them.
 * isDialogVisible, cleared on a pick or on dismiss, stops a second dialog from opening. Typing is
 * blocked by a filter set that disableInput installs and enableInput lifts around setText.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.util.Calendar;

public class PopupEditBirthday extends PopupEditText {

    private InternalListener internalListener;
    private boolean isDialogVisible;

    private BirthDateDialog dialog;

    private InputFilter[] emptyInputFilter = new InputFilter[] {};

    /**
     * The filter drops inserted text, and for a deletion returns the removed text so the field
     * never changes by typing.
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
     * Last picked date, with a zero-based month. Before any pick it is today minus 18 years, the
     * newest date the dialog allows.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private class InternalListener implements DatePickerDialog.OnDateSetListener,
            DialogInterface.OnDismissListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            enableInput();
            // The month is shifted to one-based: monthOfYear 0 and day 5 give "1-5-" followed by
            // the year.
            String birth = (mMonth + 1) + "-" + mDay + "-" + mYear;
            setText(birth);
            disableInput();
            isDialogVisible = false;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Covers closing without a pick, so the field can open the dialog again.
            isDialogVisible = false;
        }

    }

    public PopupEditBirthday(Context context) {
        super(context);
        initView();
    }

    public PopupEditBirthday(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PopupEditBirthday(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        internalListener = new InternalListener();
        Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR) - 18;
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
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
        // Every touch is consumed, so the cursor never moves. The visibility flag blocks the
        // repeat call that comes from onFocusChanged.
        return true;
    }

    private void showDialog() {
        if (!isDialogVisible) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            isDialogVisible = true;
            Calendar c = Calendar.getInstance();
            // These locals shadow the fields, so the dialog reads the fields explicitly to open
            // at the last chosen date.
            int mYear = c.get(Calendar.YEAR) - 18;
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            dialog = new BirthDateDialog(getContext(), internalListener, this.mYear, this.mMonth,
                    this.mDay);
            // Each open computes the bounds from the current time: earliest 110 years ago, latest
            // 18 years ago. BirthDateDialog clamps any date outside them.
            Calendar min = Calendar.getInstance();
            min.add(Calendar.YEAR, -110);
            Calendar max = Calendar.getInstance();
            max.add(Calendar.YEAR,-18);
            dialog.setMinDate(min);
            dialog.setMaxDate(max);
            dialog.setOnDismissListener(internalListener);
            dialog.show();
        }
    }

    private void disableInput() {
        // The stored set becomes active and the field is nulled, so a second call does nothing
        // until enableInput stores a set again.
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
