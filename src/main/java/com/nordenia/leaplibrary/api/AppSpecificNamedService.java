package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for a subscriber identified by e-mail, account, application and PIN (type 2).
 * Callers use the implementation's members.
 */
public interface AppSpecificNamedService {
}
