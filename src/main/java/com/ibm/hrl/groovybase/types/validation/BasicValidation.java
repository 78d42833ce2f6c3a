package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * An abstract class for all classes responsible to validate business object types.
 */
public abstract class BasicValidation implements IModelPropertyValidation
{
	/** logger variable **/
	private static Log sLog = LogFactory.getLog(BasicValidation.class);

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation#validate(com.ibm.form.nitro.service.data.IDBTypeHandler,
	 *      java.util.Map, java.util.Map, com.ibm.form.nitro.service.data.IBusinessObjectHandler,
	 *      com.ibm.hrl.groovybase.types.BOTypeHelper)
	 */
	@Override
	public void validate(IDBTypeHandler pType, Map<String, Object> pBusinessObject, Map<String, Object> pRuleResults,
			IBusinessObjectHandler pBOHandler, BOTypeHelper pTypeHelper)
			throws ValidationException
	{
		String flowState = (String) pBusinessObject.get("flow_state");
		// A hidden field is never validated, even when it is mandatory. Visibility is only checked
		// when a handler is supplied; flow_state may be absent and then passes as null.
		if (pBOHandler != null && !pBOHandler.isFieldVisible(pType.getAttributeName(), pRuleResults, flowState))
		{
			// field is not visible, no need to validate
			return;
		}
		Object field = pBusinessObject.get(pType.getAttributeName());

		if (isEmpty(pType, field))
		{
			// A field is required if its type is mandatory or if the rule result
			// "<attribute>.required" is exactly Boolean.TRUE. A String "true" does not count.
			if (pType.isMandatory() ||
					Boolean.TRUE.equals(pRuleResults.get(pType.getAttributeName() + "." + "required")))
			{
				// This always throws, so an empty required field never reaches the checks below.
				printEmptyValidationError(pTypeHelper);
			}
		}

		// An empty optional field gets here too. isInputNonEmptyAndInvalid is false for it, so
		// only a rule result of "valid" = false can reject it.
		if (isInputNonEmptyAndInvalid(pType, field, pBusinessObject))
		{
			printValidValidationError(pType, pTypeHelper, field);
		}
		else
		{
			// The rule result is consulted only when the type check passed, so a type error always
			// takes precedence. Only Boolean.FALSE rejects; null or the String "false" do not.
			if (Boolean.FALSE.equals(pRuleResults.get(pType.getAttributeName() + "." + "valid")))
			{
				LocalizedString invalidMessage = null;
				String invalidMessageStr = (String) pRuleResults.get(pType.getAttributeName() + "." + "invalidMessage");
				// A non-empty user-supplied message wins over the generic message, which is built
				// from the field label.
				if (invalidMessageStr != null && !invalidMessageStr.isEmpty())
				{
					invalidMessage = new LocalizedStringDelegator(Messages.BasicValidation_NON_CLF_User_Provided_Message, new Object[] { invalidMessageStr });
				}
				if (invalidMessage == null)
				{
					invalidMessage = new LocalizedStringDelegator(Messages.Groovy_CLFNI0249E_Error_Is_Not_Valid_Label, new Object[] { pTypeHelper.getLabel() });
				}
				printCustomValidationError(pTypeHelper, invalidMessage);
			}
		}
	}

	/**
	 * Test if the field has a non-empty invalid value.
	 *
	 * @param pType
	 *            The type handler to use for type specific validation.
	 * @param field
	 *            The field to validate
	 * @param pBusinessObject
	 *            the BO data
	 * @return <code>true</code>, if the field has a non-empty invalid value, otherwise <code>false</code>.
	 */
	protected boolean isInputNonEmptyAndInvalid(IDBTypeHandler pType, Object field, Map<String, Object> pBusinessObject)
	{
		// Emptiness is tested first, so isValid is never called with a value the type considers
		// empty.
		return ((!isEmpty(pType, field)) && (!isValid(pType, field)));
	}

	/**
	 * Check if a field value is valid according to its business object type.
	 *
	 * @param pType
	 *            the type handler to use for type specific validation.
	 * @param pFieldValue
	 *            the value to be checked
	 * @return true if valid, false otherwise.
	 */
	protected abstract boolean isValid(IDBTypeHandler pType, Object pFieldValue);

	/**
	 * Check if a field is empty.
	 *
	 * @param pType
	 *            the type handler to use for type specific validation.
	 * @param pFieldValue
	 *            the value to be checked
	 * @return true if the field is empty, false otherwise.
	 */
	protected abstract boolean isEmpty(IDBTypeHandler pType, Object pFieldValue);

	/**
	 * Gather information about a non-valid value for inclusion into the emitted validation message.
	 *
	 * @param pType
	 *            the type handler to use for type specific validation.
	 * @param pBoHelper
	 *            the helper for the business object with the problem
	 * @param pFieldValue
	 *            the invalid field's value
	 * @throws ValidationException
	 */
	protected abstract void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper,
			Object pFieldValue)
			throws ValidationException;

	/**
	 * Creates an exception message for an empty value.
	 *
	 * @param pBoHelper
	 *            the helper for the business object with the problem
	 * @throws ValidationException
	 */
	protected void printEmptyValidationError(BOTypeHelper pBoHelper)
			throws ValidationException
	{
		if (sLog.isLoggable(Level.FINE))
		{
			// The message is only formatted when FINE logging is enabled. The exception below is
			// thrown either way.
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0252E_Error_Required_Empty, pBoHelper.getLabel());
			sLog.fine(msg);
		}
		List<String> exceptionData = new ArrayList<String>();
		// The exception data holds the label first, then the name.
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());
		throw new ValidationException(Messages.Groovy_CLFNI0252E_Error_Required_Empty, new Object[] { pBoHelper.getLabel() },
				"ERR_DATA_FIELD_REQUIRED", exceptionData);
	}

	/**
	 * Creates an exception message for using a non-valid value.
	 *
	 * @param pBoHelper
	 *            the helper for the business object with the problem
	 * @param pValidationMessage
	 *            the message for the exception
	 * @throws ValidationException
	 */
	private void printCustomValidationError(BOTypeHelper pBoHelper, LocalizedString pValidationMessage) throws ValidationException
	{
		if (sLog.isLoggable(Level.FINE))
		{
			sLog.fine(pValidationMessage.toStringAsApp());
		}
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		// The message arguments are null because the message already carries its own arguments.
		// The data holds only the label.
		throw new ValidationException(pValidationMessage, null, "ERR_DATA_FIELD_INVALID", exceptionData);
	}
}
