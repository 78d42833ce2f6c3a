/*
 * Runs scheduled tasks on a core pool of four threads, which a counting thread factory creates.
 */
package com.ibm.form.nitro.util.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The scheduled executor that the timer tasks of the server share. Its threads are daemons named
 * "nitro-timer-N"; deactivation stops them.
 */
public class SharedScheduledExecutor extends ScheduledThreadPoolExecutor {

	private static final int POOL_SIZE = 4;

	public SharedScheduledExecutor() {
		super(POOL_SIZE, new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger();

			public Thread newThread(Runnable pRunnable) {
				// The counter starts at zero and is incremented before use, so the first thread is
				// nitro-timer-1.
				Thread thread = new Thread(pRunnable, "nitro-timer-" + mCount.incrementAndGet());
				// Daemon threads do not keep the JVM from exiting.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	protected void deactivate() {
		// shutdownNow interrupts running tasks and drops the queued ones.
		shutdownNow();
	}
}
