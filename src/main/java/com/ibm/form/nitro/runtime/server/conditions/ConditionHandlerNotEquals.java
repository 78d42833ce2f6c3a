package com.ibm.form.nitro.runtime.server.conditions;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>notEquals</code>
 * condition.
 */
public class ConditionHandlerNotEquals extends ConditionHandlerEquals {

	/**
	 * Evaluates whether the source object is not identical, or not, and
	 * returns <code>true</code> or <code>false</code>. The set of values
	 * representing source and operand1 values are the same as for
	 * {@link ConditionHandlerEquals} The returned value is determined simply by
	 * inverting the value returned by
	 * {@link ConditionHandlerEquals#evaluate(Map)}.
	 * 
	 * @return <code>true</code> if source and operand1 are not identical,
	 *         <code>false</code> if they are
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// The parent's exceptions propagate. Two empty numbers give false here.
		boolean equals = super.evaluate(pValues);
		return !equals;
	}
}
