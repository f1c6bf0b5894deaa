/*
 * Reads and writes one string under the "jsoncities" key of the app's default shared preferences,
 * returning "{}" when nothing is stored yet. CitiesFeedLFDK makes a new instance for each load and
 * save.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the cities JSON in the default shared preferences.
 */
public class SharedCities {

    private static final String JSON_CITIES_KEY = "jsoncities";
    private Context context;

    public SharedCities(Context context) {
        // Context
        this.context = context;
    }

    // Json
    public String getJsonCities() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(JSON_CITIES_KEY, "{}");
    }

    public void setJsonCities(String jsonCities) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_CITIES_KEY, jsonCities);

        // commit is synchronous, so the saved text is available to the next getJsonCities call.
        prefEditor.commit();
    }
}
