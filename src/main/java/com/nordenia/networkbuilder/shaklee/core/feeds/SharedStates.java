/*
 * Reads and writes one string under the "jsonstates" key of the app's default shared preferences,
 * with "{}" returned before anything has been saved. Each call looks up the preferences again, so
 * separate instances share the same stored value.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the states JSON in the default shared preferences.
 */
public class SharedStates {

    private static final String JSON_STATES_KEY = "jsonstates";
    private Context context;

    public SharedStates(Context context) {
        // Context
        this.context = context;
    }

    // Json
    public String getJsonStates() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(JSON_STATES_KEY, "{}");
    }

    public void setJsonStates(String jsonStates) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_STATES_KEY, jsonStates);

        // Synchronous commit, so a following getJsonStates returns the new text.
        prefEditor.commit();
    }
}
