package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one background thread that all tasks share, one task after another in
 * the order they were executed. onPreExecute runs on the caller's thread and onPostExecute on the
 * main thread, after which status is FINISHED.
 */
public abstract class BackgroundTask {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	public volatile Status status = Status.PENDING;

	public final void execute(Void... params) {
		status = Status.RUNNING;
		onPreExecute();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = doInBackground();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						status = Status.FINISHED;
					}
				});
			}
		});
	}

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}
}
