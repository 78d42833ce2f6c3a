/*
 * Runs one service call for a form. Outbound mappings build the input map by reading form values,
 * the invokee executes, and inbound mappings copy named outputs back under form field names. The
 * first invoke runs a given invokee and returns the copied outputs without touching the business
 * object. The second looks the service up through the service manager, which must be set first,
 * adds the metadata, and writes the outputs into the business object.
 */
package com.ibm.form.nitro.service.services.executor;

import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a service for a form through a service mapping. The form side of a mapping (its source)
 * is "constant:value" for a fixed value, or a field path such as "F_Name", "field:F_Name" or
 * "field:F_Table/F_Column", read from the business object; when the business object has no
 * such field, the processing options are read. The service side (its target) names an input or
 * output, with or without a "service:" prefix.
 */
public class FreedomServiceInvocationService
{

    private static final String sCONSTANT = "constant:";

    private static final String sSERVICE  = "service:";

    /**
     * volatile, so a manager set by one thread is seen by the threads that call invoke.
     */
    private volatile IServiceManager mServiceManager;

    public void setServiceManager(IServiceManager pServiceManager)
    {
        mServiceManager = pServiceManager;
    }

    /**
     * Runs pInvokee on the inputs the outbound mappings read. The answer holds the invokee's
     * outputs, and each inbound mapping's output under its form-side name as well. The business
     * object is not changed.
     */
    public Map<String, Object> invoke(IForm pForm, IServiceInvokee pInvokee, Map<String, Object> pProcessingOptions,
            Map<String, Object> pBusinessObject, ServiceMapping pServiceMapping) throws ServiceException
    {
        Map<String, Object> output = pInvokee.execute(buildInputs(pServiceMapping, pBusinessObject, pProcessingOptions));
        // A copy, so adding the inbound names leaves the invokee's own map untouched.
        Map<String, Object> result = new HashMap<String, Object>(output);
        // The source "field:F_Total" with the target "service:total" puts the output "total" under
        // "F_Total"; an output the service did not give becomes null.
        for (Mapping mapping : pServiceMapping.getInboundMappings())
            result.put(fieldName(mapping.getSource()), output.get(serviceName(mapping.getTarget())));
        return result;
    }

    /**
     * Calls the service pServiceDescriptionId, found for the user's org, and writes its outputs
     * into the business object's fields named by the inbound mappings. Only a service whose
     * description can be run can be called.
     */
    public Map<String, Object> invoke(IForm pForm, String pServiceDescriptionId, Map<String, Object> pBusinessObject,
            Map<String, Object> pMetadata, ServiceMapping pServiceMapping, IUser pUser,
            Map<String, Object> pProcessingOptions) throws ServiceException, ServiceAuthenticationException
    {
        IServiceDescription description = mServiceManager.getServiceDescription(pUser.getOrg(), pUser,
                pServiceDescriptionId);
        // Also catches a null description, since null is an instance of nothing, so an unknown id
        // gets the same error.
        if (!(description instanceof IServiceInvokee))
            throw new ServiceException(new LocalizedString("The service {0} cannot be called."),
                    new Object[] { pServiceDescriptionId });
        Map<String, Object> inputs = buildInputs(pServiceMapping, pBusinessObject, pProcessingOptions);
        // Added after the mapped inputs, so it replaces any mapped input that is also named
        // "_metadata".
        if (pMetadata != null)
            inputs.put("_metadata", pMetadata);
        Map<String, Object> output = ((IServiceInvokee) description).execute(inputs);
        // The key is the whole path text: "field:F_Table/F_Column" sets the key "F_Table/F_Column"
        // at the top level.
        for (Mapping mapping : pServiceMapping.getInboundMappings())
            pBusinessObject.put(fieldName(mapping.getSource()), output.get(serviceName(mapping.getTarget())));
        // The raw outputs, not renamed by the inbound mappings.
        return output;
    }

    private Map<String, Object> buildInputs(ServiceMapping pServiceMapping, Map<String, Object> pBusinessObject,
            Map<String, Object> pProcessingOptions)
    {
        Map<String, Object> inputs = new HashMap<String, Object>();
        // Keyed by service name; when two mappings share a target, the later one's value is kept.
        for (Mapping mapping : pServiceMapping.getOutboundMappings())
            inputs.put(serviceName(mapping.getTarget()), readSource(mapping, pBusinessObject, pProcessingOptions));
        return inputs;
    }

    /**
     * A mapping with children maps each item of the list found at its source into a list of
     * maps, one per item, built by the children.
     */
    private Object readSource(Mapping pMapping, Map<String, Object> pBusinessObject,
            Map<String, Object> pProcessingOptions)
    {
        String source = pMapping.getSource();
        // The rest of the source is returned as text: "constant:42" gives "42".
        if (source.startsWith(sCONSTANT))
            return source.substring(sCONSTANT.length());
        Object value = readPath(pBusinessObject, fieldName(source));
        // Falls back whenever the value is null, whether the field is missing or holds null; the
        // options are looked up with the whole path as a single key.
        if (value == null && pProcessingOptions != null)
            value = pProcessingOptions.get(fieldName(source));
        if (value instanceof List && !pMapping.getChildMappings().isEmpty())
        {
            List<Object> items = new ArrayList<Object>();
            for (Object item : (List<?>) value)
            {
                Map<String, Object> mapped = new HashMap<String, Object>();
                // Items that are not maps are read as empty maps, and children get no options, so
                // their field sources give null unless they are constants.
                for (Mapping child : pMapping.getChildMappings())
                    mapped.put(serviceName(child.getTarget()), readSource(child, asMap(item), null));
                items.add(mapped);
            }
            return items;
        }
        return value;
    }

    private static Object readPath(Map<String, Object> pObject, String pPath)
    {
        Object value = pObject;
        // Each segment goes one map deeper, so "F_A/F_B" reads bo[F_A][F_B]. A list or other value
        // on the way gives null, which is why table columns are reached through child mappings.
        for (String segment : pPath.split("/"))
        {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(segment);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object pItem)
    {
        return pItem instanceof Map ? (Map<String, Object>) pItem : new HashMap<String, Object>();
    }

    /** "field:F_A" and "F_A" both name the field path "F_A". */
    private static String fieldName(String pSource)
    {
        int colon = pSource.indexOf(':');
        // Cuts at the first colon only: "field:a:b" gives "a:b".
        return colon < 0 ? pSource : pSource.substring(colon + 1);
    }

    private static String serviceName(String pTarget)
    {
        // Only the "service:" prefix is removed; any other text is kept whole.
        return pTarget.startsWith(sSERVICE) ? pTarget.substring(sSERVICE.length()) : pTarget;
    }
}
