/*
 * Holds the subscriber's profile as text fields, two dates, three flags and four lists of nested
 * wire objects, and converts the whole tree to and from one JSON object. toJSON writes the scalar
 * fields directly, the dates through JsonValues.date, and each list through JsonValues.array,
 * which calls toJSON on every element in order. fromJSON reads the same keys back and rebuilds
 * each list by creating a new element for every array entry and filling it through that element's
 * own fromJSON. The list fields are final and exposed only through getters, so both callers and
 * fromJSON change them in place rather than replacing them.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of the subscriber's profile. The email is the composed login key
 * ("name@host#ACCOUNT", or "anonymous<id>#ACCOUNT"). The four lists start empty and are filled in
 * place through their getters.
 */
public class LCProfileVO implements JSONAble {

    private Date updatedAt;
    private String firstName;
    private String lastName;
    private String mobilePhone;
    private String homePhone;
    /**
     * Holds the composed login key described above rather than a plain address; it is sent and
     * read under "Email" unchanged.
     */
    private String email;
    private Date dateOfBirth;
    private String emergencyContactName;
    private String emergencyContactEmail;
    private String emergencyContactPhone;
    private String gender;
    private String language;
    private String primaryZip;
    /**
     * These three flags are plain booleans: they are always written, and a reply without them
     * reads them as false.
     */
    private boolean requiresOTP;
    private boolean requiresPwdChange;
    private boolean rememberPin;
    /**
     * The lists are created once with the object and never replaced, so a list taken from a getter
     * before fromJSON shows the newly read entries afterwards, because fromJSON clears and refills
     * that same instance.
     */
    private final List<LCSubscriberSettingVO> subscriberSettings = new ArrayList<LCSubscriberSettingVO>();
    private final List<LCProfileExtensionVO> profileExtensions = new ArrayList<LCProfileExtensionVO>();
    private final List<LCSubscribedAccountVO> subscribedAccounts = new ArrayList<LCSubscribedAccountVO>();
    private final List<LCHashedPasswordVO> hashedPasswords = new ArrayList<LCHashedPasswordVO>();

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEmergencyContactName() {
        return emergencyContactName;
    }

    public void setEmergencyContactName(String emergencyContactName) {
        this.emergencyContactName = emergencyContactName;
    }

    public String getEmergencyContactEmail() {
        return emergencyContactEmail;
    }

    public void setEmergencyContactEmail(String emergencyContactEmail) {
        this.emergencyContactEmail = emergencyContactEmail;
    }

    public String getEmergencyContactPhone() {
        return emergencyContactPhone;
    }

    public void setEmergencyContactPhone(String emergencyContactPhone) {
        this.emergencyContactPhone = emergencyContactPhone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPrimaryZip() {
        return primaryZip;
    }

    public void setPrimaryZip(String primaryZip) {
        this.primaryZip = primaryZip;
    }

    public boolean isRequiresOTP() {
        return requiresOTP;
    }

    public void setRequiresOTP(boolean requiresOTP) {
        this.requiresOTP = requiresOTP;
    }

    public boolean isRequiresPwdChange() {
        return requiresPwdChange;
    }

    public void setRequiresPwdChange(boolean requiresPwdChange) {
        this.requiresPwdChange = requiresPwdChange;
    }

    public boolean isRememberPin() {
        return rememberPin;
    }

    public void setRememberPin(boolean rememberPin) {
        this.rememberPin = rememberPin;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes what toJSON sends next.
     */
    public List<LCSubscriberSettingVO> getSubscriberSettings() {
        return subscriberSettings;
    }

    public List<LCProfileExtensionVO> getProfileExtensions() {
        return profileExtensions;
    }

    public List<LCSubscribedAccountVO> getSubscribedAccounts() {
        return subscribedAccounts;
    }

    public List<LCHashedPasswordVO> getHashedPasswords() {
        return hashedPasswords;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Dates go through JsonValues.date, the counterpart of the getDate calls in fromJSON.
        json.put("UpdatedAt", JsonValues.date(updatedAt));
        json.put("FirstName", firstName);
        json.put("LastName", lastName);
        json.put("MobilePhone", mobilePhone);
        json.put("HomePhone", homePhone);
        json.put("Email", email);
        json.put("DateOfBirth", JsonValues.date(dateOfBirth));
        json.put("EmergencyContactName", emergencyContactName);
        json.put("EmergencyContactEmail", emergencyContactEmail);
        json.put("EmergencyContactPhone", emergencyContactPhone);
        json.put("Gender", gender);
        json.put("Language", language);
        json.put("PrimaryZip", primaryZip);
        json.put("RequiresOTP", requiresOTP);
        json.put("RequiresPwdChange", requiresPwdChange);
        json.put("RememberPin", rememberPin);
        // Each list becomes a JSON array of element objects in list order; an empty list is
        // written as an empty array and is never omitted, unlike a null text field, which drops
        // its key.
        json.put("SubscriberSettings", JsonValues.array(subscriberSettings));
        json.put("ProfileExtensions", JsonValues.array(profileExtensions));
        json.put("SubscribedAccounts", JsonValues.array(subscribedAccounts));
        json.put("HashedPasswords", JsonValues.array(hashedPasswords));
        return json;
    }

    /**
     * Missing lists read as empty ones.
     */
    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // If UpdatedAt fails to parse, no field has changed yet; a failure at DateOfBirth leaves
        // the fields above it overwritten and the ones below it as they were.
        updatedAt = JsonValues.getDate(json, "UpdatedAt");
        firstName = JsonValues.getString(json, "FirstName");
        lastName = JsonValues.getString(json, "LastName");
        mobilePhone = JsonValues.getString(json, "MobilePhone");
        homePhone = JsonValues.getString(json, "HomePhone");
        email = JsonValues.getString(json, "Email");
        dateOfBirth = JsonValues.getDate(json, "DateOfBirth");
        emergencyContactName = JsonValues.getString(json, "EmergencyContactName");
        emergencyContactEmail = JsonValues.getString(json, "EmergencyContactEmail");
        emergencyContactPhone = JsonValues.getString(json, "EmergencyContactPhone");
        gender = JsonValues.getString(json, "Gender");
        language = JsonValues.getString(json, "Language");
        primaryZip = JsonValues.getString(json, "PrimaryZip");
        requiresOTP = json.optBoolean("RequiresOTP");
        requiresPwdChange = json.optBoolean("RequiresPwdChange");
        rememberPin = json.optBoolean("RememberPin");

        // Clearing first keeps repeated reads from piling up: without it, reading the same JSON
        // twice into one instance would double every list.
        subscriberSettings.clear();
        // arrayOf turns a missing or JSON-null key into an empty array, so the loop runs zero
        // times and the list stays empty.
        JSONArray array = arrayOf(json, "SubscriberSettings");
        for (int i = 0; i < array.length(); i++) {
            LCSubscriberSettingVO vo = new LCSubscriberSettingVO();
            // getJSONObject throws a JSONException if an entry is not an object; this list then
            // holds only the entries before it, and the lists not yet reached keep their old
            // contents.
            vo.fromJSON(array.getJSONObject(i));
            subscriberSettings.add(vo);
        }
        profileExtensions.clear();
        array = arrayOf(json, "ProfileExtensions");
        for (int i = 0; i < array.length(); i++) {
            LCProfileExtensionVO vo = new LCProfileExtensionVO();
            vo.fromJSON(array.getJSONObject(i));
            profileExtensions.add(vo);
        }
        subscribedAccounts.clear();
        array = arrayOf(json, "SubscribedAccounts");
        for (int i = 0; i < array.length(); i++) {
            // Each entry gets a fresh object, so list elements are never shared between reads.
            LCSubscribedAccountVO vo = new LCSubscribedAccountVO();
            vo.fromJSON(array.getJSONObject(i));
            subscribedAccounts.add(vo);
        }
        hashedPasswords.clear();
        array = arrayOf(json, "HashedPasswords");
        for (int i = 0; i < array.length(); i++) {
            LCHashedPasswordVO vo = new LCHashedPasswordVO();
            vo.fromJSON(array.getJSONObject(i));
            hashedPasswords.add(vo);
        }
    }

    /**
     * Returns the array stored under the key, or a new empty array when the key is missing or
     * holds JSON null; a value of another type makes getJSONArray throw.
     */
    private static JSONArray arrayOf(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? new JSONArray() : json.getJSONArray(key);
    }

}
