/*
 * Holds one clearance level: a realm, a ring number and an expiry date, set field by field or
 * copied in one step from an LCClearanceLevelVO.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVO;

import java.util.Date;

public class ClearanceLevelVO {

	private int ring;
	private String realm;
	private Date expiresAt;
	
	public void setRealm(String realm){
	    this.realm = realm;
	}
	public String getRealm(){
	    return this.realm;
	}
	public void setRing(int ring){
	    this.ring = ring;
	}
	public int getRing(){
	    return this.ring;
	}
	public void setExpiresAt(Date expiresAt){
	    this.expiresAt = expiresAt;
	}
	public Date getExpiresAt(){
	    return this.expiresAt;
	}
	
	/**
	 * Overwrites all three fields from the given object, so earlier values are lost; a null
	 * argument throws NullPointerException.
	 */
	public void fromLCVO(LCClearanceLevelVO lcClearanceLevelVO){
		  this.realm = lcClearanceLevelVO.getRealm();
		  this.ring = lcClearanceLevelVO.getRing();
		  this.expiresAt = lcClearanceLevelVO.getExpiresAt();		
	}
}
