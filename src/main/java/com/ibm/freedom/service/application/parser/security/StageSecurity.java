/*
 * Groups the permissions that apply in one state, named by the state attribute of a stage security
 * node. parse builds a Permission for each permission node under it and keeps each one that
 * parses. toString nests each permission's own block eight spaces deeper inside its own.
 */
package com.ibm.freedom.service.application.parser.security;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StageSecurity {
    /**
     * The state identifier.
     */
    private String mStateId;

    /**
     * A list of permissions for the current state.
     */
    private List<Permission> mPermissions = new ArrayList<Permission>();
    
    public String getStateId() {
        return mStateId;
    }

    public List<Permission> getPermissions() {
        return mPermissions;
    }

    public boolean parse(XPath pXpath, Node pStageSecurityNode, String pFileName, int pMode) throws XPathExpressionException {
        
        mStateId = Utils.getAttributeValue("state", pStageSecurityNode);
        
        NodeList permissionNodes = Utils.getDescendentNodes("permission", pStageSecurityNode);
        
        // Starts true so a node with no permission children still succeeds with an empty list. The
        // loop would stop at the first failed Permission.parse and keep the ones before it. That
        // method as written returns true every time, though, so every permission node is added.
        boolean result = true;
        if (permissionNodes.getLength() > 0) {
            for (int i=0; (i < permissionNodes.getLength() && result); i++) {
                Permission permission = new Permission();
                result = permission.parse(pXpath, permissionNodes.item(i), pFileName, pMode);

                if (result == true) {
                    mPermissions.add(permission);
                }
            }
        }
        
        return result;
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
        buf.append(padding).append("{").append("\n");
        buf.append(padding).append("    stateId=\"").append(mStateId).append("\"\n");
        buf.append(padding).append("    permissions").append("\n");
        buf.append(padding).append("    {").append("\n");
        for (Permission permission : mPermissions) {
            buf.append(permission.toString(pPadding + 8));
        }
        buf.append(padding).append("    }").append("\n");
        buf.append(padding).append("}").append("\n");
        return buf.toString();
    }
}
