package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent AutoShipAddress
 *  
 */
public class AutoshipAddress extends Address {

}
