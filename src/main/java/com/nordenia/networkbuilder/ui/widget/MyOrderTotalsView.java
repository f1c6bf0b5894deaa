/*
 * Shows an order's money total and its point-value total in an inflated vertical panel that the
 * user can close. initView wires the close button and caches the two text views. setTotals formats
 * both numbers with the default locale's grouping and a fixed number of decimals.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.R;

import java.text.NumberFormat;

////////////////////////////////////////////////////////////////////////////////

public class MyOrderTotalsView extends LinearLayout implements View.OnClickListener {

  ////////////////////////////////////////////////////////////////////////////////

  public MyOrderTotalsView(Context context) {
    super(context);
    initView(context);
  }

  public MyOrderTotalsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public MyOrderTotalsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  ////////////////////////////////////////////////////////////////////////////////

  private TextView total;

  private TextView pvTotal;

  ////////////////////////////////////////////////////////////////////////////////

  private void initView(Context context) {

    inflate(context, R.layout.networkbuilder__view_myorder_totals, this);
    this.setOrientation(LinearLayout.VERTICAL);

    // Skipped in the layout editor, so there the close button gets no listener and both text
    // fields stay null.
    if (!isInEditMode()) {

      Button closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);
      closeBtn.setOnClickListener(this);

      total = (TextView) findViewById(R.id.networkbuilder__myorder_total);

      pvTotal = (TextView) findViewById(R.id.networkbuilder__myorder_pv_total);

    }

    // to avoid leaking clicks to below elements
    this.setOnClickListener(this);

  }

  public void setTotals(double dTotal, double dTotalPv) {

    // The money total always shows two decimals and the point value none; with an English default
    // locale, 1234.5 and 87.6 become "1,234.50" and "88".
    total.setText(formatNumber(dTotal, 2));
    pvTotal.setText(formatNumber(dTotalPv, 0));

  }

  private String formatNumber(double number, int decimals) {
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(decimals);
    formatter.setMinimumFractionDigits(decimals);
    // At least one integer digit keeps the leading zero, so 0.5 with two decimals prints as "0.50"
    // rather than ".50".
    formatter.setMinimumIntegerDigits(1);
    return formatter.format(number);
  }

  @Override
  public void onClick(View v) {

    // Clicks on the panel itself also arrive here but match no id, so they are consumed with no
    // effect.
    if (v.getId() == R.id.networkbuilder__totals_close_button) {
      this.setVisibility(View.GONE);
    }

  }

}
