/*
 * Turns a text field into an expiry-date chooser. Typing is blocked, and focusing or tapping the
 * field opens an ExpDateDialog that writes the chosen month and year into the field. The block is
 * an input filter that rejects every edit; enableInput and disableInput trade it with the field's
 * current filters, and onDateSet lifts it briefly so setText can go through. showDialog raises
 * isDialogVisible, and a date set or a dismissal lowers it, so overlapping focus and touch
 * triggers open only one dialog. The last chosen year, month and day, starting at today, seed the
 * next dialog.
 */
package com.nordenia.networkbuilder.ui.widget;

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

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Calendar;

////////////////////////////////////////////////////////////////////////////////

public class PopupEditExpDate extends PopupEditText {

  ////////////////////

  public PopupEditExpDate(Context context) {
    super(context);
    initView();
  }

  public PopupEditExpDate(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public PopupEditExpDate(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  ////////////////////

  private InputFilter[] emptyInputFilter = new InputFilter[0];

  /**
   * Holds the blocking filter while input is enabled and is null while that filter is installed on
   * the field; this null check makes each swap happen only once.
   */
  private InputFilter[] savedInputFilters = new InputFilter[] {
    new InputFilter () {
      public CharSequence filter (CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {  
        // A deletion (empty source) returns the text being removed and an insertion returns
        // nothing, so every edit leaves the text as it was.
        return (src.length() < 1) ? dst.subSequence (dstart, dend) : "";
      }
    } };

  private InternalListener internalListener = new InternalListener();

  private class InternalListener implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

      mYear = year;
      mMonth = monthOfYear;
      mDay = dayOfMonth;

      // setText also passes through the filters, so the block must be lifted first or the new text
      // would be rejected.
      PopupEditExpDate.this.enableInput();

      // The month is zero-based, hence the +1; %02d pads to two digits but never cuts, so month
      // index 2 becomes "03" and a four-digit year prints in full.
      String text =String.format("%02d", mMonth + 1) + "-" + String.format("%02d", mYear);
      PopupEditExpDate.this.setText(text); 
 
      PopupEditExpDate.this.disableInput();

      isDialogVisible = false;

    }

    @Override
    public void onDismiss (DialogInterface dialog) {
      // Runs on every dismissal, cancelling included, so the next focus or tap can open a new
      // dialog.
      isDialogVisible = false;
    }

  }

  ////////////////////////////////////////////////////////////////////////////////

  private int mYear;
  private int mMonth;
  private int mDay;

  ////////////////////

  private boolean isDialogVisible;

  ////////////////////

  private ExpDateDialog dialog;

  ////////////////////////////////////////////////////////////////////////////////

  private void initView() {

    // Seeds the first dialog with today's date.
    Calendar c = Calendar.getInstance();
    mYear = c.get(Calendar.YEAR);
    mMonth = c.get(Calendar.MONTH);
    mDay = c.get(Calendar.DAY_OF_MONTH);

  }

  ////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    // Gaining focus installs the blocking filter and opens the picker; losing focus swaps the
    // blocking filter back out.
    if (focused) {
      disableInput();
      showDialog();
    } else {
      enableInput();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    if (!isEnabled()) {
      // this prevents the dialog from appearing when this widget is disabled but still gets touch events
      return true;
    }

    int action = event.getAction();

    // Only the finger-up completes a tap. requestFocus can itself open the dialog through
    // onFocusChanged, and the isDialogVisible guard keeps the following call from opening a second
    // one.
    if (action == MotionEvent.ACTION_UP) {
      requestFocus();
      showDialog();
    }

    // Every touch is consumed without calling super, so the base class's own touch handling never
    // runs.
    return true;

  }

  private void showDialog() {

    if (isDialogVisible) {
      return;
    }

    // hide the keyboard
    InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

    // update popup state
    isDialogVisible = true;

    // create and init dialog
    Context context = getContext();

    // The picker opens at the date chosen before, or at today before any choice.
    dialog = new ExpDateDialog(context, internalListener, mYear, mMonth, mDay);

    // The allowed range runs from now to ten years ahead, and ExpDateDialog clamps any month
    // outside it.
    Calendar min = Calendar.getInstance();
    Calendar max = Calendar.getInstance();
    max.add(Calendar.YEAR, 10);

    dialog.setMinDate(min);
    dialog.setMaxDate(max);

    dialog.setOnDismissListener(internalListener);
    dialog.show();

  }

  /**
   * Does nothing when input is already disabled, because the blocking filter then sits on the
   * field rather than in savedInputFilters.
   */
  private void disableInput() {
    if (savedInputFilters != null) {
      setFilters(savedInputFilters);
      savedInputFilters = null;
    }
  }

  private void enableInput() {
    // Stores the field's current filters, which after disableInput are the blocking one, and
    // leaves the field with none.
    if (savedInputFilters == null) {
      savedInputFilters = getFilters();
      setFilters(emptyInputFilter);
    }
  }

  ////////////////////

}
