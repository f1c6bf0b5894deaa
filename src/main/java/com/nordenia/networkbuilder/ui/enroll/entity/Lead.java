/*
 * Holds one lead's identity, sponsor fields, and separate billing and shipping address parts as
 * public, unvalidated strings; toString gives the display name.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

public class Lead {

    public String createdAt;
    public String enrolled;
    public String firstName;
    public String id;
    public String lastName;
    public String email;
    public String phone;
    public String requestedNamespace;
    public String sponsorId;
    public String sponsorUserName;
    
    // BillingAddress
    public String billingAddress1;
    public String billingAddress2;
    public String billingAddress3;
    public String billingCity;
    public String billingCountry;
    public String billingState;
    public String billingZip;

    // ShippingAddress
    public String shippingAddress1;
    public String shippingAddress2;
    public String shippingAddress3;
    public String shippingCity;
    public String shippingCountry;
    public String shippingState;
    public String shippingZip;

    @Override
    public String toString() {
        // String.valueOf and append both turn null into the text "null", so firstName "Ana" with a
        // null lastName prints "Ana null" rather than failing.
        return new StringBuilder(String.valueOf(firstName)).append(" ").append(lastName).toString();
    }
    
}
