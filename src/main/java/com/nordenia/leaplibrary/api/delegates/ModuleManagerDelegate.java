package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.commons.error.LeapError;

/**
 * Receives the outcome of a module's startup and shutdown.
 */
public interface ModuleManagerDelegate {

	public void startupSuccessful(Module module);

	public void startupFailed(Module module, LeapError error);

	public void shutdownSuccessful(Module module);

	public void shutdownFailed(Module module, LeapError error);
}
