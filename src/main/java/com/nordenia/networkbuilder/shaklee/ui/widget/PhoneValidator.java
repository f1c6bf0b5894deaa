package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Phone check: only the trimmed length is tested, not which characters are used.
 */
public class PhoneValidator  implements PopupEditText.PopupEditValidator {

    private String emptyMessage;
    private String invalidMessage;

    public PhoneValidator(Resources res, int rEmptyId, int rInvalidId) {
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
        // Blank gets the empty message. 1–6 characters gets the invalid message. For example,
        // "123456" fails and "1234567" passes.
        if (trimmed.length() == 0) {
            v.setError(emptyMessage);
        } else if (trimmed.length()<7) {
            v.setError(invalidMessage);
        } else {
            result = true;
        }
        return result;
    }
    
}
