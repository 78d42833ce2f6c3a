/*
 * Presents the user stored under the key "NitroCurrentUser" in ThreadLocalStorage as an ordinary
 * IUser, so code can hold one object while the user behind it is looked up again on every call.
 * Every method, including equals, hashCode and toString, repeats the same lookup, forwards its
 * arguments unchanged and returns the stored user's result. The class keeps no fields, so all
 * reads and writes land on whichever user is stored when the call runs. That user must therefore
 * be stored before any method here is used.
 */
package com.ibm.form.nitro.service.user.impl;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.ITargetOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state, so an instance made before a user is stored, or kept for later use, still works,
 * because the user is looked up inside each method rather than at construction.
 */
public class ContextAwareUser implements IUser
{

  /**
   * Performs the same lookup the other methods write out inline, and does not cache it, so two
   * calls can return different users if the stored value is replaced between them. No method
   * checks the looked-up user for null before calling on it.
   */
  public IUser getCurrentUser()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
  }
  
  @Override
  public IRootModel getContainer()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getContainer();
  }

  /**
   * Compares the stored user with pO exactly as given, without looking pO up: passing another
   * ContextAwareUser makes the stored user compare itself with that wrapper object, not with the
   * user the wrapper stands for.
   */
  @Override
  public boolean equals(Object pO)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).equals(pO);
  }

  @Override
  public String getDisplayName()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getDisplayName();
  }

  @Override
  public String getEmail()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getEmail();
  }

  @Override
  public Timestamp getLastUpdate()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getLastUpdate();
  }

  @Override
  public String getLoginId()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getLoginId();
  }

  @Override
  public String getExternalId()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getExternalId();
  }

  @Override
  public IEnhancedOrg getOrg()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getOrg();
  }

  @Override
  public String getSTContactId()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getSTContactId();
  }

  @Override
  public String getUserId()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getUserId();
  }

  /**
   * Returns the stored user's hash, which keeps it in line with the delegating equals; the value
   * follows the stored user and can change whenever a different user is stored.
   */
  @Override
  public int hashCode()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).hashCode();
  }

  @Override
  public boolean isArchived()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).isArchived();
  }

  /**
   * Setters like this change the stored user object itself; nothing is buffered here, so the
   * change is seen through any other reference to that same user.
   */
  @Override
  public void setArchived(boolean pArchived)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setArchived(pArchived);
  }

  /**
   * No check on pOrgId is made here; a null or empty id reaches the stored user as given, and that
   * user's implementation decides what it means.
   */
  @Override
  public boolean isVisitor(String pOrgId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).isVisitor(pOrgId);
  }

  @Override
  public void createVisitor(String pOrgId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).createVisitor(pOrgId);
  }

  @Override
  public void deleteVisitor(String pOrgId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).deleteVisitor(pOrgId);
  }

  @Override
  public void setDisplayName(String pDisplayName)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setDisplayName(pDisplayName);
  }

  @Override
  public void setEmail(String pEmail)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setEmail(pEmail);
  }

  @Override
  public void setLastUpdate(Timestamp pLastUpdate)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setLastUpdate(pLastUpdate);
  }

  @Override
  public void setLoginId(String pLoginId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setLoginId(pLoginId);
  }

  @Override
  public void setExternalId(String pExternalId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setExternalId(pExternalId);
  }

  @Override
  public void setSTContactId(String pSTContactId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setSTContactId(pSTContactId);
  }

  @Override
  public void setUserId(String pUserId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).setUserId(pUserId);
  }

  /**
   * Returns the stored user's text rather than anything about this wrapper, so log output shows
   * the user who was current at the moment of printing.
   */
  @Override
  public String toString()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).toString();
  }

  @Override
  public IApplication createApplication(String pApplicationId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).createApplication(pApplicationId);
  }

  @Override
  public void deleteApplication(String pApplicationId)
  {
    ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).deleteApplication(pApplicationId);
  }

  /**
   * Page number and size pass straight through; their base and limits are set by the stored user's
   * implementation, not here.
   */
  @Override
  public Iterator<IApplication> getPublishedApplications(int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getPublishedApplications(pPageNumber, pPageSize);
  }

  @Override
  public Iterator<IApplication> getPublishedApplicationsWithOneMoreItem(int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getPublishedApplicationsWithOneMoreItem(pPageNumber, pPageSize);
  }

  /**
   * Sort, tag and name filters reach the stored user in the order they arrive; a null tag list or
   * filter is not replaced with a default.
   */
  @Override
  public Iterator<IApplication> getUsableApplications(String pSortBy, String pSortOrder, List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getUsableApplications(pSortBy,pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize);
  }

  @Override
  public Iterator<IApplication> getUsableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder, List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getUsableApplicationsWithOneMoreItem(pSortBy,pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize);
  }

  @Override
  public boolean isGuestUser()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).isGuestUser();
  }

  @Override
  public Iterator<IApplication> getEditableApplicationsWithOneMoreItem(String pSortBy, String pSortOrder, List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getEditableApplicationsWithOneMoreItem(pSortBy, pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize);
  }

  @Override
  public Iterator<IApplication> getEditableApplications(String pSortBy, String pSortOrder, List<String> pTags, String pNameFilter, int pPageNumber, int pPageSize)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getEditableApplications(pSortBy, pSortOrder, pTags, pNameFilter, pPageNumber, pPageSize);
  }

  @Override
  public boolean isOwnerOfApplication(String pAppId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).isOwnerOfApplication(pAppId);
  }

  /**
   * Two variants, one for pAppId and one across all applications; both return iterators produced
   * by the stored user.
   */
  @Override
  public Iterator<IDataEntryApplication> getApplicationWithExposedServices(String pAppId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getApplicationWithExposedServices(pAppId);
  }

  @Override
  public Iterator<IDataEntryApplication> getApplicationsWithExposedServices()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getApplicationsWithExposedServices();
  }

  @Override
  public IApplication getEditableApplication(String pAppId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getEditableApplication(pAppId);
  }

  /**
   * The type parameter is bound by pAppClass, so the caller's Class argument fixes the return type
   * while the stored user produces the value.
   */
  @Override
  public <T> T getDelayedApplication(String pAppId, Class<T> pAppClass)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getDelayedApplication(pAppId, pAppClass);
  }

  @Override
  public boolean isUserInRole(ValidRoles pRole)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).isUserInRole(pRole);
  }

  @Override
  public IRunningApplication getUsableApplication(String pAppId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getUsableApplication(pAppId);
  }

  /**
   * Sort field, order and group id are forwarded as strings; pGroupType in the variant below is
   * passed as a plain int with no range check here.
   */
  @Override
  public List<IApplication> getDeployedApplicationsByGroupId(String pSortBy, String pOrder, String pGroupId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getDeployedApplicationsByGroupId(pSortBy, pOrder, pGroupId);
  }

  @Override
  public List<IApplication> getDeployedApplicationsByGroupIdAndGroupType(String pSortBy, String pOrder, String pGroupId, int pGroupType)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getDeployedApplicationsByGroupIdAndGroupType(pSortBy, pOrder, pGroupId, pGroupType);
  }

  @Override
  public List<IApplication> getEditableApplicationsByGroupId(String pSortBy, String pSortOrder, List<String> pTags, String pNameFilter, String pGroupId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getEditableApplicationsByGroupId(pSortBy, pSortOrder, pTags, pNameFilter, pGroupId);
  }

  @Override
  public ITargetOrg getTargetOrg()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getTargetOrg();
  }

  @Override
  public IEnhancedOrg getSelfOrg()
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getSelfOrg();
  }

  /**
   * Any of the three ids may be null as far as this wrapper is concerned; it neither checks nor
   * combines them before forwarding.
   */
  @Override
  public List<IRole> getRoles(String pAppId, String pFormId, String pRecordId)
  {
    return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getRoles(pAppId, pFormId, pRecordId);
  }

  /**
   * Unlike the other methods this goes through getCurrentUser, which performs the identical
   * lookup, so the result is the same as writing the lookup inline.
   */
  @Override
  public boolean isMemberOfGroup(String pGroupId)
  {
    return this.getCurrentUser().isMemberOfGroup(pGroupId);
  }

}
