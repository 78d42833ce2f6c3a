package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>includes</code>
 * condition.
 */
public class ConditionHandlerIncludes extends AbstractConditionHandler {

	/**
	 * Evaluates whether the <code>String</code> source object contains the
	 * <code>String</code> operand1 object(s), or not, All operand1 strings must
	 * be represented in the source object. The source value may have additional
	 * values not represented in the operand 1 value(s). If source contains all
	 * operand1 object(s) then the method returns <code>true</code>, if not then
	 * <code>false</code>. The source and the operand1 must contain a
	 * <code>String</code> object, whose values are separated by
	 * {@link #SELECT_MANY_SEPARATOR}.
	 * 
	 * @return <code>true</code> if source contains all the operand1 value(s),
	 *         <code>false</code> if it does not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// Both values must be Strings. A null value throws NullPointerException.
		if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// First obtain the operand(s) and source values
			String[] operandValues = ((String) pValues
					.get(mOperands.getOperand().get(0)))
					.split(SELECT_MANY_SEPARATOR);
			String[] values = ((String) pValues.get(mSource))
					.split(SELECT_MANY_SEPARATOR);
			// Rejects a source with fewer parts than the operand before looping. For example, "a"
			// does not include "a__#__b".
			if (values.length < operandValues.length) {
				// Not enough values supplied in source, therefore return false.
				return false;
			}

			// Every operand value must be present in the source values
			boolean match = false;
			for (String opeatorValue : operandValues) {
				// Reset for each operand value; all of them must match. "a__#__b__#__c" includes
				// "c__#__a".
				match = false;
				for (String sourceValue : values) {
					if (sourceValue.equals(opeatorValue)) {
						match = true;
						break;
					}
				}
				// If we didn't identify a matched then return false, do not
				// check other operand values
				if (false == match) {
					return false;
				}
			}
			return true;
		}
		throw new ServicesPlatformException();
	}
}
