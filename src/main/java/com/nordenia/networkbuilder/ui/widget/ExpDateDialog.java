/*
 * Provides a month-and-year date picker dialog that keeps the chosen date within optional lower
 * and upper limits. The constructor hides the day column of the embedded DatePicker through
 * reflection. updateDate and onDateChanged both pass each requested date through checkLimits,
 * which returns the crossed limit in place of the date. Until setMinDate and setMaxDate are
 * called, both limits are null and every date passes unchanged, so the limits only act on moves
 * made after they are set.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

////////////////////////////////////////////////////////////////////////////////

public class ExpDateDialog extends DatePickerDialog {

  ////////////////////

  public ExpDateDialog(Context context, OnDateSetListener mDateListener, int year, int monthOfYear, int dayOfMonth) {

    super(context, mDateListener, year, monthOfYear, dayOfMonth);

    // ---

    // hide the day picker so only month and year can be chosen
    try {

      // getDeclaredFields lists only the fields declared on the picker's runtime class, not
      // inherited ones, so the day view is found only if one of the two names is declared there.
      Field[] datePickerDialogFields = getDatePicker().getClass().getDeclaredFields();

      for (Field datePickerDialogField : datePickerDialogFields) {

        // Either name matches; if neither exists, nothing is hidden and the day column stays
        // visible.
        if (datePickerDialogField.getName().equals("mDaySpinner") || datePickerDialogField.getName().equals("mDayPicker")) {

          datePickerDialogField.setAccessible(true);
          Object dayPicker = new Object();
          // setAccessible above lets get read the private field; if the value is not a View, the
          // cast throws and the catch below absorbs it.
          dayPicker = datePickerDialogField.get(getDatePicker());
          ((View)dayPicker).setVisibility(View.GONE);
        }

      }

    } catch (Exception ex) {

      // A reflection failure is only logged, and the dialog stays usable with its day column
      // showing.
      Log.e("PopupEditExpDate", "onViewCreated()", ex);
    }

  }

  ////////////////////

  private Calendar minDate;
  private Calendar maxDate;

  public void setMaxDate(Calendar maxDate) {
    this.maxDate = maxDate;
  }

  public void setMinDate(Calendar minDate) {
    this.minDate = minDate;
  }

  @Override
  public void updateDate(int year, int monthOfYear, int dayOfMonth) {

    Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    Calendar fixdate = checkLimits(date, minDate, maxDate);

    // Only a change of year or month replaces the arguments, since the day column is hidden; a
    // date clamped within the same month keeps the requested day.
    if(fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR) ||
       fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH))
    {
      year = fixdate.get(Calendar.YEAR);
      monthOfYear = fixdate.get(Calendar.MONTH);
      dayOfMonth = fixdate.get(Calendar.DAY_OF_MONTH);
    }

    super.updateDate(year, monthOfYear, dayOfMonth);
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int month, int day) {
 
    Calendar date = new GregorianCalendar(year, month, day);
    Calendar fixdate = checkLimits(date, minDate, maxDate);

    if(fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR) ||
       fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH))
    {
      year = fixdate.get(Calendar.YEAR);
      month = fixdate.get(Calendar.MONTH);
      day = fixdate.get(Calendar.DAY_OF_MONTH);
      // Moving the picker view itself snaps the visible spinners back to the limit, and super then
      // receives the corrected values.
      view.updateDate(year, month, day);
    }

    super.onDateChanged(view, year, month, day);

  }

  ////////////////////

  private static Calendar checkLimits(Calendar date, Calendar minDate, Calendar maxDate) {

    // Compares full timestamps and returns the limit object itself. A limit from
    // Calendar.getInstance() carries the current time of day, while a date built from year, month
    // and day falls at midnight, so today counts as before minDate and is swapped for it; the
    // callers' year and month check then sees no change.
    if (minDate != null && date.before(minDate)) {
      return minDate;
    } else if (maxDate != null && date.after(maxDate)) {
      return maxDate;
    }

    return date;
  }

  ////////////////////

}
