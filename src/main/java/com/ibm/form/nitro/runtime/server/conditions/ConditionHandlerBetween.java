package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.nitro.runtime.server.RuleConditionType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>between</code>
 * condition.
 */
public class ConditionHandlerBetween extends AbstractConditionHandler {

	/**
	 * Evaluates whether the source is within the range of the operands, and if
	 * so returns <code>true</code>, or not, and return <code>false</code>. The
	 * source value must be larger than or equal to the operand1 value and
	 * smaller than or equal to the operand2 value, or smaller than or equal to
	 * the operand1 value and larger than or equal to the operand2 value. For
	 * date and time condition types the values are parsed with the format of
	 * the type and compared as <code>Date</code> objects.
	 * 
	 * @return <code>true</code> if the source lies between the operands,
	 *         <code>false</code> if it does not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// first obtain the source and operand values
		Object sourceValue = pValues.get(mSource);
		// The condition needs at least two operands; get(1) throws IndexOutOfBoundsException
		// otherwise.
		Object operandValue1 = pValues.get(mOperands.getOperand().get(0));
		Object operandValue2 = pValues.get(mOperands.getOperand().get(1));
		if ("number".equals(mSourceType)) { //$NON-NLS-1$
			if (isEmpty(sourceValue) || isEmpty(operandValue1)
					|| isEmpty(operandValue2)) {
				return false;
			}
			// case in which the source and operand values are numbers
			double sourceNum = normalizeNumber(sourceValue);
			double operandNum1 = normalizeNumber(operandValue1);
			double operandNum2 = normalizeNumber(operandValue2);
			// The bounds may come in either order and both ends are inclusive. Source 5 with
			// operands 10 and 1 is true, just as with 1 and 10.
			return ((sourceNum >= operandNum1 && sourceNum <= operandNum2) || (sourceNum <= operandNum1 && sourceNum >= operandNum2));
		} else if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// other case in which the source and operand values are strings
			String sourceStr = normalizeString(sourceValue);
			// Strings have no empty check, so null throws IllegalArgumentException. compareTo
			// works by UTF-16 code units, so "10" sorts before "9".
			String operandStr1 = normalizeString(operandValue1);
			String operandStr2 = normalizeString(operandValue2);
			return ((sourceStr.compareTo(operandStr1) >= 0 && sourceStr
					.compareTo(operandStr2) <= 0) || (sourceStr
					.compareTo(operandStr1) <= 0 && sourceStr
					.compareTo(operandStr2) >= 0));
		} else if (RuleConditionType.sTYPE_DATETIME.contains(mSourceType)) {
			// A blank source or bound makes the condition false instead of a parse error.
			if (areInvalidDateTimes(sourceValue, operandValue1, operandValue2)) {
				return false;
			}
			String format = null;
			if ("date".equals(mSourceType)) { //$NON-NLS-1$
				format = DATE_FORMAT;
			} else if ("time".equals(mSourceType)) { //$NON-NLS-1$
				format = TIME_FORMAT;
			} else if (("timestamp".equals(mSourceType))) { //$NON-NLS-1$
				format = DATE_TIME_FORMAT;
			}
			// A datetime type other than these three leaves format null and falls through to the
			// exception.
			if (null != format) {
				int comp1 = compareDates(sourceValue, operandValue1, format);
				int comp2 = compareDates(sourceValue, operandValue2, format);
				return (comp1 <= 0 && comp2 >= 0)
						|| (comp2 <= 0 && comp1 >= 0);
			}
		}
		throw new ServicesPlatformException();
	}
}
