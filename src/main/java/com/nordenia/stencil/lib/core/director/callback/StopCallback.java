/*
 * Receives the outcome of stopping the mobile library: success, or the error reported.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Result of {@link com.nordenia.stencil.lib.core.director.DirectorService#stop}.
 */
public interface StopCallback {

    void stopSucessful();

    void stopFailed(LeapError error);
}
