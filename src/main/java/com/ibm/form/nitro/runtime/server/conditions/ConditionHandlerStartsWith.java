package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>startsWith</code>
 * condition.
 */
public class ConditionHandlerStartsWith extends AbstractConditionHandler {

	/**
	 * Evaluates whether the <code>String</code> source object starts with the
	 * <code>String</code> operand1 object, or not, and returns
	 * <code>true</code> or <code>false</code>. The source and the operand1
	 * must contain a <code>String</code> object, all other values result in an
	 * {@link IllegalArgumentException} being thrown.
	 * 
	 * @return <code>true</code> if source starts with the operand1 value,
	 *         <code>false</code> if it does not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// First obtain the source and operand values
			Object sourceValue = pValues.get(mSource);
			Object operandValue = pValues.get(mOperands.getOperand().get(0));
			// An empty operand gives true, since every string starts with "".
			return normalizeString(sourceValue).startsWith(
					normalizeString(operandValue));
		}
		throw new ServicesPlatformException();
	}

}
