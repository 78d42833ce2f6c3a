/*
 * Gives every caller the same factory: one provider is created when the class loads, it builds one
 * CRUDServiceFactory, and getFactory returns that factory on every call.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.hrl.groovybase.CRUDServiceFactory;

/**
 * Hands out the one factory of the data layer's CRUD services and form handlers.
 */
public class DataCRUDFactoryProvider {

    private static final DataCRUDFactoryProvider sInstance = new DataCRUDFactoryProvider();

    private final IDataCRUDFactory mFactory = new CRUDServiceFactory();

    public static DataCRUDFactoryProvider getInstance() {
        return sInstance;
    }

    public IDataCRUDFactory getFactory() {
        return mFactory;
    }
}
