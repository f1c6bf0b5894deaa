package com.nordenia.networkbuilder.core.common.entity;

/**
 * Element of Payment.Coupons; the app sends none and reads none.
 */
public class Coupon {
}
