package com.ibm.freedom.util.text;

/**
 * Simple utility class used for general purpose modifications to String arrays
 *  
 */
public class StringArraysUtilities
{
	/**
	 * Insert a element at the first place of the string array
	 * @param array - source array
	 * @param item - item to insert
	 * @return insert the item at first (offset 0) and copy all of the elements from the source array
	 */
	public static String[] insertAtFirst (String[] array, String item)
	{
		String[] result = null;
		if(array == null || array.length == 0)
			return new String[]{item};
		int n = array.length;
		result = new String[n + 1];
		// Existing elements shift up by one so index 0 is free; {"a","b"} with "x" gives
		// {"x","a","b"}.
		System.arraycopy(array, 0, result, 1, n);
		result [0] = item;
		return result;
	}
	/**
	 * Insert a list of element at the beginning of the string array
	 * @param array - source array
	 * @param items - items to insert
	 * @return insert the items at first (offset 0) and copy all of the elements from the source array
	 */
	public static String[] insertAtFirst (String[] array, String ... items)
	{
		String[] result = null;
		if(array == null || array.length == 0)
			return safeCopy(items);
		int n = array.length;
		result = new String[n + items.length];
		// Source elements go after the inserted items, so {"a"} with "x","y" gives {"x","y","a"}.
		System.arraycopy(array, 0, result, items.length, n);
		System.arraycopy(items, 0, result, 0, items.length);
		return result;
	}

	/**
	 * Copy a primitive array of strings
	 * @param pArray - primitive array
	 * @return a copy of the array
	 */
	public static String[] safeCopy (final String[] pArray)
	{
		// An empty array is returned itself rather than a new empty array.
		if (pArray.length == 0)
		{
			return pArray;
		}
		else
		{
			final String[] copy = new String[pArray.length];
			System.arraycopy(pArray, 0, copy, 0, copy.length);
			return copy;
		}
	}
}
