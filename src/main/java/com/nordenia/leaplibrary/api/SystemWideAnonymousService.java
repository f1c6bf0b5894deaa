package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for an anonymous subscriber of every account (type 3).
 * Callers use the implementation's members.
 */
public interface SystemWideAnonymousService {
}
