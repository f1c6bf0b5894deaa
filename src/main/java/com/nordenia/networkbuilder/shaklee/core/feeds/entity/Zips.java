/*
 * Holds the zip entries Gson maps to and from a JSON "Zips" array; the list starts empty, and the
 * setter replaces it.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Zips {

	@Expose
	@SerializedName("Zips")
	private ArrayList<MalasyaZip> zips = new ArrayList<MalasyaZip>();

	public ArrayList<MalasyaZip> getZips() {
		return zips;
	}

	public void setZips(ArrayList<MalasyaZip> zips) {
		this.zips = zips;
	}	
	
}
