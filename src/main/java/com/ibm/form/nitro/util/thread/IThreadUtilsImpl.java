package com.ibm.form.nitro.util.thread;

/**
 * Prepares a background thread for work on the model and cleans up after it.
 */
public interface IThreadUtilsImpl {

	/**
	 * Runs the current thread as the system user.
	 */
	void initThread();

	/**
	 * Ends the unit of work of the current thread and clears its thread locals.
	 */
	void termThread();
}
