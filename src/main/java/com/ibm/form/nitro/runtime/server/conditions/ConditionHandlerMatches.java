package com.ibm.form.nitro.runtime.server.conditions;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * A condition handler capable of evaluating the <code>matches</code>
 * condition.
 */
public class ConditionHandlerMatches extends AbstractConditionHandler {

	protected static Log sLog = LogFactory
			.getLog(ConditionHandlerMatches.class);

	/**
	 * Evaluates whether the <code>String</code> source object matches the
	 * <code>String</code> operand1 object, or not, and returns
	 * <code>true</code> or <code>false</code>. The source and the operand1
	 * must contain a <code>String</code> object, all other values result in an
	 * {@link IllegalArgumentException} being thrown. The operand1 value is
	 * considered to represent a regular expression to be found anywhere in
	 * the source value. If a {@link PatternSyntaxException} is thrown, it is
	 * captured with a debug message and <code>false</code> returned.
	 * 
	 * @return <code>true</code> if source matches the operand1 value,
	 *         <code>false</code> if it does not
	 * @throws ServicesPlatformException
	 *             if the source type is not supported
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		if ("string".equals(mSourceType)) { //$NON-NLS-1$
			// First obtain the operand(s) and source values
			String regex = normalizeString(pValues.get(mOperands.getOperand()
					.get(0)));
			// String.matches must cover the whole input, so the ".*" wrapping turns it into a
			// search. "b" then matches "abc".
			regex = ".*" + regex + ".*";//$NON-NLS-1$ //$NON-NLS-2$
			try {
				// A null source or operand throws IllegalArgumentException, which is not a
				// PatternSyntaxException and is not caught.
				String sourceValue = normalizeString(pValues.get(mSource));
				return sourceValue.matches(regex);
			} catch (PatternSyntaxException e) {
				// An invalid pattern such as "(" is logged at debug level and the condition is
				// false.
				sLog.debug(e.getLocalizedMessage(), e);
			}
			return false;
		}
		throw new ServicesPlatformException();
	}
}
