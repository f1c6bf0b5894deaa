/*
 * Shows a DatePicker in a DialogFragment set up from its arguments bundle and reports the result
 * through two OnDateSetListener callbacks. onCreateView inflates the layout without a title bar.
 * onViewCreated reads DAY, MONTH, YEAR, MIN_DATE, MAX_DATE and HIDE_DAY_FIELD, bounds the picker
 * and wires the Done and Close buttons. Both listeners must be set before either button is
 * pressed, because the click handlers call them directly.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.nordenia.shaklee.phone.salesfactor.R;

import java.lang.reflect.Field;

public class DialogDatePicker extends DialogFragment {

    private static final String TAG = DialogDatePicker.class.getName();
    private int year;
    private int month;
    private int day;
    private long minDate;
    private long maxDate;
    private DatePicker mDatePicker;
    private DatePickerDialog.OnDateSetListener setDateListener;
    private DatePickerDialog.OnDateSetListener cancelDateListener;

    public DialogDatePicker() {
        super();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Touching outside the dialog does not cancel it.
        getDialog().setCanceledOnTouchOutside(false);
        mDatePicker = (DatePicker) view.findViewById(R.id.dlgDatePicker);
        if (getArguments() != null) {
            boolean hideDay = getArguments().getBoolean("HIDE_DAY_FIELD");

            if (hideDay) {
                try {
                    // Hides the day column by reaching the picker's private day field by
                    // reflection under either of two field names; any failure is logged and the
                    // day column stays visible.
                    for (Field f : mDatePicker.getClass().getDeclaredFields()) {
                        if (f.getName().equals("mDaySpinner") || f.getName().equals("mDayPicker")) {
                            f.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = f.get(mDatePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onViewCreated()", e);
                }
            }
            day = getArguments().getInt("DAY");
            // Arguments carry a 1-based month while DatePicker uses 0-based months, so MONTH 3
            // becomes 2; the Done handler adds 1 back.
            month = getArguments().getInt("MONTH") - 1;
            year = getArguments().getInt("YEAR");
            minDate = getArguments().getLong("MIN_DATE");
            // Adding one day in milliseconds lets a MAX_DATE at the start of a day still allow
            // picking that day.
            maxDate = getArguments().getLong("MAX_DATE") + 86400000L;
            mDatePicker.setMaxDate(maxDate);
            mDatePicker.setMinDate(minDate);

            mDatePicker.updateDate(year, month, day);
        }
        view.findViewById(R.id.dlgDatePickerBtnDone).setOnClickListener(setDate);
        view.findViewById(R.id.dlgDatePickerBtnClose).setOnClickListener(cancelDate);
}

    private View.OnClickListener setDate = new View.OnClickListener() {
        public void onClick(View v) {
            int day = mDatePicker.getDayOfMonth();
            // The listener receives a 1-based month, unlike the 0-based month DatePicker itself
            // reports.
            int month = mDatePicker.getMonth() + 1;
            int year = mDatePicker.getYear();

            setDateListener.onDateSet(mDatePicker, year, month, day);
            dismiss();
        }
    };

    private View.OnClickListener cancelDate = new View.OnClickListener() {
        public void onClick(View v) {
            // Close reports -1 for year, month and day, which the listener can test to tell a
            // cancel from a chosen date.
            cancelDateListener.onDateSet(mDatePicker, -1, -1, -1);
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_dialog, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    public void setDateListener(DatePickerDialog.OnDateSetListener listener) {
        setDateListener = listener;
    }

    public void cancelDateListener(DatePickerDialog.OnDateSetListener listener) {
        cancelDateListener = listener;
    }
}
