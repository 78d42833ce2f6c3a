package com.ibm.freedom.service.application;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplicationAccess;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.InternalGroupType;
import com.ibm.form.nitro.source.application.RoleType;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Static helper methods operating on application model data.
 *
 */
public abstract class ApplicationModelHelper {
    private static Log sLog = LogFactory.getLog(ApplicationModelHelper.class);
    /**
     * The class is abstract and the constructor private, so it is never instantiated and holds
     * only static helpers.
     */
    private ApplicationModelHelper() {
    }
    
    /**
     * Utility method to generate a role security based on source Role Type. The constant 
     * Messages.ApplicationModelHelper_NON_CLF_TemporaryDesignerRole is used as a name unless pRoleName is specified.
     * @param pApplication Application source document
     * @param uid Role uid
     * @param pRoleName Role Name
     * @return New role type instance that was added to the application security.
     */
    public static RoleType addTemporaryDesignerRole (ApplicationSource pApplication, String uid, String pRoleName) {
        // Add a new role with this user.
        RoleType newSourceRole = pApplication.getObjectFactory().createRoleType();
        // The role is attached to the document before its fields are set, and the same object is
        // then filled in. The security and roles sections must already exist.
        pApplication.getSecurity().getRoles().getRole().add(newSourceRole);
        newSourceRole.setDesigner(true);
        if (pRoleName == null) {
            newSourceRole.setName(Messages.ApplicationModelHelper_NON_CLF_TemporaryDesignerRole.toStringAsRequest());
        } else {
            newSourceRole.setName(pRoleName);
        }
        newSourceRole.setOpen(false);
        newSourceRole.setUid(uid);
        // An empty external element is created so that callers can add users to it directly.
        newSourceRole.setExternal(pApplication.getObjectFactory().createRoleTypeExternal());
        return newSourceRole;
    }

    /**
     * Updates the application model based on the current user, persisted app model, and new source model
     * 
     * @param pApp
     *            The DataEntryApplication database object
     * @param pApplication ApplicationSource in-memory representation of a new source document.
     * @param pNitroConfig Service configuration
     */
    public static void updateSourceApplication(IUser pCurrentUser, IDataEntryApplication pApp,
            ApplicationSource pApplication, NitroConfig pNitroConfig) {
        // Autocommit is turned off so the setters below are written together by save().
        pApp.setAutoCommit(false);
        pApplication.sanitize();

        // Make sure the DataEntryApplication object is kept up to date.
        pApp.setStatus(pApplication.getStatus());
        pApp.setName(pApplication.getName());
        pApp.setLabel(pApplication.getLabel());
        pApp.setDescription(pApplication.getDescription());
        pApp.setUppercaseName(pApplication.getName().toUpperCase());
        pApp.setUpdated(new Timestamp(new Date().getTime()));
        int sourceVer = pApp.getSourceVersion();
        // The source version grows by one on each update, for example from 3 to 4.
        pApp.setSourceVersion(sourceVer + 1);
        // This runs before the content is serialized and before the roles are synced. As a result,
        // designer roles are both stored and synced without internal groups, and any internal
        // groups already on a designer role in the database are removed as leftovers.
        if (pApplication.getSecurity() != null) {
            removePredefinedGroupsFromDesignerRoles(pApplication);
        }
        // The content is saved here before the security sync. If a temporary role is added later,
        // the content is set again below.
        pApp.setContent(pApplication.toString());
        pApp.save();
        ApplicationType.Security security = pApplication.getSecurity();
        // Make sure it covers all roles in the source.
        Set<String> roleNamesInUse = new HashSet<String>();
        if (security != null) {
			IDataEntryApplicationAccess access = pApp.getApplicationAccess();
			IRole currentUserDesignerRole = null;
			// Remove all existing resolved roles in the app, matched with the source app, in the role id.
			// If a matching role is not found in the source, it will be removed.
			// If a matching role is found in the source, then the users and groups will be updated rather than
			// removing/re-adding.
			// Map from role id to role instance
			Map<String, IRole> existingRoles = new HashMap<String, IRole>();
			// Roles are keyed by id. Each source role removes its match, so the roles left over
			// are those missing from the source and are deleted below.
			for (IRole dbRole : access.getAllRoles()) {
			    existingRoles.put(dbRole.getId(), dbRole);
			}
			// Add all source roles if new, else update
			for (RoleType sourceRole : security.getRoles().getRole()) {
			    // Check if the current source role has an equivalent existing DB role.
			    IRole existingRole = existingRoles.remove(sourceRole.getUid());
			    if (existingRole == null) {
			        // Create new role object
			        existingRole = access.addRole(sourceRole.getUid(), sourceRole.getName(),
			            sourceRole.isOpen(), sourceRole.isDesigner(), sourceRole.isExposeServiceRead(), sourceRole.isExposeServiceWrite());
			    } else {
			        existingRole.setAutoCommit(false);
			        // Configure existing role to be like source role
			        existingRole.setName(sourceRole.getName());
			        existingRole.setOpen(sourceRole.isOpen());
			        existingRole.setDesigner(sourceRole.isDesigner());
			        existingRole.setExposeRead(sourceRole.isExposeServiceRead());
			        existingRole.setExposeWrite(sourceRole.isExposeServiceWrite());
			        existingRole.save();
			    }
			    // The current user is passed only until a designer role containing that user is
			    // found; after that null is passed, so later roles are synced without the lookup.
			    // A match in a non-designer role does not stop the search.
			    if (updateRoleUsersAndGroups(currentUserDesignerRole == null?pCurrentUser:null, pApp, sourceRole, existingRole, pNitroConfig)) {
			        // If we found the current user in that source role, track if it was admin so we don't automatically add 
			        // a new role (after processing all roles). There may be admin groups or users defined within a role that
		            // isn't in the database and thus the roleNamesInUse set would be missing them.  We don't want to add a
			        // designer role if the new app update clearly meant to maintain the current user's rights.
			        if (existingRole.isDesigner()) {
			            currentUserDesignerRole = existingRole;
			        }
			    }
			}
			// Remove unused roles
			for (IRole dbRole : existingRoles.values()) {
			    access.removeRole(dbRole.getId());
			}
			// Super admins never get a temporary designer role, even if no designer role holds
			// them.
			boolean bSuperUser = pCurrentUser.isUserInRole(IUser.ValidRoles.SUPER_ADMIN_ROLE);
			if (currentUserDesignerRole == null && ! bSuperUser) {
			    // The user could just be part of a designer group, so let's go through the roles' groups to see if he/she
			    // matches the groups.
			    Set<String> props = new HashSet<String>();
			    props.add(pCurrentUser.getContainer().getMemberManager().getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.id));
			    props.add(pCurrentUser.getContainer().getMemberManager().getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.displayName));
			    // If the user is not found, both lists stay empty, so no group can match and a
			    // temporary role is added.
			    IExternalUser externalUser = pCurrentUser.getContainer().getMemberManager().getUserByIdentifier(pCurrentUser.getLoginId(), null);
			    Set<String> idList = new HashSet<String>();
			    Set<String> nameList = new HashSet<String>();
			    if (externalUser != null) {
			        ExternalResultSet<IExternalGroup> groupRS = externalUser.getGroups(props, null, null, true, -1, null);
			        for (IExternalGroup group: groupRS.getResults()) {
			            idList.add(group.getProperty(IExternalMemberProperty.id));
			            nameList.add(group.getProperty(IExternalMemberProperty.displayName));
			        }
			    }
			    // It's important to consider the id from the external group list, not just the name, because the group name might not be unique.
			    rolesLoop:
			    for (IRole role : access.getAllRoles()) {
			        // Role names are collected only in this branch and only up to the matching
			        // role. The set is read below only when no role matched, and in that case it
			        // holds every role name.
			        roleNamesInUse.add(role.getName());
			        if (role.isDesigner()) {
			            // Search for a designer group that the user is a member of
			            for (IGroup group : role.getGroups()) {
			                // A match on the external group id is preferred. The display name is a
			                // fallback, and since group names might not be unique, a name match
			                // alone can pick a role.
			                if (idList.contains(group.getExternalGroupId())) {
			                    currentUserDesignerRole = role;
			                    break rolesLoop;
			                } else if (nameList.contains(group.getGroupName())) {
			                    currentUserDesignerRole = role;
			                    break rolesLoop;
			                }
			            }
			        }
			    }
			}
			if (currentUserDesignerRole == null && ! bSuperUser) {
			    // Add a new role with this user.
		    	String roleName = Messages.ApplicationModelHelper_NON_CLF_TemporaryDesignerRole.toStringAsRequest();
			    // This tries the plain name, then the name with 0 through 99 appended. For
			    // example, if the plain name and its 0 variant are taken, the result ends in 1.
			    // After 100 tries, the last candidate is used whether or not it is taken.
			    for (int i = 0; roleNamesInUse.contains(roleName) && i < 100; i++) {
			        roleName = Messages.ApplicationModelHelper_NON_CLF_TemporaryDesignerRole.toStringAsRequest() + i;
			    }
			    // These flags match those set by addTemporaryDesignerRole: not open, designer, and
			    // no read or write exposure.
			    IRole newRole = access.addRole(
		            UuidUtilities.getUuid(),
		            roleName,
			        false, true, false, false);
			    newRole.addUser(pCurrentUser);
			    // The database role id is reused as the source uid, so the next update matches the
			    // two by id instead of creating another role.
			    RoleType newSourceRole = addTemporaryDesignerRole(pApplication, newRole.getId(), roleName);
			    // User
			    RoleType.External.User newSourceUser = pApplication.getObjectFactory().createRoleTypeExternalUser();
			    newSourceRole.getExternal().getUserOrGroup().add(newSourceUser);
			    newSourceUser.setValue(pCurrentUser.getLoginId());
			    // Grant the role display access to every page
			    List<ApplicationType.Security.AppPageSecurity> apSecurities = pApplication.getSecurity().getAppPageSecurity();
			    Iterator<ApplicationType.Security.AppPageSecurity> apsIt = apSecurities.iterator();
			    ApplicationType.Security.AppPageSecurity oneAPS = null;
			    List<ApplicationType.Security.AppPageSecurity.PagePermission> apPagePerms = null;
			    ApplicationType.Security.AppPageSecurity.PagePermission newPagePerm = null;
			    // One display permission is added per page security entry. If there are none, the
			    // new role gets no page permissions.
			    while (apsIt.hasNext()) {
			        oneAPS = apsIt.next();
			        apPagePerms = oneAPS.getPagePermission();
			        newPagePerm = new ApplicationType.Security.AppPageSecurity.PagePermission();
			        newPagePerm.setAllowDisplay(true);
			        newPagePerm.setRole(newRole.getId());
			        apPagePerms.add(newPagePerm);
			    }
			    // This re-serializes the source so that the content held by pApp includes the
			    // temporary role and page permissions added above.
			    pApp.setContent(pApplication.toString());
        }
        }
    }
    
    /**
     * Remove any internal groups from the designer role.
     * @param pApplication Application source document
     */
    public static void removePredefinedGroupsFromDesignerRoles(ApplicationSource pApplication) {
        // The document must have a security section with roles, because they are dereferenced
        // directly here.
        for (RoleType sourceRole : pApplication.getSecurity().getRoles().getRole()) {
            if (! sourceRole.isDesigner()) {
                continue;
            }
            List<InternalGroupType> internalGroups = sourceRole.getInternal()==null?null:sourceRole.getInternal().getGroup();
            if (internalGroups != null && internalGroups.size() > 0) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Removing " + internalGroups.size() + " internal pre-defined groups from designer role " + sourceRole.getName());
                }
                // This drops the whole internal element, not only its group list.
                sourceRole.setInternal(null);
            }
        }
    }
    
    /**
     * Remove all users or groups from the source document where the users are not the current user and are not in a
     * safe list of users or groups.
     * @param pUser User
     * @param pApplication Application source document
     * @param pSafeIdsList List of users and groups that aren't to be removed.
     */
    public static void removeUnsafeUsersOrGroups (IUser pUser, ApplicationSource pApplication, List<String> pSafeIdsList) {
        // A null list is treated as empty. In that case every group is removed, and every user
        // except pUser.
        if (pSafeIdsList==null) {
            pSafeIdsList = new ArrayList<String>();
        }
        for (RoleType sourceRole : pApplication.getSecurity().getRoles().getRole()) {
            List<Object> sourceUserOrGroups = sourceRole.getExternal()==null?null:sourceRole.getExternal().getUserOrGroup();
            if (sourceUserOrGroups != null) {
                Iterator<Object> iterator = sourceUserOrGroups.iterator();
                while (iterator.hasNext()) {
                    Object sourceUserOrGroup = iterator.next();
                    RoleType.External.Group sourceGroup = null;
                    if (sourceUserOrGroup instanceof RoleType.External.Group) {
                        sourceGroup = (RoleType.External.Group) sourceUserOrGroup;
                        String groupName = sourceGroup.getValue();
                        if (!pSafeIdsList.contains(groupName)) {
                            // Removing through the iterator lets entries be dropped while the list
                            // is being walked.
                            iterator.remove();
                        }
                    }
                    RoleType.External.User sourceUser = null;
                    if (sourceUserOrGroup instanceof RoleType.External.User) {
                        sourceUser = (RoleType.External.User) sourceUserOrGroup;
                        String userName = sourceUser.getValue();
                        // The current user is always kept, even when not listed.
                        if (! pUser.getLoginId().equals(userName)) {
                            if (!pSafeIdsList.contains(userName)) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // An emptied external element is dropped instead of being left empty. Callers
                // adding users later must recreate it, as makeSureUserInDesignerRole does.
                if (sourceUserOrGroups.isEmpty()) {
                    sourceRole.setExternal(null);
                }
            }
        }
    }
    
    /**
     * Updates application deployment security based on the source document security.
     * @param pApp Persisted data record for the application
     * @param pApplication Source document for the security
     * @param pNitroConfig Nitro service configuration
     */
    public static void updateDeploymentSecurity(IDataEntryApplication pApp, ApplicationSource pApplication, NitroConfig pNitroConfig) {
        // Map from role id to IRole. Initially it has a map of all existing roles in the database.  We'll remove any that are processed that
        // exist in the source document.  At the end, any leftover rows that aren't in the source document will have been deleted.
        Map<String, IRole> existingRolesMap = new HashMap<String, IRole>();
        // Without a security section, the database roles are left untouched.
        ApplicationType.Security security = pApplication.getSecurity();
        if (security != null) {
			IDataEntryApplicationAccess access = pApp.getApplicationAccess();
			// Configure the security subnodes.
			// Roles
			List<RoleType> sourceRoles = security.getRoles().getRole();
			for (IRole role : access.getAllRoles()) {
			    existingRolesMap.put(role.getId(), role);
			}
			for (RoleType role : sourceRoles) {
			    IRole existingRole = existingRolesMap.remove(role.getUid());
			    if (existingRole == null) {
			        // Create new role object
			        existingRole = access.addRole(role.getUid(), role.getName(), role.isOpen(), role.isDesigner(), role.isExposeServiceRead(), role.isExposeServiceWrite());
			    } else {
			        // Update of an existing role
			        existingRole.setAutoCommit(false);
			        // Configure existing role to be like source role
			        existingRole.setName(role.getName());
			        existingRole.setDesigner(role.isDesigner());
			        existingRole.setOpen(role.isOpen());
			        existingRole.setExposeRead(role.isExposeServiceRead());
			        existingRole.setExposeWrite(role.isExposeServiceWrite());
			        existingRole.save();
			    }
			    // Null is passed because no user lookup is wanted, and the return value is
			    // ignored.
			    updateRoleUsersAndGroups(null, pApp, role, existingRole, pNitroConfig);
			}
			for (IRole role : existingRolesMap.values()) {
			    access.removeRole(role.getId());
			}
        }
    }

    /**
     * Sets the users and groups of the role object to match the source role document's users and groups
     * @param pCheckForUser Parameter is not null if caller wants to know if pCheckForUser was found on the source document.
     * @param pApp Persisted data record for the application
     * @param pSourceRole Role source document
     * @param pDbRole Persisted role data record
     * @param pNitroConfig Nitro service configuration
     * @return true if pCheckForUser was found in the source document.
     */
    private static boolean updateRoleUsersAndGroups(IUser pCheckForUser, IDataEntryApplication pApp, RoleType pSourceRole, IRole pDbRole, NitroConfig pNitroConfig) {
        boolean foundCheckForUser = false;
        // Groups and users that exist in the database
        // Group id to group
        Map<String, IGroup> existingGroupsMap = new HashMap<String, IGroup>();
        // External group id to group
        Map<String, IGroup> existingGroupsByExtIdMap = new HashMap<String, IGroup>();
        // User id to user
        Map<String, IUser> existingUsersMap = new HashMap<String, IUser>();
        // External user id to user
        Map<String, IUser> existingUsersByExtIdMap = new HashMap<String, IUser>();
        // Members are indexed twice. The internal-id maps track leftovers to remove, and the
        // external-id maps resolve source entries. Entries with a null external id are not indexed
        // by it.
        for (IGroup group : pDbRole.getGroups()) {
            existingGroupsMap.put(group.getGroupId(), group);
            String externalGroupId = group.getExternalGroupId();
            if (externalGroupId != null) {
                existingGroupsByExtIdMap.put(externalGroupId, group);
            }
        }
        for (IUser user : pDbRole.getUsers()) {
            existingUsersMap.put(user.getUserId(), user);
            String externalUserId = user.getLoginId();
            if (externalUserId != null) {
                existingUsersByExtIdMap.put(externalUserId, user);
            }
        }
        List<InternalGroupType> internalGroups = pSourceRole.getInternal()==null?null:pSourceRole.getInternal().getGroup();
        if (internalGroups != null) {
            for (Iterator iterator = internalGroups.iterator(); iterator.hasNext();) {
                InternalGroupType internalGroup = (InternalGroupType) iterator.next();
                switch (internalGroup) {
                case INSTANCE_CREATOR:
                    // Removing the id from the map marks a group that is already on the role as
                    // still wanted. A null result means the role lacked it, so the group is added.
                    // The same pattern is used for every member below.
                    if (existingGroupsMap.remove(pApp.getOrg().getInstanceCreatorsGroup().getGroupId()) == null) {
                        pDbRole.addGroup(pApp.getOrg().getInstanceCreatorsGroup());
                    }
                    break;
                case ALL_AUTHENTICATED_USERS:
                    if (existingGroupsMap.remove(pApp.getOrg().getAllAuthenticatedUsersGroup().getGroupId()) == null) {
                        pDbRole.addGroup(pApp.getOrg().getAllAuthenticatedUsersGroup());
                    }
                    // Any non-guest user counts as found through the authenticated-users group,
                    // and only a guest counts through the anonymous group.
                    if (pCheckForUser != null && ! pCheckForUser.isGuestUser()) {
                        foundCheckForUser = true;
                    }
                    break;
                case ANONYMOUS_USERS:
                    if (existingGroupsMap.remove(pApp.getOrg().getAnonymousUsersGroup().getGroupId()) == null) {
                        pDbRole.addGroup(pApp.getOrg().getAnonymousUsersGroup());
                    }
                    if (pCheckForUser != null && pCheckForUser.isGuestUser()) {
                        foundCheckForUser = true;
                    }
                    break;
                case INVITED_USERS:
                    if (existingGroupsMap.remove(pApp.getOrg().getInvitedUsersGroup().getGroupId()) == null) {
                        pDbRole.addGroup(pApp.getOrg().getInvitedUsersGroup());
                    }
                    break;
                case ALL_USERS_IN_MY_COMPANY:
                {
                    String realmGroupID = pNitroConfig.getGroupRealmID();
                    // The realm group is used only when the realm flag is set and the realm id is
                    // not blank. Otherwise the entry is skipped with a warning, and a realm group
                    // already on the role is removed below unless an external entry keeps it.
                    boolean isFederatedByRealmGroup = pNitroConfig.isUserGroupIsRealm() && StringUtils.isNotBlank(realmGroupID);
                    if (isFederatedByRealmGroup) {
                        IGroup existingGroup = existingGroupsByExtIdMap.get(realmGroupID);
                        if (existingGroup == null) {
                            existingGroup = pApp.getContainer().getUserModel().getGroupByExternalIdOrName(
                                pApp.getOrg().getOrgId(), realmGroupID, "All Users in My Company", 5, true);
                        }
                        if (existingGroupsMap.remove(existingGroup.getGroupId()) == null) {
                            pDbRole.addGroup(existingGroup);
                        }
                    } else {
                        sLog.warn(Messages.ApplicationModelHelper_CLFNI0324W_InvalidRoleMember, new String[] {InternalGroupType.ALL_USERS_IN_MY_COMPANY.toString(), pDbRole.getName()});
                    }
                    break;
                }
                }
            }
        }
        List<Object> sourceUserOrGroups = pSourceRole.getExternal()==null?null:pSourceRole.getExternal().getUserOrGroup();
        if (sourceUserOrGroups != null) {
            // Modify members of external groups first.
            for (Object sourceUserOrGroup : sourceUserOrGroups) {
                if (sourceUserOrGroup instanceof RoleType.External.Group) {
                    RoleType.External.Group sourceGroup = (RoleType.External.Group) sourceUserOrGroup;
                    // Could be a uuid for a container group, or an external group id for an external namespace.
                    String externalGroupId = sourceGroup.getValue();
                    // Could be either a colon separated compound string for an internal group, or a group name for an external like URS or LDAP
                    String groupName = sourceGroup.getValue();
                    IGroup existingGroup = existingGroupsByExtIdMap.get(externalGroupId);
                    if (existingGroup == null) {
                        // Find/create
                        existingGroup =
                            pApp.getContainer().getUserModel().getGroupByExternalIdOrName(pApp.getOrg().getOrgId(),
                                externalGroupId, groupName, 0, true);
                    }
                    if (existingGroupsMap.remove(existingGroup.getGroupId()) == null) {
                        pDbRole.addGroup(existingGroup);
                    }
                }
            }
        }
        if (sourceUserOrGroups != null) {
            for (Object sourceUserOrGroup : sourceUserOrGroups) {
                if (sourceUserOrGroup instanceof RoleType.External.User) {
                    RoleType.External.User sourceUser = (RoleType.External.User) sourceUserOrGroup;
                    // The user id key is either an external user id if available, or the 'user name'.
                    String externalUserId = sourceUser.getUserId();
                    // Could be a uuid or external user id for the container/external user name.
                    String userName = sourceUser.getValue();
                    // If no external user id is present, the login value is used as the key.
                    if (externalUserId == null) {
                        // Old documents didn't have an external user id, so it was set to the userName.
                        externalUserId = userName;
                    }
                    IUser existingUser = existingUsersByExtIdMap.get(externalUserId);
                    if (existingUser == null) {
                        // Find/create
                        existingUser =
                            pApp.getContainer().getUserModel().getUserByLoginId(pApp.getOrg().getOrgId(),
                                externalUserId, true);
                    }
                    // When pCheckForUser is null, equals returns false, so this can only report a
                    // match when a check was requested.
                    if (existingUser.equals(pCheckForUser)) {
                        foundCheckForUser = true;
                    }
                    // verifyUserDetails runs only for users newly added to this role, not for
                    // users who were already members.
                    if (existingUsersMap.remove(existingUser.getUserId()) == null) {
                        pDbRole.addUser(existingUser);
                        pApp.getContainer().getUserModel().verifyUserDetails(
                            existingUser, false, false, true);
                    }
                }
            }
        }

        // Any groups left over were entries in the database that are no longer valid for this role.
        // The fact that the group or even external namespace has been deleted is application's concern.
        for (IGroup group : existingGroupsMap.values()) {
            pDbRole.removeGroup(group);
        }
        // Any users left over were entries in the database that are no longer valid for this role.
        // The fact that the user or even external namespace has been deleted is application's concern.
        for (IUser user : existingUsersMap.values()) {
            pDbRole.removeUser(user);
        }
        return foundCheckForUser;
    }

    /**
     * Makes sure that the given user is a designer of the app, creating a new role if necessary. 
     * @param pUser New user to be designer role.
     * @param appDoc Source document of the application for which the user is to be designer.
     */
    public static void makeSureUserInDesignerRole (IUser pUser, ApplicationSource appDoc) {
        // Check if user is in any designer role.
        RoleType designerRole = null;
        boolean userAlreadyAdded = false;
        // The search stops at the first designer role that lists the user's login id. Only user
        // entries are checked, not groups.
        for (RoleType role: appDoc.getSecurity().getRoles().getRole()) {
            if (! role.isDesigner()) {
                continue;
            }
            // If no role lists the user, the user is added to the first designer role in document
            // order.
            if (designerRole == null) {
                // Save the first designer role found in case the user is not already in any.
                designerRole = role;
            }
            if (role.getExternal() != null) {
                for (Object user : role.getExternal().getUserOrGroup()) {
                    if (user instanceof RoleType.External.User) {
                        if (pUser.getLoginId().equals(((RoleType.External.User) user).getValue())) {
                            userAlreadyAdded = true;
                            break;
                        }
                    }
                }
            }
            if (userAlreadyAdded) {
                break;
            }
        }
        if (!userAlreadyAdded) {
            if (designerRole != null) {
                RoleType.External.User newSourceUser = appDoc.getObjectFactory().createRoleTypeExternalUser();
                // The external element may be null, for example after removeUnsafeUsersOrGroups,
                // so it is created before the user is added.
                if (designerRole.getExternal() == null) {
                    RoleType.External newSourceExternal = appDoc.getObjectFactory().createRoleTypeExternal();
                    designerRole.setExternal(newSourceExternal);
                }
                // Add the user to the external of the designer role
                designerRole.getExternal().getUserOrGroup().add(newSourceUser);
                newSourceUser.setValue(pUser.getLoginId());
            } else {
                // Add a new designer role with this user, just as if the app page editor did.
                RoleType newSourceRole = ApplicationModelHelper.addTemporaryDesignerRole(appDoc, UuidUtilities.getUuid(), null);
                RoleType.External.User newSourceUser = appDoc.getObjectFactory().createRoleTypeExternalUser();
                newSourceRole.getExternal().getUserOrGroup().add(newSourceUser);
                newSourceUser.setValue(pUser.getLoginId());
            }
        }
    }
}
