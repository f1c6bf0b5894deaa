/*
 * Carries a linked account's extended profile as plain fields with getters and setters: contact
 * handles, phones, office and organisation details, and the time of the last update.
 * ProfileService.updateLinkedAccountProfile takes this type as input, and
 * ProfileServiceDelegate.getLinkedAccountProfileSuccessful delivers one. fromLCVO overwrites every
 * field from an LCLinkedAccountProfileVO. toLCVO builds a new LCLinkedAccountProfileVO from the
 * current fields. Together the two methods map the same eighteen fields in each direction.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;

import java.util.Date;

/**
 * All fields start null and no setter checks its input, so any subset may be left unset when the
 * object is handed to the service.
 */
public class LinkedAccountProfileVO {

	private String title;
	private String photo;
	private String twitter;
	private String department;
	private String mailingAddress;
	private String mobileWorkPhone;
	private String workPhone;
	private String country;
	private String gTalk;
	private String yahoo;
	private String skype;
	private String office;
	private String avatarAlias;
	private String liveMSN;
	private String supervisor;
	private String employeeNumber;
	private String alternativeEmail;
	/**
	 * The only field that is not a String; both mapping methods carry it in and out like the rest.
	 */
	private Date updatedAt;

	public void setAlternativeEmail(String alternativeEmail) {
		this.alternativeEmail = alternativeEmail;
	}

	public String getAlternativeEmail() {
		return this.alternativeEmail;
	}

	public void setAvatarAlias(String avatarAlias) {
		this.avatarAlias = avatarAlias;
	}

	public String getAvatarAlias() {
		return this.avatarAlias;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartment() {
		return this.department;
	}

	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getEmployeeNumber() {
		return this.employeeNumber;
	}

	/**
	 * The accessor pair is spelled GTalk here while the LC object spells it gTalk; the mapping
	 * methods bridge the two spellings.
	 */
	public void setGTalk(String gTalk) {
		this.gTalk = gTalk;
	}

	public String getGTalk() {
		return this.gTalk;
	}

	public void setLiveMSN(String liveMSN) {
		this.liveMSN = liveMSN;
	}

	public String getLiveMSN() {
		return this.liveMSN;
	}

	public void setMailingAddress(String mailingAddress) {
		this.mailingAddress = mailingAddress;
	}

	public String getMailingAddress() {
		return this.mailingAddress;
	}

	public void setMobileWorkPhone(String mobileWorkPhone) {
		this.mobileWorkPhone = mobileWorkPhone;
	}

	public String getMobileWorkPhone() {
		return this.mobileWorkPhone;
	}

	public void setOffice(String office) {
		this.office = office;
	}

	public String getOffice() {
		return this.office;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getPhoto() {
		return this.photo;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	public String getSkype() {
		return this.skype;
	}

	public void setSupervisor(String supervisor) {
		this.supervisor = supervisor;
	}

	public String getSupervisor() {
		return this.supervisor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getTwitter() {
		return this.twitter;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getWorkPhone() {
		return this.workPhone;
	}

	public void setYahoo(String yahoo) {
		this.yahoo = yahoo;
	}

	public String getYahoo() {
		return this.yahoo;
	}
		
	
	/**
	 * Replaces every field, writing null wherever the source field is null, so values set earlier
	 * on this object are lost; a null argument throws NullPointerException. Any field added to
	 * this class must also be added here and in toLCVO, or it drops out when data passes between
	 * the two forms.
	 */
	public void fromLCVO(LCLinkedAccountProfileVO lcProfileVO){
		
		this.alternativeEmail = lcProfileVO.getAlternativeEmail();
		this.avatarAlias = lcProfileVO.getAvatarAlias();
		this.country = lcProfileVO.getCountry();
		this.department = lcProfileVO.getDepartment();
		this.employeeNumber = lcProfileVO.getEmployeeNumber();
		this.gTalk = lcProfileVO.getgTalk();
		this.liveMSN = lcProfileVO.getLiveMSN();
		this.mailingAddress = lcProfileVO.getMailingAddress();
		this.mobileWorkPhone = lcProfileVO.getMobileWorkPhone();
		this.office = lcProfileVO.getOffice();
		this.photo = lcProfileVO.getPhoto();
		this.skype = lcProfileVO.getSkype();
		this.supervisor = lcProfileVO.getSupervisor();
		this.title = lcProfileVO.getTitle();
		this.twitter = lcProfileVO.getTwitter();
		this.updatedAt = lcProfileVO.getUpdatedAt();
		this.workPhone = lcProfileVO.getWorkPhone();
		this.yahoo = lcProfileVO.getYahoo();

	}
	
	/**
	 * Builds a new LCLinkedAccountProfileVO on each call and fills all eighteen of its fields from
	 * this object, passing unset ones as null.
	 */
	public LCLinkedAccountProfileVO toLCVO(){
		
		LCLinkedAccountProfileVO lcProfileVO = new LCLinkedAccountProfileVO();
		
		lcProfileVO.setAlternativeEmail(this.alternativeEmail);
		lcProfileVO.setAvatarAlias(this.avatarAlias);
		lcProfileVO.setCountry(this.country);
		lcProfileVO.setDepartment(this.department);
		lcProfileVO.setEmployeeNumber(this.employeeNumber);
		lcProfileVO.setgTalk(this.gTalk);
		lcProfileVO.setLiveMSN(this.liveMSN);
		lcProfileVO.setMailingAddress(this.mailingAddress);
		lcProfileVO.setMobileWorkPhone(this.mobileWorkPhone);
		lcProfileVO.setOffice(this.office);
		lcProfileVO.setPhoto(this.photo);
		lcProfileVO.setSkype(this.skype);
		lcProfileVO.setSupervisor(this.supervisor);
		lcProfileVO.setTitle(this.title);
		lcProfileVO.setTwitter(this.twitter);
		lcProfileVO.setUpdatedAt(this.updatedAt);
		lcProfileVO.setWorkPhone(this.workPhone);
		lcProfileVO.setYahoo(this.yahoo);
		
		return lcProfileVO;
		
	}
	
}
