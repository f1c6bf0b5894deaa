/*
 * Id and description pair; the description doubles as display text.
 */
package com.nordenia.networkbuilder.shaklee.ui.enroll.entity;

public class Title {

	public String id;
	public String description;
	
	@Override
	public String toString() {
		return description;
	}
}
