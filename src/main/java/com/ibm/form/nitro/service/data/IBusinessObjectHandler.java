/*
 * Data logic of one form. createNewInstance builds a handler from an
 * IBusinessObjectHandlerTemplate; the handler exposes its field handlers and inner handlers,
 * sanitizes and validates business objects, and turns them into rows through a Data connection
 * passed into each call. Most CRUD steps come in pairs: a Filtered form that takes an
 * IRowLevelFilter and declares FreedomException, and a plain form without the filter.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the records of one form (or inner table) of an application: its fields, rules,
 * validation, and the create, read, update and delete of its rows.
 */
public interface IBusinessObjectHandler {

    /**
     * Takes the same arguments as IDataCRUDFactory.createBusinessObjectHandler: a template, an
     * application version, a connection factory, an event handler and a root model.
     */
    IBusinessObjectHandler createNewInstance(IBusinessObjectHandlerTemplate pTemplate, int pAppVersion,
                                             IFreedomConnectionFactory pConnectionFactory,
                                             IDataEventHandler pEventHandler, IRootModel pRootModel);

    String getLabel();

    String getDataLabel();

    String getCustomAttr();

    String getTableName();

    String getFormName();

    String getFormFullName();

    String getApplicationUID();

    String getFormUID();

    boolean isRoot();

    boolean isOneItemPerUser();

    boolean isSaveSupportedForStage(String pStageId);

    IRuleEngine getRuleEngine();

    /**
     * Takes rule results and a state string; IDBTypeHandler.validate also takes rule results.
     */
    boolean isFieldVisible(String pField, Map<String, Object> pRuleResults, String pState);

    IDBTypeHandler getFieldHandler(String pField);

    IDBTypeHandler getGeneralFieldHandler();

    Map<String, IDBTypeHandler> getFieldHandlers();

    Set<String> getFieldNames();

    Map<String, IBusinessObjectHandler> getHelpersMap();

    /**
     * Sanitize and validate each take either one object or a collection; only the collection forms
     * take a workflow state string.
     */
    void sanitizeBusinessObject(Map<String, Object> pBusinessObject, IUser pUser)
            throws ValidationException, ServiceException;

    void sanitizeBusinessObjectArray(Collection<Map<String, Object>> pBusinessObjects, IUser pUser, String pWfState)
            throws ValidationException, ServiceException;

    void validateBusinessObject(Map<String, Object> pBusinessObject, IUser pUser)
            throws ValidationException, ServiceException;

    void validateBusinessObjectArray(Collection<Map<String, Object>> pBusinessObjects, IUser pUser, String pWfState)
            throws ValidationException, ServiceException;

    /**
     * Takes the new object, the old one and a flow state to check, and returns a String. The plain
     * insert takes only the new object and declares no checked exception.
     */
    String insertFiltered(Data pConnection, Map<String, Object> pBusinessObject, Map<String, Object> pOldBusinessObject,
                          IRowLevelFilter pFilter, UpdateOptions pUpdateOptions, String pFlowStateToCheck)
            throws FreedomException;

    String insert(Data pConnection, Map<String, Object> pBo, UpdateOptions pUpdateOptions);

    void insertCompleted(Map<String, Object> pBusinessObject);

    boolean updateFiltered(Data pConnection, Map<String, Object> pBusinessObject, String pRecordUID, IUser pDraftUser,
                           IRowLevelFilter pFilter, UpdateOptions pUpdateOptions, String pFlowStateToCheck)
            throws FreedomException;

    boolean update(Data pConnection, Map<String, Object> pBo, String pRecordUID, IUser pDraftUser);

    void updateCompleted(Map<String, Object> pBusinessObject);

    /**
     * Returns nothing, so the results reach the caller only through pContext.
     */
    void selectAllFiltered(Data pConnection, ISelectContext pContext, String pDbType) throws FreedomException;

    void selectAll(Data pConnection, ISelectContext pContext, String pDbType) throws FreedomException;

    Map<String, Object> selectFiltered(Data pConnection, IRowLevelFilter pFilter, Collection<FiltersTuple> pConstraints)
            throws FreedomException;

    /**
     * pShallow is the same flag that getRs2BusinessObjectGenerator takes.
     */
    Map<String, Object> select(Data pConnection, Collection<FiltersTuple> pConstraints, boolean pShallow)
            throws FreedomException;

    Map<String, Object> selectIdByUid(Data pConnection, String pUid) throws FreedomException;

    /**
     * This method and the next declare plain Exception, unlike the other reads here.
     */
    Map<String, String> getMetaDataFieldsFor(Data pConnection, String pKey) throws Exception;

    Map<String, String> getMetaDataFieldsForUid(Data pConnection, String pUid) throws Exception;

    void deleteFiltered(Data pConnection, IRowLevelFilter pFilter, Collection<FiltersTuple> pConstraints)
            throws FreedomException;

    /**
     * Unlike deleteFiltered, takes no filter and declares no checked exception.
     */
    void delete(Data pConnection, Collection<FiltersTuple> pConstraints);

    String getStageId(Data pConnection, Collection<FiltersTuple> pConstraints);

    boolean userHasRecord(Data pConnection, IUser pUser, boolean pIgnoreDrafts) throws FreedomException;

    IXml2BusinessObjectParser getXml2BusinessObjectParser();

    IBO2XmlGenerator getBusinessObject2XmlGenerator();

    IBO2XmlGenerator getBusinessObject2XmlGenerator(List<String> pColumns, List<String> pMetaColumns);

    IBO2ExcelGenerator getBusinessObject2ExcelGenerator();

    IBO2HtmlGenerator getBusinessObject2HtmlGenerator(IBusinessObjectHandler pBusinessObjectHandler);

    IBOGenerator getRs2BusinessObjectGenerator(boolean pShallow, boolean pLimited, List<String> pColumns,
                                               List<String> pMetaColumns);

    /**
     * Has the same signature as IDBTypeHandler.getAttachmentIds.
     */
    Map<String, String> getAttachmentIds(Map<String, Object> pBusinessObject);

    void updateAttachmentId(Map<String, Object> pBusinessObject, String pOldId, String pNewId, String pNewUid);

    void updateAttachmentFileNames(Map<String, Object> pBusinessObject);
}
