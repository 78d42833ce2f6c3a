package com.ibm.freedom.service.application.parser.service;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A service state of a service, with its identifiers and transitions.
 */
public class ServiceState {
    
    private static final String ELEMENT_FINAL = "final";
    
    private static Log sLog = LogFactory.getLog(ServiceState.class);
    
    /**
     * The containing service.
     */
    private Service mService;
    
    /**
     * True if this is a final state, if false it's not a final state.
     */
    private boolean mFinal;
    
    /**
     * The state ID. If there is no UID, it is also used as the UID.
     */
    private String mID;
    
    /**
     * A Universal Identifier.
     */
    private String mUID;
        
    /**
     * A collection list of the transitions for that state.
     */
    private final ArrayList<ServiceTransition> mTransitions = new ArrayList<ServiceTransition>();
    
    
    /**
     * Constructor.
     * 
     * @param pService service
     */
    public ServiceState(Service pService) {
        this.mService = pService;
    }
    
    /**
     * @return the service which contains this service transition state
     */
    public Service getService() {
        return mService;
    }
    
    public String getID() {
        return mID;
    }
    
    public String getUID() {
        return mUID;
    }

    public ArrayList<ServiceTransition> getTransitions() {
        return mTransitions;
    }
    
    /**
     * @return true if the state is marked as final
     */
    public boolean isFinal() {
        return mFinal;
    }

    /**
     * @param pStateNode state node
     * @param pFileName file name
     * @return result
     */
    boolean parse(Node pStateNode, String pFileName) {
        boolean result = true;
        
        // Only an element named "final" marks a final state.
        mFinal = pStateNode.getNodeName().equals(ELEMENT_FINAL);
        mID = Utils.getAttributeValue("id", pStateNode);
        mUID = Utils.getAttributeValue("uid", pStateNode);
        
        // A missing or empty id is fatal; it is logged and no transitions are read.
        if ((null == mID) || (0 == mID.length())) {
            if (sLog.isFatalEnabled()) {
                String[] logParms = { pFileName, "SCXML state" };
                sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
            }
            result = false;
        } else {
            // Without a uid, the id is used as the uid, so getUID is set whenever parsing gets
            // past the id check.
            if ((mUID == null) || ((null != mUID) && (0 == mUID.length()))) {
                mUID = mID;
            }

            // Parse the state's transitions; without any, use its state actions instead.
            NodeList transNodes = Utils.getDescendentNodes("transition", pStateNode);
            // stateAction elements are read only when the state has no transition elements. If
            // both are present, the state actions are ignored.
            if ((null == transNodes) || (0 == transNodes.getLength())) {

                // Parse the state's state actions, each via its default branch.
                NodeList stateActionNodes = Utils.getDescendentNodes("stateAction", pStateNode);
                if ((null != stateActionNodes) && (0 != stateActionNodes.getLength())) {
                    for (int i = 0; result && i < stateActionNodes.getLength(); i++) {

                        String name = Utils.getAttributeValue("name", stateActionNodes.item(i));
                        // Each state action becomes a transition whose condition is the action's
                        // name, parsed from the first branch named "defaultBranch". If there is no
                        // such branch, the transition is still added with only its condition set.
                        ServiceTransition trans = new ServiceTransition(this);
                        trans.setCondition(name);
                        NodeList transitionNodes = Utils.getDescendentNodes("branch", stateActionNodes.item(i));
                        Node defaultBranchNode = null;
                        
                        if (null != transitionNodes) {
                            for (int j = 0; j < transitionNodes.getLength(); j++) {
                                // The cast assumes every branch node is an element.
                                Element transitionNode = (Element )transitionNodes.item(j);
                                if (transitionNode.getAttribute("name").equals("defaultBranch")) {
                                    defaultBranchNode = transitionNode;
                                    break;
                                }
                            }
                            mTransitions.add(trans);
                            if (defaultBranchNode != null)
                                result = trans.parse(defaultBranchNode, mService.getActions(), pFileName);
                        }
                    }
                }
            } else {
                for (int i = 0; result && i < transNodes.getLength(); i++) {
                    ServiceTransition trans = new ServiceTransition(this);
                    // The transition is added before it is parsed, so a transition that fails
                    // stays in the list; the loop then stops and false is returned.
                    mTransitions.add(trans);
                    result = trans.parse(transNodes.item(i), mService.getActions(), pFileName);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Transitions are nested four spaces deeper, and a final state's id is followed by " (final)".
     */
    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        
        // The state.
        buf.append(padding).append(mID);
        if (mFinal) {
            buf.append(" (final)");
        }
        buf.append("\n");        
        buf.append(padding).append("{").append("\n");
        
        // Process the state's transitions.
        for (int i = 0; i < mTransitions.size(); i++) {
            ServiceTransition trans = mTransitions.get(i);
            buf.append(trans.toString(pPadding + 4));
        }
        
        buf.append(padding).append("}").append("\n");
        return buf.toString();
    }
    
    @Override
    public String toString() {
        return toString(0);
    }

}
