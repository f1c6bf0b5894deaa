/*
 * Holds the state entries Gson maps to and from a JSON "States" array; the list starts empty, and
 * the setter replaces it outright.
 */
package com.nordenia.networkbuilder.shaklee.core.feeds.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class States {

	@Expose
	@SerializedName("States")
	private ArrayList<MalasyaState> states = new ArrayList<MalasyaState>();

	public ArrayList<MalasyaState> getStates() {
		return states;
	}

	public void setStates(ArrayList<MalasyaState> states) {
		this.states = states;
	}	
	
}
