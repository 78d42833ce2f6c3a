package com.ibm.form.nitro.runtime.server.conditions;

import java.util.Map;

/**
 * A condition handler capable of evaluating the role is not condition.
 */
public class ConditionHandlerUserRoleIsNot extends ConditionHandlerUserRoleIs {

	/**
	 * Evaluates whether none of the source roles matches the operand supplied
	 * for this condition, by inverting the value returned by
	 * {@link ConditionHandlerUserRoleIs#evaluate(Map)}.
	 * 
	 * @return <code>true</code> if none of the source roles matches the
	 *         operand value, <code>false</code> if one does
	 * @throws IllegalArgumentException
	 *             if the operand key is neither a constant nor a field
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// An empty role list gives true here. IllegalArgumentException for an unknown key prefix
		// propagates.
		boolean result = super.evaluate(pValues);
		return !result;
	}

}
