/*
 * Steps through a fixed fragment sequence read from two string-array resources: fully qualified
 * fragment class names, and titles at matching positions. next and getFragmentTitle both find the
 * current fragment by its exact class name in that list. getJsonData and setJsonData share one
 * string in the default shared preferences, which lets the steps pass JSON between them.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * This class implements a simple way to control the navegation sequence
 */
public class MyOrderNavegationManager {

    private Context context;

    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;

    private static final String JSON_DATA_KEY = "jsondata";

    /**
     * Constructor
     */
    public MyOrderNavegationManager(Context context){

        this.context = context;

        // Titles are read by the fragment index, so the titles array needs at least as many
        // entries as the fragments array, or getFragmentTitle throws IndexOutOfBoundsException.
        String[] fragmentArray = this.context.getResources().getStringArray(R.array.myorder_fragments);
        String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.myorder_fragments_titles);

        this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
        this.fragmentTitlesList = new ArrayList<String>(Arrays.asList(fragmentTitlesArray));
    }

    /**
     * It creates the next fragment in sequence
     *
     * @param current : Current fragment
     * @return
     */
    public Fragment next(Fragment current) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {

        int nextIndex = 0;
        Fragment result = null;

        // A null current starts at index 0, and an unlisted class, even a subclass of a listed
        // one, gives null. With A, B, C, current B builds C; current C gives index 3, which is not
        // below size 3, so null ends the sequence.
        if (current != null) {
            int index = fragmentList.indexOf(current.getClass().getName());
            if (index == -1){
                return result;
            }

            nextIndex = index + 1;
        }

        if (fragmentList.size() > nextIndex) {
            String nextFragment = fragmentList.get(nextIndex);
            Class fragmentClass = Class.forName(nextFragment);

            result = (Fragment)fragmentClass.newInstance();
        }

        return result;
    }

    /**
     * Gets the JSON Data
     */
    public String getJsonData(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "{}" until something has been stored.
        return prefs.getString(JSON_DATA_KEY, "{}");
    }

    /**
     * Sets the JSON Data
     * @param jsonData
     */
    public void setJsonData(String jsonData){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString(JSON_DATA_KEY, jsonData);

        prefEditor.commit();
    }

    public String getFragmentTitle(Fragment current){

        int index = fragmentList.indexOf(current.getClass().getName());
        if (index == -1){
            return null;
        }

        return fragmentTitlesList.get(index);
    }
}
