/*
 * Holds the bank entries Gson maps to and from a JSON "Banks" array; the list starts empty, and
 * the setter replaces it outright.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Banks {

	@Expose
	@SerializedName("Banks")
	private ArrayList<MalasyaBank> banks = new ArrayList<MalasyaBank>();

	public ArrayList<MalasyaBank> getBanks() {
		return banks;
	}

	public void setBanks(ArrayList<MalasyaBank> banks) {
		this.banks = banks;
	}	
	
}
