package com.nordenia.networkbuilder.core.enroll.entity;

/**
 * An autoship frequency of the "AutoShipFrequency_en" setting; the spinner shows its description.
 */
public class Frequency {

	public String id;
	public String description;

	@Override
	public String toString() {
		return description;
	}
}
