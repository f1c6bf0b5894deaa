/*
 * Holds one usage event (a posting time, view, action, action parameters, element name, navigation
 * targets, location and a numeric id) and converts it to and from a JSON object. toJSON writes
 * every field except id under a capitalised key and fromJSON reads the same eight keys back, so a
 * JSON round trip keeps everything but id.
 */
package com.nordenia.leaplibrary.clickthrough.impl.communication.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LCUseReportVO implements JSONAble {

	/**
	 * Neither toJSON writes this nor fromJSON reads it; it moves only through the setters, so an
	 * object filled by fromJSON keeps id 0.
	 */
	private long id;
	
	private Date postedAt;
	private String view;
	private String action;
	private String actionParameters;
	private String elementName;
	private String navigateTo;
	private String navigateFrom;
	private String location;

	public LCUseReportVO() {
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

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

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// The date goes through IsoDate with the same second argument, 3, that fromJSON passes to
		// stringToDate, so the text written here is the form fromJSON parses. A null field given
		// to put adds no key, because org.json removes the mapping instead.
		json.put("PostedAt", IsoDate.dateToString(postedAt, 3));
		json.put("View", view);
		json.put("Action", action);
		json.put("ActionParameters", actionParameters);
		json.put("ElementName", elementName);
		json.put("NavigateTo", navigateTo);
		json.put("NavigateFrom", navigateFrom);
		json.put("Location", location);
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// getString throws JSONException when a key is missing, so all eight keys must be present;
		// fields assigned before the failing key keep their new values.
		postedAt = IsoDate.stringToDate(json.getString("PostedAt"), 3);
		view = json.getString("View");
		action = json.getString("Action");
		actionParameters = json.getString("ActionParameters");
		elementName = json.getString("ElementName");
		navigateTo = json.getString("NavigateTo");
		navigateFrom = json.getString("NavigateFrom");
		location = json.getString("Location");
	}

}
