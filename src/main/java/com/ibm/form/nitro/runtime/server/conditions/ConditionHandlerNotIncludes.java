package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>notIncludes</code>
 * condition.
 */
public class ConditionHandlerNotIncludes extends AbstractConditionHandler {

	/**
	 * Evaluates whether the <code>String</code> source object does not contain
	 * the <code>String</code> operand1 object(s),<br/>
	 * and returns <code>true</code> or <code>false</code>. The source and the
	 * operand1 must contain a <code>String</code> object, whose values are
	 * separated by {@link #SELECT_MANY_SEPARATOR}. If at least one of the
	 * operand values match the source values then <code>false</code> is
	 * returned. If none of the operand values match then <code>true</code> is
	 * returned.
	 * 
	 * @return <code>true</code> if source contains none of the operand
	 *         value(s), <code>false</code> if it contains any of them
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// Both values must be Strings. A null value throws NullPointerException.
		if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// first obtain the operand(s) and source values
			String[] operandValues = ((String) pValues
					.get(mOperands.getOperand().get(0)))
					.split(SELECT_MANY_SEPARATOR);
			String[] values = ((String) pValues.get(mSource))
					.split(SELECT_MANY_SEPARATOR);

			// One shared part is enough to fail. "a__#__b" against "c" is true; against "b__#__d"
			// it is false.
			for (String opeatorValue : operandValues) {
				// Any operand value present in the source fails the condition
				for (String sourceValue : values) {
					if (sourceValue.equals(opeatorValue)) {
						return false;
					}
				}
			}
			return true;
		}
		throw new ServicesPlatformException();
	}
}
