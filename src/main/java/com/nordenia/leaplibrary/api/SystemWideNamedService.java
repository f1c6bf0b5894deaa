package com.nordenia.leaplibrary.api;

/**
 * Sign-up and login service for a subscriber identified by e-mail and PIN in every account (type 0).
 * Callers use the implementation's members.
 */
public interface SystemWideNamedService {
}
