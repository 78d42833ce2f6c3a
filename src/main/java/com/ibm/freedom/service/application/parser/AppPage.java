/*
 * Page for an application screen that keeps its owning Application to look up the service mappings
 * registered under this page's uid, and holds an optional bound type; it never allows submission.
 */
package com.ibm.freedom.service.application.parser;

import java.util.List;

public class AppPage extends Page
{
	private Type mBoundType;
	
	// Used to look up the service mappings associated with this app page.
	private Application mApplication;
	
	public AppPage(Application pApplication)
    {
		mApplication = pApplication;
    }

	public List<ServiceMapping> getServiceMappings()
	{
		// mUid is inherited from Page, so the result depends on that uid being set before this
		// call.
		return mApplication.getServiceMappingsByContainerUid(mUid);
	}
	
	@Override
	public boolean getAllowSubmission()
	{
		return false;
	}

	public Type getBoundType()
	{
		return mBoundType;
	}

	public void setBoundType(Type pBoundType)
	{
		mBoundType = pBoundType;
	}
	
}
