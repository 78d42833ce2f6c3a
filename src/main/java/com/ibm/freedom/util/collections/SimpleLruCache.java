package com.ibm.freedom.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLruCache<K, V> extends LinkedHashMap<K, V> {

	/**
	 * Serialization version UID.
	 */
	private static final long serialVersionUID = -8089396884940079711L;

	private static final int MINIMUM_CAPACITY = 16;

	private static final float LOAD_FACTOR = 0.75f;

	private int mMaximumSize;

	/**
	 * Initializes the cache with the given maximum size.
	 */
	public SimpleLruCache(int pMaximumSize) {
		// Capacity is the maximum divided by the load factor, at least 16; e.g. 100 gives 133 and
		// 10 gives 16. The true selects access order, so reading an entry makes it the newest.
		super(pMaximumSize / LOAD_FACTOR < MINIMUM_CAPACITY ? MINIMUM_CAPACITY
				: (int) (pMaximumSize / LOAD_FACTOR), LOAD_FACTOR, true);
		mMaximumSize = pMaximumSize;
	}

	/**
	 * Removes the least recently used entry once the cache exceeds its maximum size.
	 * 
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> pEldest) {
		return size() > mMaximumSize;
	}

}
