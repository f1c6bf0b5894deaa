/*
 * Checks a required e-mail field of a PopupEditText: the constructor reads both error strings from
 * the resources once, and validate puts the first failing check's message on the view as its error
 * and returns false, or returns true.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Required e-mail: blank text, or an address that {@link ValidatorUtils#isValidEmail} refuses, is an error.
 */
public class EmailValidator implements PopupEditText.PopupEditValidator {

    private String requiredMessage;
    private String invalidMessage;

    public EmailValidator(Resources res, int rRequiredId, int rInvalidId) {
        requiredMessage = res.getString(rRequiredId);
        invalidMessage = res.getString(rInvalidId);
    }

    public boolean validate(PopupEditText v, String text) {
        // Trimming makes whitespace-only text such as "   " count as empty, so it gets the
        // required message rather than the invalid one; text must not be null, as trim() would
        // throw.
        if (text.trim().length() == 0) {
            v.setError(requiredMessage);
            return false;
        }
        if (!ValidatorUtils.isValidEmail(text)) {
            v.setError(invalidMessage);
            return false;
        }
        return true;
    }

}
