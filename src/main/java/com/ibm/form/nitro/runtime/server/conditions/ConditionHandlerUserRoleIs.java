package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.nitro.service.model.IRole;

import java.util.List;
import java.util.Map;

/**
 * A condition handler capable of evaluating the role is condition.
 */
public class ConditionHandlerUserRoleIs extends AbstractConditionHandler {

	/**
	 * Evaluates whether one of the source roles matches the operand1 supplied
	 * for this condition. A <code>constant:</code> operand is matched against
	 * the role ids, a <code>field:</code> operand against the role names.
	 * 
	 * @return <code>true</code> if one of the source roles matches the
	 *         operand value, <code>false</code> if none does
	 * @throws IllegalArgumentException
	 *             if the operand key is neither a constant nor a field
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// The source must be a List of IRole. A null list throws NullPointerException in the loop.
		@SuppressWarnings("unchecked")
		List<IRole> source = (List<IRole>) pValues.get(mSource);
		String operandKey = mOperands.getOperand().get(0);
		Object operandValue = pValues.get(operandKey);
		boolean result = false;
		// The key prefix decides whether ids or names are compared. The value is looked up in
		// pValues under the full key.
		if (operandKey.startsWith("constant:")) { //$NON-NLS-1$
			// For a constant, check if the source contains a role with an
			// identical id.
			for (IRole role : source) {
				// Each role is checked even after a match; a role with a null id throws
				// NullPointerException.
				if (role.getId().equals(operandValue)) {
					result = true;
				}
			}
		} else if (operandKey.startsWith("field:")) { //$NON-NLS-1$
			// For a field, check if the source contains a role with an
			// identical name.
			for (IRole role : source) {
				if (role.getName().equals(operandValue)) {
					result = true;
				}
			}
		} else {
			// Any key without a "constant:" or "field:" prefix is rejected.
			throw new IllegalArgumentException(operandKey + ":" + operandValue);//$NON-NLS-1$
		}
		return result;
	}
}
