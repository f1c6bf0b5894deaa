package com.nordenia.networkbuilder.shaklee.ui.widget;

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

/**
 * EditText with a pluggable validator, several focus listeners, and an error background that is
 * removed by the next text change.
 */
public class PopupEditTextS extends EditText {

  private Context context;
  /**
   * All focus listeners go through this list, because the single platform slot holds the
   * dispatcher set in initView.
   */
  private List<OnFocusChangeListener> onFocusChangeListeners = new ArrayList<OnFocusChangeListener>(3);
  
  private PopupEditValidator validator;
  private View.OnFocusChangeListener validatorOnFocusChangeListener;
  private View.OnFocusChangeListener userOnFocusChangeListener;
  
  private Drawable background;
  private int errorBackgroundResId;
  /**
   * Set when the error background is shown; the next text change restores the original background.
   */
  private boolean wantTextChanged;

  /**
   * True only while a DEL key-down passes through the input connection; any later key event,
   * including DEL up, resets it.
   */
  private boolean isDelete;

  public PopupEditTextS(Context context) {
    super(context);
    this.context = context;
    initView(null);
  }

  public PopupEditTextS(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initView(attrs);
  }

  public PopupEditTextS(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initView(attrs);
  }

  private void initView(AttributeSet attr) {
    // Captured before any error background, so it can be restored later.
    background = getBackground();
    addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (wantTextChanged) {
          wantTextChanged = false;
          // Padding is saved and reapplied, because setting a background drawable can replace it.
          int pl = getPaddingLeft();
          int pt = getPaddingTop();
          int pr = getPaddingRight();
          int pb = getPaddingBottom();
          setBackgroundDrawable(background);
          setPadding(pl, pt, pr, pb);
        }
        // Typing clears the error; emptying the field does not.
        if (s!=null && s.length()>0 && getError()!=null) {
          setError(null);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
      
    });
    // Calls super so the dispatcher is not treated as a user listener by the override below.
    super.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        notifyOnFocusChanged(v, hasFocus);
      }
      
    });
    // attr is null for the one-argument constructor; no indices are then present, so the loop is
    // skipped.
    TypedArray typedArray = getContext().obtainStyledAttributes(attr,
        R.styleable.PopupEditText);
    int indexTotal = typedArray.getIndexCount();
    for(int i = 0; i < indexTotal; i++){
      int attr_ = typedArray.getIndex(i);
      switch(attr_){
      // Index 0 of the PopupEditText styleable gives the error background resource.
      case 0:
        int rId = typedArray.getResourceId(attr_, 0);
        setBackgroundError(rId);
        break;
      }
    }
    typedArray.recycle();
  }
  
  /**
   * Notifies the focus gained or lost to all registered <code>OnFocusChangeListener</code> 
   * <p/>
   * This method is always called from the UI thread.
   * 
   * @param v      The view whose focus changed
   * @param hasFocus The focus change. True if the Views has focus, false otherwise.
   * 
   * @see #addListener(OnFocusChangeListener)
   * @see #removeListener(OnFocusChangeListener)
   */
  protected synchronized void notifyOnFocusChanged(View v, boolean hasFocus) {
    for (OnFocusChangeListener listener : onFocusChangeListeners) {
      listener.onFocusChange(v, hasFocus);
    }
  }

  @Override
  public void setPadding(int l, int t, int r, int b) {
    super.setPadding(l, t, r, b);
  }

  protected synchronized void addListener(OnFocusChangeListener l) {
    onFocusChangeListeners.add(l);
  }

  protected synchronized void removeListener(OnFocusChangeListener l) {
    onFocusChangeListeners.remove(l);
  }

  public void setBackgroundError(int resId) {
    this.errorBackgroundResId = resId;
  }

  /**
   * Validate the text together with another <code>PopupEditText</code>
   *
   * @return true if the text is valid false otherwise
   */
  public boolean validate(PopupEditTextS popupEditText) {
    // With no validator set, the text always counts as valid.
    return (validator != null) ? validator.validate(this, getText()
        .toString(), popupEditText) : true;
  }

  /**
   * Validate the text in the <code>PopupEditText</code>
   * 
   * @return true if the text is valid false otherwise
   */
  public boolean validate() {
    return (validator != null) ? validator.validate(this, getText()
        .toString()) : true;
  }

  @Override
  public void setError(CharSequence error) {
    super.setError(error);
    // With no error background configured, the id is 0 and the background is removed. Clearing the
    // error keeps the error background until the text changes.
    if (error!=null) {
      wantTextChanged = true;
      int pl = getPaddingLeft();
      int pt = getPaddingTop();
      int pr = getPaddingRight();
      int pb = getPaddingBottom();
      setBackgroundResource(errorBackgroundResId);
      setPadding(pl, pt, pr, pb);
    }
  }

  @Override
  public void setBackgroundResource(int resid) {
    super.setBackgroundResource(resid);
  }

  /**
   * Set the validator for the text.
   *
   * @param v     The validator   
   * @param popupEditText Another <code>PopupEditText</code> to validate
   */
  public void setValidator(PopupEditValidator v, PopupEditTextS popupEditText) {
    // Null unregisters; otherwise validation runs whenever this field loses focus.
    if (v == null) {
      removeListener(validatorOnFocusChangeListener);
    } else {
      if (validatorOnFocusChangeListener == null) {
        validatorOnFocusChangeListener = new ValidatorInternalListener(popupEditText);
      }
      addListener(validatorOnFocusChangeListener);
    }
    validator = v;
  }

  @Override
  public void setOnFocusChangeListener(OnFocusChangeListener l) {
    if (userOnFocusChangeListener != null) {
      removeListener(userOnFocusChangeListener);
    }
    if (l != null) {
      userOnFocusChangeListener = l;
      addListener(userOnFocusChangeListener);
    }
  }

  /**
   * Interface for validating the text.
   */
  public interface PopupEditValidator {

    /**
     * Validate the text in the PopupEditText
     *
     * @param popupEditText The object associated with the text
     * @param text The text to validate
     * @return true if the text is valid, false otherwise
     */
    boolean validate(PopupEditTextS popupEditText, String text);

    /**
     * Validate 2 text boxes
     *
     * @param v The <code>PopupEditText</code> to validate
     * @param popupEditText Another <code>PopupEditText</code> to validate
     * @param text The text to validate
     * @return true if the text in the PopupEditText is valid, false otherwise
     */
    boolean validate(PopupEditTextS v, String text, PopupEditTextS popupEditText);

  }

  private class ValidatorInternalListener implements OnFocusChangeListener {
    private PopupEditTextS internalPopup;

    private ValidatorInternalListener(PopupEditTextS popupEditText) {
      internalPopup = popupEditText;
    }

    public void onFocusChange(View v, boolean hasFocus) {
      // Only this view's own loss of focus triggers validation, using the single-field check.
      if (PopupEditTextS.this.equals(v) && !hasFocus) {
        validate();
      }
    }
  }

  public void setPoputEditEnabled(boolean enabled){
    setEnabled(enabled);
  }

  public boolean isDelete() {
    return isDelete;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // The wrapper lets isDelete track delete keys sent by the keyboard.
    return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
  }

  private class ZanyInputConnection extends InputConnectionWrapper {

    public ZanyInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
      if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
        isDelete = true;
      } else {
        isDelete = false;
      }
      return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
      // Keyboards may delete one character with deleteSurroundingText(1, 0) instead of key events;
      // turning that into DEL down and up updates isDelete.
      if (beforeLength == 1 && afterLength == 0) {
        // The key-up is sent only if the key-down returned true.
        return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            &&
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
      }

      return super.deleteSurroundingText(beforeLength, afterLength);
    }
  }

}
