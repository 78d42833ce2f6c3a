/*
 * Single source of the data layer's parts, reached through DataCRUDFactoryProvider. It makes CRUD
 * services, form handlers built from templates, and query generators fed with a where clause and
 * an order clause.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.Map;

/**
 * Creates the CRUD services, form handlers and query generators of the data layer.
 */
public interface IDataCRUDFactory {

    ICRUDService createCRUDService(boolean pIsManaged);

    IBusinessObjectHandler createBusinessObjectHandler(IBusinessObjectHandlerTemplate pTemplate, int pAppVersion,
                                                       IFreedomConnectionFactory pConnectionFactory,
                                                       IDataEventHandler pEventHandler, IRootModel pRootModel);

    /**
     * The where and order inputs are the types IDBTypeHandler produces: an IWhereClause and an
     * order-by String.
     */
    IBusinessObjectQueryGenerator createBusinessObjectQueryGenerator(Map<String, Object> pBO, ISelectContext pContext,
                                                                     int pAppVersion, IWhereClause pWhereClause,
                                                                     String pOrderClause);
}
