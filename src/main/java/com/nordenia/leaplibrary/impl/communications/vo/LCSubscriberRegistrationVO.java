/*
 * Collects a sign-up request through setters only and turns it into one JSON object with toJSON;
 * with no getters, the filled object is read only by serializing it. The subscriber's data and the
 * device details sit at the top level, while the optional profile is written as its own nested
 * object by LCProfileVO.toJSON. fromJSON reads the same keys back and resets every field, so an
 * instance can be refilled.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up request: the subscriber (composed login e-mail, PIN, account, activation code, member
 * id, the profile built on the device) and the device it signs up from. An anonymous sign-up has
 * no e-mail; the server then names the subscriber.
 */
public class LCSubscriberRegistrationVO implements JSONAble {

    private String email;
    private String pin;
    private String accountCode;
    private String activationCode;
    private String memberId;
    private boolean anonymous;
    private LCProfileVO profile;
    /**
     * The device fields below use the same keys as LCDeviceVO ("UID", "DeviceType", "Vendor",
     * "Model", "OS", "OSVersion", "Provider"), but they lie flat in this object instead of being
     * nested.
     */
    private String uid;
    private String deviceType;
    private String vendor;
    private String model;
    private String os;
    private String osVersion;
    private String provider;
    private String applicationCode;
    private String leapCentralRegion;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setProfile(LCProfileVO profile) {
        this.profile = profile;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    public void setLeapCentralRegion(String leapCentralRegion) {
        this.leapCentralRegion = leapCentralRegion;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Email", email);
        json.put("PIN", pin);
        json.put("AccountCode", accountCode);
        json.put("ActivationCode", activationCode);
        json.put("MemberId", memberId);
        // Anonymous is always written as a boolean, and it is false unless set.
        json.put("Anonymous", anonymous);
        // A null profile leaves the "Profile" key out; the check is needed because profile.toJSON
        // would otherwise be called on null.
        if (profile != null) {
            json.put("Profile", profile.toJSON());
        }
        json.put("UID", uid);
        json.put("DeviceType", deviceType);
        json.put("Vendor", vendor);
        json.put("Model", model);
        json.put("OS", os);
        json.put("OSVersion", osVersion);
        json.put("Provider", provider);
        json.put("ApplicationCode", applicationCode);
        json.put("LeapCentralRegion", leapCentralRegion);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        email = JsonValues.getString(json, "Email");
        pin = JsonValues.getString(json, "PIN");
        accountCode = JsonValues.getString(json, "AccountCode");
        activationCode = JsonValues.getString(json, "ActivationCode");
        memberId = JsonValues.getString(json, "MemberId");
        anonymous = json.optBoolean("Anonymous");
        // The profile is reset before the check so that a request without a profile does not keep
        // one from an earlier read.
        profile = null;
        // isNull is true both for a missing key and for a JSON null, so either one reads as no
        // profile; a "Profile" value that is not an object makes getJSONObject throw.
        if (!json.isNull("Profile")) {
            profile = new LCProfileVO();
            // LCProfileVO.fromJSON fills the new profile, including its four lists.
            profile.fromJSON(json.getJSONObject("Profile"));
        }
        // Device fields are read from the top-level keys, the same place toJSON writes them.
        uid = JsonValues.getString(json, "UID");
        deviceType = JsonValues.getString(json, "DeviceType");
        vendor = JsonValues.getString(json, "Vendor");
        model = JsonValues.getString(json, "Model");
        os = JsonValues.getString(json, "OS");
        osVersion = JsonValues.getString(json, "OSVersion");
        provider = JsonValues.getString(json, "Provider");
        applicationCode = JsonValues.getString(json, "ApplicationCode");
        leapCentralRegion = JsonValues.getString(json, "LeapCentralRegion");
    }

}
