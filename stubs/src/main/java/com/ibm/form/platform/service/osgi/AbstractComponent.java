/*
 * Stand-in for the outside platform's OSGi component base class (not served by any registry):
 * keeps the component's BundleContext and runs start() when Declarative Services activates the
 * component and stop() when it deactivates it.
 */
package com.ibm.form.platform.service.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public abstract class AbstractComponent
{
	private volatile BundleContext mBundleContext;

	protected void activate(ComponentContext pContext)
	{
		setBundleContext(pContext.getBundleContext());
		start();
	}

	protected void deactivate(ComponentContext pContext)
	{
		stop();
		mBundleContext = null;
	}

	public void setBundleContext(BundleContext pBundleContext)
	{
		mBundleContext = pBundleContext;
	}

	public BundleContext getBundleContext()
	{
		return mBundleContext;
	}

	protected void start()
	{
	}

	protected void stop()
	{
	}
}
