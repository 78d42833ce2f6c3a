/*
 * Models a named role parsed from one role XML node: its name, uid, open and designer flags,
 * whether the service is exposed to it for reading and writing, and lists of internal groups,
 * external groups and external users. parse sets the scalar fields from attributes, then appends
 * the text of each matching group or user element to the lists. The lists are created once with
 * the object and parse only adds to them, so parsing twice into the same instance leaves the first
 * run's names in place with the second run's names appended. toString renders the role as a padded
 * block.
 */
package com.ibm.freedom.service.application.parser.security;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Role {
    /*
     * Define the standard principal types.
     */
    public static final String PRINCIPAL_TYPE_USER    = "user";
    public static final String PRINCIPAL_TYPE_GROUP   = "group";
    public static final String PRINCIPAL_TYPE_OWNER   = "owner";
    public static final String PRINCIPAL_TYPE_IC      = "item-creator";
    public static final String PRINCIPAL_TYPE_INVITED = "invited";
    public static final String PRINCIPAL_TYPE_ANON    = "anonymous";
    public static final String PRINCIPAL_TYPE_ALL_AUTH = "authenticated";
    
    /**
     * Role name.
     */
    private String mName;

    /**
     * Role UID.
     */
    private String mUid;
    
    /**
     * Is the role open?
     */
    private boolean mOpen;
    
    /**
     * Is the current role a Form Designer role?
     */
    private boolean mDesigner;
    
    /**
     * Should this role be allowed to read this service?
     */
    private boolean mExposeServiceRead;

    /**
     * Should this role be allowed to write data to this service?
     */
    private boolean mExposeServiceWrite;
    
    /**
     * External groups allowed onto the service.
     */
    private final List<String> mExternalGroups = new ArrayList<String>();
    
    /**
     * External users allowed onto the service.
     */
    private final List<String> mExternalUsers = new ArrayList<String>();
    
    /**
     * Internal groups allowed onto the service.
     */
    private final List<String> mInternalGroups = new ArrayList<String>();
    
    public String getName() {
        return mName;
    }

    public String getUid() {
        return mUid;
    }
    
    public boolean isOpen() {
        return mOpen;
    }

    public boolean isDesigner() {
        return mDesigner;
    }
        
    /**
     * Is the Service exposed for reading to this role?
     */
    public boolean getExposeServiceRead() {
        return mExposeServiceRead;
    }

    /**
     * Is the Service exposed for writing to this role?
     */
    public boolean getExposeServiceWrite() {
        return mExposeServiceWrite;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes entries changes this
     * role's state; the other two list getters behave the same way.
     */
    public List<String> getExternalGroups() {
        return mExternalGroups;
    }

    public List<String> getExternalUsers() {
        return mExternalUsers;
    }

    public List<String> getInternalGroups() {
        return mInternalGroups;
    }

    /**
     * Boolean attributes go through Boolean.parseBoolean, so anything other than a
     * case-insensitive "true", including a null value, yields false. Returns true in every case;
     * the XPath, file name and mode arguments are not consulted.
     */
    public boolean parse(XPath pXpath, Node pRoleNode, String pFileName, int pMode) throws XPathExpressionException {
        mName = Utils.getAttributeValue("name", pRoleNode);
        mUid = Utils.getAttributeValue("uid", pRoleNode);
        mOpen = Boolean.parseBoolean(Utils.getAttributeValue("open", pRoleNode));
        mDesigner = Boolean.parseBoolean(Utils.getAttributeValue("designer", pRoleNode));
        mExposeServiceRead = Boolean.parseBoolean(Utils.getAttributeValue("exposeServiceRead", pRoleNode));
        mExposeServiceWrite = Boolean.parseBoolean(Utils.getAttributeValue("exposeServiceWrite", pRoleNode));
        
        // Internal groups.
        NodeList internalNodes = Utils.getDescendentNodes("internal/group", pRoleNode);
        // The three lists are filled from the node lists returned for the paths internal/group,
        // external/group and external/user. For example, a role whose external/group lookup
        // returns two nodes gets two entries in mExternalGroups, in NodeList order. The length
        // check only skips a loop that would not run anyway.
        if (internalNodes.getLength() > 0) {
            for (int i=0; i < internalNodes.getLength(); i++) {
                // Each entry is the first child text value of the group element itself, which is
                // passed with the "." path.
                String name = Utils.getFirstChildTextValue(".", internalNodes.item(i));
                mInternalGroups.add(name);
            }
        }
        
        // External groups.
        NodeList externalGroupNodes = Utils.getDescendentNodes("external/group", pRoleNode);
        if (externalGroupNodes.getLength() > 0) {
            for (int i=0; i < externalGroupNodes.getLength(); i++) {
                String name = Utils.getFirstChildTextValue(".", externalGroupNodes.item(i));
                mExternalGroups.add(name);
            }
        }
        
        // External users.
        NodeList externalUserNodes = Utils.getDescendentNodes("external/user", pRoleNode);
        if (externalUserNodes.getLength() > 0) {
            for (int i=0; i < externalUserNodes.getLength(); i++) {
                String name = Utils.getFirstChildTextValue(".", externalUserNodes.item(i));
                mExternalUsers.add(name);
            }
        }

        return true;
    }


    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Prints the name above the brace block, then the uid, then one sub-block per list in the
     * fixed order external groups, external users, internal groups. A list with no entries still
     * prints its header and empty braces.
     */
    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }
        buf.append(padding).append(mName).append("\n");
        buf.append(padding).append("{").append("\n");
        buf.append(padding).append("    uid=\"").append(mUid).append("\"\n");

        // Output external groups.
        buf.append(padding).append("    externalGroups").append("\n");
        buf.append(padding).append("    {").append("\n");
        if (mExternalGroups.size() > 0) {
            for (int i = 0; i < mExternalGroups.size(); i++) {
                buf.append(pPadding + 8).append(mExternalGroups.get(i)).append("\n");
            }
        }
        buf.append(padding).append("    }").append("\n");

        // Output external users.
        buf.append(padding).append("    externalUsers").append("\n");
        buf.append(padding).append("    {").append("\n");
        if (mExternalUsers.size() > 0) {
            for (int i = 0; i < mExternalUsers.size(); i++) {
                buf.append(pPadding + 8).append(mExternalUsers.get(i)).append("\n");
            }
        }
        buf.append(padding).append("    }").append("\n");
        
        // Output internal groups.
        buf.append(padding).append("    internalGroups").append("\n");
        buf.append(padding).append("    {").append("\n");
        if (mInternalGroups.size() > 0) {
            for (int i = 0; i < mInternalGroups.size(); i++) {
                buf.append(pPadding + 8).append(mInternalGroups.get(i)).append("\n");
            }
        }
        buf.append(padding).append("    }").append("\n");

        buf.append(padding).append("}").append("\n");
        return buf.toString();
    }
    
}
