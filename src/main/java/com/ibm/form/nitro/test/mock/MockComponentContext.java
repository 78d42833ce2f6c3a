package com.ibm.form.nitro.test.mock;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.commons.lang.NotImplementedException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentInstance;

public class MockComponentContext implements ComponentContext
{
	/**
	 * Stays null when the properties-only constructor is used, so getBundleContext then returns
	 * null.
	 */
	private BundleContext mBundleContext = null;
	/**
	 * Starts as an empty Hashtable, which the bundle-context-only constructor keeps; the other two
	 * constructors replace it with the dictionary passed in, exactly as given, even if that is
	 * null.
	 */
	private Dictionary<String, Object> mProps = new Hashtable<String, Object>();

	public MockComponentContext(Dictionary<String, Object> pProps)
	{
		mProps = pProps;
	}

	public MockComponentContext(BundleContext pBundleContext)
	{
		mBundleContext = pBundleContext;
	}

	public MockComponentContext(BundleContext pBundleContext, Dictionary<String, Object> pProps)
	{
		mBundleContext = pBundleContext;
		mProps = pProps;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#disableComponent(java.lang.String)
	 */
	public void disableComponent(String pName)
	{
		// Enabling and disabling components is not simulated by this mock.
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#enableComponent(java.lang.String)
	 */
	public void enableComponent(String pName)
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#getBundleContext()
	 */
	@Override
	public BundleContext getBundleContext()
	{
		return mBundleContext;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#getComponentInstance()
	 */
	public ComponentInstance getComponentInstance()
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#getProperties()
	 */
	@Override
	public Dictionary<String, Object> getProperties()
	{
		// Returns the stored dictionary itself, so entries a test adds after construction are also
		// seen by the code under test.
		return mProps;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#getServiceReference()
	 */
	public ServiceReference<?> getServiceReference()
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#getUsingBundle()
	 */
	public Bundle getUsingBundle()
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#locateService(java.lang.String)
	 */
	public Object locateService(String pName)
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#locateService(java.lang.String, org.osgi.framework.ServiceReference)
	 */
	@Override
	public Object locateService(String pName, ServiceReference pReference)
	{
		throw new NotImplementedException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.component.ComponentContext#locateServices(java.lang.String)
	 */
	public Object[] locateServices(String pName)
	{
		throw new NotImplementedException();
	}

}
