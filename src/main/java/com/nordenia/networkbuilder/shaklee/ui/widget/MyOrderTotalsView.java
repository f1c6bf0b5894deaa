/*
 * A vertical LinearLayout that inflates the order totals layout and shows a money total and a PV
 * total. Its close button hides the whole view. All three constructors share initView.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.shaklee.phone.salesfactor.R;

import java.text.NumberFormat;

public class MyOrderTotalsView extends LinearLayout implements View.OnClickListener {

    private TextView total;
    private TextView pvTotal;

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

    private void initView(Context context) {
        inflate(context, R.layout.networkbuilder__view_myorder_totals, this);
        setOrientation(LinearLayout.VERTICAL);
        // In the layout editor the child lookups and the button listener are skipped, so total and
        // pvTotal stay null there and setTotals cannot be used.
        if (!isInEditMode()) {
            Button closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);
            closeBtn.setOnClickListener(this);
            total = (TextView) findViewById(R.id.networkbuilder__myorder_total);
            pvTotal = (TextView) findViewById(R.id.networkbuilder__myorder_pv_total);
        }
        // Clicks on the view body also reach onClick but change nothing, since only the close
        // button's id is handled.
        this.setOnClickListener(this);
    }

    public void setTotals(double dTotal, double dTotalPv) {
        // The money total gets exactly 2 decimals and PV none, so 1234.5 shows as 1,234.50 in a
        // locale with comma grouping and a PV of 87.6 shows as 88.
        total.setText(formatNumber(dTotal, 2));
        pvTotal.setText(formatNumber(dTotalPv, 0));
    }

    private String formatNumber(double number, int decimals) {
        // Uses the default locale's separators.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(decimals);
        formatter.setMinimumFractionDigits(decimals);
        formatter.setMinimumIntegerDigits(1);
        return formatter.format(number);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.networkbuilder__totals_close_button) {
            setVisibility(View.GONE);
        }
    }

}
