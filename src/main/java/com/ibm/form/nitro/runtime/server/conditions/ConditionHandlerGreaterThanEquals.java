package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the
 * <code>greaterThanEquals</code> condition.
 */
public class ConditionHandlerGreaterThanEquals extends AbstractConditionHandler {

	/**
	 * Evaluates whether the source is larger than or equal to operand1, or not,
	 * and returns <code>true</code> or <code>false</code>. The source must
	 * contain a {@link Double} value that is larger than or equal to the <code>Double</code> operand1 value.
	 * 
	 * @return <code>true</code> if the current FORM value of source is larger
	 *         than or equal to the operand values, the <code>false</code> if it
	 *         is not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// Only numbers are supported here; every other source type throws.
		if ("number".equals(mSourceType)) { //$NON-NLS-1$
			// First obtain the source and operand values
			Object sourceValue = pValues.get(mSource);
			Object operandValue = pValues.get(mOperands.getOperand().get(0));
			// An empty side gives false; normalizeNumber would otherwise treat a blank string as
			// 0.
			if (isEmpty(sourceValue) || isEmpty(operandValue)) {
				return false;
			}
			return normalizeNumber(sourceValue) >= normalizeNumber(operandValue);
		}
		throw new ServicesPlatformException();
	}
}
