package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for a subscriber identified by e-mail, account and PIN (type 1).
 * Callers use the implementation's members.
 */
public interface AccountNamedService {
}
