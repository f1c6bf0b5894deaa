/*
 * Profile of the person being enrolled, as sent in an enrollment request: identity and spouse
 * details, login credentials, contact data, three separate addresses, payment type and bank
 * detail, the sponsoring and enrolling members, and a response status. All state lives in private
 * fields marked @Expose, and each getter and setter only reads or assigns one field. Gson maps
 * these fields by name, so the JSON keys are the field names exactly as written.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.BankDetail;
import com.nordenia.networkbuilder.core.common.entity.BillAddress;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.MailAddress;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.ShipAddress;

import java.util.ArrayList;
import java.util.List;

public class Consultant {
	/**
	 * Every field starts null, except AcceptConditions, which starts false, and the two lists,
	 * which start empty.
	 */
	@Expose
	private String EnrolleeID;
	@Expose
	private String CorporateID;
	@Expose
	private String NIN;
	/**
	 * This Signatures object is separate from the Signature string further down; both are
	 * serialized under their own keys.
	 */
	@Expose	
	private Signatures Signatures;
	@Expose
	private String NIN2;
	@Expose
	private String Title;
	@Expose
	private String FirstName;
	@Expose
	private String MiddleName;
	@Expose
	private String LastName;
	@Expose
	private String PreferredName;
	@Expose
	private String Company;
	@Expose
	private String UserName;
	@Expose
	private String Password;
	/**
	 * Gener is the JSON key as written, so renaming the field changes the key in the produced
	 * JSON.
	 */
	@Expose
	private String Gener;
	@Expose
	private String DateOfBirth;
	@Expose
	private String MemberType;
	@Expose
	private String DeviceType;
	@Expose
	private String SubscriptionType;
	@Expose
	private String Email;
	@Expose
	private String Phone;
	@Expose
	private String Phone2;
	@Expose
	private String Fax;
	@Expose
	private String Mobile;
	@Expose
	private String MaritalStatus;
	@Expose
	private String SpouseFirstName;
	@Expose
	private String SpouseMiddleName;
	@Expose
	private String SpouseLastName;
	@Expose
	private String SpouseNIN1;
	@Expose
	private String SpouseNIN2;
	/**
	 * The bill, mail and ship addresses are independent objects; setting one never fills the
	 * others.
	 */
	@Expose
	private BillAddress BillAddress;
	@Expose
	private MailAddress MailAddress;
	@Expose
	private ShipAddress ShipAddress;
	@Expose
	private String PaymentType;
	@Expose
	private BankDetail BankDetail;
	@Expose
	private String OrgUnit;
	/**
	 * Sponsor and enroller are held as separate IDs, with the enroller's names stored alongside.
	 */
	@Expose
	private String SponsorID;
	@Expose
	private String EnrollerID;
	@Expose
	private String EnrollerFirstName;
	@Expose
	private String EnrollerLastName;
	/**
	 * A primitive, so an unset value is serialized as false instead of being omitted like a null
	 * field.
	 */
	@Expose
	private boolean AcceptConditions;
	@Expose
	private String Signature;
	@Expose
	private String Locale;
	@Expose
	private String TimeZone;
	/**
	 * Both lists start empty so callers can add entries without creating a list first; passing
	 * null to a setter replaces that.
	 */
	@Expose
	private List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
	@Expose
	private List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();
	@Expose
	private ResponseStatus ResponseStatus;

	/**
	 * Gson reads and writes the fields directly, not through these accessors, so logic added to a
	 * getter or setter does not change the JSON.
	 */
	public String getEnrolleeID() {
		return EnrolleeID;
	}

	public void setEnrolleeID(String enrolleeID) {
		EnrolleeID = enrolleeID;
	}

	public String getCorporateID() {
		return CorporateID;
	}

	public void setCorporateID(String corporateID) {
		CorporateID = corporateID;
	}

	public String getNIN() {
		return NIN;
	}

	public void setNIN(String nIN) {
		NIN = nIN;
	}

	public String getNIN2() {
		return NIN2;
	}

	public void setNIN2(String nIN2) {
		NIN2 = nIN2;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getMiddleName() {
		return MiddleName;
	}

	public void setMiddleName(String middleName) {
		MiddleName = middleName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public String getPreferredName() {
		return PreferredName;
	}

	public void setPreferredName(String preferredName) {
		PreferredName = preferredName;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	/**
	 * The accessor names follow the field spelling, Gener included.
	 */
	public String getGener() {
		return Gener;
	}

	public void setGener(String gener) {
		Gener = gener;
	}

	public String getDateOfBirth() {
		return DateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		DateOfBirth = dateOfBirth;
	}

	public String getMemberType() {
		return MemberType;
	}

	public void setMemberType(String memberType) {
		MemberType = memberType;
	}

	public String getDeviceType() {
		return DeviceType;
	}

	public void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}

	public String getSubscriptionType() {
		return SubscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		SubscriptionType = subscriptionType;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getPhone2() {
		return Phone2;
	}

	public void setPhone2(String phone2) {
		Phone2 = phone2;
	}

	public String getFax() {
		return Fax;
	}

	public void setFax(String fax) {
		Fax = fax;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getMaritalStatus() {
		return MaritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		MaritalStatus = maritalStatus;
	}

	public String getSpouseFirstName() {
		return SpouseFirstName;
	}

	public void setSpouseFirstName(String spouseFirstName) {
		SpouseFirstName = spouseFirstName;
	}

	public String getSpouseMiddleName() {
		return SpouseMiddleName;
	}

	public void setSpouseMiddleName(String spouseMiddleName) {
		SpouseMiddleName = spouseMiddleName;
	}

	public String getSpouseLastName() {
		return SpouseLastName;
	}

	public void setSpouseLastName(String spouseLastName) {
		SpouseLastName = spouseLastName;
	}

	public String getSpouseNIN1() {
		return SpouseNIN1;
	}

	public void setSpouseNIN1(String spouseNIN1) {
		SpouseNIN1 = spouseNIN1;
	}

	public String getSpouseNIN2() {
		return SpouseNIN2;
	}

	public void setSpouseNIN2(String spouseNIN2) {
		SpouseNIN2 = spouseNIN2;
	}

	public BillAddress getBillAddress() {
		return BillAddress;
	}

	public void setBillAddress(BillAddress billAddress) {
		BillAddress = billAddress;
	}

	public MailAddress getMailAddress() {
		return MailAddress;
	}

	public void setMailAddress(MailAddress mailAddress) {
		MailAddress = mailAddress;
	}

	public ShipAddress getShipAddress() {
		return ShipAddress;
	}

	public void setShipAddress(ShipAddress shipAddress) {
		ShipAddress = shipAddress;
	}

	public String getPaymentType() {
		return PaymentType;
	}

	public void setPaymentType(String paymentType) {
		PaymentType = paymentType;
	}

	public BankDetail getBankDetail() {
		return BankDetail;
	}

	public void setBankDetail(BankDetail bankDetail) {
		BankDetail = bankDetail;
	}

	public String getOrgUnit() {
		return OrgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		OrgUnit = orgUnit;
	}

	public String getSponsorID() {
		return SponsorID;
	}

	public void setSponsorID(String sponsorID) {
		SponsorID = sponsorID;
	}

	public String getEnrollerID() {
		return EnrollerID;
	}

	public void setEnrollerID(String enrollerID) {
		EnrollerID = enrollerID;
	}

	public String getEnrollerFirstName() {
		return EnrollerFirstName;
	}

	public void setEnrollerFirstName(String enrollerFirstName) {
		EnrollerFirstName = enrollerFirstName;
	}

	public String getEnrollerLastName() {
		return EnrollerLastName;
	}

	public void setEnrollerLastName(String enrollerLastName) {
		EnrollerLastName = enrollerLastName;
	}

	public boolean isAcceptConditions() {
		return AcceptConditions;
	}

	public void setAcceptConditions(boolean acceptConditions) {
		AcceptConditions = acceptConditions;
	}

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}

	public String getLocale() {
		return Locale;
	}

	public void setLocale(String locale) {
		Locale = locale;
	}

	public String getTimeZone() {
		return TimeZone;
	}

	public void setTimeZone(String timeZone) {
		TimeZone = timeZone;
	}

	/**
	 * Returns the stored list itself, so adding to the result changes what gets serialized.
	 */
	public List<AdditionalData> getAdditionalData() {
		return AdditionalData;
	}

	/**
	 * Stores the given list reference as is; later changes the caller makes to that list show up
	 * here too.
	 */
	public void setAdditionalData(List<AdditionalData> additionalData) {
		AdditionalData = additionalData;
	}

	public List<CustomResponse> getCustomResponse() {
		return CustomResponse;
	}

	public void setCustomResponse(List<CustomResponse> customResponse) {
		CustomResponse = customResponse;
	}

	/**
	 * Null unless set directly or filled when JSON is parsed into this type.
	 */
	public ResponseStatus getResponseStatus() {
		return ResponseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		ResponseStatus = responseStatus;
	}

	public Signatures getSignatures() {
		return Signatures;
	}

	public void setSignatures(Signatures signatures) {
		this.Signatures = signatures;
	}
}
