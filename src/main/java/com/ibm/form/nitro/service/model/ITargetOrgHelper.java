package com.ibm.form.nitro.service.model;

import com.ibm.form.platform.service.dispatcher.Request;

/**
 * Finds the organization that a request targets.
 */
public interface ITargetOrgHelper
{
	/** The query parameters that name the target organization's id; the first is the one written. */
	String[] sTARGET_ORG_ID_QUERY_PARAMETER_KEYS = { "targetOrgId" };

	/**
	 * @return the organization the request names, or null when it names none
	 */
	ITargetOrg findTargetOrg(Request pRequest);
}
