/*
 * Implements the two-argument getApplicationHandler of IApplicationHandlerLocator for subclasses.
 * It delegates to their four-argument overload with a row filter that permits every operation and
 * with no HTTP helper.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;

import java.util.Map;

/**
 * Class used by Nitro Services to get an ApplicationHandler.
 */
public abstract class BaseApplicationHandlerLocator implements IApplicationHandlerLocator {

    @Override
    public IApplicationHandler getApplicationHandler(String pOrganizationId, String pAppIndicator)
            throws FreedomException {

    	/* Passing a row filter that filters nothing, and null for pHttpHelper
        * since no request information is available here.*/
        
        IRowLevelFilter filter = new IRowLevelFilter() {
	
			// Every isFiltered method returns false, so no create, read, update or delete is
			// filtered out; the user setters ignore their input and both getters return null.
			@Override
			public boolean isFilteredUpdate(Data pConnection,String pFormUID,String pAppUID, Map<String, Object> pBuisinessObject,
					Map<String, Object> pPrevBuisinessObject) {
				return false;
			}
			
			@Override
			public boolean isFilteredRead(Data pConnection, String pFormUID, String pAppUID,
					Map<String, Object> pBuisinessObject) {
				return false;
			}
			
			@Override
			public boolean isFilteredDelete(Data pConnection, String pFormUID, String pAppUID,
					Map<String, Object> pBuisinessObject) {
				return false;
			}
			
			@Override
			public boolean isFilteredCreate(Data pConnection, String pFormUID, String pAppUID,
					Map<String, Object> pBuisinessObject) {
				return false;
			}
			
			@Override
			public void setUser(String pUser) {
				
			}
			
			@Override
			public void setIUser(IUser pUser) {
				
			}
			
			@Override
			public IUser getIUser(){
				return null;
			}
			
			public String getUser(){
				return null;
			}
		};
        // The cast picks the overload whose fourth parameter is an IHttpHelper, passing null, so
        // the subclass must accept a missing helper.
        return this.getApplicationHandler(pOrganizationId, pAppIndicator, filter, (IHttpHelper)null);
    }
}
