/*
 * Reads and writes one string under the "jsonzips" key of the app's default shared preferences,
 * giving "{}" when the key is absent. Every call fetches the preferences anew, so any instance
 * sees the same stored value.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the zips JSON in the default shared preferences.
 */
public class SharedZips {

    private static final String JSON_ZIPS_KEY = "jsonzips";
    private Context context;

    public SharedZips(Context context) {
        // Context
        this.context = context;
    }

    // Json
    public String getJsonZips() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(JSON_ZIPS_KEY, "{}");
    }

    public void setJsonZips(String jsonZips) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_ZIPS_KEY, jsonZips);

        // Synchronous commit, so a following getJsonZips returns this value.
        prefEditor.commit();
    }
}
