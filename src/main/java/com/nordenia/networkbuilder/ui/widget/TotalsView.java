/*
 * Shows the money and point-value totals of an initial order, of an autoship order and of their
 * sum, in an inflated vertical panel with a close button. initView caches six text views and fills
 * them from a new Totals. setTotals writes each amount with two fixed decimals and each point
 * value with none. In layout edit mode, setup stops right after inflation.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;

import java.text.NumberFormat;

////////////////////////////////////////////////////////////////////////////////

public class TotalsView extends LinearLayout {

  ////////////////////////////////////////////////////////////////////////////////

  public TotalsView(Context context) {
    super(context);
    initView(context);
  }

  public TotalsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public TotalsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  ////////////////////////////////////////////////////////////////////////////////

  private TextView subtotal;
  private TextView shipping;
  private TextView taxAmount;
  private TextView taxPercent;
  private TextView shippingTaxesAmount;
  private TextView shippingTaxesPercent;
  private TextView total;

  private TextView initialOrderTotal;
  private TextView autoshipOrderTotal;
  private TextView initialOrderPv;
  private TextView autoshipOrderPv;
  private TextView totalPv;

  ////////////////////////////////////////////////////////////////////////////////

  private void initView(Context context) {

    inflate(context, R.layout.networkbuilder__view_enroll_totals, this);
    this.setOrientation(LinearLayout.VERTICAL);

    // Leaves every text view field null in the layout editor, so setTotals cannot be used there.
    if (isInEditMode()) return;

    Button closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);
    // Closing only hides the panel; it stays in the layout, and making it visible again shows its
    // last values.
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        TotalsView.this.setVisibility(View.GONE);
      }
    });

    initialOrderTotal = (TextView) findViewById(R.id.networkbuilder__initial_order_total);
    autoshipOrderTotal = (TextView) findViewById(R.id.networkbuilder__autoship_order_total);
    total = (TextView) findViewById(R.id.networkbuilder__total);

    initialOrderPv = (TextView) findViewById(R.id.networkbuilder__initial_order_pv_total);
    autoshipOrderPv = (TextView) findViewById(R.id.networkbuilder__autoship_order_pv_total);
    totalPv = (TextView) findViewById(R.id.networkbuilder__pv_total);

    // Fills the views right after lookup, so the panel shows whatever a fresh Totals holds until
    // the caller supplies real values.
    setTotals(new Totals());

  }

  /**
   * Needs the views found in initView. Amounts get two decimals and point values none; with an
   * English locale, 49.9 becomes "49.90" and 120.4 becomes "120".
   */
  public void setTotals(Totals totals) {
    initialOrderTotal.setText(formatNumber(totals.initialOrderSubtotal, 2, 2));
    autoshipOrderTotal.setText(formatNumber(totals.autoshipOrderSubtotal, 2, 2));
    total.setText(formatNumber(totals.total, 2, 2));

    initialOrderPv.setText(formatNumber(totals.initialOrderPv, 0, 0));
    autoshipOrderPv.setText(formatNumber(totals.autoshipOrderPv, 0, 0));
    totalPv.setText(formatNumber(totals.totalPv, 0, 0));
  }

  /**
   * Equal minimum and maximum fraction digits fix the count of decimals, and the default locale
   * picks the separators, so 1234.5 with 2 and 2 reads "1,234.50" in English but "1.234,50" in
   * German.
   */
  private String formatNumber(double number, int maximumFractionDigits, int minimumFractionDigits) {
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(maximumFractionDigits);
    formatter.setMinimumFractionDigits(minimumFractionDigits);
    formatter.setMinimumIntegerDigits(1);
    return formatter.format(number);
  }

}
