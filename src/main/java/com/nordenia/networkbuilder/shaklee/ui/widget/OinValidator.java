package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.res.Resources;

import com.nordenia.networkbuilder.R;

/**
 * Validates an OIN field, either alone or paired with a second field, where filling in either of
 * the two fields is enough.
 */
public class OinValidator  implements PopupEditTextS.PopupEditValidator {

    private String emptyMessage;
    private String invalidMessage;
    private Resources resouces;

    public OinValidator(Resources res, int rEmptyId, int rInvalidId) {
        this.resouces=res;
        emptyMessage = res.getString(rEmptyId);
        invalidMessage = res.getString(rInvalidId);
    }

    /**
     * Overwrite the parent method to validate 2 text boxes at the same time
     *
     * @param v The <code>PopupEditText</code> to validate
     * @param popupEditText   Another <code>PopupEditText</code> to validate
     * @param text The text to validate
     * @return true if the text in the PopupEditText is valid, false otherwise
     */
    @Override
    public boolean validate(PopupEditTextS v, String text, PopupEditTextS popupEditText) {
        boolean result = false;
        String trimmed = text.trim();
        String trimmed2 = popupEditText.getText().toString().trim();
        // Both fields blank: the error goes on this field only. This field blank but the other
        // filled: accepted without a format check.
        if (trimmed.length() == 0 && trimmed2.length() == 0) {
            v.setError(emptyMessage);
        } else if(trimmed.length()==0 && trimmed2.length()>0){
            result = true;
        }else if (!isValidStringOin(trimmed)) {
            v.setError(invalidMessage);
        }  else if(trimmed.length()==8 && trimmed2.length()==0){
            popupEditText.setError(null);
            popupEditText.setBackground(resouces.getDrawable(R.drawable.stencil__rectangle_edit_text));
            // The padding is reapplied after the background, because setting a drawable can
            // replace padding with the drawable's own.
            popupEditText.setPadding(13,13,13,13);
            result = true;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Validate a <code>PopupEditText</code>
     *
     * @param v The <code>PopupEditText</code> to validate
     * @param text The text to validate
     * @return true if the text in the PopupEditText is valid, false otherwise
     */
    @Override
    public boolean validate(PopupEditTextS v, String text) {
        boolean result = false;
        String trimmed = text.trim();
        if (!isValidStringOin(trimmed)) {
            v.setError(invalidMessage);
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Empty counts as valid. Otherwise the value must be exactly 8 characters: one letter followed
     * by 7 digits. For example, "A1234567" passes, but "12345678" and "A123456" fail.
     * Character.isLetter and isDigit also accept non-ASCII letters and digits.
     */
    private boolean isValidStringOin(String oin) {
        // an empty OIN counts as valid
        boolean isEntireStringNumber = true;
        if (oin.length() != 0) {
            char chLetter;
            if (oin.length() == 8) {
                chLetter = oin.charAt(0);
                if (!Character.isLetter(chLetter)) {
                    isEntireStringNumber = false;
                }else{
                    for (int i = 1; i < oin.length(); i++) {
                        char chDigit = oin.charAt(i);
                        if (!Character.isDigit(chDigit))
                            return false;
                    }
                }
            }
            else{
                isEntireStringNumber = false;
            }
        }
        return isEntireStringNumber;
    }


}
