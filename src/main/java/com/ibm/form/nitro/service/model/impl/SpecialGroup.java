/*
 * Represents a group held in memory from values given at construction, with no datastore record
 * behind it. Its id, name, org and root model are fixed once built and returned as given. It
 * reports no members, and the external id and group type calls throw NotImplementedException.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class SpecialGroup implements IGroup
{

    private final String mGroupId;
    private final String mGroupName;
    private final IRootModel mContainer;
    private final IEnhancedOrg mOrg;

    /**
     * @param pContainer the root model
     * @param pOrg the organization
     * @param pGroupId the group id
     * @param pGroupName the group name
     */
    public SpecialGroup(IRootModel pContainer, IEnhancedOrg pOrg,
        String pGroupId, String pGroupName)
    {
        mContainer = pContainer;
        mGroupId = pGroupId;
        mGroupName = pGroupName;
        mOrg = pOrg;
    }

    public String getExternalGroupId()
    {
        throw new NotImplementedException();
    }

    public String getGroupId()
    {
        return mGroupId;
    }

    public String getGroupName()
    {
        return mGroupName;
    }

    public IRootModel getContainer()
    {
        return mContainer;
    }

    public IEnhancedOrg getOrg()
    {
        return mOrg;
    }

    /**
     * Collections.EMPTY_LIST is shared and immutable, so a caller that tries to add members gets
     * UnsupportedOperationException.
     */
    public List<IUser> getUsersInGroup()
    {
        return Collections.EMPTY_LIST;
    }

    public int getGroupType()
    {
        throw new NotImplementedException();
    }
}
