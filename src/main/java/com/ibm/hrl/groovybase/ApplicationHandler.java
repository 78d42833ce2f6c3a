/*
 * Builds an application handler from a template: the constructor passes the template's uid, name,
 * mappings and UI maps to the base class. It then creates one business object handler per template
 * entry through the shared data factory and stores each by name. The attachment lookup later reads
 * that map, so it depends on the constructor having registered the requested form name.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.DataCRUDFactoryProvider;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDataEventHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Application Handler can be used by groovy scripts to call onto builder components or services.
 * It will pre-instantiate all business object handlers used by the current application.
 */
public class ApplicationHandler extends ApplicationHandlerBase 
{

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
		// One event handler over the shared context is given to every business object handler
		// created below.
		IDataEventHandler eventHandler = new EventHandlerBase(pContext);
		Map<String, BusinessObjectHandlerTemplate> handlerMap = pTemplate.getHandlers();
	    for (Map.Entry<String, BusinessObjectHandlerTemplate> entry : handlerMap.entrySet()) 
	    {
	       	String name = entry.getKey();
	       	BusinessObjectHandlerTemplate boTemplate = entry.getValue();
	       	// Each handler is cast to BusinessObjectHandlerBase to receive the config, so the
	       	// factory must return that type or a ClassCastException follows.
	       	IBusinessObjectHandler boHandler = DataCRUDFactoryProvider.getInstance().getFactory().
	       		createBusinessObjectHandler(boTemplate,pTemplate.getAppVersion(),pConnectionFactory,eventHandler, pRootModel);
	       	((BusinessObjectHandlerBase)boHandler).setConfig(pConfig);
	       	// Keys are the template's handler names, and getAvailableAttachmentList looks up
	       	// pFormId among them.
	       	mHelpersMap.put(name, boHandler);	 
	    }
		
	}
	
	/**
	 * The attachments in use by the record with uid pRecordId of the form named pFormId, each with
	 * the id, fileName and uid that an upload answers; none for a record that does not exist.
	 */
	@Override
	public List<Map<String, Object>> getAvailableAttachmentList(String pRecordId, String pFormId) throws FreedomException
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The record is loaded first; when it is null the loop below never runs and an empty list
		// is returned.
		Map<String, Object> record = selectAsBusinessObject(pFormId, pRecordId, null);
		// Lists the in-use attachments of the whole application for this org, then filters them in
		// memory by form and record.
		Iterator<IAttachment> attachments =
			RootModelImpl.sDataStoreFactory.getAttachmentData().listReducedInUseAttachmentsByAppId(mOrgId, mApplicationUID);
		while (record != null && attachments.hasNext())
		{
			IAttachment attachment = attachments.next();
			// An attachment matches when its form id equals the handler's form UID and its item id
			// equals the record's "key" value as a string.
			if (mHelpersMap.get(pFormId).getFormUID().equals(attachment.getFormId())
					&& record.get("key").toString().equals(attachment.getItemId()))
			{
				Map<String, Object> file = new HashMap<String, Object>();
				file.put("id", attachment.getId());
				file.put("fileName", attachment.getFileName());
				file.put("uid", attachment.getUuid());
				list.add(file);
			}
		}
		return list;
	}
}
