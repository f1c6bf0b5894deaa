/*
 * Formats numbers and elapsed times for display: one method splits a decimal string into its whole
 * and two-digit fractional parts, and the other turns the gap between two millisecond timestamps
 * into a localized "time ago" string from string resources.
 */
package com.nordenia.stencil.lib.ui.util;

import android.content.res.Resources;

import com.nordenia.stencil.lib.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number utils common methods */

public class NumberUtils {

    /** Split a decimal number into two parts (int and decimals) */
    public static String[] getDecimalNumberParts(String decimalNumber) {
        // Commas become dots so that input written with either separator parses, since
        // Double.parseDouble only accepts a dot.
        decimalNumber = decimalNumber.replace(",", ".");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.00", otherSymbols);
        // The "0.00" pattern always gives two fractional digits and the decimal separator is
        // forced to '.', so splitting on the dot yields two parts; for example "3,5" becomes
        // "3.50" and then ["3", "50"].
        return df.format(Double.parseDouble(decimalNumber)).split("\\.");
    }


    public static String timeAgo(Resources resources, long updatedTimestamp, long nowTimestamp) {
        // The difference is in milliseconds, and each unit below is a whole-number division of it;
        // a negative difference (updated in the future) gives secs below 5 and so reads as "now".
        long diff = nowTimestamp - updatedTimestamp;
        long secs = diff / 1000;
        long mins = diff / 60000;
        long hours = diff / 3600000;
        long days = diff / 86400000;
        long weeks = diff / 604800000;
        if (secs < 5) {
            return resources.getString(R.string.stencil__timeago_now);
        }
        if (secs < 60) {
            return resources.getString(R.string.stencil__timeago_seconds_ago, secs);
        }
        if (mins < 2) {
            return resources.getString(R.string.stencil__timeago_minutes);
        }
        if (mins < 60) {
            return resources.getString(R.string.stencil__timeago_minutes_ago, mins);
        }
        if (hours < 2) {
            return resources.getString(R.string.stencil__timeago_hours);
        }
        if (hours < 24) {
            return resources.getString(R.string.stencil__timeago_hours_ago, hours);
        }
        if (days < 2) {
            return resources.getString(R.string.stencil__timeago_yesterday);
        }
        if (days < 7) {
            return resources.getString(R.string.stencil__timeago_days_ago, days);
        }
        if (weeks < 2) {
            return resources.getString(R.string.stencil__timeago_week);
        }
        // Reached only at 14 days or more, so weeks here is 2 to 4; for example 20 days gives
        // weeks = 2.
        if (days < 31) {
            return resources.getString(R.string.stencil__timeago_weeks_ago, weeks);
        }
        if (days < 61) {
            return resources.getString(R.string.stencil__timeago_month);
        }
        if (days < 365) {
            // Months are counted as 30-day blocks, so 100 days gives 3.
            long months = days / 30;
            return resources.getString(R.string.stencil__timeago_months_ago, months);
        }
        if (days < 731) {
            return resources.getString(R.string.stencil__timeago_year);
        } else {
            // Reached from 731 days, so years is at least 2; for example 800 days gives 2.
            long years = days / 365;
            return resources.getString(R.string.stencil__timeago_years_ago, years);
        }
    }

}
