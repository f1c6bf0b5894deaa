/*
 * Receives the outcome of a version check: no update needed, an update (full or not) with a
 * message and link, or a failure.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Result of {@link com.nordenia.stencil.lib.core.director.DirectorService#checkVersion}.
 */
public interface CheckVersionCallback {

    void sendCheckVersionSuccessfulWithoutUpdate();

    void sendCheckVersionSuccessfulWithUpdate(boolean needFullUpdate, String message, String updateURL);

    void sendCheckVersionFailed(LeapError error);
}
