/*
 * Represents one named action of a service and the ordered steps it runs. parse reads the name and
 * builds a ServiceActionStep for each steps/step node. The owning Service passed to the
 * constructor is later used by getCalledServiceMappings to resolve, through the service's
 * application, the service mappings that call-service steps name. toString renders the action with
 * each step's block nested inside.
 */
package com.ibm.freedom.service.application.parser.service;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.ServiceMapping;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceAction {
    
    private static Log sLog = LogFactory.getLog(ServiceAction.class);

    private Service mService;
    /**
     * The action name.
     */
    private String mName;

    /**
     * The service mSteps.
     */
    private final List<ServiceActionStep> mSteps = new ArrayList<ServiceActionStep>();
    
    /**
     * Constructor
     * @param pService parent
     */
    public ServiceAction(Service pService) {
        this.mService = pService;
    }

    public String getName() {
        return mName;
    }

    public List<ServiceActionStep> getSteps() {
        return mSteps;
    }

    /**
     * Parses the action node and its steps.
     *
     * @return result
     * @throws XPathExpressionException
     */
    public boolean parse(XPath pXpath, Node pActionNode, String pFileName) throws XPathExpressionException {
        boolean result = true;
        
        mName = Utils.getAttributeValue("name", pActionNode);

        // Parse the action steps; a name and at least one step are required.
        NodeList stepNodes = Utils.getDescendentNodes("steps/step", pActionNode);
        // mName.length() throws NullPointerException if the name attribute value comes back null,
        // since it is checked before stepNodes. An empty name, or a null or empty step list, logs
        // a fatal parse error with the file name and "action" and fails without building any
        // steps.
        if ((0 == mName.length()) || (null == stepNodes) || (0 == stepNodes.getLength())) {
            if (sLog.isFatalEnabled()) {
                String[] logParms = { pFileName, "action" };
                sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
            }
            result = false;            
        } else {
            // Stops at the first step whose parse fails and returns false; steps parsed before it
            // stay in mSteps.
            for (int i = 0; i < stepNodes.getLength() && result; i++) {
                ServiceActionStep step = new ServiceActionStep();
                result = step.parse(pXpath, stepNodes.item(i), pFileName);
                
                if (result) {
                    mSteps.add(step);
                }
            }            
        }

        return result;
    }
    
    /**
     * Returns a List<ServiceMapping> that contains an entry for every __CallService
     * step in this service action.
     * 
     * @return the called service mappings
     */
    public List<ServiceMapping> getCalledServiceMappings() {
        final List<ServiceMapping> services = new ArrayList<ServiceMapping>();
        
        // ServiceActionStep.parse renames __AssignRoles steps to __CallService, so those steps are
        // collected here too. A step counts only if its name matches and it has a
        // serviceMappingUid parameter. For example, steps [__CallService with a uid, sendMail,
        // __CallService without a uid] give a list holding one mapping.
        for (ServiceActionStep step : mSteps) {
            final ServiceActionStepParameter serviceMappingUidParameter = step.getParameter(ServiceActionStep.PARAMETER_SERVICE_MAPPING_UID);
            if (ServiceActionStep.STEP_CALL_SERVICE.equals(step.getName()) &&
                serviceMappingUidParameter != null) {
                String serviceMappingUid = serviceMappingUidParameter.getValue();
                ServiceMapping mapping = mService.getApplication().getServiceMappingByUid(serviceMappingUid);
                services.add(mapping);
            }
        }

        return services;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        buf.append(padding).append("action name=").append(mName).append("\n");
        buf.append(padding).append("{").append("\n");
        buf.append(padding).append("    steps").append("\n");
        buf.append(padding).append("    {").append("\n");
        
        for (int i = 0; i < mSteps.size(); i++) {
            buf.append(mSteps.get(i).toString(pPadding + 8));
        }
        
        buf.append(padding).append("    }").append("\n");
        buf.append(padding).append("}").append("\n");
        
        return buf.toString();
    }
}
