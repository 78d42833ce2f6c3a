/*
 * Stand-in for the outside platform's empty view (not served by any registry): writes nothing, for
 * processors that wrote the response themselves.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.platform.service.view.View;

public class EmptyView implements View
{
	@Override
	public void render(Request pRequest)
	{
	}
}
