package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.nitro.runtime.server.IConditionHandler;
import com.ibm.form.nitro.runtime.server.RuleConditionType;
import com.ibm.form.nitro.source.application.ConditionOperandsType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * An abstract implementation holding the condition data (source, source type,
 * operator and operands) and the value normalization helpers shared by the
 * condition handlers.
 */
public abstract class AbstractConditionHandler implements IConditionHandler {

	/**
	 * Patterns for SimpleDateFormat: four-digit year, month and day joined by hyphens; TIME_FORMAT
	 * is 24-hour hours and minutes; DATE_TIME_FORMAT joins date and time with a literal 'T' and
	 * adds seconds.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd";//$NON-NLS-1$
	static final String TIME_FORMAT = "HH:mm";//$NON-NLS-1$
	static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";//$NON-NLS-1$
	/**
	 * Joins the selected values of a multi-select source, so "a__#__b" splits into "a" and "b". It
	 * has no regex metacharacters, so String.split matches it literally.
	 */
	static final String SELECT_MANY_SEPARATOR = "__#__";//$NON-NLS-1$

	/**
	 * Filled by setCondition. Every evaluate and provideDependencies reads them, so setCondition
	 * must run first.
	 */
	String mSource;
	String mSourceType;
	boolean mSourceHasOptions;
	String mOperator;
	ConditionOperandsType mOperands;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCondition(RuleConditionType pRuleConditionType) {

		mSource = pRuleConditionType.getSource();
		mSourceType = pRuleConditionType.getSourceType();
		mSourceHasOptions = pRuleConditionType.sourceHasOptions();
		mOperator = pRuleConditionType.getOperator();
		mOperands = pRuleConditionType.getOperands();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void provideDependencies(Set<String> pDependencies) {

		updateDependency(mSource, pDependencies);
		// Every operand key is a dependency as well as the source key. mOperands must already be
		// set.
		for (String operand : mOperands.getOperand()) {
			updateDependency(operand, pDependencies);
		}
	}

	private void updateDependency(String pKey, Set<String> pDependencies) {

		if (!pDependencies.contains(pKey)) {
			pDependencies.add(pKey);
		}
	}

	/**
	 * Convenience method to extract a boolean value from either a single
	 * {@link String} or {@link Boolean} object, or an array or {@link List},
	 * of which the first element is used; an empty array or list is
	 * <code>false</code>. If the object is an instance of {@link String}, then
	 * it must be exactly <code>"true"</code> for <code>true</code> to be
	 * returned, all other strings will result in <code>false</code> being
	 * returned. Any other object is considered <code>true</code>.
	 * 
	 * @param pValue
	 *            a Boolean, String, array or List object to be considered as
	 *            the boolean value
	 * @return the boolean value of object
	 */
	protected boolean normalizeBoolean(Object pValue) {

		// pValue must not be null, because getClass() throws NullPointerException. Only object
		// arrays pass the cast; a primitive array fails with ClassCastException.
		if (pValue.getClass().isArray()) {
			if (((Object[]) pValue).length == 0) {
				return false;
			}
			pValue = ((Object[]) pValue)[0];
		} else if (pValue instanceof List) {
			if (((List<?>) pValue).size() == 0) {
				return false;
			}
			pValue = ((List<?>) pValue).get(0);
		}
		if (pValue instanceof String) {
			// Only the exact lowercase "true" is true; "TRUE" or "yes" gives false.
			return "true".equals(pValue); //$NON-NLS-1$
		} else if (pValue instanceof Boolean) {
			return (Boolean) pValue;
		}
		// Any other non-null object counts as true, even Integer 0.
		return true;
	}

	/**
	 * Convenience method to determine whether pValue object is considered to
	 * contain no value, true for <code>null</code>, or an {@link String} whose
	 * content is empty (zero length)
	 * 
	 * @param pValue
	 *            an object to determine whether to be considered empty or not
	 * @return <code>true</code> if the object is considered empty,
	 *         <code>false</code> if not
	 */
	protected boolean isEmpty(Object pValue) {

		// Only null and "" are empty; a whitespace-only string such as "  " is not.
		return (null == pValue || "".equals(pValue)); //$NON-NLS-1$ 
	}

	/**
	 * Convenience method to convert a string or {@link Number} object to a
	 * {@link Double} object, a blank string results in zero, a
	 * {@link NumberFormatException} will be thrown if the string cannot be
	 * parsed as a double.
	 * 
	 * @param pValue
	 *            a String or Number object to be converted to a double
	 * @return a Double object representing the object
	 */
	protected Double normalizeNumber(Object pValue) {

		if (pValue instanceof String) {
			// Blank strings, including whitespace only, become 0.0. Unparsable text such as "abc"
			// throws NumberFormatException.
			if (StringUtils.isBlank((String) pValue)) {
				return new Double(0);
			}
			return Double.parseDouble((String) pValue);
		} else if (pValue instanceof Number) {
			return new Double(((Number) pValue).doubleValue());
		} else {
			// null and any type other than String or Number end here.
			throw new IllegalArgumentException("" + pValue);//$NON-NLS-1$
		}
	}

	/**
	 * Convenience method to return a {@link String} object as a string, any
	 * other input object, including <code>null</code>, results in an
	 * {@link IllegalArgumentException}.
	 * 
	 * @param pValue
	 *            a String object
	 * @return the string
	 */
	protected String normalizeString(Object pValue) {

		// null fails the instanceof test and throws IllegalArgumentException.
		if (pValue instanceof String) {
			if (StringUtils.isEmpty((String) pValue)) {
				return ""; //$NON-NLS-1$
			}
			return (String) pValue;
		}
		throw new IllegalArgumentException("" + pValue); //$NON-NLS-1$
	}

	/**
	 * Returns true as soon as any String argument is blank. null and non-String values are not
	 * checked here and are left for normalizeDate to reject.
	 */
	protected boolean areInvalidDateTimes(Object... pValues) {

		for (Object obj : pValues) {
			if (obj instanceof String) {
				String s = (String) obj;
				if (StringUtils.isBlank(s)) {
					// A blank date/time value cannot be evaluated
					return true;
				}
			}
		}
		return false;
	}

	protected Date normalizeDate(Object pValue, String pFormat) {

		// A new formatter is built on every call, since SimpleDateFormat is not thread-safe.
		// Non-lenient parsing rejects an out-of-range month or day instead of rolling it over.
		SimpleDateFormat fmt = new SimpleDateFormat(pFormat);
		fmt.setLenient(false);

		Date dt;
		if (pValue instanceof String) {
			try {
				dt = fmt.parse((String) pValue);
			} catch (ParseException e) {
				// A parse failure throws rather than making the condition false.
				throw new ServicesPlatformException(e);
			}
		} else if (pValue instanceof Date) {
			dt = (Date) pValue;
		} else {
			throw new IllegalArgumentException("" + pValue); //$NON-NLS-1$
		}
		return dt;
	}

	/**
	 * The sign follows Date.compareTo: negative when pValue is earlier than pCompared, zero when
	 * they are equal, positive when later. Both values use the same format.
	 */
	protected int compareDates(Object pValue, Object pCompared, String pFormat) {

		Date minDT = normalizeDate(pCompared, pFormat);
		Date valueDT = normalizeDate(pValue, pFormat);
		return valueDT.compareTo(minDT);
	}
}
