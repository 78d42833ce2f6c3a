/*
 * Forwards the thread set-up and tear-down calls to the one implementation registered in a static
 * field.
 */
package com.ibm.form.nitro.util.thread;

/**
 * Entry point for background threads (timers, reminder tasks) to set up and tear down their
 * thread state. The work is done by the implementation registered through setImpl.
 */
public class ThreadUtils {

	/**
	 * volatile, so that background threads see a setImpl made on another thread.
	 */
	private static volatile IThreadUtilsImpl sImpl;

	private ThreadUtils() {
	}

	public static void setImpl(IThreadUtilsImpl pImpl) {
		sImpl = pImpl;
	}

	public static void initThread() {
		sImpl.initThread();
	}

	public static void termThread() {
		sImpl.termThread();
	}
}
