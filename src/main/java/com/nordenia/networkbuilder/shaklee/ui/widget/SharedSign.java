/*
 * Stores one JSON string under the "jsonsign" key of the app's default shared preferences and
 * reads it back.
 */
package com.nordenia.networkbuilder.shaklee.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedSign {
    private final static String JSON_SIGN_KEY = "jsonsign";
    private Context context;

    /**
     * Initializing with {@link Context}
     * @param context - {@link Context}
     */
    public SharedSign(Context context) {
        this.context = context;
    }

    public String getJsonSign() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns "{}" until setJsonSign has stored a value.
        return prefs.getString(JSON_SIGN_KEY, "{}");
    }

    public void setJsonSign(String jsonSign) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_SIGN_KEY, jsonSign);
        // commit writes synchronously on the calling thread and reports success.
        prefEditor.commit();
    }
}
