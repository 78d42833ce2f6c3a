/*
 * Holds one transition of a service state as read from the service XML. The caller supplies the
 * condition through setCondition. parse reads the target and matches each named action against the
 * service's own action list, keeping the matched objects in document order. toString(int) renders
 * the condition, an arrow and the target, then one further-indented line per action, so it can be
 * nested under the owning state's dump.
 */
package com.ibm.freedom.service.application.parser.service;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A transition out of a service state: the condition (the name of the state action), the target
 * state uid and the service actions it runs.
 */
public class ServiceTransition {

    private static Log sLog = LogFactory.getLog(ServiceTransition.class);

    private final ServiceState mState;

    private String mCondition;

    private String mTarget;

    private final ArrayList<ServiceAction> mActions = new ArrayList<ServiceAction>();

    public ServiceTransition(ServiceState pState) {
        mState = pState;
    }

    public void setCondition(String pCondition) {
        mCondition = pCondition;
    }

    /**
     * Reads the target and the actions/action names of a transition or branch node. An empty
     * target, or an action name that the service does not have, is fatal.
     *
     * @param pNode the transition or branch node
     * @param pActions the actions of the service
     * @param pFileName file name
     * @return result
     */
    boolean parse(Node pNode, List<ServiceAction> pActions, String pFileName) {
        mTarget = Utils.getAttributeValue("target", pNode);
        // An empty target fails at once, and the action loop below is then skipped, because it
        // runs only while result is true.
        boolean result = 0 != mTarget.length();
        NodeList actionNodes = Utils.getDescendentNodes("actions/action", pNode);
        // The loop stops at the first unknown action name, so actions after it are never added. A
        // null node list leaves the transition with no actions but still succeeds.
        for (int i = 0; result && null != actionNodes && i < actionNodes.getLength(); i++) {
            String name = Utils.getAttributeValue("name", actionNodes.item(i));
            ServiceAction found = null;
            // The scan has no break, so if two service actions share a name, the last one in the
            // list is the one kept.
            for (ServiceAction action : pActions) {
                if (action.getName().equals(name)) {
                    found = action;
                }
            }
            result = null != found;
            if (result) {
                mActions.add(found);
            }
        }
        // One fatal message covers both causes, an empty target and an unknown action. It names
        // the file and the element kind but not which check failed.
        if (!result && sLog.isFatalEnabled()) {
            String[] logParms = { pFileName, "transition" };
            sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
        }
        return result;
    }

    public String toString(int pPadding) {
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        StringBuffer buf = new StringBuffer(200);
        buf.append(padding).append(mCondition).append(" -> ").append(mTarget).append("\n");
        for (ServiceAction action : mActions) {
            buf.append(padding).append("    ").append(action.getName()).append("\n");
        }
        return buf.toString();
    }
}
