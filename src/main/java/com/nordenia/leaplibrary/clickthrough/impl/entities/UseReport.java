/*
 * Mutable record of one usage event as kept in the local table, with accountCode and susbcriberId
 * scoping it to an account and subscriber. fromVO copies the event fields from UseReportVO and
 * leaves id and both scope fields unchanged; fromLCVO also copies id; toLCVO builds an
 * LCUseReportVO, which has no slot for the scope fields. Between this class and LCUseReportVO the
 * same Date object is passed along, not copied.
 */
package com.nordenia.leaplibrary.clickthrough.impl.entities;

import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.communication.vo.LCUseReportVO;

import java.util.Date;

public class UseReport {
	
	/**
	 * saveUseReport inserts or updates by this value, so two reports both left at the default 0
	 * write the same row.
	 */
	public long id;
	
	public Date postedAt;
	public String view;
	public String action;
	public String actionParameters;
	public String elementName;
	public String navigateTo;
	public String navigateFrom;
	public String location;
		
	public String accountCode;
	/**
	 * The DAO stores this field in the subscriberId column and matches it against the subscriber
	 * code in every query.
	 */
	public String susbcriberId;
	
	/**
	 * id, accountCode and susbcriberId are not set here, so they must be assigned separately
	 * before the report is saved or filtered by account.
	 */
	public void fromVO(UseReportVO useReportVO) {
		this.postedAt = useReportVO.getPostedAt();
		this.view = useReportVO.getView();
		this.action = useReportVO.getAction();
		this.actionParameters = useReportVO.getActionParameters();
		this.elementName = useReportVO.getElementName();
		this.navigateTo = useReportVO.getNavigateTo();
		this.navigateFrom = useReportVO.getNavigateFrom();
		this.location = useReportVO.getLocation();
	}
	
	public void fromLCVO(LCUseReportVO useReportVO) {
		this.id = useReportVO.getId();
		this.postedAt = useReportVO.getPostedAt();
		this.view = useReportVO.getView();
		this.action = useReportVO.getAction();
		this.actionParameters = useReportVO.getActionParameters();
		this.elementName = useReportVO.getElementName();
		this.navigateTo = useReportVO.getNavigateTo();
		this.navigateFrom = useReportVO.getNavigateFrom();
		this.location = useReportVO.getLocation();
	}
	
	/**
	 * accountCode and susbcriberId are dropped, since the transport object has no fields for them.
	 */
	public LCUseReportVO toLCVO() {
		LCUseReportVO useReportVO = new LCUseReportVO();
		useReportVO.setId(this.id);
		useReportVO.setPostedAt(this.postedAt);
		useReportVO.setView(this.view);
		useReportVO.setAction(this.action);
		useReportVO.setActionParameters(this.actionParameters);
		useReportVO.setElementName(this.elementName);
		useReportVO.setNavigateTo(this.navigateTo);
		useReportVO.setNavigateFrom(this.navigateFrom);
		useReportVO.setLocation(this.location);
		return useReportVO;
	}
	
}
