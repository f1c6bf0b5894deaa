/*
 * Receives the outcome of starting the director: success, or the error that stopped it.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Result of {@link com.nordenia.stencil.lib.core.director.DirectorService#start}.
 */
public interface StartCallback {

    void startSuccess();

    void startFailed(LeapError error);
}
