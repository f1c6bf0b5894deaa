/*
 * Id and name pair whose toString returns the name.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.entity;

public class MBank {

	public String id;
	public String name;
	
	@Override
	public String toString() {
		return name;
	}
}
