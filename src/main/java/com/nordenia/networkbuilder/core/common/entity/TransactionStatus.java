package com.nordenia.networkbuilder.core.common.entity;

/**
 * TransactionStatus section of the enroll submission reply; the app reads none of its content.
 */
public class TransactionStatus {
}
