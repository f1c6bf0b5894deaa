/*
 * Describes the device as seven text fields and maps each one to a key of a flat JSON object, with
 * no nesting and no conversion of the text. The same key names ("UID", "DeviceType", "Vendor",
 * "Model", "OS", "OSVersion", "Provider") appear flat in the sign-up request built by
 * LCSubscriberRegistrationVO, so both objects describe a device the same way on the wire.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire form of the device, sent as "DeviceInfo" at login.
 */
public class LCDeviceVO implements JSONAble {

    private String deviceType;
    private String model;
    /**
     * OS, OSVersion and UID keep their upper-case form in the field names and in their accessors,
     * for example getOS and setUID.
     */
    private String OS;
    private String OSVersion;
    private String provider;
    private String UID;
    private String vendor;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A field left null is dropped from the object rather than written as a JSON null, because
        // org.json's put removes the key for a null value.
        JSONObject json = new JSONObject();
        json.put("DeviceType", deviceType);
        json.put("Model", model);
        json.put("OS", OS);
        json.put("OSVersion", OSVersion);
        json.put("Provider", provider);
        json.put("UID", UID);
        json.put("Vendor", vendor);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Each field is reassigned, so a key absent from the input clears the value that an
        // earlier read left behind.
        deviceType = JsonValues.getString(json, "DeviceType");
        model = JsonValues.getString(json, "Model");
        OS = JsonValues.getString(json, "OS");
        OSVersion = JsonValues.getString(json, "OSVersion");
        provider = JsonValues.getString(json, "Provider");
        UID = JsonValues.getString(json, "UID");
        vendor = JsonValues.getString(json, "Vendor");
    }

}
