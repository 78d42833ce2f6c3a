/*
 * Stand-in for the outside platform's text view (not served by any registry): writes a text of the
 * given content type, in UTF-8.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.platform.service.view.View;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class SimpleTextView implements View
{
	private final String mContentType;
	private final String mText;

	public SimpleTextView(String pContentType, String pText)
	{
		mContentType = pContentType;
		mText = pText;
	}

	@Override
	public void render(Request pRequest) throws IOException
	{
		HttpServletResponse response = (HttpServletResponse) pRequest.getRawResponse();
		response.setContentType(mContentType + "; charset=UTF-8");
		response.getWriter().write(mText);
	}
}
