package com.nordenia.networkbuilder.core.common.entity;

/**
 * Warning section of the enroll submission reply; the app reads none of its content.
 */
public class Warning {
}
