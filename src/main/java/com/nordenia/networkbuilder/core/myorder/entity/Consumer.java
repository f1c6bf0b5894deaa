/*
 * Holds the personal, contact, address, payment, sponsor and enroller details of one consumer as
 * private fields, with one getter and one setter each. Each field carries @Expose and no
 * @SerializedName, so with Gson its capitalised name is its JSON key as written, including the
 * spelling "Gener". Accessors only store and return references: nothing here validates, formats or
 * derives one field from another. A field missing from parsed JSON stays null, or false for
 * AcceptConditions.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.BankDetail;
import com.nordenia.networkbuilder.core.common.entity.BillAddress;
import com.nordenia.networkbuilder.core.common.entity.MailAddress;
import com.nordenia.networkbuilder.core.common.entity.ShipAddress;

import java.util.ArrayList;
import java.util.List;

public class Consumer {

    /**
     * Identity fields are plain strings, and none is checked for format here.
     */
    @Expose
    private String EnrolleeID;
    @Expose
    private String CorporateID;
    @Expose
    private String NIN;
    @Expose
    private String NIN2;
    @Expose
    private String Title;
    /**
     * FirstName, MiddleName, LastName and PreferredName are stored separately, and no full name is
     * composed in this class.
     */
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
    /**
     * Stored as a plain String like the other fields, and returned unchanged by getPassword.
     */
    @Expose
    private String Password;
    /**
     * Spelled as shown in both the field and its accessors, so callers must use getGener and
     * setGener.
     */
    @Expose
    private String Gener;
    /**
     * Kept as a String, so no date parsing happens here, and the text is written out exactly as
     * set.
     */
    @Expose
    private String DateOfBirth;
    @Expose
    private String MemberType;
    /**
     * DeviceType, SubscriptionType and MemberType are free strings, with no fixed set of values
     * enforced here.
     */
    @Expose
    private String DeviceType;
    @Expose
    private String SubscriptionType;
    /**
     * Email and the phone, fax and mobile numbers are unvalidated strings.
     */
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
    /**
     * The spouse fields are independent strings. Nothing ties them to MaritalStatus, so they may
     * be set whatever its value.
     */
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
     * Three separate address objects, each null until set. The getters return the very object
     * held, so changes made through a returned address show up in this consumer.
     */
    @Expose
    private BillAddress BillAddress;
    @Expose
    private MailAddress MailAddress;
    @Expose
    private ShipAddress ShipAddress;
    @Expose
    private String PaymentType;
    /**
     * The BankDetail field shares its name with its type, as do the address and AdditionalData
     * fields. In the accessors, the fully qualified type name refers to the same imported class.
     */
    @Expose
    private BankDetail BankDetail;
    @Expose
    private String OrgUnit;
    /**
     * SponsorID and the enroller fields are separate values, and setting one never fills the
     * others.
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
     * Starts as an empty list, so getAdditionalData returns a list callers can add to without a
     * null check, until setAdditionalData replaces it.
     */
    @Expose
    private List<AdditionalData> AdditionalData = new ArrayList<AdditionalData>();
    /**
     * A primitive boolean, so it defaults to false and cannot be null.
     */
    @Expose
    private boolean AcceptConditions;
    /**
     * Signature is an opaque string here, and no signing or checking is done in this class.
     */
    @Expose
    private String Signature;
    /**
     * Locale and TimeZone are free-form strings, and no java.util.Locale or TimeZone is built from
     * them here.
     */
    @Expose
    private String Locale;
    @Expose
    private String TimeZone;

    public String getEnrolleeID() {
        return EnrolleeID;
    }

    /**
     * Each setter names its parameter like the field, so the this. prefix is what makes the
     * assignment reach the field. Without it, the parameter would be assigned to itself.
     */
    public void setEnrolleeID(String EnrolleeID) {
        this.EnrolleeID = EnrolleeID;
    }

    public String getCorporateID() {
        return CorporateID;
    }

    public void setCorporateID(String CorporateID) {
        this.CorporateID = CorporateID;
    }

    public String getNIN() {
        return NIN;
    }

    public void setNIN(String NIN) {
        this.NIN = NIN;
    }

    public String getNIN2() {
        return NIN2;
    }

    public void setNIN2(String NIN2) {
        this.NIN2 = NIN2;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String FirstName) {
        this.FirstName = FirstName;
    }

    public String getMiddleName() {
        return MiddleName;
    }

    public void setMiddleName(String MiddleName) {
        this.MiddleName = MiddleName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String LastName) {
        this.LastName = LastName;
    }

    public String getPreferredName() {
        return PreferredName;
    }

    public void setPreferredName(String PreferredName) {
        this.PreferredName = PreferredName;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String Company) {
        this.Company = Company;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getGener() {
        return Gener;
    }

    public void setGener(String Gener) {
        this.Gener = Gener;
    }

    public String getDateOfBirth() {
        return DateOfBirth;
    }

    public void setDateOfBirth(String DateOfBirth) {
        this.DateOfBirth = DateOfBirth;
    }

    public String getMemberType() {
        return MemberType;
    }

    public void setMemberType(String MemberType) {
        this.MemberType = MemberType;
    }

    public String getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(String DeviceType) {
        this.DeviceType = DeviceType;
    }

    public String getSubscriptionType() {
        return SubscriptionType;
    }

    public void setSubscriptionType(String SubscriptionType) {
        this.SubscriptionType = SubscriptionType;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

    public String getPhone2() {
        return Phone2;
    }

    public void setPhone2(String Phone2) {
        this.Phone2 = Phone2;
    }

    public String getFax() {
        return Fax;
    }

    public void setFax(String Fax) {
        this.Fax = Fax;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String Mobile) {
        this.Mobile = Mobile;
    }

    public String getMaritalStatus() {
        return MaritalStatus;
    }

    public void setMaritalStatus(String MaritalStatus) {
        this.MaritalStatus = MaritalStatus;
    }

    public String getSpouseFirstName() {
        return SpouseFirstName;
    }

    public void setSpouseFirstName(String SpouseFirstName) {
        this.SpouseFirstName = SpouseFirstName;
    }

    public String getSpouseMiddleName() {
        return SpouseMiddleName;
    }

    public void setSpouseMiddleName(String SpouseMiddleName) {
        this.SpouseMiddleName = SpouseMiddleName;
    }

    public String getSpouseLastName() {
        return SpouseLastName;
    }

    public void setSpouseLastName(String SpouseLastName) {
        this.SpouseLastName = SpouseLastName;
    }

    public String getSpouseNIN1() {
        return SpouseNIN1;
    }

    public void setSpouseNIN1(String SpouseNIN1) {
        this.SpouseNIN1 = SpouseNIN1;
    }

    public String getSpouseNIN2() {
        return SpouseNIN2;
    }

    public void setSpouseNIN2(String SpouseNIN2) {
        this.SpouseNIN2 = SpouseNIN2;
    }

    public BillAddress getBillAddress() {
        return BillAddress;
    }

    public void setBillAddress(BillAddress BillAddress) {
        this.BillAddress = BillAddress;
    }

    public MailAddress getMailAddress() {
        return MailAddress;
    }

    public void setMailAddress(MailAddress MailAddress) {
        this.MailAddress = MailAddress;
    }

    public ShipAddress getShipAddress() {
        return ShipAddress;
    }

    public void setShipAddress(ShipAddress ShipAddress) {
        this.ShipAddress = ShipAddress;
    }

    public String getPaymentType() {
        return PaymentType;
    }

    public void setPaymentType(String PaymentType) {
        this.PaymentType = PaymentType;
    }

    public com.nordenia.networkbuilder.core.common.entity.BankDetail getBankDetail() {
        return BankDetail;
    }

    public void setBankDetail(com.nordenia.networkbuilder.core.common.entity.BankDetail BankDetail) {
        this.BankDetail = BankDetail;
    }

    public String getOrgUnit() {
        return OrgUnit;
    }

    public void setOrgUnit(String OrgUnit) {
        this.OrgUnit = OrgUnit;
    }

    public String getSponsorID() {
        return SponsorID;
    }

    public void setSponsorID(String SponsorID) {
        this.SponsorID = SponsorID;
    }

    public String getEnrollerID() {
        return EnrollerID;
    }

    public void setEnrollerID(String EnrollerID) {
        this.EnrollerID = EnrollerID;
    }

    public String getEnrollerFirstName() {
        return EnrollerFirstName;
    }

    public void setEnrollerFirstName(String EnrollerFirstName) {
        this.EnrollerFirstName = EnrollerFirstName;
    }

    public String getEnrollerLastName() {
        return EnrollerLastName;
    }

    public void setEnrollerLastName(String EnrollerLastName) {
        this.EnrollerLastName = EnrollerLastName;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean.
     */
    public boolean isAcceptConditions() {
        return AcceptConditions;
    }

    public void setAcceptConditions(boolean AcceptConditions) {
        this.AcceptConditions = AcceptConditions;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String Signature) {
        this.Signature = Signature;
    }

    public String getLocale() {
        return Locale;
    }

    public void setLocale(String Locale) {
        this.Locale = Locale;
    }

    public String getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(String TimeZone) {
        this.TimeZone = TimeZone;
    }

    public List<com.nordenia.networkbuilder.core.common.entity.AdditionalData> getAdditionalData() {
        return AdditionalData;
    }

    /**
     * Here the parameter is lowercase, so the bare name AdditionalData already means the field.
     * The new list is stored as given, and passing null makes getAdditionalData return null.
     */
    public void setAdditionalData(List<com.nordenia.networkbuilder.core.common.entity.AdditionalData> additionalData) {
        AdditionalData = additionalData;
    }
}
