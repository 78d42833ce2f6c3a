/*
 * Runs SQL built elsewhere. Every statement method takes a Data connection, the query text, the
 * values for it and the form handler, so the caller chooses which connection each call uses, such
 * as one from getSqlConnection.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Runs the create, read, update and delete statements of the form handlers.
 */
public interface ICRUDService {

    void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory);

    Data getSqlConnection();

    String getDbType();

    /**
     * Returns an int, while executeInsert returns a String.
     */
    int executeUpdate(Data pConnection, String pQuery, Collection<? extends Object> pValues, Map<String, Object> pBo,
                      Collection<FiltersTuple> pConstraints, IBusinessObjectHandler pBoHandler);

    String executeInsert(Data pConnection, String pQuery, Collection<? extends Object> pValues, Map<String, Object> pBo,
                         IBusinessObjectHandler pBoHandler);

    void delete(Data pConnection, String pQuery, Collection<? extends Object> pValues,
                Collection<FiltersTuple> pConstraints, IBusinessObjectHandler pBoHandler);

    Map<String, Object> select(Data pConnection, String pQuery, Collection<? extends Object> pValues,
                               IBOGenerator pBOGenerator, Collection<FiltersTuple> pConstraints,
                               IBusinessObjectHandler pBoHandler) throws FreedomException;

    /**
     * pFrom and pTo give the row range, as fromRow and toRow do in
     * IBusinessObjectQueryGenerator.getSelectSql. The method returns nothing, so the rows reach
     * the caller through pSelectContext.
     */
    void selectAll(Data pConnection, String pQuery, Collection<? extends Object> pValues, int pFrom, int pTo,
                   ISelectContext pSelectContext, Collection<FiltersTuple> pConstraints,
                   IBusinessObjectHandler pBoHandler) throws FreedomException;

    /**
     * pResultName names the count column, matching the name passed to getSelectCountSql.
     */
    int selectCount(Data pConnection, String pCountQuery, String pResultName, Collection<? extends Object> pValues,
                    Collection<FiltersTuple> pConstraints, IBusinessObjectHandler pBoHandler,
                    ISelectContext pContext) throws FreedomException;
}
