package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for an anonymous subscriber of one application (type 5).
 * Callers use the implementation's members.
 */
public interface AppSpecificAnonymousService {
}
