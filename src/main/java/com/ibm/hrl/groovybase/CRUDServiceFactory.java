package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IBusinessObjectHandlerTemplate;
import com.ibm.form.nitro.service.data.IBusinessObjectQueryGenerator;
import com.ibm.form.nitro.service.data.ICRUDService;
import com.ibm.form.nitro.service.data.IDataCRUDFactory;
import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.freedom.service.data.BusinessObjectSqlGenerator;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.Map;

/**
 * The CRUD service factory that creates a CRUD service instance.
 */
public class CRUDServiceFactory implements IDataCRUDFactory {
    
    /**
     * Creates an instance of the CRUD service
     * 
     * @param pIsManaged - indicates whether the module is deployed in managed or non managed environment.
     * @return an instance of ICRUDService 
     * @see com.ibm.form.nitro.service.data.ICRUDService
     */
    @Override
    public ICRUDService createCRUDService(final boolean pIsManaged) {
    	// Each call returns a new service that has no connection factory yet.
    	return new CRUDService(pIsManaged);
    }

	/**
	 * Creates an instance of IBusinessObjectHandler
	 * 
	 * @param pTemplate - The BusinessObjectHandler template
	 * @param pAppVersion - The business object version
	 * @param pConnectionFactory - JDBC connection factory
	 * @param pEventHandler - callbacks to handle runtime events that occurred during web request handling
	 * @param pRootModel - is used for building a model
	 * @return an instance of IBusinessObjectHandler
	 * @see com.ibm.form.nitro.service.data.IBusinessObjectHandler
	 */
    @Override
	public IBusinessObjectHandler createBusinessObjectHandler(final IBusinessObjectHandlerTemplate pTemplate, final int pAppVersion, final IFreedomConnectionFactory pConnectionFactory, final IDataEventHandler pEventHandler, final IRootModel pRootModel) {
    	// Each call builds a new handler from the template, including its inner helper handlers.
    	// The event handler is given only to this top-level handler.
    	return new BusinessObjectHandler(pTemplate, pAppVersion, pConnectionFactory, pEventHandler, pRootModel);
	}

	/**
	 * Creates an instance of IBusinessObjectQueryGenerator
	 * 
	 * @param pBO - The business object
	 * @param pContext - The context
	 * @param pAppVersion - The Business object version
	 * @param pWhereClause - The where clause
	 * @param pOrderClause - the order by
	 * @return an instance of IBusinessObjectQueryGenerator 
	 * @see com.ibm.form.nitro.service.data.IBusinessObjectQueryGenerator
	 */
    @Override
	public IBusinessObjectQueryGenerator createBusinessObjectQueryGenerator(final Map<String, Object> pBO, final ISelectContext pContext, final int pAppVersion, final IWhereClause pWhereClause, String pOrderClause) {
    	// Each call returns a new generator bound to the given business object, context, version,
    	// where clause and order clause. Nothing is cached between calls.
    	return new BusinessObjectSqlGenerator(pBO, pContext, pAppVersion, pWhereClause, pOrderClause);
	}

}
