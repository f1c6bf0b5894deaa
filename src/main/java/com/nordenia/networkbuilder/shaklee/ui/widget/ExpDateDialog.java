/*
 * A DatePickerDialog that hides its day column and keeps the chosen date within optional minimum
 * and maximum Calendars. The constructor hides the day field by reflection. updateDate and
 * onDateChanged pass each requested date through checkLimits. Limits are read on every call and
 * either may be null, so setMinDate and setMaxDate affect only later changes.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpDateDialog extends DatePickerDialog {

	private Calendar minDate;
	private Calendar maxDate;

	public ExpDateDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		try {
			// Matches either of two private day-field names; if reflection fails, the error is
			// logged and the day column stays visible.
			for (Field f : getDatePicker().getClass().getDeclaredFields()) {
				if (f.getName().equals("mDaySpinner")
						|| f.getName().equals("mDayPicker")) {
					f.setAccessible(true);
					Object o = new Object();
					o = f.get(getDatePicker());
					((View) o).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e("PopupEditExpDate", "onViewCreated()", e);
		}
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	@Override
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		// limit year/month

		Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		Calendar fixdate = checkLimits(date, this.minDate, this.maxDate);
		// Only year and month are compared because the day is hidden; a minimum on the 15th and a
		// requested 1st of the same month leave the 1st in place.
		if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
				|| fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
			// limit has been set
			year = fixdate.get(Calendar.YEAR);
			monthOfYear = fixdate.get(Calendar.MONTH);
			dayOfMonth = fixdate.get(Calendar.DAY_OF_MONTH);
		}
		super.updateDate(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// limit year/month
		Calendar date = new GregorianCalendar(year, month, day);
		Calendar fixdate = checkLimits(date, this.minDate, this.maxDate);
		if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
				|| fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
			// limit has been set
			year = fixdate.get(Calendar.YEAR);
			month = fixdate.get(Calendar.MONTH);
			day = fixdate.get(Calendar.DAY_OF_MONTH);
			// The clamped date is pushed back into the picker before the superclass is notified,
			// so the spinners show the limit.
			view.updateDate(year, month, day);
		}
		super.onDateChanged(view, year, month, day);
	}

	private static Calendar checkLimits(Calendar date, Calendar minDate,
			Calendar maxDate) {
		Calendar fixdate = date;
		// The minimum is checked first, and the limit Calendar itself is returned, not a copy.
		if (minDate != null && date.before(minDate)) {
			fixdate = minDate;
		} else if (maxDate != null && date.after(maxDate)) {
			fixdate = maxDate;
		}
		return fixdate;
	}

}
