/*
 * Checks a bank account field for PopupEditText: the trimmed text must have 5 to 20 characters,
 * and on failure one of the two error messages loaded in the constructor is set on the field.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class BankAccountValidator implements PopupEditText.PopupEditValidator {

    private String emptyMessage;
    private String invalidMessage;

    public BankAccountValidator(Resources res, int rEmptyId, int rInvalidId) {
        this.emptyMessage = res.getString(rEmptyId);
        this.invalidMessage = res.getString(rInvalidId);
    }

    @Override
    public boolean validate(PopupEditText editText, String text) {
        // validate length >= 5 && length <= 20
        boolean valid = false;
        // Trimming first makes blank input get the empty message, while " 1234 " trims to 4
        // characters and gets the invalid message.
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            editText.setError(this.emptyMessage);
        } else if (trimmed.length() > 20 || trimmed.length() < 5) {
            editText.setError(this.invalidMessage);
        } else {
            valid = true;
        }
        return valid;
    }

}
