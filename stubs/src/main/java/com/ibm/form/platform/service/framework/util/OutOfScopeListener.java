/*
 * Stand-in for the outside platform's thread-local storage API (not served by any registry): told
 * when a stored value leaves its scope.
 */
package com.ibm.form.platform.service.framework.util;

public interface OutOfScopeListener<T>
{
	void outOfScope(T pObject, int pReason);
}
