/*
 * Invokes a configured service on behalf of the form in the current request. It reads the access
 * context stored as a helper attribute, finds the logged-in user's running application and the
 * named form, then calls the shared invocation service with the source business object, metadata
 * and mapping. The metadata map is changed in place, and a thread-local caller marker is set
 * before the call.
 */
package com.ibm.freedom.servlet.services;

import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.services.executor.FreedomServiceInvocationService;
import com.ibm.form.nitro.service.services.executor.ServiceMapping;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.servlet.ConfigurationServlet;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.Map;

public class CallServiceStep {
	public static void callService(IHttpHelper pHttpHelper, String pServiceDescriptionId, ServiceMapping serviceMapping, 
	        Map<String, Object> pSourceBusinessObject, Map<String, Object> pMetadata) throws FreedomException, ServiceAuthenticationException {

        // The access context must already be stored on the helper under the IAccessContext class
        // name; if it is missing, ac is null and the next line throws.
        IAccessContext ac = getAccessContext(pHttpHelper);

        // First open the form
        String appId = ac.getAppId();
        String formName = ac.getFormName();
        IUser user = pHttpHelper.getLoggedInUser();
        IRunningApplication application = user.getUsableApplication(appId);        
        // The form the service is invoked for.
        IForm form = application.getFormByName(formName);

        // Uses the static invocation service published by ConfigurationServlet, which must be set
        // before any call.
        FreedomServiceInvocationService invoker = ConfigurationServlet.sFreedomServiceInvocationService;

        try{
        try {
            // The form lookup above happens before this check, so a null service id fails only
            // after the user and form have been resolved.
            if (pServiceDescriptionId == null) {
                throw new ServicesPlatformException(Messages.CallServiceStep_CLFNI0018E_MissingService);
            }

            // Writes into the caller's metadata map, which must therefore be non-null and mutable.
            pMetadata.put("baseURL", pHttpHelper.getBaseURL());

            // Marks the current thread as calling from a stage action; the ON_REQUEST_COMPLETE
            // scope ties the value to completion of the request.
            ThreadLocalStorage.setThreadLocal("nitroServiceCallerInfo", "stage_action", null, new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE});
            
            // The service id "getUserOrGroupByIdentifier__VoltOOTB" is invoked
            // as "getUserOrGroupByIdentifier".
            String serviceId = pServiceDescriptionId;
            if( serviceId.equals("getUserOrGroupByIdentifier__VoltOOTB")){
            	serviceId = "getUserOrGroupByIdentifier";
            }
            
            invoker.invoke(
                    form, 
                    serviceId, 
                    pSourceBusinessObject,
                    pMetadata,
                    serviceMapping,
                    pHttpHelper.getLoggedInUser(), null);
        } catch (ServiceAuthenticationException ex) {
            // Authentication failures are rethrown unchanged so callers can handle them apart from
            // other service errors.
            throw ex;
        } catch (ServiceException ex) {
            // All other service errors are wrapped in a ServicesPlatformException.
            throw new ServicesPlatformException(ex);
        }
        }catch(Throwable e){
            throw e;
        }
	}

    private static IAccessContext getAccessContext(IHttpHelper pHttpHelper) {
        return (IAccessContext)pHttpHelper.getAttribute(IAccessContext.class.getName());
    }
}
