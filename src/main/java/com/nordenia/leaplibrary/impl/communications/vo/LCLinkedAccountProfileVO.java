/*
 * Holds the subscriber's contact and work details for one account as seventeen strings plus an
 * update date, and converts them to and from one flat JSON object. toJSON and fromJSON use the
 * same eighteen keys in the same order, each key being the field name with a capitalized first
 * letter. Only UpdatedAt goes through JsonValues.date and getDate; every other value passes
 * through unchanged. Both methods touch every field, so an instance read from JSON reflects
 * exactly that object, with null for each key it lacked.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of the subscriber's profile inside one account.
 */
public class LCLinkedAccountProfileVO implements JSONAble {

    private String alternativeEmail;
    private String avatarAlias;
    private String country;
    private String department;
    private String employeeNumber;
    /**
     * The field gTalk starts lower-case, so its accessors are getgTalk and setgTalk, while its
     * JSON key is "GTalk"; the accessor names and the key are independent, so changing one does
     * not change the other.
     */
    private String gTalk;
    private String liveMSN;
    private String mailingAddress;
    private String mobileWorkPhone;
    private String office;
    /**
     * Photo is kept as text exactly as received; this class neither decodes nor checks it.
     */
    private String photo;
    private String skype;
    private String supervisor;
    private String title;
    private String twitter;
    /**
     * This is the only value that is not text; on the wire it is ISO text, converted by JsonValues
     * in both directions.
     */
    private Date updatedAt;
    private String workPhone;
    private String yahoo;

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public void setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
    }

    public String getAvatarAlias() {
        return avatarAlias;
    }

    public void setAvatarAlias(String avatarAlias) {
        this.avatarAlias = avatarAlias;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getgTalk() {
        return gTalk;
    }

    public void setgTalk(String gTalk) {
        this.gTalk = gTalk;
    }

    public String getLiveMSN() {
        return liveMSN;
    }

    public void setLiveMSN(String liveMSN) {
        this.liveMSN = liveMSN;
    }

    public String getMailingAddress() {
        return mailingAddress;
    }

    public void setMailingAddress(String mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public String getMobileWorkPhone() {
        return mobileWorkPhone;
    }

    public void setMobileWorkPhone(String mobileWorkPhone) {
        this.mobileWorkPhone = mobileWorkPhone;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getSupervisor() {
        return supervisor;
    }

    public void setSupervisor(String supervisor) {
        this.supervisor = supervisor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getYahoo() {
        return yahoo;
    }

    public void setYahoo(String yahoo) {
        this.yahoo = yahoo;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A null field produces no key at all, since org.json's put with a null value removes the
        // key, so a profile with only a few details set yields a small object.
        JSONObject json = new JSONObject();
        json.put("AlternativeEmail", alternativeEmail);
        json.put("AvatarAlias", avatarAlias);
        json.put("Country", country);
        json.put("Department", department);
        json.put("EmployeeNumber", employeeNumber);
        json.put("GTalk", gTalk);
        json.put("LiveMSN", liveMSN);
        json.put("MailingAddress", mailingAddress);
        json.put("MobileWorkPhone", mobileWorkPhone);
        json.put("Office", office);
        json.put("Photo", photo);
        json.put("Skype", skype);
        json.put("Supervisor", supervisor);
        json.put("Title", title);
        json.put("Twitter", twitter);
        json.put("UpdatedAt", JsonValues.date(updatedAt));
        json.put("WorkPhone", workPhone);
        json.put("Yahoo", yahoo);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Every field is reassigned from its key, and JsonValues.getString turns a missing key or
        // a JSON null into null, so reading an object into a used instance clears any detail the
        // new object lacks.
        alternativeEmail = JsonValues.getString(json, "AlternativeEmail");
        avatarAlias = JsonValues.getString(json, "AvatarAlias");
        country = JsonValues.getString(json, "Country");
        department = JsonValues.getString(json, "Department");
        employeeNumber = JsonValues.getString(json, "EmployeeNumber");
        gTalk = JsonValues.getString(json, "GTalk");
        liveMSN = JsonValues.getString(json, "LiveMSN");
        mailingAddress = JsonValues.getString(json, "MailingAddress");
        mobileWorkPhone = JsonValues.getString(json, "MobileWorkPhone");
        office = JsonValues.getString(json, "Office");
        photo = JsonValues.getString(json, "Photo");
        skype = JsonValues.getString(json, "Skype");
        supervisor = JsonValues.getString(json, "Supervisor");
        title = JsonValues.getString(json, "Title");
        twitter = JsonValues.getString(json, "Twitter");
        // A date text that IsoDate cannot parse raises an IllegalArgumentException, which getDate
        // rethrows as a JSONException; the fields above this line are then already overwritten,
        // and the two after it keep their old values.
        updatedAt = JsonValues.getDate(json, "UpdatedAt");
        workPhone = JsonValues.getString(json, "WorkPhone");
        yahoo = JsonValues.getString(json, "Yahoo");
    }

}
