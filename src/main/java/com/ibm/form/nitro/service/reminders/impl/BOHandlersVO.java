package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;

import java.util.Map;

/**
 * The business object handlers. This is a utility class used to transfer a set
 * of common handlers around as a single object.
 * 
 *
 */
public class BOHandlersVO
{
	/**
	 * The application handler
	 */
	private IApplicationHandler mAppHandler = null;
	/**
	 * The business object handler, this handler is used to access the data
	 * within the business object.
	 */
	private IBusinessObjectHandler mBusinessObjectHandler = null;
	/**
	 * The business object
	 */
	private Map<String, Object> mBusinessObject = null;

	/**
	 * Creates a new BOHandlersVO.
	 * 
	 * @param pAppHandler The application handler
	 * @param pBusinessObjectHandler The business object handler
	 * @param pBusinessObject The business object being handled.
	 */
	public BOHandlersVO(IApplicationHandler pAppHandler, IBusinessObjectHandler pBusinessObjectHandler,
			Map<String, Object> pBusinessObject)
	{
		// No null checks are made. In AbstractReminderTask one is only built with a non-null
		// business object, but the BO handler can be null when the form has no entry in the
		// handler's list.
		mAppHandler = pAppHandler;
		mBusinessObjectHandler = pBusinessObjectHandler;
		mBusinessObject = pBusinessObject;
	}

	/**
	 * @return the mAppHandler
	 */
	public IApplicationHandler getAppHandler()
	{
		return mAppHandler;
	}

	/**
	 * @return the mBusinessObjectHandler
	 */
	public IBusinessObjectHandler getBusinessObjectHandler()
	{
		return mBusinessObjectHandler;
	}

	/**
	 * @return the mBusinessObject
	 */
	public Map<String, Object> getBusinessObject()
	{
		// Returns the held map itself, so keys that callers put into it change the object held
		// here.
		return mBusinessObject;
	}
}
