package com.nordenia.networkbuilder.core.common.entity;

/**
 * Aggregation of Address type that represent MailAddress
 *  
 */
public class MailAddress extends Address {

}
