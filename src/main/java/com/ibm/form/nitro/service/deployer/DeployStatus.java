/*
 * Holds three flags for a target application (deployed, sync and started) and maps them to and
 * from the attributes of a deployStatus DOM element. The Node constructor reads the flags from
 * such an element, and updateNode writes the current flags back onto one. Both use the same
 * attribute names, so a value written by updateNode reads back unchanged.
 */
package com.ibm.form.nitro.service.deployer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class used to represent the deployment status of the target application
 */
public class DeployStatus {
    public static final String KEY_DEPLOY_STATUS = "deployStatus";
    public static final String KEY_DEPLOYED = "deployed";
    public static final String KEY_SYNC = "sync";
    public static final String KEY_STARTED = "started";

    private boolean deployed;
    private boolean sync;
    private boolean started;

    public DeployStatus(boolean pDeployed, boolean pSync, boolean pStarted) {
        this.deployed = pDeployed;
        this.sync = pSync;
        this.started = pStarted;
    }

    public DeployStatus() {
        this.deployed = false;
        this.sync = false;
        this.started = false;
    }

    /**
     * Fields start false, so a node of another name or type yields all-false flags. Only the exact
     * lowercase attribute value "true" sets a flag, so "TRUE" reads as false. The node must not be
     * null, since its name is read before any check.
     */
    public DeployStatus(Node pNode) {
        if (KEY_DEPLOY_STATUS.equals(pNode.getNodeName()) && Node.ELEMENT_NODE == pNode.getNodeType()) {
            Element element = (Element) pNode;
            setDeployed("true".equals(element.getAttribute(KEY_DEPLOYED)));
            setSync("true".equals(element.getAttribute(KEY_SYNC)));
            setStarted("true".equals(element.getAttribute(KEY_STARTED)));
        }
    }

    /**
     * A null node, or any node other than a deployStatus element, is left unchanged. Flags are
     * written as "true" or "false", the form the Node constructor parses.
     */
    public void updateNode(Node pNode) {
        if (pNode != null && Node.ELEMENT_NODE == pNode.getNodeType() && KEY_DEPLOY_STATUS.equals(pNode.getNodeName())) {
            Element element = (Element) pNode;
            element.setAttribute(KEY_DEPLOYED, Boolean.toString(this.deployed));
            element.setAttribute(KEY_SYNC, Boolean.toString(this.sync));
            element.setAttribute(KEY_STARTED, Boolean.toString(this.started));
        }
    }

    public boolean isDeployed() {
        return deployed;
    }

    public void setDeployed(boolean pDeployed) {
        this.deployed = pDeployed;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean pSync) {
        this.sync = pSync;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean pStarted) {
        this.started = pStarted;
    }
}
