/*
 * Stand-in for the outside platform's user look-up service (not served by any registry): the request
 * dispatcher asks it for the user of each request, which then stands as the request's principal.
 */
package com.ibm.form.platform.service.dispatcher;

import org.osgi.service.useradmin.User;

public interface UserLookup
{
	User lookupUser(Request pRequest);

	String lookupAuthenticationScheme(Request pRequest);
}
