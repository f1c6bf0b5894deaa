/*
 * Holds the city entries Gson maps to and from a JSON "Cities" array; the list starts empty, and
 * the setter replaces it outright.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Cities {

	@Expose
	@SerializedName("Cities")
	private ArrayList<MalasyaCity> cities = new ArrayList<MalasyaCity>();

	public ArrayList<MalasyaCity> getCities() {
		return cities;
	}

	public void setCities(ArrayList<MalasyaCity> cities) {
		this.cities = cities;
	}	
	
}
