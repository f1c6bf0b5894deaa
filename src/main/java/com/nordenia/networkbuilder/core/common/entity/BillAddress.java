package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent BillAddress
 *  
 */
public class BillAddress extends Address {

}
