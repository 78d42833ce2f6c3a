/*
 * Stand-in for the outside platform's view type (not served by any registry): what a request
 * processor hands back for the request dispatcher to write as the response.
 */
package com.ibm.form.platform.service.view;

import com.ibm.form.platform.service.dispatcher.Request;

import java.io.IOException;

public interface View
{
	void render(Request pRequest) throws IOException;
}
