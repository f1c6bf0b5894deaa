/*
 * A text field edited only through a date picker: focusing or tapping it blocks typing, hides the
 * keyboard and opens a DialogDatePicker whose range and day field depend on the first set flag
 * among birthday, expiration and GST expiration. The set listener stores the picked LocalDate,
 * lifts the block just long enough to write the formatted text, then blocks again. Blocking works
 * by swapping the filter array between savedInputFilters and emptyInputFilter.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class PopupEditExpDate extends PopupEditText {

  private InputFilter[] emptyInputFilter = new InputFilter[0];
  /**
   * Holds a filter that rejects every edit: insertions become "" and deletions return the removed
   * span so it stays. A null value means this filter is currently installed on the view.
   */
  private InputFilter[] savedInputFilters = {
      new InputFilter() {
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
          return (src.length() < 1) ? dst.subSequence(dstart, dend) : "";
        }
      }
  };

  /**
   * Set by showDialog and cleared by either listener, so a second dialog is not opened meanwhile.
   */
  private boolean isDialogVisible;
  private DialogDatePicker dateDialog;
  private LocalDate date;
  /**
   * Today's date, taken once at construction with a 1-based month; used only for the birthday
   * range.
   */
  private int mYear;
  private int mMonth;
  private int mDay;
  private boolean isBirthday;
  private Context ctx;
  private boolean isExpirationDate;
  private boolean isGSTExpirationDate;

  private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      setDate(new LocalDate(year, monthOfYear, dayOfMonth));
      // Filters are lifted first because setText runs the text through them, and the blocking
      // filter would turn it into an empty string.
      enableInput();
      String txt = "";
      // Only the first set flag picks the format; with none set the field is cleared. Birthday
      // gives year-MM-d with the day unpadded, e.g. 1990, 3, 7 gives "1990-03-7", expiration gives
      // "03-1990", GST gives "1990-03-07".
      if (isBirthday) {
        String m = "";
        if (monthOfYear<10) {
          m = "0"+monthOfYear;
        }
        else {
          m = String.valueOf(monthOfYear);
        }
        txt = year + "-" + m + "-" + dayOfMonth;
      } else if (isExpirationDate) {
        String m = "";
        if (monthOfYear<10) {
          m = "0"+monthOfYear;
        } else {
          m = String.valueOf(monthOfYear);
        }
        txt = m + "-" + year;
      } else if (isGSTExpirationDate) {
        String m="";
        if (monthOfYear<10) {
          m = "0"+monthOfYear;
        } else {
          m = String.valueOf(monthOfYear);
        }
        String d = "";
        if (dayOfMonth<10) {
          d = "0"+dayOfMonth;
        } else {
          d = String.valueOf(dayOfMonth);
        }
        txt = year + "-" + m + "-" + d;
      }
      setText(txt);
      disableInput();
      isDialogVisible = false;
    }
  };

  private DatePickerDialog.OnDateSetListener dateCancelListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      // The stored date and text are left unchanged.
      disableInput();
      isDialogVisible = false;
    }
  };

  public PopupEditExpDate(Context context) {
    super(context);
    initView(context);
  }

  public PopupEditExpDate(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public PopupEditExpDate(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  private void initView(Context context) {
    ctx = context;
    Calendar c = Calendar.getInstance();
    mYear = c.get(Calendar.YEAR);
    // Calendar months are 0-based, so 1 is added to match the 1–12 months that DateTime expects
    // below.
    mMonth = c.get(Calendar.MONTH) + 1;
    mDay = c.get(Calendar.DAY_OF_MONTH);
    isBirthday = false;
    isExpirationDate = false;
    isGSTExpirationDate = false;
  }

  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      disableInput();
      showDialog();
    } else {
      // Saving the blocking array here gives the next disableInput on focus gain something to
      // reinstall.
      enableInput();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isEnabled()) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        requestFocus();
        showDialog();
        break;
      }
    }
    // Every touch is consumed, so the base EditText never handles it; only ACTION_UP on an enabled
    // field acts.
    return true;
  }

  private void showDialog() {
    // One tap can call this from both onFocusChanged and onTouchEvent; the flag lets only the
    // first build a dialog.
    if (!isDialogVisible) {
      // hide the keyboard
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      isDialogVisible = true;
      dateDialog = new DialogDatePicker();
      dateDialog.setCancelable(false);
      dateDialog.setDateListener(dateSetListener);
      dateDialog.cancelDateListener(dateCancelListener);
      Bundle args = new Bundle();
      if (isBirthday) {
        DateTime now = new DateTime();
        boolean leap = now.withYear(mYear).year().isLeap();
        DateTime d18;
        // Feb 29 has no match 18 years back, so March 1 of that year is used; the latest
        // selectable birthday is then Feb 28, 18 years back.
        if (leap && mMonth==2 && mDay==29) {
          d18 = new DateTime(mYear-18, 3, 1, 0, 0, 0, DateTimeZone.UTC);
        } else {
          d18 = new DateTime(mYear-18, mMonth, mDay, 0, 0, 0, DateTimeZone.UTC);
        }
        DateTime dt = new DateTime(mYear, mMonth, mDay, 0, 0, 0, DateTimeZone.UTC);
        Days days = Days.daysBetween(d18.toLocalDate(), dt.toLocalDate());
        // E.g. on 2024-06-15, d18 is 2006-06-15 and days is 6575, so MAX_DATE is now minus 6576
        // days, i.e. 2006-06-14 at the current time.
        long delay18 = ((days.getDays() * 24L) * 60) * 60 * 1000;
        long oneDay = 24 * 60 * 60 * 1000;
        // 37800 days, about 103.5 years before now, is the earliest selectable birthday.
        long eightToTenYears = 37800 * oneDay;
        args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis()-(oneDay+delay18));
        args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis()-eightToTenYears);
        args.putBoolean("HIDE_DAY_FIELD", false);
      } else if (isExpirationDate) {
        // 7200 days is about 19.7 years ahead; the range starts tomorrow and the day field is
        // hidden to match the month-year text.
        long sixYearsDelay = 7200L*24*60*60*1000;
        long oneDay = 24 * 60 * 60 * 1000;
        args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis() + sixYearsDelay);
        args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis() + oneDay);
        args.putBoolean("HIDE_DAY_FIELD", true);
      } else if (isGSTExpirationDate) {
        long sixYearsDelay = 7200L*24*60*60*1000;
        args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis() + sixYearsDelay);
        // Unlike expiration, the range starts now and the day field stays visible.
        args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis());
        args.putBoolean("HIDE_DAY_FIELD", false);
      }

      // The picker opens on the stored date, or on today when none is set; with no flag set only
      // these keys are passed.
      if (date != null) {
        args.putInt("DAY", date.getDayOfMonth());
        args.putInt("MONTH", date.getMonthOfYear());
        args.putInt("YEAR", date.getYear());
      } else {
        args.putInt("DAY", Calendar.getInstance().get(Calendar.DATE));
        args.putInt("MONTH", Calendar.getInstance().get(Calendar.MONTH)+1);
        args.putInt("YEAR", Calendar.getInstance().get(Calendar.YEAR));
      }
      dateDialog.setArguments(args);
      // ctx must be an Activity, or this cast throws ClassCastException.
      dateDialog.show(((Activity)ctx).getFragmentManager(), "DateDialog");
    }
  }

  /**
   * Does nothing if already blocked, so repeated calls are harmless.
   */
  private void disableInput() {
    if (savedInputFilters != null) {
      setFilters(savedInputFilters);
      savedInputFilters = null;
    }
  }

  /**
   * Saves the installed (blocking) filters and removes them; does nothing if not blocked.
   */
  private void enableInput() {
    if (savedInputFilters == null) {
      savedInputFilters = getFilters();
      setFilters(emptyInputFilter);
    }
  }

  public void setBirthday(boolean isBithday) {
    this.isBirthday = isBithday;
  }

  public void setExpirationDate(boolean isExpirationDate) {
    this.isExpirationDate = isExpirationDate;
  }

  public void setGSTExpirationDate(boolean isGSTExpirationDate) {
    this.isGSTExpirationDate = isGSTExpirationDate;
  }

  /**
   * Set the selected date.
   * 
   * @param date The date
   */
  public void setDate(LocalDate date) {
    this.date = date;
  }

  /**
   * get a copy of the selected date
   * 
   * @return the date, or null if none is set
   */
  public LocalDate getDate() {
    return date != null ? new LocalDate(date) : null;
  }


}
