/*
 * Assembles the variable map for a print template from the business object, the current HTTP
 * helper and the request kept in thread-local storage. The compiler and endpoint services are
 * injected through setters, and both must be set before getPrintBindings runs. For map business
 * objects it also resolves locales against the application's supported locales and merges in the
 * localized template variables.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.endpoints.AbstractContentEntryPoint;
import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.hrl.groovybase.ApplicationHandlerBase;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ApplicationPrintService {

	/**
	 * Holds the most recently constructed instance and stays null until a constructor runs.
	 */
	private static ApplicationPrintService sInstance = null;

	private ApplicationCompilerService mCompilerService;

	private EndpointService mEndpointService;

	public ApplicationPrintService() {
		sInstance = this;
	}

	public static ApplicationPrintService getInstance() {
		return sInstance;
	}

	public void setCompilerService(ApplicationCompilerService pCompilerService) {
		this.mCompilerService = pCompilerService;
	}

	public void setEndpointService(EndpointService pEndpointService) {
		this.mEndpointService = pEndpointService;
	}

	/**
	 * create the default variables for the print template: bo, httpHelper,
	 * now, visiblityCalc (when given), tzID (when given), the localized
	 * template variables (when the bo is a map), contextRoot, endpoint and
	 * isSecure.
	 * 
	 * @param pBo the business object to print
	 * @param pCalculator the visibility calculator, may be null
	 * @param pHelper the helper of the current http request
	 * @return the map of the variables
	 */
	public Map<String, Object> getPrintBindings(Object pBo,
			ApplicationHandlerBase.VisibleCalculator pCalculator, IHttpHelper pHelper) {

		Map<String, Object> varMap = new HashMap<String, Object>();

		varMap.put("bo", pBo);
        varMap.put("httpHelper", pHelper);
        varMap.put("now", new Date());
        
        if (pCalculator != null) {
            varMap.put("visiblityCalc", pCalculator);
        }
        
		// A missing or blank tzID leaves the key absent rather than mapped to an empty value.
		String timeZoneID = pHelper.getParameter("tzID");
        if (StringUtils.isNotBlank(timeZoneID)) {
            varMap.put("tzID", timeZoneID);
        }
        
        if (pBo instanceof Map) {
        	String headerLocale = pHelper.getHeader("Accept-Language");
            // Without an Accept-Language header, both this builder and the requested list passed
            // below are null.
            LocalePriorityList.Builder requestedLocaleBuilder = (null == headerLocale) ? null : LocalePriorityList.add(headerLocale); 
            String orgId = pHelper.getIUser().getOrg().getOrgId();
            Map<String, Object> applicationMap = (Map<String, Object>) pBo;
            String applicationId = (String) applicationMap.get("applicationUID");
            IRunningApplication runningApp = pHelper.getIUser().getUsableApplication(applicationId);
            int version = runningApp.getAppVersion();
            String subdomain  = AbstractContentEntryPoint.calculateEnvironment();
            String resourceUrl = subdomain + "/viewdata/index.html";
            // Supported locales are computed from the user's org, the application's running
            // version and the current environment, against that environment's viewdata index page.
            LocalePriorityList svrLocales = ApplicationIDUtils.getValidApplicationLocales(orgId, applicationId, version, subdomain, resourceUrl);
            // The nl parameter, the header's priority list and the supported locales yield a
            // locale array, whose first two entries are handed to the print template locale
            // support.
            ULocale[] Locales = LocaleUtils.calculateLocale(pHelper.getParameter("nl"), (null == requestedLocaleBuilder) ? null : requestedLocaleBuilder.build(true),
                    svrLocales);
            PrintTmplLocaleSupport localeSupport = new PrintTmplLocaleSupport();
            Map<String, Object> localizedBindingMap = localeSupport.getTemplateVariables(Locales[0], Locales[1]).getVariables();
            // The putAll call overwrites earlier keys of the same name, such as bo or now, with
            // the localized values.
            varMap.putAll(localizedBindingMap);
        }
		
		// This depends on the request stored for the current thread, so it only works on the
		// thread serving that request.
		Request request = ThreadLocalStorage.getThreadLocal("request",
				com.ibm.form.platform.service.dispatcher.Request.class);
		// add context root
		varMap.put("contextRoot", request.getContextPath());
        // add the service endpoints
        URI uri = UriBuilder.fromUri(request.getFrontURL()).path(request.getPathInfo()).build((Object[]) null);
        varMap.put("endpoint", mEndpointService.getEndpointMap(uri, null));
        varMap.put("isSecure", mCompilerService.getSecureJS());

		return varMap;
	}

}
