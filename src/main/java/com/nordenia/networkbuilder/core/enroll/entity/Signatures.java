package com.nordenia.networkbuilder.core.enroll.entity;

/**
 * Signatures section of a Consultant; the app fills none (the signature goes as the Signature
 * string) and reads none.
 */
public class Signatures {
}
