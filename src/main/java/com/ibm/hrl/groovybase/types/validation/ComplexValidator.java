package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A static class that contains checks performed on complex types.
 */
public class ComplexValidator extends BasicValidation
{

	/** Logger */
	private static Log sLog = LogFactory.getLog(ComplexValidator.class);

	/** A static instance of the class */
	private static final ComplexValidator sInstance = new ComplexValidator();

	/**
	 * Create a validator for complex types.
	 */
	private ComplexValidator()
	{
	}

	/**
	 * Retrieve the static instance of the class.
	 *
	 * @return A complex type validator
	 */
	public static ComplexValidator getInstance()
	{
		return sInstance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isEmpty(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue)
	{
		// The value must be a Map. Null, an empty map, or a map whose values are all null or have
		// an empty string form counts as empty.
		boolean isEmpty = true;
		if (null != pFieldValue)
		{
			// if any value is non-empty, then this complex is not considered empty
			for (Object value : ((Map<String, Object>) pFieldValue).values())
			{
				if (value != null && value.toString().length() > 0)
				{
					return false;
				}
			}
		}
		return isEmpty;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isValid(com.ibm.form.nitro.service.data.IDBTypeHandler,
	 *      java.lang.Object)
	 */
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue)
	{
		boolean returnValue = true;
		// Complex types other than attachments are always valid.
		if (pType instanceof AttachmentHandler)
		{
			// The checks run in the order id, uid, fileName and stop at the first failure.
			returnValue = isValidAttachmentId(pFieldValue);
			if (!returnValue)
				return returnValue;
			returnValue = isValidAttachmentUid(pFieldValue);
			if (!returnValue)
				return returnValue;
			returnValue = isValidAttachmentFilename(pFieldValue);

			if (!returnValue)
				return returnValue;
		}
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#printValidValidationError(com.ibm.form.nitro.service.data.IDBTypeHandler,
	 *      com.ibm.hrl.groovybase.types.BOTypeHelper, java.lang.Object)
	 */
	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue)
			throws ValidationException
	{
		// All three checks are run again here so that every bad element is logged, not just the
		// first. Non-attachment types return without throwing.
		if (pType instanceof AttachmentHandler)
		{
			if (!isValidAttachmentId(pFieldValue))
			{
				String value = getAttachmentField(pFieldValue, "id");
				sLog.info(Messages.ComplexValidator_CLFNI0320E_InvalidAttachmentField, new String[] { value, "id" });
			}
			if (!isValidAttachmentUid(pFieldValue))
			{
				String value = getAttachmentField(pFieldValue, "uid");
				sLog.info(Messages.ComplexValidator_CLFNI0320E_InvalidAttachmentField, new String[] { value, "uid" });
			}
			if (!isValidAttachmentFilename(pFieldValue))
			{
				String value = getAttachmentField(pFieldValue, "fileName");
				// A name longer than 100 characters gets the too-long message. A name of exactly
				// 100 characters also fails isValidAttachmentFilename (>= 100) but is logged with
				// the generic invalid-field message.
				if (value != null && value.length() > 100)
					sLog.info(Messages.CLFNI0066E_Attachment_File_Name_Too_Long,
							new String[] { String.valueOf(100) });
				else
					sLog.info(Messages.ComplexValidator_CLFNI0320E_InvalidAttachmentField, new String[] { value, "fileName" });
			}
			List<String> exceptionData = new ArrayList<String>();
			exceptionData.add(pBoHelper.getLabel());
			exceptionData.add(pBoHelper.getName());
			throw new ValidationException(exceptionData);
		}
	}

	/**
	 * Check if the value of a field of type <code>attachment</code> is valid, in particular that it contains an <code>id</code> element.
	 *
	 * @param pFieldValue
	 *            the value to be checked
	 * @return true if it is valid, false otherwise.
	 */
	protected boolean isValidAttachmentId(Object pFieldValue)
	{
		boolean isValid = true;
		String id = getAttachmentField(pFieldValue, "id");

		// isBlank treats null, "" and whitespace-only ids as missing.
		if (StringUtils.isBlank(id))
		{
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Check if the value of a field of type <code>attachment</code> is valid, in particular that it contains an <code>uid</code> element.
	 *
	 * @param pFieldValue
	 *            the value to be checked
	 * @return true if it is valid, false otherwise.
	 */
	protected boolean isValidAttachmentUid(Object pFieldValue)
	{
		boolean isValid = true;
		String uid = getAttachmentField(pFieldValue, "uid");

		// The uid must be non-blank and exactly 36 characters long; what the characters are is not
		// checked.
		if (StringUtils.isBlank(uid))
		{
			isValid = false;
		}
		else if (uid.length() != 36)
		{
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Check if the value of a field of type <code>attachment</code> is valid, in particular that it contains a valid <code>filename</code> element.
	 *
	 * @param pFieldValue
	 *            the value to be checked
	 * @return true if it is valid, false otherwise.
	 */

	protected boolean isValidAttachmentFilename(Object pFieldValue)
	{
		boolean isValid = true;
		String filename = getAttachmentField(pFieldValue, "fileName");

		// A valid file name has 1 to 99 characters and is not only whitespace; 100 characters is
		// already rejected.
		if (StringUtils.isBlank(filename))
		{
			isValid = false;
		}
		else if (filename.length() >= 100)
		{
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Get the value of an element of a field of type <code>attachment</code>.
	 *
	 * @param pObject
	 *            the map that contains the element
	 * @param pKey
	 *            the name of the element
	 * @return the value of the element
	 */
	protected String getAttachmentField(Object pObject, String pKey)
	{

		// A non-Map value, a missing key or a null entry gives null, which the callers treat as
		// blank. Non-String entries are judged by their toString form.
		if (pObject instanceof Map)
		{
			Object filename = ((Map<String, Object>) pObject).get(pKey);
			if (filename != null)
			{
				return filename.toString();
			}
		}
		return null;
	}

}
