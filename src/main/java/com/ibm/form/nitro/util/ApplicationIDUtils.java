/*
 * Static helpers that rewrite identifiers inside an ApplicationSource model and read locale and
 * content data through the data store reached via RootModelImpl.sDataStoreFactory. resetFormUidsIn
 * gives every form type a fresh UUID and updates the forms, services, service mappings, default
 * launch UID and design text that refer to it. It then hands the old-to-new UID map to
 * updateTypeUidsInNaaSServiceMappings, which walks each matching mapping tree through
 * updateUidsInNaaSMappingsRecursive. updateApplicationUidsInServiceMappings does a similar rewrite
 * for an application UID, including the XML stored in NaaS service descriptions. All changes are
 * made in place on the model that is passed in.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.datastore.model.IContentMapData;
import com.ibm.form.nitro.datastore.model.IForm;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.MappingType;
import com.ibm.form.nitro.source.application.ServiceDescriptionType;
import com.ibm.form.nitro.source.application.ServiceMappingType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.nitro.util.services.InAppServiceUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationIDUtils {
    private static Log sLog = LogFactory.getLog(ApplicationIDUtils.class);

    /**
     * Return which locales are consistent for an LAM action such as export, import or delete
     * @param pOrgId
     * @param pAppId
     * @param pAppVersion
     * @param pEnv
     * @param pPath
     * @return PriorityList of locales
     */
    public static LocalePriorityList getValidApplicationLocales(String pOrgId, String pAppId, int pAppVersion,
            String pEnv, String pPath) {
        // The factory is a static field, so this method needs no instance and queries whichever
        // data store is set there.
        IContentMapData contentMapData = RootModelImpl.sDataStoreFactory
                .getContentMapData();
        // The environment name is turned into its integer code through RESTEnvironmentEnum,
        // because the content-map query takes an int.
        int env = RESTEnvironmentEnum.fromString(pEnv).getIntValue();
        Iterator<String> foundContentMaps = contentMapData.getLocalesForContentMap(pOrgId, pAppId, pAppVersion, pPath,
                env);
        LocalePriorityList.Builder builder = null;
        // The builder is created lazily because the first locale has to go through the static
        // LocalePriorityList.add; later locales are added to the same builder in the order the
        // store returns them. For example, stored locales en, zzz and fr give the list en, fr.
        while (foundContentMaps.hasNext()) {
            String locale = foundContentMaps.next();
            if ("zzz".equals(locale)) {
                continue;
            }
            if(builder == null)
            {
            	builder = LocalePriorityList.add(ULocale.forLanguageTag(locale));
            } else {
            	builder = builder.add(ULocale.forLanguageTag(locale));
            }
            
        }
        // When no usable locale is found, because the store returned none or only zzz, the result
        // is null rather than an empty list, so callers must check for null.
        return builder == null ? null : builder.build(true);
    }
    
    /**
     * Assigns new UIDs to all form types of the given application and updates every reference to them
     * (default launch UID, forms, services, service mappings, design and NaaS service mappings).
     * 
     * On import the UIDs are only changed if one of them is already used by another deployed or
     * undeployed application.
     *
     */
    public static void resetFormUidsIn(ApplicationSource application, boolean pIsImport) {
        // A null application is left alone and no error is raised.
        if (application == null) {
            return;
        }

        List<TypeType> types = ApplicationModelUtils.getFormTypeTypes(application);

        // On import the UIDs are kept unless at least one form type UID is already known to the
        // store; outside import every UID is replaced without any check.
        if (pIsImport) {
            // Ensure UIDs aren't reused for different applications
            // On import, a two-step check is made, first for a deployed UID and then for undeployed content

            Set<String> existingAppUids = new HashSet<String>();

            for (TypeType tt : types) {

                String oldTypeUid = tt.getUid();
                // Deployed forms are checked first, and the undeployed content search runs only
                // while nothing has been found yet. The loop stops at the first type that matches,
                // so a single clash is enough for every type to be renumbered.
                List<String> existingDeployedAppUids = findAppUidByExistingDeployedFormUid(oldTypeUid);
                existingAppUids.addAll(existingDeployedAppUids);

                if (existingAppUids.size() == 0) {
                    List<String> existingUndeployedAppUids = findAppUidByExistingUndeployedFormUid(oldTypeUid);
                    existingAppUids.addAll(existingUndeployedAppUids);
                }

                if (existingAppUids.size() > 0) {
                    break;
                }
            }

            if (existingAppUids.size() == 0) {
                // No UIDs match any existing apps, so don't change anything
                return;
            }
        }

        List<ServiceMappingType> serMapTypes = application.getServiceMappings().getServiceMapping();
        Iterator<ServiceMappingType> serMapTypeIter = null;

        // This map keeps track of the old Uids -> new Uids; there can be multiple old Uids in a NAAS service mapping that need to be updated.
        Map<String, String> origUidsToCurrentUidsMap = new HashMap<String, String>();

        // Read once before the loop, so each comparison uses the default launch UID the
        // application had on entry, even after setDefaultLaunchUid has changed it.
        String defaultLaunchUid = application.getDefaultLaunchUid();

        for (TypeType tt : types) {

            // Each type gets its own newly generated UUID, and the old UID is kept so that every
            // reference to it can be found and rewritten below.
            String uuid = UuidUtilities.getUuid();
            String oldTypeUid = tt.getUid();
            tt.setUid(uuid);

            if (defaultLaunchUid != null && StringUtils.equals(oldTypeUid, defaultLaunchUid)) {
                application.setDefaultLaunchUid(uuid);
            }
            if (sLog.isDebugEnabled()) {
                String appId = application.getUid();
                String appLabel = application.getLabel();
                String typeName = tt.getName();
                String tokens[] = new String[] {appLabel, appId, typeName, oldTypeUid, uuid};
                sLog.debug(Messages.ApplicationIDUtils_NON_CLF_ResetUidOnType, tokens);
            }

            // Recorded for the NaaS pass at the end, which needs the complete old-to-new map.
            origUidsToCurrentUidsMap.put(oldTypeUid, uuid);

            // The binding that carries the type's name links the type to its form, through the
            // binding's UI element, and to an optional service. The form and the service take the
            // same UUID as the type, and either of them may be missing.
            BindingType bindingType = ApplicationModelUtils.findBindingTypeByName(application, tt.getName(), null, null,
                    true);
            FormType ft = ApplicationModelUtils
                    .findFormTypeByName(application, bindingType.getUiElement(), false);
            if(ft!=null){
                ft.setUid(uuid);
            }
            String serviceName = bindingType.getService();
            if (serviceName != null) {
                ServiceType st = ApplicationModelUtils.findServiceTypeByName(application, serviceName, false);
                if (st != null) {
                    st.setUid(uuid);
                }
            }
            // A fresh iterator is made for each type, because each type needs a full pass over all
            // service mappings to retarget those whose form UID was the old one.
            serMapTypeIter = serMapTypes.iterator();
            while (serMapTypeIter.hasNext()) {
                ServiceMappingType serMapType = serMapTypeIter.next();
                if (oldTypeUid.equals(serMapType.getFormUid())) {
                    serMapType.setFormUid(uuid);
                }
            }
            // The design is handled as plain text, so every occurrence of the old UID anywhere in
            // it becomes the new UUID; a null design is skipped.
            String designJSON = application.getDesign();
            if (designJSON != null) {
                designJSON = designJSON.replaceAll(oldTypeUid, uuid);
                application.setDesign(designJSON);
            }
        }
        // Runs after the loop so that the old and new UID of every type are known, because a
        // single NaaS service ID or mapping can contain several type UIDs.
        updateTypeUidsInNaaSServiceMappings(application, origUidsToCurrentUidsMap);
    }

    /**
     * Rewrites service references from oldAppUid to newAppUid, and only the first branch that
     * matches a given service ID is applied. With oldAppUid A and newAppUid B, A$calc becomes
     * B$calc, nitro:document:A/x becomes nitro:document:B/x, and an in-app service ID has each
     * occurrence of A replaced by B.
     */
    public static void updateApplicationUidsInServiceMappings(ApplicationSource pApplication, String oldAppUid, String newAppUid) {
        String appsAsAServicePrefix = oldAppUid + "$";
        String documentService = "nitro:document:";
        String documentServicePrefix = documentService + oldAppUid;
        
        // Update all service mapping IDs with the new ID
        for (ServiceMappingType serviceType : pApplication.getServiceMappings().getServiceMapping()) {
            // Three different special cases to be addressed here
            // First, if the service is an "Apps as a Service" call
            if (serviceType.getServiceId().startsWith(appsAsAServicePrefix)) {
                serviceType.setServiceId(newAppUid + "$" + serviceType.getServiceId().substring(appsAsAServicePrefix.length()));
            }
            // Second, if the service is a document service (which includes appUid)
            else if (serviceType.getServiceId().startsWith(documentServicePrefix)) {
                serviceType.setServiceId(documentService + newAppUid + serviceType.getServiceId().substring(documentServicePrefix.length()));
            }
            // Third, if the service is a NaaS ("Data Map") service, with XML data
            else if (serviceType.getServiceId().startsWith(InAppServiceUtils.IN_APP_SERVICE_PREFIX)) {
                serviceType.setServiceId(serviceType.getServiceId().replace(oldAppUid, newAppUid));
            }
        }
        
        // Also update the NaaS service descriptions, whose IDs contain the appUid.
        if (pApplication.getServiceDescriptions() != null) {
            for (ServiceDescriptionType serviceDescription : pApplication.getServiceDescriptions().getServiceDescription()) {
                // Only in-app service descriptions carry the app UID; their uid is rewritten with
                // the same literal replacement that is used for the mapping IDs.
                if (serviceDescription.getUid().startsWith(InAppServiceUtils.IN_APP_SERVICE_PREFIX)) {
                    String newUid = serviceDescription.getUid().replace(oldAppUid, newAppUid);
                    serviceDescription.setUid(newUid);
                    
                    // Also update the id inside the XML content
                    
                    String serviceDescriptionXML = serviceDescription.getContent();
                    
                    // But first, the entity-encoded content needs to be "decoded"
                    
                    serviceDescriptionXML = serviceDescriptionXML.replaceAll("&lt;", "<");
                    serviceDescriptionXML = serviceDescriptionXML.replaceAll("&gt;", ">");
                    serviceDescriptionXML = serviceDescriptionXML.replaceAll("&quot;", "\"");
                    // &amp; is decoded last, so that "&amp;lt;" becomes "&lt;" and not "<".
                    serviceDescriptionXML = serviceDescriptionXML.replaceAll("&amp;", "&");
                    
                    // The decoded text is parsed so that the id element can be changed as XML
                    // rather than by text replacement.
                    Document doc = XMLUtils.parseDocument(serviceDescriptionXML);
                    NodeList c = doc.getDocumentElement().getChildNodes();
                    // Only direct children of the root element are searched, and the loop ends at
                    // the first element named id, whether or not that element was changed.
                    for (int i = 0; i < c.getLength(); i++) {
                        Node n = c.item(i);
                        if ("id".equals(n.getNodeName())) {
                            // The id text is set to the whole new uid, not just its app UID part,
                            // so the id element and the description's uid end up equal.
                            if (n.getFirstChild().getNodeValue().startsWith(InAppServiceUtils.IN_APP_SERVICE_PREFIX)) {
                                n.getFirstChild().setNodeValue(newUid);
                                
                                try {
                                    // The document is written back to a UTF-8 string through a
                                    // default identity Transformer; any failure while building or
                                    // running it is rethrown as ServicesPlatformException.
                                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                                    StringWriter sw = new StringWriter();
                                    transformer.transform(new DOMSource(doc), new StreamResult(sw));
                                    String newContentXML = sw.toString();
                                    
                                    // This is not generalized ("&amp;" must be replaced before "&") and would need revisiting
                                    // if we start using encoded chars, etc. with NaaS
                                    
                                    newContentXML = newContentXML.replaceAll("&", "&amp;");
                                    // & was escaped first, so the & in entities added by the later
                                    // lines is not escaped again. For example, < becomes &lt; and
                                    // not &amp;lt;.
                                    newContentXML = newContentXML.replaceAll("\"", "&quot;");
                                    // The result is entity-encoded again, in the reverse order of
                                    // the decoding above, so the content is stored in the same
                                    // encoded form in which it was read.
                                    newContentXML = newContentXML.replaceAll(">", "&gt;");
                                    newContentXML = newContentXML.replaceAll("<", "&lt;");
                                    
                                    serviceDescription.setContent(newContentXML);
                                } catch (Exception ex) {
                                    throw new ServicesPlatformException(ex);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param pApplication
     * @param pOrigUidsToCurrentUidsMap
     */
    public static void updateTypeUidsInNaaSServiceMappings(ApplicationSource pApplication, Map<String, String> pOrigUidsToCurrentUidsMap) {
        // Renames type UIDs inside the app's own service mappings, which are those whose service
        // ID starts with the application UID followed by $. For each old-to-new entry, it replaces
        // the UID in the service ID and in every inbound and outbound mapping tree. With the map
        // t1 to n1 and t2 to n2, the ID app$t1.t2 becomes app$n1.n2 once both entries have been
        // applied.
        List<ServiceMappingType> serviceMappings = pApplication.getServiceMappings().getServiceMapping();
        String appPrefix = pApplication.getUid() + "$";

        for (ServiceMappingType serviceMapping : serviceMappings) {
            String origServiceId = serviceMapping.getServiceId();
            if (origServiceId.startsWith(appPrefix)) {

                String newServiceId = origServiceId;
                for (Map.Entry<String, String> e : pOrigUidsToCurrentUidsMap.entrySet()) {
                    String origUid = e.getKey();
                    String currentUid = e.getValue();
                    newServiceId = newServiceId.replaceAll(origUid, currentUid);

                    // Inbound and outbound mappings are both read for every entry in the map, so
                    // each matching service mapping must have both.
                    for (MappingType mapping : serviceMapping.getInbound().getMapping()) {
                        updateUidsInNaaSMappingsRecursive(mapping, origUid, currentUid);
                    }
                    for (MappingType mapping : serviceMapping.getOutbound().getMapping()) {
                        updateUidsInNaaSMappingsRecursive(mapping, origUid, currentUid);
                    }
                }

                // The ID is set and logged only when at least one replacement actually changed it.
                if (!newServiceId.equals(origServiceId)) {
                    sLog.debug("Changing NaaS serviceId from " + origServiceId + " to " + newServiceId);
                    serviceMapping.setServiceId(newServiceId);
                }
            }
        }
    }

    /**
     * @param pMapping
     * @param pOrigUid
     * @param pCurrentUid
     */
    private static void updateUidsInNaaSMappingsRecursive(MappingType pMapping, String pOrigUid, String pCurrentUid) {
        // Rewrites the source and target of this mapping, then descends depth-first into its child
        // mappings, so one call covers a whole nested tree. A value is set only when the
        // replacement changed it, which also keeps debug logging to real changes.
        String origSource = pMapping.getSource();
        String newSource = origSource.replaceAll(pOrigUid, pCurrentUid);
        if (!newSource.equals(origSource)) {
            sLog.debug("Changing NaaS mapping source from " + origSource + " to " + newSource);
            pMapping.setSource(newSource);
        }
        String origTarget = pMapping.getTarget();
        String newTarget = origTarget.replaceAll(pOrigUid, pCurrentUid);
        if (!newTarget.equals(origTarget)) {
            sLog.debug("Changing NaaS mapping target from " + origTarget + " to " + newTarget);
            pMapping.setTarget(newTarget);
        }

        for (MappingType subMapping : pMapping.getMapping()) {
            updateUidsInNaaSMappingsRecursive(subMapping, pOrigUid, pCurrentUid);
        }
    }

    private static List<String> findAppUidByExistingDeployedFormUid(String pFormUid) {
        // Collects the app ID of every deployed form whose form ID equals pFormUid, one entry per
        // form, so the same app can appear more than once.
        Iterator<IForm> formIt = RootModelImpl.sDataStoreFactory.getFormData().getExistFormsByFormIdWithUR(
                pFormUid);
        int count = 0;
        List<String> appUids = new ArrayList<String>();
        while (formIt.hasNext()) {
            IForm form = formIt.next();
            ++count;
            String appUid = form.getAppId();
            appUids.add(appUid);
        }
        // More than one hit is logged as an error, but all app IDs are still returned; zero hits
        // give an empty list, not null.
        if (count > 1) {
            sLog.error(Messages.ApplicationIDUtils_CLFNI0328E_Mutliple_Deployed_Form_UID, new String[] {pFormUid,
                    appUids.toString() });
        }
        return appUids;
    }

    private static List<String> findAppUidByExistingUndeployedFormUid(String pFormUid) {
        // Undeployed applications are searched by their stored content, using the pattern
        // %uid="<uid>"% built from the form UID.
        Iterator<String> appUidsIter = RootModelImpl.sDataStoreFactory.getApplicationData()
                .getUndeployedApplicationsByContentMatch("%uid=\"" + pFormUid + "\"%");
        int count = 0;
        List<String> appUids = new ArrayList<String>();
        while (appUidsIter.hasNext()) {
            String appUid = appUidsIter.next();
            ++count;
            appUids.add(appUid);
        }
        // As with deployed forms, several matches are logged as an error and all of them are still
        // returned.
        if (count > 1) {
            sLog.error(Messages.ApplicationIDUtils_CLFNI0329E_Mutliple_Undeployed_Form_UID, new String[] {pFormUid,
                    appUids.toString() });
        }
        return appUids;
    }
}
