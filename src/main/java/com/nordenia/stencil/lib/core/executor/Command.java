package com.nordenia.stencil.lib.core.executor;

/**
 * Unit of work run by the {@link Executor} on its background thread.
 */
public interface Command {

	void execute();
}
