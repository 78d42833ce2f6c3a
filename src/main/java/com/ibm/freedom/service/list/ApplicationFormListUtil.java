/*
 * Appends an XML fragment describing one application to a StringBuffer owned by the caller. The
 * fragment has an application element with label and description, a forms block with one form per
 * service, and a customTypes block for types that no service uses. addApplication is the entry
 * point and calls addForm and addCustomTypes, and both of those write their fields through
 * addFields, so forms and custom types share one field layout. Every label and description goes
 * through TextUtilities.wrapCdata.
 */
package com.ibm.freedom.service.list;

import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.type.TypeAggregation;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeString;
import com.ibm.freedom.util.text.TextUtilities;

import java.util.ArrayList;

public class ApplicationFormListUtil
{
	public static void addApplication(IHttpHelper pHttpHelper, StringBuffer pResult, Application pApplication)
	{
		// The organization id gets a "p" prefix and its dashes become underscores, so organization
		// "a-b" and application "hr" give the path "applications/pa_b/hr/hr-item.html" after the
		// base URL.
		String url = pHttpHelper.getBaseURL() + "applications/p" + pHttpHelper.getOrganizationId().replace('-', '_') + "/" + pApplication.getName() + "/" + pApplication.getName() + "-item.html";
		pResult.append("  <application name=\"" + pApplication.getName() + "\" url=\"" + url + "\">\n");
		pResult.append("    <label>" + TextUtilities.wrapCdata(pApplication.getLabel()) + "</label>\n");
		pResult.append("    <description>" + TextUtilities.wrapCdata(pApplication.getDescription()) + "</description>\n");
		
		// With no services, the forms element is left out entirely rather than written empty.
		if (0 != pApplication.getServices().size())
		{
			// Write out all the defined services as forms.
			pResult.append("    <forms>\n");
			
		    for (Service service: pApplication.getServices()) 
		    {
			    addForm(pHttpHelper, pResult, pApplication, service);
		    }
			
			pResult.append("    </forms>\n");
		}
		
		// Custom types are written after the forms but still inside the application element.
		addCustomTypes(pHttpHelper, pResult, pApplication);
		
		pResult.append("  </application>\n");
	}

	private static void addForm(IHttpHelper pHttpHelper, StringBuffer pResult, Application pApplication, Service pService)
	{
		// Unlike the item page URL, this resource URL uses the organization id unchanged; "a-b",
		// "hr" and service "leave" give "resources/a-b/hr/leave".
		String url = pHttpHelper.getBaseURL() + "resources/" + pHttpHelper.getOrganizationId() + "/" + pApplication.getName() + "/" + pService.getName();
		// Absolute url of the application's item page, opened on this form.
		String viewUrl = pHttpHelper.getBaseURL() + "applications/p" + pHttpHelper.getOrganizationId().replace('-', '_') + "/" + pApplication.getName() + "/" + pApplication.getName() + "-item.html?form=" + pService.getName();
		
		pResult.append("      <form name=\"" + pService.getName() + "\" url=\"" + url + "\" viewUrl=\"" + viewUrl + "\">\n");
		pResult.append("        <label>" + TextUtilities.wrapCdata(pService.getLabel()) + "</label>\n");
		pResult.append("        <description>" + TextUtilities.wrapCdata(pService.getDescription()) + "</description>\n");
		
		// A form's fields are the fields of the type bound to its service.
		addFields(pHttpHelper, pResult, pService.getType().getFields());
		
		pResult.append("      </form>\n");
	}
	
	private static void addFields(IHttpHelper pHttpHelper, StringBuffer pResult, ArrayList<TypeField> pFields)
	{
		// The fields element is written even when the list is empty.
		pResult.append("        <fields>\n");
		
		for (TypeField field: pFields)
		{
			// The type attribute's closing quote is left off, so each optional attribute below
			// starts by closing the previous quote; a string field with format "date" ends up as
			// type="T" format="date">.
			pResult.append("        <field name=\"" + field.getName() + "\" type=\"" + field.getType());
			// The casts depend on isString and isAggregation matching the field's runtime class; a
			// mismatch would throw ClassCastException.
			if (field.isString())
			{
				String format = ((TypeString) field).getFormat();
				// A null or empty format adds no attribute.
				if (null != format && 0 != format.length()) 
				{
					pResult.append("\" format=\"" + format);
				}
			}
			if (field.isAggregation())
			{
				pResult.append("\" customType=\"" + ((TypeAggregation) field).getBoundTypeName());
			}
			// Closes whichever attribute value was written last, then the open tag.
			pResult.append("\">\n");
			pResult.append("          <label>" + TextUtilities.wrapCdata(field.getLabel()) + "</label>\n");
			pResult.append("          <description>" + TextUtilities.wrapCdata(field.getDescription()) + "</description>\n");
			pResult.append("        </field>\n");
		}
		
		pResult.append("        </fields>\n");
	}
	
	private static void addCustomTypes(IHttpHelper pHttpHelper, StringBuffer pResult, Application pApplication)
	{
		// Add the types that are not used by any of the services.
		ArrayList<Type> customTypes = new ArrayList<Type>();
		
		// A type counts as custom only when no service's type is equal to it; this compares every
		// type with every service.
		for (Type type: pApplication.getTypes())
		{
			boolean isCustomType = true;
			
			for (Service service: pApplication.getServices()) 
			{
				if (service.getType().equals(type))
				{
					isCustomType = false;
					break;
				}
			}
			
			if (isCustomType)
			{
				customTypes.add(type);
			}
		}
		
		// With no custom types, the customTypes element is left out.
		if (0 != customTypes.size())
		{
			pResult.append("    <customTypes>\n");
			
			for (Type type: customTypes)
			{
				pResult.append("      <customType name=\"" + type.getName() + "\">\n");
				pResult.append("        <label>" + TextUtilities.wrapCdata(type.getLabel()) + "</label>\n");
				pResult.append("        <description>" + TextUtilities.wrapCdata(type.getDescription()) + "</description>\n");
				
				addFields(pHttpHelper, pResult, type.getFields());
				
				pResult.append("      </customType>\n");
			}
			
			pResult.append("    </customTypes>\n");
		}
	}
}
