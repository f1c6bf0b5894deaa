package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent ShippingAddress
 *  
 */
public class ShippingAddress extends Address {

}
