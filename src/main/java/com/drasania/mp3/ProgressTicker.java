/*
 * Each tick reschedules itself on the same handler, so only one chain should be posted at a time.
 */
package com.drasania.mp3;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner posts runnable once with
 * handler.postDelayed and sets running; clearing running (or removing runnable) ends the chain.
 */
final class ProgressTicker {
	boolean running;
	/**
	 * Bound to the creating thread's looper, so the task runs on that thread.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	final long interval = 500;

	ProgressTicker(final Runnable task) {
		this.runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (ProgressTicker.this.running)
					ProgressTicker.this.handler.postDelayed(this, ProgressTicker.this.interval);
			}
		};
	}
}
