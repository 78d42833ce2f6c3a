/*
 * Holds one role's create, read, update and delete flags, read from the attributes of a single
 * permission XML node. parse fills every field from that node and returns true in every case. The
 * two toString methods render the values as an indented brace block, which StageSecurity nests
 * inside its own output.
 */
package com.ibm.freedom.service.application.parser.security;

import com.ibm.freedom.service.application.parser.Utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class Permission {
    /**
     * Role name.
     */
    private String mRoleId;

    /**
     * The type of permission on the role at this process service event.
     */
    private boolean mCreate;
    private boolean mRead;
    private boolean mUpdate;
    private boolean mDelete;

    public String getRoleId() {
        return mRoleId;
    }
    public boolean isCreate() {
        return mCreate;
    }
    public boolean isRead() {
        return mRead;
    }
    public boolean isUpdate() {
        return mUpdate;
    }
    public boolean isDelete() {
        return mDelete;
    }

    /**
     * Reads the role and the four allow attributes. Boolean.parseBoolean yields true only for the
     * text "true" in any letter case, so a missing or misspelled value becomes false. The XPath,
     * file name and mode arguments are not read here.
     */
    public boolean parse(XPath pXpath, Node pPermissionNode, String pFileName, int pMode) throws XPathExpressionException {

        mRoleId = Utils.getAttributeValue("role", pPermissionNode);
        mCreate = Boolean.parseBoolean(Utils.getAttributeValue("allowCreate", pPermissionNode));
        mRead   = Boolean.parseBoolean(Utils.getAttributeValue("allowRead", pPermissionNode));
        mUpdate = Boolean.parseBoolean(Utils.getAttributeValue("allowUpdate", pPermissionNode));
        mDelete = Boolean.parseBoolean(Utils.getAttributeValue("allowDelete", pPermissionNode));

        return true;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Each line is prefixed with pPadding spaces, and the fields sit four spaces further in. A
     * negative pPadding makes the StringBuffer constructor throw NegativeArraySizeException.
     */
    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        buf.append(padding).append("{").append("\n");
        buf.append(padding).append("    role=\"").append(mRoleId).append("\"\n");
        buf.append(padding).append("    create=\"").append(mCreate).append("\"\n");
        buf.append(padding).append("    read=\"").append(mRead).append("\"\n");
        buf.append(padding).append("    update=\"").append(mUpdate).append("\"\n");
        buf.append(padding).append("    delete=\"").append(mDelete).append("\"\n");
        buf.append(padding).append("}").append("\n");
        return buf.toString();
    }
}
