package com.nordenia.leaplibrary.feeding.impl;

/**
 * A download as the old token callbacks named it (LiteContentMListenerDelegate.didDownloadProgress).
 * Nothing reports downloads that way any more, so it carries nothing.
 */
public class Downloader {
}
