package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent BillingAddress
 *  
 */
public class BillingAddress extends Address {

}
