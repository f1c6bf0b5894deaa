package com.nordenia.networkbuilder.core.autoship;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Steps through the autoship screens in the order of the class names in
 * R.array.autoship_fragments, with the titles of R.array.autoship_fragments_titles. The flow keeps
 * its JSON under the same key as the enrollment and my order flows; its entry point resets it.
 */
public class AutoshipNavegationManager {

	private static final String JSON_DATA_KEY = "jsondata";
	private Context context;
	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;

	public AutoshipNavegationManager(final Context context) {
		this.context = context;
		this.fragmentList = new ArrayList<String>(Arrays.asList(
				context.getResources().getStringArray(R.array.autoship_fragments)));
		this.fragmentTitlesList = new ArrayList<String>(Arrays.asList(
				context.getResources().getStringArray(R.array.autoship_fragments_titles)));
	}

	/**
	 * Returns the fragment that follows the given one, the first one when it is null, and null
	 * past the last one or for a fragment that is not listed.
	 */
	public Fragment next(Fragment thisFragment)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
		int nextIndex = 0;
		if (thisFragment != null) {
			int currentIndex = fragmentList.indexOf(thisFragment.getClass().getName());
			if (currentIndex == -1)
				return null;
			nextIndex = currentIndex + 1;
		}
		if (fragmentList.size() > nextIndex)
			return (Fragment) Class.forName(fragmentList.get(nextIndex)).newInstance();
		return null;
	}

	public String getJsonData() {
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharePref.getString(JSON_DATA_KEY, "{}");
	}

	public void setJsonData(String json) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(JSON_DATA_KEY, json).commit();
	}

	public String getFragmentTitle(Fragment thisFragment) {
		int currentIndex = fragmentList.indexOf(thisFragment.getClass().getName());
		if (currentIndex == -1)
			return null;
		return fragmentTitlesList.get(currentIndex);
	}
}
