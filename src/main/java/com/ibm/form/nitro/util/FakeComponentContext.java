/*
 * Provides an OSGi ComponentContext that returns only a supplied BundleContext and property
 * dictionary, for code needing just those. getBundleContext and getProperties hand back what the
 * constructor received. Every other method throws NotImplementedException.
 */
package com.ibm.form.nitro.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.commons.lang.NotImplementedException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentInstance;

public class FakeComponentContext implements ComponentContext {

    private BundleContext mBundleContext = null;
    /**
     * The one-argument constructor keeps this empty Hashtable. Because it is a Hashtable, null
     * keys and null values are rejected.
     */
    private Dictionary<String, Object> mProps = new Hashtable<String, Object>();

    public FakeComponentContext(BundleContext pBundleContext){
        mBundleContext = pBundleContext;
    }

    public FakeComponentContext(BundleContext pBundleContext, Dictionary<String, Object> pProps){
        mBundleContext = pBundleContext;
        // The caller's dictionary is kept by reference, so later changes by either side show
        // through getProperties; passing null makes getProperties return null.
        mProps = pProps;
    }

    public void disableComponent(String pName) {
        throw new NotImplementedException();
    }

    public void enableComponent(String pName) {
        throw new NotImplementedException();
    }

    @Override
    public BundleContext getBundleContext() {
        return mBundleContext;
    }

    public ComponentInstance getComponentInstance() {
        throw new NotImplementedException();
    }

    @Override
    public Dictionary<String, Object> getProperties() {
        return mProps;
    }

    public ServiceReference<?> getServiceReference() {
        throw new NotImplementedException();
    }

    public Bundle getUsingBundle() {
        throw new NotImplementedException();
    }

    public Object locateService(String pName) {
        throw new NotImplementedException();
    }

    @Override
    public Object locateService(String pName, @SuppressWarnings("rawtypes") ServiceReference pReference) {
        throw new NotImplementedException();
    }

    public Object[] locateServices(String pName) {
        throw new NotImplementedException();
    }


}
