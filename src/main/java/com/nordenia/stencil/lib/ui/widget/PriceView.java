/*
 * A LinearLayout that inflates its three text views into itself, takes the currency text from a
 * string resource, and splits a double into integer and decimal text for the other two. The style
 * setters apply to all three views alike.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * A price as currency symbol, integer part and two decimals, each in its own text view.
 */
public class PriceView extends LinearLayout {

    private TextView currency;
    private TextView integer;
    private TextView decimals;

    public PriceView(Context context) {
        this(context, null);
    }

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.stencil__view_priceview, this, true);
        currency = (TextView) findViewById(R.id.stencil__price_currency);
        integer = (TextView) findViewById(R.id.stencil__price_integer);
        decimals = (TextView) findViewById(R.id.stencil__price_dec);
        currency.setText(R.string.stencil__currency_symbol);
    }

    public void setPrice(double price) {
        // The double's text form, e.g. "12.5" for 12.5, is split by NumberUtils; parts[0] goes to
        // the integer view and parts[1] follows a dot.
        String[] parts = NumberUtils.getDecimalNumberParts(String.valueOf(price));
        integer.setText(parts[0]);
        decimals.setText("." + parts[1]);
    }

    /**
     * Uses the older Context overload, which is why the deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public void setTextAppearance(int resId) {
        currency.setTextAppearance(getContext(), resId);
        integer.setTextAppearance(getContext(), resId);
        decimals.setTextAppearance(getContext(), resId);
    }

    public void setTextColor(int color) {
        currency.setTextColor(color);
        integer.setTextColor(color);
        decimals.setTextColor(color);
    }

}
