/*
 * Reads and writes one string under the "jsonbank" key of the app's default shared preferences,
 * and a missing key reads as "{}". BanksFeedLFDK creates a new instance whenever it loads or
 * saves.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the banks JSON in the default shared preferences.
 */
public class SharedBanks {

    private static final String JSON_BANK_KEY = "jsonbank";
    private Context context;

    public SharedBanks(Context context) {
        // Context
        this.context = context;
    }

    // Json
    public String getJsonBank() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(JSON_BANK_KEY, "{}");
    }

    public void setJsonBank(String jsonBank) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_BANK_KEY, jsonBank);

        // commit writes synchronously, unlike apply, so a following getJsonBank sees the new
        // value.
        prefEditor.commit();
    }
}
