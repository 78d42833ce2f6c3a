/*
 * Represents one step of a service action: its name, its trigger and its named parameters, read
 * from a step XML node. parse normalises __AssignRoles steps to __CallService, requires a
 * non-empty name, and builds a ServiceActionStepParameter for each parameters/parameter node,
 * keyed by parameter name. ServiceAction later looks up serviceMappingUid through getParameter.
 * getRequiredTransitionState maps the trigger to the text of a TransitionState constant name.
 */
package com.ibm.freedom.service.application.parser.service;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceActionStep {
    
    private static Log sLog = LogFactory.getLog(ServiceActionStep.class);
    
    public final static String STEP_CALL_SERVICE  = "__CallService";
    public final static String STEP_ASSIGN_ROLES  = "__AssignRoles";
    public final static String STEP_SEND_MAIL = "sendMail";
    
    /**
     * Parameter name that ServiceAction reads from call-service steps to find the service mapping
     * to resolve.
     */
    public final static String PARAMETER_SERVICE_MAPPING_UID = "serviceMappingUid";
    
    /**
     * The step name.
     */
    private String mName;

    /**
     * The step trigger, e.g. PRE_STORE, PRE_UPDATE or POST_STORE.
     */
    private String mTrigger;

    /**
     * Maps the parameter names to their ServiceActionStepParameter.
     */
    private final Map<String,ServiceActionStepParameter> mParms = new HashMap<String,ServiceActionStepParameter>();
    
    public String getName() {
        return mName;
    }

    /**
     * Returns the trigger value from XML.
     *
     * @return trigger
     */
    public String getTrigger() {
        return mTrigger;
    }
    
    /**
     * Returns a new list on each call, so callers may change it without touching the map. Its
     * order follows HashMap iteration and need not match the order in the XML.
     */
    public List<ServiceActionStepParameter> getParameters() {
        return new ArrayList<ServiceActionStepParameter>(mParms.values());
    }

    /**
     * Returns the parameter for the name of the parameter requested.
     *
     * @param pName the parameter name
     * @return ServiceActionStepParameter Referenced by the specified name, or null if not found.
     */
    public ServiceActionStepParameter getParameter(String pName) {
        return mParms.get(pName);
    }
    
    /**
     * Package-private and called by ServiceAction.parse. Returns false for an empty name, or at
     * the first parameter that fails to parse, leaving the parameters parsed before it in the map.
     */
    boolean parse(XPath pXpath, Node pStepNode, String pFileName) throws XPathExpressionException {
        boolean result = true;
        
        mName = Utils.getAttributeValue("name", pStepNode);
        mTrigger = Utils.getAttributeValue("trigger", pStepNode);

        // STEP_ASSIGN_ROLES steps are handled as STEP_CALL_SERVICE steps.
        if (mName.equals(STEP_ASSIGN_ROLES)) {
            mName = STEP_CALL_SERVICE;
        }

        if (0 == mName.length()) {
            if (sLog.isFatalEnabled()) {
                String[] logParms = { pFileName, "step" };
                sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
            }
            result = false;
        } else {
            
            // Parse the parameters (optional).
            NodeList parmNodes = Utils.getDescendentNodes("parameters/parameter", pStepNode);
            if ((null != parmNodes) && (0 != parmNodes.getLength())) {
                for (int i = 0; i < parmNodes.getLength() && result; i++) {
                    ServiceActionStepParameter parm = new ServiceActionStepParameter();
                    result = parm.parse(pXpath, parmNodes.item(i), pFileName);
                    if (result) {
                        // Parameters are keyed by name, so a later parameter with the same name
                        // replaces the earlier one.
                        mParms.put(parm.getName(), parm);
                    } else {
                        if (sLog.isFatalEnabled()) {
                            String[] logParms = { pFileName, "parameter" };
                            sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
                        }
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        buf.append(padding).append("step name=").append(mName).append("\n");
        buf.append(padding).append("{").append("\n");
        buf.append(padding).append("    parameters").append("\n");
        buf.append(padding).append("    {").append("\n");
        
        List<ServiceActionStepParameter> allParameters = getParameters();
        for (ServiceActionStepParameter parameter : allParameters) {
            buf.append(parameter.toString(pPadding + 8));
        }
        
        buf.append(padding).append("    }").append("\n");
        buf.append(padding).append("}").append("\n");
        return buf.toString();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String getRequiredTransitionState() {

        // Switching on a null trigger throws NullPointerException, and any text other than the
        // three listed, for example POST_UPDATE, throws IllegalStateException. The result is the
        // constant's name as text, such as "TransitionState.PRE_STORE" for PRE_STORE.
        switch (mTrigger) {
        case "PRE_STORE":
            return "TransitionState.PRE_STORE";
        case "PRE_UPDATE":
            return "TransitionState.PRE_UPDATE";
        case "POST_STORE":
            return "TransitionState.POST_STORE";
        default:
            throw new IllegalStateException();
        }
    }
}
