package com.ibm.form.nitro.runtime.server.conditions;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Decides whether the source holds a value; the rule depends on the source type. No operand is
 * read.
 */
public class ConditionHandlerHasValue extends AbstractConditionHandler {

	/**
	 * Evaluates whether the source object is not empty, or not, and returns
	 * <code>true</code> or <code>false</code>. The operand1 is not used. The
	 * returned value is determined as follows: <br/>
	 * <ol>
	 * <li>For <code>boolean</code> the result is always <code>true</code>.</li>
	 * <li>For <code>name</code> the source map must hold a non-blank
	 * <code>"id"</code> entry.</li>
	 * <li>For <code>attachment</code> the <code>"uid"</code> entry of a source
	 * map, or else the source value itself, must be non-blank.</li>
	 * <li>For the other types the result is <code>true</code> for non-empty
	 * values, and <code>false</code> for empty values (<code>null</code> or a
	 * <code>String</code> whose value is empty "").</li>
	 * </ol>
	 * 
	 * @return <code>true</code> if source contains a meaningful value,
	 *         <code>false</code> if its value is considered empty
	 */
	@Override
	public boolean evaluate(Map<String, Object> pValues) {

		// First obtain the source and operand values
		Object sourceValue = pValues.get(mSource);
		if ("boolean".equals(mSourceType)) { //$NON-NLS-1$
			// A boolean source always has a value, even when the map holds null for it.
			return true;
		} else if ("name".equals(mSourceType)) { //$NON-NLS-1$
			if (isEmpty(sourceValue)) {
				return false;
			}
			// A non-empty source must be a Map, otherwise ClassCastException. Its "id" entry must
			// be a String or null.
			Map<?, ?> nameValue = (Map<?, ?>) sourceValue;
			return StringUtils.isNotBlank((String) nameValue.get("id")); //$NON-NLS-1$
		} else if ("attachment".equals(mSourceType)) { //$NON-NLS-1$
			// An attachment value is either a map holding the uid, or the
			// value itself
			Object value = (sourceValue instanceof Map) ? ((Map<?, ?>) sourceValue)
					.get("uid") : sourceValue;//$NON-NLS-1$
			// toString lets a non-String uid such as a number count. Whitespace-only text counts
			// as empty.
			return (value != null && StringUtils.isNotBlank(value.toString()));
		}
		// Only null and "" are empty; "  " has a value.
		return !isEmpty(sourceValue);
	}
}
