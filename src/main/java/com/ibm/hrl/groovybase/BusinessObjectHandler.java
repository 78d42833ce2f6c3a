/*
 * Builds a business-object handler from a template. The constructor passes the connection factory
 * and the template's identifiers (application UID, UID, table name, form name) to the base class.
 * It then copies the template's labels, field handlers, stage settings and rule engine into
 * inherited fields. Finally it builds one helper handler for each inner template. Helpers come
 * from createNewInstance, which runs this same constructor, so nested inner templates are expanded
 * recursively.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IBusinessObjectHandlerTemplate;
import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.hrl.groovybase.types.FormFieldHandler;

import java.util.Map;

/**
 * The class that handles CRUD operations for the business object.</br>
 */

public class BusinessObjectHandler extends BusinessObjectHandlerBase {
	public BusinessObjectHandler(IBusinessObjectHandlerTemplate pTemplate,int pAppVersion,
								 IFreedomConnectionFactory pConnectionFactory,IDataEventHandler pEventHandler,IRootModel pRootModel){
	    super (pConnectionFactory, pTemplate.getApplicationUID(), pTemplate.getUID(), pTemplate.getTableName(), pTemplate.getFormName(), false);
	    mLabel = pTemplate.getLabel();
	    mDataLabel = pTemplate.getDataLabel();
	    mCustomAttr = pTemplate.getCustomAttr();
	    // The cast requires the template's form field handler to be a FormFieldHandler; any other
	    // type fails here with a ClassCastException.
	    mGeneralFieldHandler = (FormFieldHandler) pTemplate.getFormFieldHandler();
	    mSaveSupportedStageIds = pTemplate.getSaveSupportedStages();
	    mFieldHandlers = pTemplate.getFieldHandlers();
	    mStageVisiblity = pTemplate.getStageVisibility();
	    mRuleEngine = pTemplate.getRuleEngine();
	    mEventHandler = pEventHandler;
	    mRootModel = pRootModel;
	    mAppVersion = pAppVersion;
	    
	    // Create helper object handlers
	    final Map<String, IBusinessObjectHandlerTemplate> innerTemplates = pTemplate.getInnerHandlerTemplates();
	    for (final Map.Entry<String, IBusinessObjectHandlerTemplate> entry : innerTemplates.entrySet()) {
	    	final String name = entry.getKey();
	    	final IBusinessObjectHandlerTemplate innerBoTemplate = entry.getValue();
	    	// Each helper gets the same app version, connection factory and root model, but a null
	    	// event handler instead of pEventHandler.
	    	final IBusinessObjectHandler innerBoHandler = createNewInstance(innerBoTemplate, pAppVersion, pConnectionFactory, null, pRootModel);
	    	
	    	// Share processing options
	    	innerBoHandler.getRuleEngine().setProcessingOptions(mRuleEngine.getProcessingOptions());
	    	// Helpers are stored under the key the template map used, so callers look them up by
	    	// the inner template's name.
	    	mHelpersMap.put(name, innerBoHandler);
    	}
	}
	
    /* (non-Javadoc)
     * @see com.ibm.form.nitro.service.data.IBusinessObjectHandler#createNewInstance(com.ibm.form.nitro.service.data.IBusinessObjectHandlerTemplate, int, com.ibm.freedom.service.data.connection.IFreedomConnectionFactory, com.ibm.form.nitro.service.data.IDataEventHandler, com.ibm.form.nitro.service.model.IRootModel)
     */
    @Override
    public BusinessObjectHandler createNewInstance(final IBusinessObjectHandlerTemplate pTemplate, final int pAppVersion, final IFreedomConnectionFactory pConnectionFactory, final IDataEventHandler pEventHandler, final IRootModel pRootModel) {
    	// Returns the concrete type; the constructor relies on this method to recurse into inner
    	// templates.
    	return new BusinessObjectHandler(pTemplate, pAppVersion, pConnectionFactory, pEventHandler, pRootModel);
    }


}
