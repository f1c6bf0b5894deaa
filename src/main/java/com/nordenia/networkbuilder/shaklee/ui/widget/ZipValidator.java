package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Zip check: only non-blank is required; no format is enforced.
 */
public class ZipValidator implements PopupEditText.PopupEditValidator {

  private String emptyMessage;
  private String invalidMessage;

  public ZipValidator(Resources res,  int rEmptyId, int rInvalidId) {
    emptyMessage = res.getString(rEmptyId);
    invalidMessage = res.getString(rInvalidId);
  }

  /**
   * Validate a <code>PopupEditText</code>
   *
   * @param v The <code>PopupEditText</code> to validate
   * @param text The text to validate
   * @return true if the text in the PopupEditText is valid, false otherwise
   */
  public boolean validate(PopupEditText v, String text) {
    boolean result = false;
    String trimmed = text.trim();
    // Whitespace-only input counts as blank.
    if (trimmed.length() == 0) {
      v.setError(emptyMessage);
    }  else {
      result = true;
    }
    return result;
  }

}
