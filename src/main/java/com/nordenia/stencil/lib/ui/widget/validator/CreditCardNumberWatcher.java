/*
 * Shows a card-brand icon inside a card-number field as the user types. After each edit,
 * afterTextChanged checks the whole text for validity, then tests the brands in turn, and sets or
 * clears the field's right-hand drawable; the other two callbacks do nothing.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;

public class CreditCardNumberWatcher implements TextWatcher
{
    /**
     * The field whose right compound drawable is changed on each edit.
     */
    private EditText   view;

    public CreditCardNumberWatcher(EditText view)
    {
        this.view = view;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
    {

    }

    /**
     * Rechecks the full text each time, so the icon matches the current content; brands are tested
     * as Visa, Master, Amex, then Discover, and the first match wins.
     */
    public void afterTextChanged(Editable s)
    {
        String number = s.toString();
        boolean isValid = com.nordenia.stencil.lib.ui.util.CreditCardUtils.isValidCardNumber(number);

        if (isValid)
        {
            if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isVisa(number))
            {
                // Only the end slot gets a drawable; the zeros leave the start, top and bottom
                // slots without one.
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_icon_visa, 0);
            }
            else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isMaster(number))
            {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_icon_mastercard, 0);
            }
            else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isAmex(number))
            {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_icon_amex, 0);
            }
            else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isDiscover(number))
            {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_icon_discover, 0);
            }
            else
            {
                // A valid number of no listed brand clears the icon, so no icon from an earlier
                // edit is left behind.
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        else
        {
            // Invalid text also clears any icon set by an earlier edit.
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
