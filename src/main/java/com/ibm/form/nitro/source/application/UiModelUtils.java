/*
 * Static helpers over page elements. getType turns an element into its element name through
 * UIType.of, and getStates reads the element's per-stage settings.
 */
package com.ibm.form.nitro.source.application;

import java.util.Collections;
import java.util.List;

/**
 * Look-ups on the elements of a page.
 */
public class UiModelUtils {

	/**
	 * Returns the element name of an element, such as "textField", or null for null.
	 */
	public static String getType(BaseUIType pElement) {
		UIType type = UIType.of(pElement);
		return type == null ? null : type.toString();
	}

	/**
	 * Returns the per stage settings of an element; empty when it has none.
	 */
	public static List<FormStatesType.State> getStates(BaseUIType pElement) {
		// pElement must not be null, since its states field is read directly. A missing states
		// element gives an immutable empty list rather than null.
		if (pElement.states == null) {
			return Collections.emptyList();
		}
		return pElement.states.getState();
	}
}
