/*
 * Checks a required PopupEditText field: the message is read from resources in the constructor,
 * and validate sets it as the view's error and returns false when the trimmed text is empty.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Required field: blank or whitespace-only text is an error.
 */
public class EmptyValidator implements PopupEditText.PopupEditValidator {

    private String requiredMessage;

    public EmptyValidator(Resources res, int rRequiredId) {
        requiredMessage = res.getString(rRequiredId);
    }

    public boolean validate(PopupEditText v, String text) {
        if (text.trim().length() == 0) {
            v.setError(requiredMessage);
            return false;
        }
        return true;
    }

}
