package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.nitro.runtime.server.RuleConditionType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>greaterThan</code>
 * condition.
 */
public class ConditionHandlerGreaterThan extends AbstractConditionHandler {

	/**
	 * Evaluates whether the source is larger than operand1, or not, and returns
	 * <code>true</code> or <code>false</code>. The source must contain a
	 * {@link Double} value that is larger that the operand1 value. For date and
	 * time condition types the values are parsed with the format of the type
	 * and compared as <code>Date</code> objects.
	 * 
	 * @return <code>true</code> if the current FORM value of source is larger
	 *         than the operand values, the <code>false</code> if it is not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// First obtain the source and operand values
		Object sourceValue = pValues.get(mSource);
		Object operandValue = pValues.get(mOperands.getOperand().get(0));
		if ("number".equals(mSourceType)) { //$NON-NLS-1$
			// An empty side gives false rather than being compared as 0.
			if (isEmpty(sourceValue) || isEmpty(operandValue)) {
				return false;
			}
			return normalizeNumber(sourceValue) > normalizeNumber(operandValue);
		} else if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// Strings compare by code unit, so "b" is greater than "abc". null throws
			// IllegalArgumentException.
			return normalizeString(sourceValue)
					.compareTo(normalizeString(operandValue)) > 0;
		} else if (RuleConditionType.sTYPE_DATETIME.contains(mSourceType)) {
			// A blank date, time or timestamp gives false. Unparsable text throws
			// ServicesPlatformException from normalizeDate.
			if (areInvalidDateTimes(sourceValue, operandValue)) {
				return false;
			}
			if ("date".equals(mSourceType)) { //$NON-NLS-1$
				int comp = compareDates(sourceValue, operandValue, DATE_FORMAT);
				return comp > 0;
			} else if ("time".equals(mSourceType)) { //$NON-NLS-1$
				int comp = compareDates(sourceValue, operandValue, TIME_FORMAT);
				return comp > 0;
			} else if ("timestamp".equals(mSourceType)) { //$NON-NLS-1$
				int comp = compareDates(sourceValue, operandValue,
						DATE_TIME_FORMAT);
				return comp > 0;
			}
		}
		// Reached for source types that are not number, string or a datetime type.
		throw new ServicesPlatformException();
	}
}
