/*
 * Turns the formula service mappings of one named form into JavaScript and JSON. Both entry points
 * look up the form's uid by type name and throw ServicesPlatformException if none matches. They
 * then keep only the service mappings with that form uid and execution context "formula".
 * generateFormulas wraps code from the formula service in one function per service id.
 * generateJSON builds an object keyed by mapping name that describes each mapping and its outbound
 * and inbound parameter trees.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.services.IFormulaService;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.MappingTriggerType;
import com.ibm.form.nitro.source.application.MappingType;
import com.ibm.form.nitro.source.application.ServiceMappingType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormulaJSONGenerator
{
	private static final String sTRIGGER = "trigger";
	private static final String sUID = "uid";
	private static final String PARAMETERS = "parameters";
	private static final String PARAMETER = "parameter";
	private static final String REFERENCE = "reference";
	private static final String INBOUND = "inbound";
	private static final String OUTBOUND = "outbound";
	private static final String SERVICE_ID = "serviceId";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String sCONTEXT_FORMULA = "formula";
	/**
	 * Marks a mapping end as a formula parameter; it is stripped before the parameter name is
	 * written.
	 */
	private static final String FORMULA_PARAM = "formula-param:";
	
	public static String generateFormulas(
			ApplicationType pApplication, 
			String pComponentName, 
			IFormulaService formulaService)
	{
		StringBuffer sb = new StringBuffer();
		// The HashSet drops duplicate service ids, but its iteration order is unspecified, so the
		// order of functions can vary.
		Set<String> formulas=getListOfUsedFormulas(pApplication, pComponentName);
		sb.append("{\n\t");
		boolean first=true;
		for (String formulaId:formulas)
		{
			// The separator precedes every entry except the first, so there is no trailing comma;
			// with no formulas the result is the braces around a newline and tab.
			if (first==false) sb.append("\t,");
			first=false;
			sb.append("\"").append(formulaId).append("\":");
			sb.append("function(inputMap, meta)\n\t{");
			// The code returned by the formula service is spliced in verbatim as the function
			// body.
			sb.append(formulaService.getCode(formulaId));
			sb.append("\n\t}\n");
		}
		sb.append("}");
		return sb.toString();
	}
	
	private static Set<String> getListOfUsedFormulas(ApplicationType pApplication, String pComponentName)
	{
		Set<String> results=new HashSet<String>();
		String formUID = null;
		for (TypeType type:pApplication.getTypes().getType())
		{
			// The first type whose name matches wins; later types with the same name are ignored.
			if (pComponentName.equals(type.getName()))
			{
				formUID = type.getUid();
				break;
			}
		}
		if (formUID == null)
		{
			throw new ServicesPlatformException(Messages.FormulaJSONGenerator_CLFNI0020E_CouldNotFindForm, new Object[]{pComponentName});
		}
		for (ServiceMappingType type : pApplication.getServiceMappings().getServiceMapping()) {
			if (formUID.equals(type.getFormUid()) && sCONTEXT_FORMULA.equals(type.getExecutionContext()))
			{
				results.add(type.getServiceId());
			}
		}
		return results;
	}

	public static String generateJSON(ApplicationType pApplication, String pComponentName) {
		try
		{
			// An instance exists only because the generate overloads are instance methods; they
			// keep no fields.
			FormulaJSONGenerator generator = new FormulaJSONGenerator();
			JSONValueBuilder builder = new JSONValueBuilder();
			builder.beginObject();
			generator.generate(builder,pApplication, pComponentName);
			builder.endObject();
			StringWriter stringWriter = new StringWriter(); // return this
			JSONWriter writer = new JSONWriter(stringWriter);
			writer.writeJSON(builder.getValue().getRootNode());
			String returnValue = stringWriter.toString();
			writer.close();
			return returnValue;
		} catch (SajException ex) {
			// Both checked failures are rethrown wrapped in ServicesPlatformException.
			throw new ServicesPlatformException(ex);
		} catch (IOException ex) {
			throw new ServicesPlatformException(ex);
		}
	} 

	/**
	 * Repeats the form lookup and filter of getListOfUsedFormulas, but writes every matching
	 * mapping instead of collecting distinct service ids.
	 */
	private void generate(JSONValueBuilder pBuilder, ApplicationType pApplication, String pComponentName) throws SajException
	{
		String formUID = null;
		for (TypeType type:pApplication.getTypes().getType())
		{
			if (pComponentName.equals(type.getName()))
			{
				formUID = type.getUid();
				break;
			}
		}
		if (formUID == null)
		{
			throw new ServicesPlatformException(Messages.FormulaJSONGenerator_CLFNI0020E_CouldNotFindForm, new Object[]{pComponentName});
		}
		for (ServiceMappingType type : pApplication.getServiceMappings().getServiceMapping()) {
			if (formUID.equals(type.getFormUid()) && sCONTEXT_FORMULA.equals(type.getExecutionContext()))
			{
				generate(pBuilder, type);
			}
		}
		
	}
	
	private void generate(JSONValueBuilder pBuilder, ServiceMappingType type) throws SajException
	{
		pBuilder.beginProperty(type.getName());
		pBuilder.beginObject();
		pBuilder.beginProperty(LABEL).value(type.getLabel()).endProperty();
		pBuilder.beginProperty(NAME).value(type.getName()).endProperty();
		pBuilder.beginProperty(SERVICE_ID).value(type.getServiceId()).endProperty();
		pBuilder.beginProperty(sUID).value(type.getUid()).endProperty();
		// trigger is written only for AUTO; for any other trigger value the property is absent.
		if (MappingTriggerType.AUTO == type.getTrigger())
		{
			pBuilder.beginProperty(sTRIGGER).value(MappingTriggerType.AUTO.value()).endProperty();
		}
		pBuilder.beginProperty(OUTBOUND);
		pBuilder.beginArray();
		// One recursive writer handles both lists; the flag tells it which end of each mapping is
		// the formula side.
		generate(pBuilder, type.getOutbound().getMapping(), true);
		pBuilder.endArray();
		pBuilder.beginProperty(INBOUND);
		pBuilder.beginArray();
		generate(pBuilder, type.getInbound().getMapping(), false);
		pBuilder.endArray();
		pBuilder.endObject();
	}
	private void generate(JSONValueBuilder pBuilder, List<MappingType> pMappings, boolean outbound) throws SajException
	{
		for (MappingType type : pMappings) {
			pBuilder.beginObject();
           	
			// Outbound: the target names the parameter and the source is the reference. Example:
			// target formula-param:rate and source price give {parameter: rate, reference: price}.
			if (outbound) {
				if (type.getTarget().startsWith(FORMULA_PARAM))
				{
					pBuilder.beginProperty(PARAMETER).value(type.getTarget().substring(FORMULA_PARAM.length())).endProperty();
				}
				pBuilder.beginProperty(REFERENCE).value(type.getSource()).endProperty();
			} else {
				// Inbound swaps the roles: the target is the reference and a prefixed source names
				// the parameter.
				pBuilder.beginProperty(REFERENCE).value(type.getTarget()).endProperty();
				if (type.getSource().startsWith(FORMULA_PARAM))
				{
					pBuilder.beginProperty(PARAMETER).value(type.getSource().substring(FORMULA_PARAM.length())).endProperty();
				}
			}

			// Nested mappings recurse with the same direction flag and appear under parameters
			// only when the list is non-null and non-empty.
			if (null != type.getMapping()&& type.getMapping().size()>0)
			{
				pBuilder.beginProperty(PARAMETERS);
				pBuilder.beginArray();
				generate(pBuilder, type.getMapping(),outbound);
				pBuilder.endArray();
			}
			
			pBuilder.endObject();
		}
	}
}
