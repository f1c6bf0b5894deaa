/*
 * A plain mutable holder that the app fills in and passes to
 * ClickthroughService.registerUseReport. Each of its nine fields has a getter and a setter that
 * store and return the value with no check or copy.
 */
package com.nordenia.leaplibrary.clickthrough.api.vo;

import java.util.Date;

/**
 * One use of the app (a view shown, an action taken) as the app reports it.
 */
public class UseReportVO {

	/**
	 * Held by reference, so changing the Date after setPostedAt also changes what getPostedAt
	 * returns.
	 */
	private Date postedAt;
	private String view;
	private String action;
	private String actionParameters;
	private String elementName;
	private String navigateTo;
	private String navigateFrom;
	private String location;
	/**
	 * An int, so an unset position reads as 0, while every other field reads as null until it is
	 * set.
	 */
	private int position;

	public Date getPostedAt() {
		return postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionParameters() {
		return actionParameters;
	}

	public void setActionParameters(String actionParameters) {
		this.actionParameters = actionParameters;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getNavigateTo() {
		return navigateTo;
	}

	public void setNavigateTo(String navigateTo) {
		this.navigateTo = navigateTo;
	}

	public String getNavigateFrom() {
		return navigateFrom;
	}

	public void setNavigateFrom(String navigateFrom) {
		this.navigateFrom = navigateFrom;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
