package com.ibm.hrl.groovybase;

import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.DataCRUDFactoryProvider;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.Map;

/**
 * Application Handler can be used by groovy scripts to call onto builder components or services.
 * It will pre-instantiate all business object handlers used by the current application.
 */
public class ApplicationHandler extends ApplicationHandlerBase 
{

	/**
	 * The template is dereferenced for most base state and its handler map is iterated, so neither
	 * may be null.
	 */
	public ApplicationHandler (
			String pOrgId,
			ApplicationHandlerTemplate pTemplate,
			IFreedomConnectionFactory pConnectionFactory, 
			IRowLevelFilter pRowFilter, 
			IWorkflowController pWorkflowController, 
			Map<String, Object> pContext,
			NitroConfig pConfig,
			IEventEmitter pEventEmitter,
			IRootModel pRootModel,
			boolean pIsSimpleComposer)
	{
		super(pOrgId,
			  pConnectionFactory, 
		 	  pRowFilter, 
		 	  pWorkflowController, 
		 	  pContext,
		 	  pConfig,
		 	  pEventEmitter,
		 	  pTemplate.getUid(),
		 	  pTemplate.getName(),
		 	  pTemplate.getUIDToNameMapping(),
		 	  pTemplate.getUIDToLabelMapping(),
		 	  pRootModel,
		 	  pTemplate.getPrintUIMaps(),
		 	  pTemplate.getDataLabelMaps(),
		 	  pTemplate.getFileMaps(),
		 	  pTemplate.getCustomAttMaps());

		setForceAnonStageList(pTemplate.getForceAnonStageList());
		setFormNames(pTemplate.getFormNames());
		setComposerType(pIsSimpleComposer);
		// A single event handler built on pContext is shared by every business object handler
		// created below.
		IDataEventHandler eventHandler = new EventHandlerBase(pContext);
		Map<String, BusinessObjectHandlerTemplate> handlerMap = pTemplate.getHandlers();
	    for (Map.Entry<String, BusinessObjectHandlerTemplate> entry : handlerMap.entrySet()) 
	    {
	       	String name = entry.getKey();
	       	BusinessObjectHandlerTemplate boTemplate = entry.getValue();
	       	// Each handler comes from the currently provided factory using the template's app
	       	// version, and must be a BusinessObjectHandlerBase or the cast throws
	       	// ClassCastException.
	       	IBusinessObjectHandler boHandler = DataCRUDFactoryProvider.getInstance().getFactory().
	       		createBusinessObjectHandler(boTemplate,pTemplate.getAppVersion(),pConnectionFactory,eventHandler, pRootModel);
	       	((BusinessObjectHandlerBase)boHandler).setConfig(pConfig);
	       	// Handlers are keyed by the names used in the template's handler map.
	       	mHelpersMap.put(name, boHandler);	 
	    }
		
	}
	
}
