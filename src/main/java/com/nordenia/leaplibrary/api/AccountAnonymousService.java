package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for an anonymous subscriber of one account (type 4).
 * Callers use the implementation's members.
 */
public interface AccountAnonymousService {
}
