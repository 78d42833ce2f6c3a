package com.ibm.form.nitro.runtime.server.conditions;

import java.util.Map;

/**
 * Negation of ConditionHandlerHasValue for every type, so a boolean source always has "no value"
 * false.
 */
public class ConditionHandlerHasNoValue extends ConditionHandlerHasValue {

	/**
	 * Evaluates whether the source object is empty, and
	 * returns the inverse of the value returned by
	 * {@link ConditionHandlerHasValue#evaluate(Map)}
	 * 
	 * @return <code>true</code> if the source value is considered empty,
	 *         <code>false</code> if it contains a meaningful value
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// Any exception from the parent propagates unchanged.
		boolean hasValue = super.evaluate(pValues);
		return !hasValue;
	}
}
