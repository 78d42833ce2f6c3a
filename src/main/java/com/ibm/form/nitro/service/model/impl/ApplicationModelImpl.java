/*
 * Service entry point for looking up and listing an org's applications. It turns datastore app and
 * running-app records into DataEntryApplicationImpl and RunningApplicationImpl objects bound to
 * the root model container. activate() must run before listAllApplications,
 * listAllRunningApplications and listInvalidRunningApplications, because they use the transformers
 * it builds. setContainer supplies the container those objects receive. Single lookups return null
 * when no record matches. Running-app lookup by id reads through the root model's transaction
 * cache, not the datastore factory.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationData;
import com.ibm.form.nitro.datastore.model.IApplicationSearchData;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.IRunningAppData;
import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationModel;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.util.iterators.NitroIteratorUtils;

import java.util.Iterator;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.iterators.TransformIterator;

/**
 * The ApplicationModelImpl class implement the methods to manage the applications
 */
public class ApplicationModelImpl implements IApplicationModel {

	private IRootModel mContainer;
	/**
	 * Null until activate() runs; shared by every listAllApplications call.
	 */
	private Transformer mApplicationTransformer;
	/**
	 * Serves both the all-running and invalid-running listings.
	 */
	private Transformer mRunningApplicationTransformer;

	/**
	 *  The method that is called for the ModelService to start up the ApplicationModel. 
	 */
	public void activate() {
		mApplicationTransformer = new Transformer() {
			public Object transform(Object pObj) {
				IApp app = (IApp) pObj;
				// mContainer is read when each element is transformed, not when activate() runs,
				// so a container set later is still the one used.
				return new DataEntryApplicationImpl(app, mContainer);
			}
		};
		mRunningApplicationTransformer = new Transformer() {
			public Object transform(Object pObj) {
				IRunningApp app = (IRunningApp) pObj;
				return new RunningApplicationImpl(app, mContainer);
			}
		};
	}

	public IRootModel getContainer() {
		return mContainer;
	}

	/**
	 * The setter method to set the root container interface
	 */
	@Override
	public void setContainer(IRootModel pContainer) {
		this.mContainer = pContainer;
	}

	/**
	 * Gets the data from the IApplicationData interface to retrieve the application objects.
	 */
	public IClosableIterator<IApplication<?>> listAllApplications(IOrg pOrg) {
		IApplicationData appData = RootModelImpl.sDataStoreFactory
				.getApplicationData();
		@SuppressWarnings("unchecked")
		Iterator<IApp> resultIterator = appData.getAllApplications(pOrg
				.getOrgId());
		// Each datastore IApp from the query is handed to the transformer and becomes a
		// DataEntryApplicationImpl.
		return NitroIteratorUtils.transformingIterator(resultIterator,
				mApplicationTransformer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplicationModel#getApplicationById(com.ibm.form.nitro.service.model.IOrg, java.lang.String)
	 */
	@Override
	public IApplication<?> getApplicationById(IOrg pOrg, String pApplicationId) {
		IApp dbApp = RootModelImpl.sDataStoreFactory.getApplicationData()
				.getApplicationById(pOrg.getOrgId(), pApplicationId);
		// A missing record gives null rather than an empty wrapper, so callers must check the
		// result.
		if (dbApp == null)
			return null;
		return new DataEntryApplicationImpl(dbApp, this.mContainer);		
	}

	/**
	 * Same as getApplicationById except that the record comes from the datastore's elevated
	 * lookup.
	 */
	public IApplication<?> getApplicationByIdElevated(IOrg pOrg, String pApplicationId) {
		IApp dbApp = RootModelImpl.sDataStoreFactory.getApplicationData()
				.getApplicationByIdElevated(pOrg.getOrgId(), pApplicationId);
		if (dbApp == null)
			return null;
		return new DataEntryApplicationImpl(dbApp, this.mContainer);		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplicationModel#getRunningApplicationById(java.lang.String, java.lang.String)
	 */
	@Override
	public IRunningApplication getRunningApplicationById(String pOrgId,
			String pApplicationId) {
		
		// Requires the container to be a RootModelImpl; any other IRootModel fails this cast with
		// a ClassCastException.
		IRunningApp runningApp = ((RootModelImpl)this.mContainer).getTransactionCache()
				.getRunningApplicationById(pOrgId, pApplicationId);
		
		if (runningApp == null)
			return null;
		return new RunningApplicationImpl(runningApp, this.mContainer);
	}
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplicationModel#getRunningApplicationById(com.ibm.form.nitro.service.model.IOrg, java.lang.String)
	 */
	@Override
	public IRunningApplication getRunningApplicationById(IOrg pOrg, String pApplicationId){
		// Delegates by org id, so pOrg must be non-null.
		return getRunningApplicationById(pOrg.getOrgId(), pApplicationId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplicationModel#listAllRunningApplications(com.ibm.form.nitro.service.model.IOrg)
	 */
	@Override
	public IClosableIterator<IApplication<?>> listAllRunningApplications(IOrg pOrg) {
		IRunningAppData appData = RootModelImpl.sDataStoreFactory.getRunningAppData();
		@SuppressWarnings("unchecked")
		Iterator<IRunningApp> resultIterator = appData.getAllRunningApps(pOrg.getOrgId());
		return NitroIteratorUtils.transformingIterator(resultIterator, mRunningApplicationTransformer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplicationModel#listInvalidRunningApplications(com.ibm.form.nitro.service.model.IOrg)
	 */
	@Override
	public IClosableIterator<IApplication<?>> listInvalidRunningApplications(IOrg pOrg) {
		IRunningAppData appData = RootModelImpl.sDataStoreFactory.getRunningAppData();
		@SuppressWarnings("unchecked")
		Iterator<IRunningApp> resultIterator = appData.getInvalidRunningApps(pOrg.getOrgId());
		// Which running apps count as invalid is decided by the datastore query; this method only
		// wraps the results.
		return NitroIteratorUtils.transformingIterator(resultIterator, mRunningApplicationTransformer);
	}
	
	public Iterator<IApplication> listAllApplicationsByGroupId(String pOrgId,
			String pGroupId) {
		// The handler is created by the factory and passed straight to the search without being
		// inspected here.
		Object pResultHandler = RootModelImpl.sDataStoreFactory.createApplicationBaseResultSetHandler();
		
		IApplicationSearchData data = RootModelImpl.sDataStoreFactory.getApplicationSearchData();
		@SuppressWarnings("unchecked")
		Iterator<IApp> result = null;
		result = data.getAllApplicationsASC(pOrgId, pGroupId, pResultHandler);
		// Unlike the other list methods, this one returns a plain TransformIterator with a new
		// transformer on each call, so it does not depend on activate().
		return new TransformIterator(result, new Transformer() {
			@SuppressWarnings("unchecked")
			public Object transform(Object pObj) {
				return new DataEntryApplicationImpl((IApp) pObj, mContainer);
			}
		});
	}
}
