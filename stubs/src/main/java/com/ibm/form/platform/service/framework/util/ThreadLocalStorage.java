/*
 * Stand-in for the outside platform's thread-local storage (not served by any registry): named
 * values per thread. A value stored with a scope is dropped, and its listener told, when
 * clear(scope) runs for that scope; the request dispatcher clears ON_REQUEST_COMPLETE at the end
 * of each request. Keys registered with addGlobalCreateOnDemand get their value from the callback
 * on the first look-up in a thread.
 */
package com.ibm.form.platform.service.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ThreadLocalStorage
{
	public static final int ON_REQUEST_COMPLETE = 1;

	private static final class Element
	{
		final Object mObject;
		final OutOfScopeListener<Object> mListener;
		final List<Integer> mScopes;

		Element(Object pObject, OutOfScopeListener<Object> pListener, Integer[] pScopes)
		{
			mObject = pObject;
			mListener = pListener;
			mScopes = pScopes == null ? new ArrayList<Integer>() : Arrays.asList(pScopes);
		}
	}

	private static final class OnDemand
	{
		final CreateOnDemandCallback mCallback;
		final Object mData;

		OnDemand(CreateOnDemandCallback pCallback, Object pData)
		{
			mCallback = pCallback;
			mData = pData;
		}
	}

	private static final ThreadLocal<Map<String, Element>> sELEMENTS = ThreadLocal.withInitial(HashMap::new);

	private static final Map<String, OnDemand> sON_DEMAND = new ConcurrentHashMap<String, OnDemand>();

	private ThreadLocalStorage()
	{
	}

	public static Object getThreadLocal(String pKey)
	{
		Map<String, Element> elements = sELEMENTS.get();
		Element element = elements.get(pKey);
		if (element == null)
		{
			OnDemand onDemand = sON_DEMAND.get(pKey);
			ElementInfo<?> info = onDemand == null ? null : onDemand.mCallback.create(pKey, onDemand.mData);
			if (info == null)
			{
				return null;
			}
			element = new Element(info.object, null, info.whenToCleanup);
			elements.put(pKey, element);
		}
		return element.mObject;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getThreadLocal(String pKey, Class<T> pClass)
	{
		return (T) getThreadLocal(pKey);
	}

	/** Stores a value that stays until it is replaced. */
	public static void setThreadLocal(String pKey, Object pObject)
	{
		setThreadLocal(pKey, pObject, null);
	}

	/** Stores a value that is dropped when one of pScopes ends; pListener, when set, is told then. */
	@SuppressWarnings("unchecked")
	public static void setThreadLocal(String pKey, Object pObject, OutOfScopeListener<?> pListener, Integer... pScopes)
	{
		sELEMENTS.get().put(pKey, new Element(pObject, (OutOfScopeListener<Object>) pListener, pScopes));
	}

	/** Drops every value of this thread stored for scope pScope and tells the listeners. */
	public static void clear(int pScope)
	{
		List<Element> dropped = new ArrayList<Element>();
		for (Iterator<Element> it = sELEMENTS.get().values().iterator(); it.hasNext();)
		{
			Element element = it.next();
			if (element.mScopes.contains(pScope))
			{
				it.remove();
				dropped.add(element);
			}
		}
		for (Element element : dropped)
		{
			if (element.mListener != null)
			{
				element.mListener.outOfScope(element.mObject, pScope);
			}
		}
	}

	/** Registers pCallback to make the values of pKeys on demand, handing it pData. */
	public static void addGlobalCreateOnDemand(CreateOnDemandCallback pCallback, String[] pKeys, Object pData)
	{
		for (String key : pKeys)
		{
			sON_DEMAND.put(key, new OnDemand(pCallback, pData));
		}
	}
}
