package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.nitro.runtime.server.RuleConditionType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.icu.util.Calendar;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A condition handler capable of evaluating the <code>equals</code>
 * condition.
 */
public class ConditionHandlerEquals extends AbstractConditionHandler {

	/**
	 * Evaluates whether the source object and the operand1 object are equal,
	 * or not, and returns <code>true</code> or <code>false</code>. Booleans are
	 * compared after {@link #normalizeBoolean(Object)}, numbers after
	 * {@link #normalizeNumber(Object)} (two empty values are equal, one empty
	 * value is not), and strings as they are; for a source with options the
	 * selected values must be the same. Date, time and timestamp values are
	 * compared as dates, while the date operators <code>dayEquals</code>,
	 * <code>monthEquals</code> and <code>yearEquals</code> compare the
	 * respective part of the source date with the operand1 number.
	 * 
	 * @return <code>true</code> if source and operand1 are equal,
	 *         <code>false</code> if they are not
	 * @throws ServicesPlatformException
	 *             if the source type or operator is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// first obtain the source and operand values
		Object sourceValue = pValues.get(mSource);
		Object operandValue = pValues.get(mOperands.getOperand().get(0));
		if ("boolean".equals(mSourceType)) { //$NON-NLS-1$
			// Each side goes through normalizeBoolean, so a null value throws
			// NullPointerException.
			return normalizeBoolean(sourceValue) == normalizeBoolean(operandValue);
		} else if ("number".equals(mSourceType)) { //$NON-NLS-1$
			boolean sourceIsEmpty = isEmpty(sourceValue);
			boolean operandIsEmpty = isEmpty(operandValue);
			// Two empty numbers count as equal; exactly one empty side does not.
			if (sourceIsEmpty && operandIsEmpty) {
				return true;
			}
			if (sourceIsEmpty || operandIsEmpty) {
				return false;
			}
			// Double.equals compares bit patterns: "1" equals "1.0", but "-0" does not equal "0".
			return normalizeNumber(sourceValue).equals(
					normalizeNumber(operandValue));
		} else if ("string".equals(mSourceType)) { //$NON-NLS-1$
			if (mSourceHasOptions) {
				// If the source object comes from a element with options, it is
				// possible that the source contains more than one value
				List<String> compareValues = Arrays.asList(((String) operandValue)
						.split(SELECT_MANY_SEPARATOR));
				String[] sourceValues = ((String) sourceValue)
						.split(SELECT_MANY_SEPARATOR);

				// In a selection many case, only if the selected values are the
				// same, then the condition is met.
				if (compareValues.size() == sourceValues.length) {
					for (String s : sourceValues) {
						if (!compareValues.contains(s)) {
							return false;
						}
					}
					return true;
				}
				return false;
			} else {
				// Exact, case-sensitive comparison. A null source throws NullPointerException.
				return ((String) sourceValue).equals(operandValue);
			}
		} else if (RuleConditionType.sTYPE_DATETIME.contains(mSourceType)) {
			// A special case, if both source and operand are empty strings,
			// then return true as they equal each other.
			if (sourceValue instanceof String && operandValue instanceof String) {
				// This must come before areInvalidDateTimes, which would otherwise report the
				// empty pair as false.
				if (((String) sourceValue).isEmpty()
						&& ((String) operandValue).isEmpty()) {
					return true;
				}
			}

			// Exactly one blank side is never equal.
			if (areInvalidDateTimes(sourceValue, operandValue)) {
				return false;
			}
			if ("date".equals(mSourceType)) { //$NON-NLS-1$
				// For the equals operator, compare the dates as a whole
				if ("equals".equals(mOperator)) { //$NON-NLS-1$
					int comp = compareDates(sourceValue, operandValue,
							DATE_FORMAT);
					return comp == 0;
				} else {
					// For other conditions, retrieve the values they relate to
					int operand = 0;
					if (operandValue instanceof String) {
						try {
							// "05" reads as 5. "5.0" or text is not an int and makes the condition
							// false.
							operand = Integer.parseInt((String) operandValue);
						} catch (NumberFormatException ignore) {
							// Invalid format so cannot be equal
							return false;
						}
					} else if (operandValue instanceof BigDecimal) {
						try {
							// intValueExact rejects a fraction or a value outside the int range,
							// so 5.5 gives false while 5.0 reads as 5.
							operand = ((BigDecimal) operandValue)
									.intValueExact();
						} catch (ArithmeticException ignore) {
							// Invalid format so cannot be equal
							return false;
						}
					}
					// An operator other than these three falls through to the exception at the
					// end.
					if ("dayEquals".equals(mOperator)) { //$NON-NLS-1$
						Date valueDT = null;
						if (sourceValue instanceof Date) {
							valueDT = (Date) sourceValue;
						} else if (sourceValue instanceof String) {
							// getDate returns null for unparsable text, giving false here rather
							// than the exception compareDates would throw.
							valueDT = getDate((String) sourceValue);
						}
						if (null == valueDT) {
							return false;
						}
						// The calendar uses the default time zone, as SimpleDateFormat did when
						// parsing, so the day read back matches the text.
						Calendar calendar = Calendar.getInstance(LocaleUtils
								.getRequestLocale());
						calendar.setTime(valueDT);
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						return day == operand;
					} else if ("monthEquals".equals(mOperator)) { //$NON-NLS-1$
						Date valueDT = null;
						if (sourceValue instanceof Date) {
							valueDT = (Date) sourceValue;
						} else if (sourceValue instanceof String) {
							valueDT = getDate((String) sourceValue);
						}
						if (null == valueDT) {
							return false;
						}
						Calendar calendar = Calendar.getInstance(LocaleUtils
								.getRequestLocale());
						calendar.setTime(valueDT);
						// Calendar.MONTH counts from zero, so January reads 0 + 1 = 1 to match an
						// operand of "1".
						int month = calendar.get(Calendar.MONTH) + 1;
						return month == operand;
					} else if ("yearEquals".equals(mOperator)) { //$NON-NLS-1$
						Date valueDT = null;
						if (sourceValue instanceof Date) {
							valueDT = (Date) sourceValue;
						} else if (sourceValue instanceof String) {
							valueDT = getDate((String) sourceValue);
						}
						if (null == valueDT) {
							return false;
						}
						Calendar calendar = Calendar.getInstance(LocaleUtils
								.getRequestLocale());
						calendar.setTime(valueDT);
						int year = calendar.get(Calendar.YEAR);
						return year == operand;
					}
				}
			} else if ("time".equals(mSourceType)) { //$NON-NLS-1$
				int comp = compareDates(sourceValue, operandValue, TIME_FORMAT);
				return comp == 0;
			} else if ("timestamp".equals(mSourceType)) { //$NON-NLS-1$
				int comp = compareDates(sourceValue, operandValue,
						DATE_TIME_FORMAT);
				return comp == 0;
			}
		}
		// Reached for unsupported source types, and for date operators other than the ones handled
		// above.
		throw new ServicesPlatformException();
	}

	/**
	 * Parses with DATE_FORMAT, non-lenient, and returns null instead of throwing on bad input.
	 */
	Date getDate(String pDate) {

		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
		fmt.setLenient(false);

		try {
			return fmt.parse(pDate);
		} catch (ParseException ignore) {
			// An invalid date was provided, so return null.
			return null;
		}
	}
}
