/*
 * Date picker dialog that keeps the chosen date between optional lower and upper bounds. Dates
 * come in two ways: through updateDate when set from code, and through onDateChanged while the
 * user scrolls. Each path builds a calendar from the incoming fields and passes it through
 * checkLimits. If a bound was crossed, the bound's year, month and day replace the requested
 * fields before the platform implementation runs. Both bounds are null until set, and a null bound
 * does not restrict.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthDateDialog extends DatePickerDialog {

    /**
     * Stored by reference. checkLimits can return this very instance, so later changes to the
     * caller's calendar move the bound.
     */
    private Calendar maxDate;
    private Calendar minDate;

    public BirthDateDialog(Context context, OnDateSetListener mDateListener, int mYear, int mMonth,
            int mDay) {
        super(context, mDateListener, mYear, mMonth, mDay);
    }

    public void setMaxDate(Calendar c) {
        maxDate = c;
    }

    public void setMinDate(Calendar c) {
        minDate = c;
    }

    @Override
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        final Calendar tmpDate = new GregorianCalendar(year,monthOfYear,dayOfMonth);
        final Calendar newDate = checkLimits(tmpDate,minDate,maxDate);
        // A different instance means a bound was hit, so the bound's fields replace the requested
        // ones. The month stays zero-based, as Calendar uses it.
        if (tmpDate!=newDate) {
            year = newDate.get(Calendar.YEAR);
            monthOfYear = newDate.get(Calendar.MONTH);
            dayOfMonth = newDate.get(Calendar.DAY_OF_MONTH);
        }
        super.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        final Calendar tmpDate = new GregorianCalendar(year,month,day);
        final Calendar newDate = checkLimits(tmpDate,minDate,maxDate);
        if (newDate!=tmpDate) {
            year = newDate.get(Calendar.YEAR);
            month = newDate.get(Calendar.MONTH);
            day = newDate.get(Calendar.DAY_OF_MONTH);
            // Pushes the clamped date back into the picker, so its wheels stop at the bound
            // instead of showing the out-of-range day.
            view.updateDate(year,month,day);
        }
        super.onDateChanged(view, year, month,day);
    }

    // Clamps the date to the limits; returns the same instance when it is already within them.
    private static Calendar checkLimits(Calendar tmpDate,Calendar min,Calendar max) {
        // The lower bound is tested first, so if min lies after max, a date before min comes back
        // as min.
        if (min!=null && tmpDate.before(min)) {
            return min;
        } else if (max!=null && tmpDate.after(max)) {
            return max;
        }
        return tmpDate;
    }
}
