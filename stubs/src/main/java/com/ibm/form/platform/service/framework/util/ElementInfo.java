/*
 * Stand-in for the outside platform's thread-local storage API (not served by any registry): a
 * value made on demand, with the scopes at whose end it is dropped.
 */
package com.ibm.form.platform.service.framework.util;

public class ElementInfo<T>
{
	public T object;

	public Integer[] whenToCleanup;
}
