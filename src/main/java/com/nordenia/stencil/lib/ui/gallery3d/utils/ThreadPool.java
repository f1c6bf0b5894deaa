package com.nordenia.stencil.lib.ui.gallery3d.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs jobs on a few background threads. Each submitted job gives a {@link Future}, and its
 * listener is told on the worker thread when the job is done.
 */
public class ThreadPool {

	private static final int POOL_SIZE = 4;

	/** A piece of background work giving one result. */
	public interface Job<T> {
		T run();
	}

	private final Executor mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "gallery-pool");
			t.setDaemon(true);
			return t;
		}
	});

	public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
		Worker<T> w = new Worker<T>(job, listener);
		mExecutor.execute(w);
		return w;
	}

	private static class Worker<T> implements Runnable, Future<T> {
		private final Job<T> mJob;
		private final FutureListener<T> mListener;
		private boolean mDone;
		private T mResult;

		Worker(Job<T> job, FutureListener<T> listener) {
			mJob = job;
			mListener = listener;
		}

		@Override
		public void run() {
			T result = null;
			try {
				result = mJob.run();
			} catch (RuntimeException e) {
				result = null;
			} finally {
				synchronized (this) {
					mResult = result;
					mDone = true;
					notifyAll();
				}
			}
			if (mListener != null) {
				mListener.onFutureDone(this);
			}
		}

		/** Waits for the job and gives its result (null if the job failed). */
		@Override
		public synchronized T get() {
			while (!mDone) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return mResult;
		}
	}
}
