/*
 * Builds application handlers by handing the request's organization, application name and HTTP
 * helper to the locator that ConfigurationServlet holds in a static field. It also supplies a
 * row-level filter that lets every operation through. The three handlerFor overloads differ only
 * in which row filter they pass and whether they pass a workflow controller. Because the locator
 * is a static field, it must have been set through
 * ConfigurationServlet.setApplicationHandlerLocator before any handlerFor call; otherwise the
 * field is null and the call throws NullPointerException.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;

import java.util.Map;

public class ApplicationHandlerLocatorHelper
{
   /**
    * Returns a new anonymous filter on every call. All four isFiltered checks return false, so no
    * create, read, update or delete is blocked. The filter only stores the user name and IUser it
    * is given. Those two values are independent: setUser does not change what getIUser returns,
    * and setIUser does not change getUser.
    */
   public static IRowLevelFilter getNewNullRowLevelFilter()
   {
      return new IRowLevelFilter()
      {
         String mUser = null;
         IUser mIUser = null;
         
         @Override
         public void setUser(String pUser)
         {
            mUser = pUser;
         }
         
         public String getUser()
         {
            return mUser;
         }

         @Override
         public boolean isFilteredCreate(Data pConnection,
               String pFormUID, String pAppUID,
               Map<String, Object> pBuisinessObject)
         {
            return false;
         }

         @Override
         public boolean isFilteredDelete(Data pConnection,
               String pFormUID, String pAppUID,
               Map<String, Object> pBuisinessObject)
         {
            return false;
         }

         @Override
         public boolean isFilteredRead(Data pConnection,
               String pFormUID, String pAppUID,
               Map<String, Object> pBuisinessObject)
         {
            return false;
         }

         @Override
         public boolean isFilteredUpdate(Data pConnection,
               String pFormUID, String pAppUID,
               Map<String, Object> pBuisinessObject,
               Map<String, Object> pPrevBuisinessObject)
         {
            return false;
         }

         @Override
         public void setIUser(IUser pUser)
         {
            mIUser = pUser;
         }

         @Override
         public IUser getIUser()
         {
            return mIUser;
         }
      };      
   }

   /**
    * Default path: builds a UserLevelRowSecurityFilterBase from the same HTTP helper that is also
    * passed as the request helper, so rows are filtered for the user of this request.
    */
   public static IApplicationHandler handlerFor(String pOrganizationId,
         String pAppName,
         IHttpHelper pHttpHelper
   )
   throws FreedomException
   {
      return ConfigurationServlet.sGroovyApplicationLocator
         .getApplicationHandler(pOrganizationId,
                                pAppName,
                                new UserLevelRowSecurityFilterBase(pHttpHelper),
                                pHttpHelper);

   }

   /**
    * Uses the caller's filter instead of the default. Passing getNewNullRowLevelFilter() here
    * turns off row filtering for the handler.
    */
   public static IApplicationHandler handlerFor(String pOrganizationId,
         String pAppName,
         IHttpHelper pHttpHelper,
         IRowLevelFilter pFilter)
   throws FreedomException
   {
      return ConfigurationServlet.sGroovyApplicationLocator
         .getApplicationHandler(pOrganizationId,
                                pAppName,
                                pFilter,
                                pHttpHelper);
      
   }
   
   /**
    * Same as the filter overload, but also forwards the workflow controller to the locator as its
    * fifth argument.
    */
   public static IApplicationHandler handlerFor(
         String pOrganizationId,
         String pAppName,
         IHttpHelper pHttpHelper,
         IRowLevelFilter pFilter,
         IWorkflowController pController)
   throws FreedomException
   {
      return ConfigurationServlet.sGroovyApplicationLocator
         .getApplicationHandler(pOrganizationId,
                                pAppName,
                                pFilter,
                                pHttpHelper,
                                pController);

   }

   

}
