package com.nordenia.stencil.lib.ui.gallery3d.utils;

/** The result of a job submitted to a {@link ThreadPool}. */
public interface Future<T> {
	/** Waits until the job is done and gives its result. */
	T get();
}
