/*
 * Wraps a data-store org record and writes each setter's change straight back through the org data
 * store, with no way to defer it. The constructor also builds four special groups with fixed ids
 * and names: all authenticated users, anonymous users, instance creators and invited users. Each
 * OrgImpl makes its own four, and the getters return those same objects for the life of the
 * instance.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IOrg;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.ITargetOrg;

/**
 * Organization model
 */
public class OrgImpl implements IEnhancedOrg, ITargetOrg
{
  private IOrg mDbOrg;

  /**
   * The fixed group ids are padded with trailing spaces to one common length, so a match against
   * one of them must include the padding.
   */
  private final static String ALL_AUTHENTICATED_USERS_ID = "GROUP-ALL-AUTHENTICATED-USERS       ";

  private final static String ALL_AUTHENTICATED_USERS_NAME = "All Authenticated Users";

  private final static String ANONYMOUS_USERS_NAME = "Anonymous Users";

  private final static String ANONYMOUS_USERS_ID = "GROUP-ANONYMOUS-USERS               ";

  private final static String INSTANCE_CREATORS_ID = "GROUP-INSTANCE-CREATOR              ";

  private final static String INSTANCE_CREATORS_NAME = "Instance Creator";

  private final static String INVITED_USERS_ID = "GROUP-INVITED-USERS                 ";

  private final static String INVITED_USERS_NAME = "Invited Users";

  private final IGroup mAllAuthenticatedUsersGroup;

  private final IGroup mAnonymousUsersGroup;

  private final IGroup mInstanceCreatorsGroup;

  private final IGroup mInvitedUsersGroup;

  /**
   * Constructor
   * 
   * @param pDbOrg
   *          The org data store object
   * @param pContainer
   *          The root model
   */
  public OrgImpl(com.ibm.form.nitro.datastore.model.IOrg pDbOrg, IRootModel pContainer)
  {
    mDbOrg = pDbOrg;
    // Each group gets this org while it is still being constructed.
    mAllAuthenticatedUsersGroup = new SpecialGroup(pContainer, this, ALL_AUTHENTICATED_USERS_ID, ALL_AUTHENTICATED_USERS_NAME);
    mAnonymousUsersGroup = new SpecialGroup(pContainer, this, ANONYMOUS_USERS_ID, ANONYMOUS_USERS_NAME);
    mInstanceCreatorsGroup = new SpecialGroup(pContainer, this, INSTANCE_CREATORS_ID, INSTANCE_CREATORS_NAME);
    mInvitedUsersGroup = new SpecialGroup(pContainer, this, INVITED_USERS_ID, INVITED_USERS_NAME);
  }

  @Override
  public String getOrgId()
  {
    return mDbOrg.getOrgId();
  }

  @Override
  public void setOrgId(String orgId)
  {
    mDbOrg.setOrgId(orgId);
    // The record's id changes first, then the whole record is written through updateOrg.
    RootModelImpl.sDataStoreFactory.getOrgData().updateOrg(mDbOrg);
  }

  @Override
  public String getExtId()
  {
    return mDbOrg.getExtId();
  }

  @Override
  public void setExtId(String extId)
  {
    mDbOrg.setExtId(extId);
    RootModelImpl.sDataStoreFactory.getOrgData().updateOrg(mDbOrg);
  }

  @Override
  public String getOrgValue()
  {
    String orgValue = mDbOrg.getOrgValue();
    // When no org value is stored, or it is empty, the org id is returned instead.
    if (orgValue == null || orgValue.isEmpty())
    {
      orgValue = getOrgId();
    }
    return orgValue;
  }

  @Override
  public void setOrgValue(String orgValue)
  {
    mDbOrg.setOrgValue(orgValue);
    RootModelImpl.sDataStoreFactory.getOrgData().updateOrg(mDbOrg);
  }

  @Override
  public IGroup getAllAuthenticatedUsersGroup()
  {
    // The same group object is returned on every call for this org.
    return mAllAuthenticatedUsersGroup;
  }

  @Override
  public IGroup getAnonymousUsersGroup()
  {
    return mAnonymousUsersGroup;
  }

  @Override
  public IGroup getInstanceCreatorsGroup()
  {
    return mInstanceCreatorsGroup;
  }

  @Override
  public IGroup getInvitedUsersGroup()
  {
    return mInvitedUsersGroup;
  }

}
