/*
 * Holds one immutable string of application content, returned as a database helper result.
 */
package com.ibm.freedom.service.list;

import com.ibm.freedom.service.data.IDbHelperResult;

public class ApplicationContentResult implements IDbHelperResult
{
	
	private final String mContent;

	public ApplicationContentResult(String pContent)
	{
		super();
		mContent = pContent;
	}

    public String getContent() {
        return mContent;
    }
}
