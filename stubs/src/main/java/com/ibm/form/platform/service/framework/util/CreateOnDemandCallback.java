/*
 * Stand-in for the outside platform's thread-local storage API (not served by any registry):
 * makes the value of a key on its first look-up in a thread; null stores nothing.
 */
package com.ibm.form.platform.service.framework.util;

public interface CreateOnDemandCallback
{
	ElementInfo<?> create(String pKey, Object pData);
}
