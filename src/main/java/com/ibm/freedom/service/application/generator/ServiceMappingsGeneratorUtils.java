/*
 * Generates JavaScript source and writes it line by line to a PrintWriter to describe the services
 * an application uses. emitServiceMappings writes statements that run inside an enclosing
 * JavaScript scope: an array of client service names, then two lookup objects keyed by service
 * name and by uid. Each entry in those objects is a FreedomService built around a generated
 * delegate. emitFreedomServiceDelegates writes one dojo.declare per client or server mapping to
 * define that delegate class, and its inbound and outbound map methods return literals built
 * recursively by buildServiceMappings. Both emitters build the class name
 * freedomapplication.widget.<name>Delegate from getName, so each reference matches a declared
 * class.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.services.IServiceCredentialsConfiguration;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.freedom.service.application.parser.Mapping;
import com.ibm.freedom.service.application.parser.ServiceMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ServiceMappingsGeneratorUtils
{
	public static void emitServiceMappings(List<ServiceMapping> pServiceMappings, PrintWriter pOut)
	{
		// A null list is treated as empty, so the output still declares an empty _serviceNames
		// array and two empty maps.
		if (pServiceMappings == null)
			pServiceMappings = new ArrayList<ServiceMapping>();
		
		{
			String comma = "";
			String servicesAr = "[";

			// Only mappings whose execution context is exactly "client" are listed. The comma
			// starts empty and becomes "," after the first entry, so client services A and B give
			// ['A','B'] with no trailing comma.
			for (ServiceMapping serviceMapping : pServiceMappings)
				if (serviceMapping.getExecutionContext().equals("client"))
				{
					servicesAr += comma + "'" + WebEncoding.escapeJavaScriptString(WebEncoding.noop(serviceMapping.getName())) + "'";
					comma = ",";
				}

			servicesAr += ']';
			
			pOut.println("        this._serviceNames = " + servicesAr + ";");
		}
		
		pOut.println("        this._serviceUidToServiceMap = {};");
		pOut.println("        this._serviceNameToServiceMap = {};");

		// This uses the same "client" filter as the name array, so every listed name also gets an
		// entry in both maps.
		for (ServiceMapping serviceMapping : pServiceMappings)
			if (serviceMapping.getExecutionContext().equals("client"))
			{
				// The name is used unescaped as a JavaScript variable and inside the delegate
				// class name. mappingKey is the escaped form, used only inside quoted string keys.
				String mappingVariable = WebEncoding.noop(serviceMapping.getName());
				String mappingKey = WebEncoding.escapeJavaScriptString(mappingVariable);
				String uidKey = WebEncoding.escapeJavaScriptString(String.valueOf(serviceMapping.getUid()));
				
				// The block-input flag is concatenated in as the fourth constructor argument, and
				// useAnonymousServiceCalls is read from the generated scope's this.
				pOut.println("        var " + mappingVariable + " = new freedom.widget.solution.form.FreedomService(this, new freedomapplication.widget." + mappingVariable + "Delegate(), this.useAnonymousServiceCalls, " + serviceMapping.getBlockInput() + ");");
				pOut.println("        this._serviceNameToServiceMap[\"" + mappingKey + "\"] = " + mappingVariable + ";");
				pOut.println("        this._serviceUidToServiceMap[\"" + uidKey + "\"] = " + mappingVariable + ";");
			}
	}
	
	public static void emitFreedomServiceDelegates(List<ServiceMapping> pServiceMappings, PrintWriter pOut)
	throws ServiceException
	{
		// Unlike emitServiceMappings, a null list here writes nothing at all.
		if (pServiceMappings == null)
			return;
		
		// Both client and server mappings get a delegate class, but only client mappings get a
		// service instance in emitServiceMappings.
		for (ServiceMapping serviceMapping : pServiceMappings)
			if (serviceMapping.getExecutionContext().equals("client") || serviceMapping.getExecutionContext().equals("server"))
			{
				// Both map literals are built before the declaration starts and are spliced into
				// getInboundMap and getOutboundMap.
				String inboundMapAr = ServiceMappingsGeneratorUtils.buildServiceMappings(serviceMapping.getInboundMappings()); 
				String outboundMapAr = ServiceMappingsGeneratorUtils.buildServiceMappings(serviceMapping.getOutboundMappings()); 

				pOut.println("    dojo.declare(");
				pOut.println("        'freedomapplication.widget." + WebEncoding.escapeJavaScriptString(WebEncoding.noop(serviceMapping.getName())) + "Delegate',");
				pOut.println("        [freedom.widget.solution.form.IFreedomServiceDelegate],");
				pOut.println("        {");
				pOut.println("            getServiceId: function()");
				pOut.println("            {");
				pOut.println("                return \"" + WebEncoding.escapeJavaScriptString(String.valueOf(serviceMapping.getServiceId())) + "\";");
				pOut.println("            },");
				pOut.println("            getServiceConfigurationName: function()");
				pOut.println("            {");
				pOut.println("                return \"" + WebEncoding.escapeJavaScriptString(WebEncoding.noop(serviceMapping.getName())) + "\";");
				pOut.println("            },");
				pOut.println("            getServiceConfigurationLabel: function()");
				pOut.println("            {");
				// The label gets basic HTML escaping and then JavaScript string escaping, while
				// the name only passes through WebEncoding.noop before JavaScript escaping.
				pOut.println("                return \"" + WebEncoding.escapeJavaScriptString(WebEncoding.escapeHtmlBasic(serviceMapping.getLabel())) + "\";");
				pOut.println("            },");

				pOut.println("            getMetadata: function()");
				pOut.println("            {");
				// The body is either a basic-credentials lookup or a plain return null.
				emitDelegateGetMetadataBody(serviceMapping, pOut);
				pOut.println("            },");

				pOut.println("            getInboundMap: function()");
				pOut.println("            {");
				pOut.println("                return " + inboundMapAr + ";");
				pOut.println("            },");
				pOut.println("            getOutboundMap: function()");
				pOut.println("            {");
				pOut.println("                return " + outboundMapAr + ";");
				pOut.println("            }");
				pOut.println("        });");
			}
	}
	
	/**
	 * Recursively turns each Mapping into an object literal holding a source entry, then a target
	 * entry, plus a nested parameters array when children exist. For example, source "service:id"
	 * and target "x" with no children give [{parameter:"id",reference:"x"}]. An empty list gives
	 * [].
	 */
	private static String buildServiceMappings(List<Mapping> pMappings)
	{
		String comma = "";
		String mapping = "[";
		
		for (Mapping m : pMappings)
		{
			mapping += comma + "{";
			mapping += buildServiceMappingParameterOrReference(m.getSource());
			mapping += ',' + buildServiceMappingParameterOrReference(m.getTarget());
			
			// A null child list leaves out the parameters key, while an empty child list yields
			// parameters:[].
			if (m.getChildMappings() != null)
				mapping += ",parameters:" + buildServiceMappings(m.getChildMappings());
			
			mapping += "}";
			comma = ",";
		}
		
		mapping += "]";
		
		return mapping;
	}
	
	private static void emitDelegateGetMetadataBody(ServiceMapping pServiceMapping, PrintWriter pOut)
	throws ServiceException
	{
		IServiceDescription serviceDescription = pServiceMapping.getServiceDescription();
		// A missing description or a missing credentials configuration both lead to the
		// null-returning body.
		IServiceCredentialsConfiguration credentialsConfiguration = serviceDescription == null ? null : serviceDescription.getServiceCredentialsConfiguration();
		
		// Only provider id "basic" produces credential code; every other provider gets return
		// null.
		if (credentialsConfiguration != null && credentialsConfiguration.getProviderId().equals("basic"))
			emitDelegateGetMetadataBodyForBasicCredentialsProvider(credentialsConfiguration, pOut);
		else
			pOut.println("                return null;");
	}

	private static String buildServiceMappingParameterOrReference(String reference)
	{
		String result = "";

		// indexOf equal to 0 means the reference starts with the prefix, which is stripped. So
		// "service:zip" becomes parameter:"zip", while "xservice:zip" stays whole as a reference.
		if (reference.indexOf("service:") == 0)
			result = "parameter:\"" + WebEncoding.escapeJavaScriptString(WebEncoding.noop(reference.substring("service:".length()))) + "\"";
		else
			result = "reference:\"" + WebEncoding.escapeJavaScriptString(WebEncoding.noop(reference)) + "\"";

		return result;
	}

	/**
	 * The generated code reads FREEDOM['basicCredentialsStorage'] when it is called and indexes it
	 * by realm. It returns null if the storage or the realm entry is absent, and otherwise returns
	 * an object with username and password.
	 */
	private static void emitDelegateGetMetadataBodyForBasicCredentialsProvider(IServiceCredentialsConfiguration pCredentialsConfiguration, PrintWriter pOut)
	{
		// First we need to find the realm.
		
		String realm = pCredentialsConfiguration.getProperty("realm");
		
		// A missing realm property becomes an empty string, so the generated lookup still has a
		// string key.
		if (realm == null)
			realm = "";

		pOut.println("                var credentials = FREEDOM['basicCredentialsStorage'];");
		pOut.println("                if (!credentials)");
		pOut.println("                    return null;");
		pOut.println("                var info = credentials[\"" + WebEncoding.escapeJavaScriptString(realm) + "\"];");
		pOut.println("                if (!info)");
		pOut.println("                    return null;");
		pOut.println("                var metadata = {");
		pOut.println("                    username: info['username'],");
		pOut.println("                    password: info['password']");
		pOut.println("                };");
		pOut.println("                return metadata;");
	}
}
