/*
 * Shows order totals from a Totals object in a vertical layout inflated from a resource. initView
 * binds the text views once and, from a session flag, shows or hides the volume, PV and UV rows;
 * setTotals then writes each amount through formatNumber, money fields with two decimals and PV/UV
 * as whole numbers.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.shaklee.core.enroll.entity.Totals;
import com.nordenia.shaklee.phone.salesfactor.R;

import java.text.NumberFormat;

public class TotalsView  extends LinearLayout {

  private TextView adjustmentTotal;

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

  /**
   * Bound in initView; they stay null in the layout editor, where the lookups are skipped.
   */
  private TextView subtotalAmount;
  private TextView shippingCost;
  private TextView shippingTaxTotal;
  private TextView amountTotal;
  private TextView taxAmount;
  private TextView totalAmount;
  private TextView pvTotal;
  private TextView uvTotal;

  private void initView(Context context) {
    // Attaches the layout's children to this view, so the findViewById calls below search them.
    inflate(context, R.layout.networkbuilder__view_enroll_totals, this);
    setOrientation(VERTICAL);

    if (!isInEditMode()) {

      subtotalAmount = (TextView) findViewById(R.id.networkbuilder__subtotalrm_total);
      shippingCost = (TextView) findViewById(R.id.networkbuilder__shipping_total);
      shippingTaxTotal = (TextView) findViewById(R.id.networkbuilder__freight_gst_total);
      amountTotal = (TextView) findViewById(R.id.networkbuilder__include_gst_total);
      adjustmentTotal = (TextView) findViewById(R.id.networkbuilder__adjustment_total);
      taxAmount = (TextView) findViewById(R.id.networkbuilder__tax_total);
      totalAmount = (TextView) findViewById(R.id.networkbuilder__total_total);
      pvTotal = (TextView) findViewById(R.id.networkbuilder__pv_total);
      uvTotal = (TextView) findViewById(R.id.networkbuilder__uv_total);
      LinearLayout llVolume = (LinearLayout) findViewById(R.id.networkbuilder_autoshiporder_total_volume);
      LinearLayout llUV = (LinearLayout) findViewById(R.id.networkbuilder_autoshiporder_total_uv);
      LinearLayout llPV = (LinearLayout) findViewById(R.id.networkbuilder_autoshiporder_total_pv);
        // The "TO_NB" flag in the private "Session" preferences, false when absent, decides the
        // volume rows; INVISIBLE hides them but keeps their space.
        SharedPreferences pref = context.getSharedPreferences("Session",Context.MODE_PRIVATE);
        boolean fromNbCheckin = pref.getBoolean("TO_NB", false);
        if(fromNbCheckin) {
            llVolume.setVisibility(View.INVISIBLE);
            llPV.setVisibility(View.INVISIBLE);
            llUV.setVisibility(View.INVISIBLE);
        }else{
            llVolume.setVisibility(View.VISIBLE);
            llPV.setVisibility(View.VISIBLE);
            llUV.setVisibility(View.VISIBLE);
        }

    }
  }

  /**
   * Needs non-null totals and a view built outside edit mode, or the unbound fields throw
   * NullPointerException.
   */
  public void setTotals(Totals totals) {
    subtotalAmount.setText(formatNumber(totals.initialOrderSubtotalAmount, 2, 2));
    shippingCost.setText(formatNumber(totals.initialOrderShippingCost, 2, 2));
    taxAmount.setText(formatNumber(totals.initialOrderTaxAmount, 2, 2));
    totalAmount.setText(formatNumber(totals.initialOrderTotalAmount, 2, 2));
    shippingTaxTotal.setText(formatNumber(totals.initialOrderShippingTax, 2, 2));
    amountTotal.setText(formatNumber(totals.initialOrderSalesTaxableAmount, 2, 2));
    adjustmentTotal.setText(formatNumber(totals.initialOrderAdjustment, 2, 2));
    pvTotal.setText(formatNumber(totals.totalPv, 0, 0));
    uvTotal.setText(formatNumber(totals.totalUv, 0, 0));
  }

  /**
   * Uses the default locale's grouping and decimal marks with a fixed count of decimals and at
   * least one integer digit, e.g. with 2 and 2, 0.5 gives "0.50" and 1234.5 gives "1,234.50" in a
   * US locale; with 0 and 0, 12.6 gives "13".
   */
  private String formatNumber(double number, int maximumFractionDigits, int minimumFractionDigits) {
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(maximumFractionDigits);
    formatter.setMinimumFractionDigits(minimumFractionDigits);
    formatter.setMinimumIntegerDigits(1);
    return formatter.format(number);
  }
}
