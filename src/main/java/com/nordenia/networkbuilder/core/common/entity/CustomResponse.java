package com.nordenia.networkbuilder.core.common.entity;

/**
 * Element of the CustomResponse lists of a reply; the app reads none of its content.
 */
public class CustomResponse {
}
