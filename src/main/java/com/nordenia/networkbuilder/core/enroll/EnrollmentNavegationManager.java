/*
 * Drives the enrollment wizard from two string-array resources: the ordered fragment class names
 * and their titles, matched by position. next looks up the current fragment's class in that list
 * and creates the following one by reflection, or the first one when given null. The data
 * collected along the way is kept as one JSON string in the default shared preferences, read and
 * replaced whole.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class EnrollmentNavegationManager {

	private static final String JSON_DATA_KEY = "jsondata";
	private Context context;
	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;

	public EnrollmentNavegationManager(final Context context) {
		this.context = context;
		String[] fragmentArray = this.context.getResources().getStringArray(
				R.array.enroll_fragments);
		String[] fragmentTitlesArray = this.context.getResources()
				.getStringArray(R.array.enroll_fragments_titles);
		this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
		this.fragmentTitlesList = new ArrayList<String>(
				Arrays.asList(fragmentTitlesArray));
	}

	/**
	 * Returns the fragment that follows the given one, or the first one when
	 * the given fragment is null.
	 * 
	 * @param thisFragment
	 * @return the next fragment, or null if there is none
	 * @throws ClassNotFoundException
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	public Fragment next(Fragment thisFragment)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
		Fragment fragment = null;
		int nextIndex = 0;

		if (thisFragment != null) {
			// Matches by fully qualified class name, so a fragment whose class is not listed, even
			// a subclass of a listed one, yields null.
			int currentIndex = fragmentList.indexOf(thisFragment.getClass().getName());
			if (currentIndex == -1)
				return fragment;
			nextIndex = currentIndex + 1;
		}
		if (fragmentList.size() > nextIndex) {
			String nextFragmentName = fragmentList.get(nextIndex);
			Class<?> nextFragmentType = Class.forName(nextFragmentName);
			// The class needs a public no-argument constructor. With three fragments and the
			// current one at index 2, nextIndex is 3, this block is skipped and null is returned.
			fragment = (Fragment) nextFragmentType.newInstance();
		}
		return fragment;		
	}
	
	public String getJsonData(){
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "{}" when nothing has been stored yet.
		return sharePref.getString(JSON_DATA_KEY, "{}");
	}
	
	public void setJsonData(String json){
		SharedPreferences.Editor prefEditor;
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		prefEditor = sharePref.edit();
		prefEditor.putString(JSON_DATA_KEY, json);
		// commit writes synchronously before returning.
		prefEditor.commit();	 
	}

	public String getFragmentTitle(Fragment thisFragment) {
		int currentIndex = fragmentList.indexOf(thisFragment.getClass().getName());
		if (currentIndex == -1)
			return null;
		// Relies on the titles array being at least as long as the fragments array.
		return fragmentTitlesList.get(currentIndex);
	}
}
