package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent ShipAddress
 *  
 */
public class ShipAddress extends Address {

}
