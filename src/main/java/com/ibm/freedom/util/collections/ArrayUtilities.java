package com.ibm.freedom.util.collections;

import java.lang.reflect.Array;

/***************************************************************************************************
 * Holds a collection of array utility methods.
 * 
 **************************************************************************************************/
public class ArrayUtilities {

	/***********************************************************************************************
	 * Inserts an item at the front of the array.
	 * 
	 * @param pArray
	 *            original array <B>(not altered)</B>
	 * @param pItem
	 *            item to insert into a first position
	 * @return an array containing the new item in the first position
	 **********************************************************************************************/
	public static Object[] insertAtFirst(final Object[] pArray, final String pItem) {

		// Check for the empty array
		if (pArray.length == 0) {
			// The result has the runtime component type of pArray, so storing the String throws
			// ArrayStoreException when that type cannot hold one, as with Integer[].
			final Object[] result = getArrayOfSameType(pArray, 1);
			result[0] = pItem;
			return result;
		}

		// Otherwise, create a new array with extra length
		final int n = pArray.length;
		final Object[] result = getArrayOfSameType(pArray, n + 1);
		// Existing items shift one place right; e.g. [a, b] becomes [item, a, b].
		System.arraycopy(pArray, 0, result, 1, n);
		result[0] = pItem;
		return result;

	}

	/***********************************************************************************************
	 * Inserts the items (varargs) at the front of the array.
	 * 
	 * @param pArray
	 *            original array <B>(not altered)</B>
	 * @param pItems
	 *            items to insert into the first positions of the array
	 * @return array containing items in the first positions of the new array
	 **********************************************************************************************/
	public static Object[] insertAtFirst(final Object[] pArray,
			final Object... pItems) {

		// Check for the empty array

		if (pArray.length == 0) {
			// The items are copied into an array of pArray's component type; with no items, pItems
			// itself is returned and keeps its own runtime type.
			return safeCopyAs(pItems, pArray.getClass().getComponentType());
		}

		// Otherwise create a new array with extra length
		final int n = pArray.length;
		final Object[] result = getArrayOfSameType(pArray, n + pItems.length);
		// The two copies never overlap: the originals fill the tail from index pItems.length, and
		// the new items fill the head, so their order doesn't matter.
		System.arraycopy(pArray, 0, result, pItems.length, n);
		System.arraycopy(pItems, 0, result, 0, pItems.length);
		return result;

	}

	/***********************************************************************************************
	 * Appends the items (varargs) to the end of the array.
	 * 
	 * @param pArray
	 *            original array <B>(not altered)</B>
	 * @param pItems
	 *            items to append to the end of the array
	 * @return array containing items in the last positions of the new array
	 **********************************************************************************************/
	public static Object[] append(final Object[] pArray, final Object... pItems) {

		// Check for the empty array
		if (pArray.length == 0) {
			return safeCopyAs(pItems, pArray.getClass().getComponentType());
		}

		// Otherwise create a new array with extra length
		final int n = pArray.length;
		final Object[] result = getArrayOfSameType(pArray, n + pItems.length);
		System.arraycopy(pArray, 0, result, 0, n);
		// Items start at index n, right after the originals; e.g. [a] plus (x, y) gives [a, x, y].
		System.arraycopy(pItems, 0, result, pArray.length, pItems.length);
		return result;

	}

	/***********************************************************************************************
	 * Creates and safely copies a array.
	 * 
	 * @param pArray
	 *            original array <B>(not altered)</B>
	 * @return an safe copy of the array
	 **********************************************************************************************/
	public static Object[] safeCopy(final Object[] pArray) {

		// Check for the empty array
		if (pArray.length == 0) {
			// An empty array is returned itself, not copied; it has no elements that could be
			// changed through either reference.
			return pArray;
		}

		// Otherwise, create a new array of the original length
		final int n = pArray.length;
		final Object[] copy = getArrayOfSameType(pArray, n);
		System.arraycopy(pArray, 0, copy, 0, n);
		return copy;

	}

	/***********************************************************************************************
	 * Creates and safely copies a array.
	 * 
	 * @param pArray
	 *            original array <b>(not altered)</b>
	 * @param componentType
	 *            desired component type of new array
	 * @return a safe copy of the array
	 **********************************************************************************************/
	public static Object[] safeCopyAs(final Object[] pArray, final Class<?> componentType) {

		// Check for the empty array
		if (pArray.length == 0) {
			// An empty array is returned itself, so its runtime type stays that of pArray, not
			// componentType.
			return pArray;
		}

		// Otherwise create a new array of the original length
		final int n = pArray.length;
		final Object[] copy = (Object[]) Array.newInstance(componentType, n);
		// Throws ArrayStoreException if an element does not fit componentType.
		System.arraycopy(pArray, 0, copy, 0, n);
		return copy;

	}

	/***********************************************************************************************
	 * Creates (but does not populate) an array of the same type as
	 * the given array.
	 * 
	 * @param pArray
	 *            original array <b>(not altered)</b>
	 * @param pSize
	 *            size of new array
	 * @return an array of the same type as the given array
	 **********************************************************************************************/
	public static Object[] getArrayOfSameType(final Object[] pArray,
			final int pSize) {
		// Uses the runtime component type, not Object, so a String[] argument yields a new
		// String[]; a null pArray throws NullPointerException.
		final Class<?> clazz = pArray.getClass().getComponentType();
		return (Object[]) Array.newInstance(clazz, pSize);
	}
}
