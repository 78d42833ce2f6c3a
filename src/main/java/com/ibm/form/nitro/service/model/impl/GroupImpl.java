/*
 * Wraps a data-store group record and finds the group's members through the container's member
 * manager. getUsersInGroup finds the external group by its external id, or by the group name when
 * that id is empty. It fetches the group's users with login name, display name and email, and maps
 * each to a local user. When no local user exists for a login, one is created; otherwise a missing
 * email is filled in. The set of property ids to request is built once, under a class-wide lock,
 * and shared by every instance.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.nitro.service.model.members.IMemberManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group model
 */
public class GroupImpl implements IGroup
{

  /**
   * Property ids requested for each external user. Built on first use by any instance and then
   * kept for the life of the class.
   */
  private static Set<String> sUserProps;

  private IRootModel mContainer;

  private com.ibm.form.nitro.datastore.model.IGroup mDbGroup;

  /**
   * Constructor
   * 
   * @param pDbGroup
   * @param pContainer
   */
  public GroupImpl(com.ibm.form.nitro.datastore.model.IGroup pDbGroup, IRootModel pContainer)
  {
    mContainer = pContainer;
    mDbGroup = pDbGroup;
  }

  public IRootModel getContainer()
  {
    return mContainer;
  }

  @Override
  public String getGroupId()
  {
    return mDbGroup.getGroupId();
  }

  @Override
  public String getExternalGroupId()
  {
    return mDbGroup.getExtGroupId();
  }

  public IEnhancedOrg getOrg()
  {
    return mContainer.getUserModel().getOrg(mDbGroup.getOrgId());
  }

  @Override
  public String getGroupName()
  {
    return mDbGroup.getGroupName();
  }

  @Override
  public List<IUser> getUsersInGroup()
  {
    IMemberManager memberManager = mContainer.getMemberManager();
    // Locking on the class makes concurrent first calls build the set only once; later calls see
    // it non-null and skip the build.
    synchronized (GroupImpl.class)
    {
      if (sUserProps == null)
      {
        sUserProps = new HashSet<String>();
        sUserProps.add(memberManager.getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.loginName));
        sUserProps.add(memberManager.getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.displayName));
        sUserProps.add(memberManager.getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.email));
      }
    }
    // fall back to the group name when no external id is set
    String extGroupId = "".equals(mDbGroup.getExtGroupId()) ? mDbGroup.getGroupName() : mDbGroup.getExtGroupId();
    // A group the member manager cannot find yields an empty list rather than null.
    IExternalGroup extgroup = memberManager.getGroupByIdentifier(extGroupId, null);
    if (extgroup == null)
    {
      return new ArrayList<IUser>();
    }
    // Asks for the group's user children, carrying the three shared properties.
    ExternalResultSet<IExternalUser> userSet = extgroup.getUserChildren(sUserProps, null, null, -1, null);

    List<IUser> results = new ArrayList<IUser>();
    IUser user = null;
    for (Object extUser : userSet.getResults())
    {
      // Only IExternalUser entries are mapped; any other kind of result is skipped.
      if (extUser instanceof IExternalUser)
      {
        // The first lookup passes false. Only when it returns null does the second call pass true,
        // and the new user then takes its display name and email from the external entry.
        user = mContainer.getUserModel().getUserByLoginId(mDbGroup.getOrgId(), ((IExternalUser) extUser).getProperty(IExternalMemberProperty.loginName), false);
        if (user == null)
        {
          // create new user
          user = mContainer.getUserModel().getUserByLoginId(mDbGroup.getOrgId(), ((IExternalUser) extUser).getProperty(IExternalMemberProperty.loginName), true);
          user.setDisplayName(((IExternalUser) extUser).getProperty(IExternalMemberProperty.displayName));
          user.setEmail(((IExternalUser) extUser).getProperty(IExternalMemberProperty.email));
        }
        else
        {
          // update email
          if (user.getEmail() == null || "".equals(user.getEmail()))
          {
            user.setEmail(((IExternalUser) extUser).getProperty(IExternalMemberProperty.email));
          }
        }
        results.add(user);
      }
    }
    return results;
  }

  public boolean isPredefinedInstanceCreaterGroup()
  {
    // True only for type 3 with exactly the name OrgImpl gives its instance-creator special group.
    if (mDbGroup.getGroupType() == 3 && "Instance Creator".equals(mDbGroup.getGroupName()))
    {
      return true;
    }
    return false;
  }

  @Override
  public int getGroupType()
  {
    return mDbGroup.getGroupType();
  }
}
