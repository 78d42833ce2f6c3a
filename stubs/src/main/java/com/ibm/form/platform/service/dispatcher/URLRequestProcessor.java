/*
 * Stand-in for the outside platform's request processor service (not served by any registry): the
 * request dispatcher hands each request whose path starts with the prefix to the matching processor
 * with the longest prefix: its action when it has one, then its view, or its error view when either
 * throws.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.platform.service.view.ModelAndView;

public interface URLRequestProcessor
{
	String getPrefix();

	String getURLPrefix();

	boolean isMatchingRequest(Request pRequest);

	boolean isActionAvailable();

	boolean isViewAvailable();

	boolean isErrorAvailable();

	void performAction(Request pRequest);

	ModelAndView performView(Request pRequest);

	ModelAndView performError(Request pRequest, Throwable pEx);
}
