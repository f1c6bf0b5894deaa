/*
 * Checks a national identification number field of PopupEditTextS, which must be exactly 14
 * characters after trimming, either alone or paired with another field that may stand in for it.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.res.Resources;

import com.nordenia.networkbuilder.R;

public class NinValidator implements PopupEditTextS.PopupEditValidator {

    private Resources resouces;
    private String emptyMessage;
    private String invalidMessage;

    public NinValidator(Resources res, int rEmptyId, int rInvalidId) {
        this.resouces = res;
        this.emptyMessage = res.getString(rEmptyId);
        this.invalidMessage = res.getString(rInvalidId);
    }

    @Override
    public boolean validate(PopupEditTextS editText, String text) {
        // validate length == 14
        boolean valid = false;
        String trimmed = text.trim();
        // Blank input gets the empty message; "12345" gets the invalid message.
        if (trimmed.length() == 0) {
            editText.setError(this.emptyMessage);
        } else if (trimmed.length() != 14) {
            editText.setError(this.invalidMessage);
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean validate(PopupEditTextS editText, String text, PopupEditTextS otherPopup) {
        // valid when this field is empty and the other one is filled, or this field has exactly 14 characters
        boolean valid = false;
        String trimmed = text.trim();
        String otherTrimmed = otherPopup.getText().toString().trim();
        // When both fields are empty, the empty message is set on this field only.
        if (trimmed.length() == 0 && otherTrimmed.length() == 0) {
            editText.setError(this.emptyMessage);
        } else if (trimmed.length() == 0 && otherTrimmed.length() > 0) {
            valid = true;
        } else if (trimmed.length() != 14) {
            editText.setError(this.invalidMessage);
        } else if ((trimmed.length() == 14) && (otherTrimmed.length() == 0)) {
            otherPopup.setError(null);
            otherPopup.setBackground(resouces.getDrawable(R.drawable.stencil__rectangle_edit_text));
            otherPopup.setPadding(13,13,13,13);
            valid = true;
        } else {
            valid = true;
        }
        return valid;
    }
}
