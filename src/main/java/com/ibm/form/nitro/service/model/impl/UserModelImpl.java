/*
 * Resolves users, groups and members against the data store and, when configured, an external
 * directory, creating missing rows and keeping each user's group memberships and role bits
 * current. A login goes through getLoggedInUserByLoginId, which finds or creates the stored user,
 * refreshes its details via verifyUserDetails once the cache interval has passed, then derives a
 * role bit set. verifyUserDetails merges groups from the directory, access group providers and the
 * current-user info provider, creates missing group rows, adds missing memberships and deletes
 * unreported ones. Users listed in xUsers bypass this and hold every role. setContainer must run
 * before any lookup.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.datastore.model.IGroupData;
import com.ibm.form.nitro.datastore.model.IUserGroupData;
import com.ibm.form.nitro.platform.AuthDevUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.config.ProductRoleAssignments;
import com.ibm.form.nitro.service.model.IAccessGroupProvider;
import com.ibm.form.nitro.service.model.ICurrentUserInfoProvider;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IMember;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.IUserModel;
import com.ibm.form.nitro.service.model.IUserUpdater;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class UserModelImpl implements IUserModel, ManagedService {

    private static final Log sLog = LogFactory.getLog(UserModelImpl.class);

    /**
     * Shared by every instance: once any login has run verifyRealmGroup, the realm group is not
     * checked again for the life of the class, whichever org that first check ran for.
     */
    private static boolean sRealmGroupHasBeenChecked = false;

    private NitroConfig mConfig;

    /**
     * Plain lists filled by the add and remove methods below; verifyUserDetails walks both on each
     * refresh.
     */
    private List<IUserUpdater> mUserUpdaters;

    private List<IAccessGroupProvider> mAccessGroupProviders;

    private ICurrentUserInfoProvider mCurrentUserInfoProvider;

    private IRootModel mContainer;

    /**
     * Read once at construction; when true, role derivation uses AuthDevUtils and the current-user
     * group fallback uses fixed test groups instead of asking the info provider.
     */
    private boolean mIsDev;

    /**
     * Directory property ids requested when reading groups; filled lazily by
     * setupMemberManagerProps and left as is once non-empty.
     */
    private final Set<String> mExtGroupPropsList = new CopyOnWriteArraySet<String>();

    /**
     * Directory property ids requested when reading users; filled lazily by
     * setupMemberManagerProps and left as is once non-empty.
     */
    private final Set<String> mExtUserPropsList = new CopyOnWriteArraySet<String>();

    /**
     * Raw comma-separated login id list as last passed to setXUsers; mXUsersList holds its parsed
     * form.
     */
    private String mXUsers;

    /**
     * Login ids granted every role, both in getLoggedInUserByLoginId and in isUserInRole, with no
     * directory or role check.
     */
    private final Set<String> mXUsersList = new CopyOnWriteArraySet<String>();

    public UserModelImpl() {
        mUserUpdaters = new ArrayList<IUserUpdater>();
        mAccessGroupProviders = new ArrayList<IAccessGroupProvider>();
        mIsDev = EnvUtils.isRunningInDebugEnvironment();
    }

    public IRootModel getContainer() {
        return mContainer;
    }

    @Override
    public void setContainer(IRootModel pContainer) {
        mContainer = pContainer;
    }

    public String getXUsers() {
        return mXUsers;
    }

    /**
     * Rebuilds the set from scratch, so a null or empty value leaves no privileged users. For
     * example "alice, bob" becomes {"alice", "bob"}; an entry of only spaces adds an empty string.
     */
    private void updateXUsers(String pUsers) {
        mXUsersList.clear();
        if (pUsers != null && pUsers.length() > 0) {
            String[] pUsersList = pUsers.split(",");
            for (String pUser : pUsersList) {
                mXUsersList.add(pUser.trim());
            }
        }
    }

    /**
     * Keeps the raw string and its parsed set in step; set both only through this method.
     */
    public void setXUsers(String pUsers) {
        mXUsers = pUsers;
        updateXUsers(pUsers);
    }

    /**
     * @see ManagedService#updated(Dictionary)
     */
    public void updated(Dictionary pProperties) throws ConfigurationException {/*NoOp*/
    }

    /**
     * Hands the activation parameters to PropertyUtils.updateProperties, skipping its default
     * property names; the ManagedService updated callback above ignores its properties.
     */
    public void activate(Map<String, Object> pParameters) {
        PropertyUtils.updateProperties(this, pParameters, PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
    }

    @Override
    public IUser getLoggedInUserByLoginId(String pOrgId, String pLoginId, HttpServletRequest pRequest) {

        // The principal is converted to a login id for the lookup, but the xUsers check below uses
        // the unconverted principal, so xUsers entries must match the principal as given.
        String convertedLoginId = mContainer.getMemberManager().convertPrincipalToLoginId(pLoginId);
        if (sLog.isDebugEnabled()) {
            sLog.debug("principalName: " + pLoginId);
            sLog.debug("convertedLoginId: " + convertedLoginId);
        }

        IUser user = getUserByLoginId(pOrgId, convertedLoginId, true);

        // An xUsers principal gets bit set 15 (use 1, admin 2, edit 4, super admin 8, all set) and
        // skips the realm check, the detail refresh and role derivation.
        if (mXUsersList.contains(pLoginId)) {
            // all roles
            ((UserImpl) user).setRoleBitSet(15);
        } else {
            // The flag is read outside the synchronized verifyRealmGroup, so several first logins
            // may each run the check; each run only writes the realm id when it differs.
            if (!sRealmGroupHasBeenChecked) {
                verifyRealmGroup(pOrgId);
            }
            // Not forced and marked as current user, so details refresh only once the cache
            // interval has passed and the info provider may fill blanks; a missing directory entry
            // throws unless skip-verify is configured.
            verifyUserDetails(user, false, true, false);

            // Runs after the detail refresh, which has just rewritten the user's stored
            // memberships; the role assignment checks receive pUser::isMemberOfGroup.
            deriveRoleAssignments(pRequest, convertedLoginId, user);
        }

        return user;
    }

    @SuppressWarnings("deprecation")
    void deriveRoleAssignments(final HttpServletRequest pRequest, String pConvertedLoginId, IUser pUser) {
        final boolean adminUser;
        boolean useUser = false;
        boolean editUser = false;
        boolean superAdminUser = false;
        if (!RootModelImpl.sConfig.isDomino()) {
            boolean isAdminConfigEnabled = RootModelImpl.sConfig.getEnableAdminConfigUI();
            final ProductRoleAssignments roleAssignments = isAdminConfigEnabled ? RootModelImpl.sConfig.getProductRoleAssignments() : null;
            // Admin config enabled but no assignments: warn and fall through to the dev or servlet
            // branches.
            if (isAdminConfigEnabled && roleAssignments == null) {
                sLog.warn(Messages.UserModelImpl_CLFNI0359W_NoRoles);
            }
            // The root admin id wins outright and leaves the other three flags false until the
            // implication rules below raise them.
            if (pConvertedLoginId.equals(RootModelImpl.sConfig.getRootAdminId())) {
                adminUser = true;
            } else if (isAdminConfigEnabled && roleAssignments != null) {
                adminUser = roleAssignments.isInRole("AdministrativeUsers", pConvertedLoginId, pUser.isGuestUser(), pUser::isMemberOfGroup);
                useUser = roleAssignments.isInRole("UseApplicationsUsers", pConvertedLoginId, pUser.isGuestUser(), pUser::isMemberOfGroup);
                editUser = roleAssignments.isInRole("EditApplicationsUsers", pConvertedLoginId, pUser.isGuestUser(), pUser::isMemberOfGroup);
                superAdminUser = roleAssignments.isInRole("SuperAdminUsers", pConvertedLoginId, pUser.isGuestUser(), pUser::isMemberOfGroup);
            } else if (mIsDev) {
                Map<String, Boolean> devRoles = AuthDevUtils.getDevUserRoles(pConvertedLoginId);
                adminUser = devRoles.get("AdministrativeUsers");
                useUser = devRoles.get("UseApplicationsUsers");
                editUser = devRoles.get("EditApplicationsUsers");
                superAdminUser = devRoles.get("SuperAdminUsers");
            } else {
                adminUser = pRequest.isUserInRole("AdministrativeUsers");
                useUser = pRequest.isUserInRole("UseApplicationsUsers");
                editUser = pRequest.isUserInRole("EditApplicationsUsers");
                superAdminUser = pRequest.isUserInRole("SuperAdminUsers");
            }
            // Implication chain: admin implies super admin, super admin implies edit, edit implies
            // use. The order of these blocks matters, since each reads flags raised by the one
            // before.
            if (adminUser) {
                superAdminUser = true;
                editUser = true;
                useUser = true;
            }
            if (superAdminUser) {
                editUser = true;
                useUser = true;
            }
            if (editUser) {
                useUser = true;
            }
            // Bits are use 1, admin 2, edit 4, super admin 8. An admin gets 1|2|4|8 = 15, a super
            // admin 1|4|8 = 13, an editor 1|4 = 5, a plain user 1.
            int roleBitSet = (useUser ? 1 : 0) | (adminUser ? 2 : 0) | (editUser ? 4 : 0) | (superAdminUser ? 8 : 0);
            ((UserImpl) pUser).setRoleBitSet(roleBitSet);
        }
    }

    /**
     * Only when realm federation is on and a realm id is set: finds this org's group named "All
     * Users in My Company" and rewrites its external id to the configured realm id if it changed.
     * The static flag is set even when federation is off, so a later config change is not picked
     * up by this check.
     */
    private synchronized void verifyRealmGroup(String pOrgId) {
        String latestRealmGroupID = mConfig.getGroupRealmID();
        boolean isFederatedByRealmGroup = mConfig.isUserGroupIsRealm() && StringUtils.isNotBlank(latestRealmGroupID);
        if (isFederatedByRealmGroup) {
            IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
            IGroup existingRealmGroup = groupData.getGroupByName(pOrgId, "All Users in My Company");
            if (existingRealmGroup != null && !existingRealmGroup.getExtGroupId().equals(latestRealmGroupID)) {
                existingRealmGroup.setExtGroupId(latestRealmGroupID);
                groupData.updateGroup(existingRealmGroup);
            }
        }
        sRealmGroupHasBeenChecked = true;
    }

    @Override
    public IUser getUserByLoginId(String pOrgId, String pLoginId, boolean pCreateIfMissingInDB, boolean pCreateIfMissingInDirectory, boolean pVerifyDetails) {
        IExternalUser externalUser = null;
        com.ibm.form.nitro.datastore.model.IUser dbUser = ((RootModelImpl) mContainer).getTransactionCache().getUserByLoginId(pOrgId, pLoginId);

        if (dbUser == null && OrgUtils.isMultiTenancyForSmartCloud() && !pLoginId.equals("Anonymous Guest User")) {
            // on SmartCloud, fall back to a lookup by login id alone
            dbUser = internalGetUserByOnlyLoginId(pLoginId);
        }

        if (dbUser == null) {
            if (!pCreateIfMissingInDB) {
                return null;
            }

            // Look up the user in the directory
            if (mConfig.hasUserLookup()) {
                setupMemberManagerProps();
                externalUser = mContainer.getMemberManager().getUserByIdentifier(pLoginId, mExtUserPropsList);
            }

            if (externalUser == null && !pCreateIfMissingInDirectory) {
                return null;
            }

            dbUser = createDbUser(pOrgId, pLoginId);
        }

        IUser user = new UserImpl(dbUser, mContainer);
        if (pVerifyDetails) {
            // The directory entry already fetched is passed on so the refresh does not query the
            // directory again; forced, not current user, and allowed to have no directory entry.
            verifyUserDetails(user, true, false, true, externalUser);
        }
        return user;
    }

    /**
     * Inserts a new user row with the login id as display name, and as email when login ids are
     * emails. If another request inserted the same user first, the insert fails with SQLSTATE
     * 23505 (unique violation) or 23000 (integrity constraint violation) and the existing row is
     * read back instead; any other failure is rethrown.
     */
    private com.ibm.form.nitro.datastore.model.IUser createDbUser(String pOrgId, String pLoginId) {
        com.ibm.form.nitro.datastore.model.IUser dbUser = RootModelImpl.sDataStoreFactory.createUser();
        dbUser.setArchived(false);
        // Stored as named ("Anonymous Guest User" for the guest); look-ups ignore case.
        dbUser.setLoginId(pLoginId);
        dbUser.setDisplayName(pLoginId);
        if (mConfig.getLoginIdIsEmail()) {
            dbUser.setEmail(pLoginId);
        }
        dbUser.setOrgId(pOrgId);
        // The epoch timestamp makes the first verifyUserDetails call treat the details as stale
        // and refresh them, whatever pForceUpdate is.
        dbUser.setLastUpdate(new Timestamp(0));
        String uid = UuidUtilities.getUuid();
        dbUser.setUserId(uid);
        try {
            sLog.trace("creating new user record for \"" + pLoginId + "\" (" + uid + ")");
            RootModelImpl.sDataStoreFactory.getUserData().createUser(dbUser);
        } catch (RuntimeException ex) {
            //look for error indicating that user already exists
            Throwable cause = ex.getCause();
            if (cause == null) {
                throw ex;
            }
            if (!(cause instanceof SQLException)) {
                throw ex;
            }
            String sqlState = ((SQLException) cause).getSQLState();
            if (!"23505".equals(sqlState) && !"23000".equals(sqlState)) {
                throw ex;
            }
            //try to get the user one more time
            dbUser = RootModelImpl.sDataStoreFactory.getUserData().getUserByLoginId(pOrgId, pLoginId);
            // The re-read ignores case, as every look-up by login id. If the row is still
            // missing, that is an illegal state rather than a retry.
            if (dbUser == null) {
                throw new IllegalStateException();
            }
        }
        return dbUser;
    }

    private com.ibm.form.nitro.datastore.model.IUser internalGetUserByOnlyLoginId(String pLoginId) {
        return ((RootModelImpl) mContainer).getTransactionCache().internalGetUserByOnlyLoginId(pLoginId);
    }

    @Override
    public IUser getUserByUserId(String pOrgId, String pUserId) {
        // Looks up by internal user id only; pOrgId is not used. Returns null when no row exists
        // and never creates one.
        com.ibm.form.nitro.datastore.model.IUser dbUser = ((RootModelImpl) mContainer).getTransactionCache().getUser(pUserId);
        if (dbUser == null) {
            return null;
        }
        return new UserImpl(dbUser, mContainer);
    }

    @Override
    public boolean verifyUserDetails(IUser pUser, boolean pForceUpdate, boolean pIsCurrentUser, boolean pAllowNoExternalUser) {
        return verifyUserDetails(pUser, pForceUpdate, pIsCurrentUser, pAllowNoExternalUser, null);
    }

    /**
     * Returns false when the details are still fresh and nothing was done, true when the guest is
     * skipped or a refresh ran. A refresh pulls profile data from the directory through the user
     * updaters or, for the current user, fills blank name and email from the info provider, then
     * synchronises stored group memberships with the groups every source reports and commits.
     */
    private boolean verifyUserDetails(IUser pUser, boolean pForceUpdate, boolean pIsCurrentUser, boolean pAllowNoExternalUser, IExternalUser pExternalUser) {
        if ("Anonymous Guest User".equals(pUser.getLoginId())) {
            return true;
        }

        // Calculate date at which we want to update the user details
        Timestamp previousUpdate = pUser.getLastUpdate();
        if (previousUpdate == null) {
            previousUpdate = new Timestamp(0);
        }

        // Default refresh interval in minutes, used only when no config is set.
        int minutesUntilUpdate = 120;
        if (mConfig != null) {
            minutesUntilUpdate = mConfig.getUserInfoCacheRefresh();
        }

        // updateTime is now minus the interval. With 120 minutes and a last update at 10:00, a
        // call at 11:30 gives 09:30; 10:00 is not before it, so the method returns false. A call
        // at 12:05 gives 10:05 and the refresh runs.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -1 * minutesUntilUpdate);
        Date updateTime = cal.getTime();

        // Check if it's time to update, and if not bail
        if (pForceUpdate == false && previousUpdate.before(updateTime) == false) {
            return false;
        }

        // Update our "when we last retrieved the user details" timestamp
        pUser.setLastUpdate(new Timestamp(new Date().getTime()));

        setupMemberManagerProps();
        IExternalUser externalUser = null;
        if (pExternalUser != null) {
            externalUser = pExternalUser;
        } else if (mConfig.hasUserLookup()) {
            externalUser = mContainer.getMemberManager().getUserByIdentifier(pUser.getLoginId(), mExtUserPropsList);
        }

        // A missing directory entry is fatal only when lookup is on, skip-verify is off and the
        // caller did not allow it.
        if (mConfig.hasUserLookup() && externalUser == null && !mConfig.isSkipVerifyUser() && !pAllowNoExternalUser) {
            throw new ServicesPlatformException(Messages.UserModelImpl_NON_CLF_UnableToFindUser, new Object[] { pUser.getLoginId() });
        }

        if (externalUser != null) {
            for (IUserUpdater userUpdater : mUserUpdaters) {
                userUpdater.update(pUser, externalUser);
            }
        } else {
            String displayName = null;
            String emailAddress = null;
            // Only blank fields are filled, so values already on the user are kept.
            if (pIsCurrentUser && mCurrentUserInfoProvider != null) {
                if (StringUtils.isBlank(pUser.getDisplayName())) {
                    displayName = mCurrentUserInfoProvider.getDisplayName();
                    if (!StringUtils.isBlank(displayName)) {
                        pUser.setDisplayName(displayName);
                    }
                }
                if (StringUtils.isBlank(pUser.getEmail())) {
                    emailAddress = mCurrentUserInfoProvider.getEmailAddress();
                    if (!StringUtils.isBlank(emailAddress)) {
                        pUser.setEmail(emailAddress);
                    }
                }
            }
        }

        IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
        IUserGroupData userGroupData = RootModelImpl.sDataStoreFactory.getUserGroupData();

        // New groups are created in the user's org, while current memberships are read from the
        // user's self org; the two may differ.
        String orgId = pUser.getOrg().getOrgId();
        String selfOrgId = pUser.getSelfOrg().getOrgId();
        // Current memberships keyed by external group id. Each group reported below is removed
        // from this map, so what remains afterwards is a membership the sources no longer report
        // and is deleted at the end.
        Iterator<IGroup> existingGroups = groupData.getReducedGroupsByUserId(selfOrgId, pUser.getLoginId());
        Map<String, IGroup> existingGroupsMap = new HashMap<String, IGroup>();
        while (existingGroups.hasNext()) {
            IGroup group = existingGroups.next();
            existingGroupsMap.put(group.getExtGroupId(), group);
        }

        // Group lookup defaults to on when there is no config.
        boolean userLookupGroups = true;
        if (mConfig != null) {
            userLookupGroups = mConfig.hasGroupLookup();
        }

        ExternalResultSet<IExternalGroup> groups = null;
        if (userLookupGroups && externalUser != null) {
            // Requests only the group property ids prepared by setupMemberManagerProps.
            groups = externalUser.getGroups(mExtGroupPropsList, null, null, true, -1, null);
        }

        // Provider results are appended to the directory result; if there is none, the first
        // provider's result set becomes the base and later providers add into it.
        for (IAccessGroupProvider accessGroupProvider : mAccessGroupProviders) {
            ExternalResultSet<IExternalGroup> providedGroups = accessGroupProvider.getGroups(pUser.getExternalId());
            if (groups == null) {
                groups = providedGroups;
            } else {
                groups.getResults().addAll(providedGroups.getResults());
            }
        }
        // Fallback only for the current user and only when neither the directory nor any provider
        // produced a result set.
        if (pIsCurrentUser && mCurrentUserInfoProvider != null) {
            if (groups == null) {
                String[] groupIds = null;
                // In a debug environment fixed test groups are chosen by the login id's domain
                // instead of asking the info provider; ids matching none of the patterns get no
                // groups.
                if (mIsDev) {
                    //hard-coded groups for development
                    if (pUser.getLoginId().matches("^.+@alpha.example$")) {
                        groupIds = new String[] { "group:FEBID/alphaRealm" };
                    } else if (pUser.getLoginId().matches("^.+@beta.example$")) {
                        groupIds = new String[] { "group:FEBID/betaRealm" };
                    } else if (pUser.getLoginId().matches("^.+@gamma-test.example$")) {
                        groupIds = new String[] { "group:FEBID/http://www.okta.com/OKTA_APP_ID" };
                    }
                } else {
                    groupIds = mCurrentUserInfoProvider.getGroupIds();
                }
                if (groupIds != null) {
                    // The TreeSet orders MockExternalGroup by display name ignoring case, so ids
                    // that differ only in case collapse into one entry.
                    groups = new ExternalResultSet(new TreeSet<IExternalGroup>(), null);
                    // In realm mode only a single id equal to the configured realm id counts,
                    // producing one type-5 group named "All Users in My Company". Any other list,
                    // including several ids one of which is the realm, yields an empty set, so
                    // every membership left in the map is deleted.
                    if (mConfig.isUserGroupIsRealm()) {
                        if ((groupIds.length == 1 && groupIds[0].equals(mConfig.getGroupRealmID()))) {
                            groups.getResults().add(new MockExternalGroup(mConfig.getGroupRealmID(), 5, "All Users in My Company"));
                        }
                    } else {
                        // Outside realm mode each id becomes a type-0 group whose id doubles as
                        // its display name.
                        for (String groupId : groupIds) {
                            groups.getResults().add(new MockExternalGroup(groupId, 0, groupId));
                        }
                    }
                }
            }
        }

        if (groups != null) {
            for (IExternalGroup group : groups.getResults()) {
                String extGroupId = group.getProperty(IExternalMemberProperty.id);
                String groupName = group.getProperty(IExternalMemberProperty.displayName);

                int groupType = group.getGroupType();

                boolean isNewGroup = false;

                // Removing here marks the membership as still valid, so it survives the deletion
                // pass at the end.
                IGroup existingGroup = existingGroupsMap.remove(extGroupId);
                if (existingGroup == null) {
                    // Not a current membership: look the group up by external id and type in the
                    // user's org, then across orgs via checkAndFixGroupIfExists, and create it
                    // only if both miss.
                    existingGroup = groupData.getGroupByExternalIdAndType(orgId, extGroupId, groupType);

                    if (existingGroup == null) {
                        existingGroup = checkAndFixGroupIfExists(groupData, orgId, extGroupId, groupType);
                    }

                    if (existingGroup == null) {
                        String groupOrgId = orgId;
                        // In multi-tenancy mode a group carrying an external org id is created in
                        // the org mapped from that id instead of the user's org; a failure reading
                        // that property is printed and the user's org is used.
                        if (OrgUtils.isMultiTenancyForSmartCloud()) {
                            String groupExtOrgId = null;
                            try {
                                groupExtOrgId = group.getProperty(IExternalMemberProperty.extOrgId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (groupExtOrgId != null && groupExtOrgId.length() > 0) {
                                IOrg groupOrg = RootModelImpl.sOrgModel.getOrgByExtId(groupExtOrgId, true);
                                groupOrgId = groupOrg.getOrgId();
                            }
                        }
                        existingGroup = RootModelImpl.sDataStoreFactory.createGroup(UuidUtilities.getUuid(), groupOrgId, extGroupId, groupName, new Timestamp(0), groupType, null);
                        try {
                            // Committed at once, before the membership row is written. A
                            // concurrent insert of the same group shows as SQLSTATE 23505, and the
                            // row is then re-read by external id in the target org.
                            groupData.createGroup(existingGroup);

                            RootModelImpl.sDataStoreFactory.commit();

                            isNewGroup = true;
                        } catch (RuntimeException ex) {
                            //look for error indicating that group already exists
                            Throwable cause = ex.getCause();
                            if (cause == null) {
                                throw ex;
                            }
                            if (!(cause instanceof SQLException)) {
                                throw ex;
                            }
                            String sqlState = ((SQLException) cause).getSQLState();
                            if (!"23505".equals(sqlState)) {
                                throw ex;
                            }
                            //try to get the group one more time
                            existingGroup = groupData.getGroupByExternalId(groupOrgId, extGroupId);
                            if (existingGroup == null) {
                                throw new IllegalStateException();
                            }
                        }
                    }
                }
                // A group created in this pass cannot yet hold the user, so the membership check
                // is skipped; otherwise the membership row is added only if absent. A unique
                // violation (23505) from a concurrent insert is ignored, any other failure
                // rethrown.
                if (isNewGroup || !userGroupData.isUserPartOfGroup(existingGroup.getOrgId(), existingGroup.getGroupId(), pUser.getUserId(), 0)) {
                    try {
                        userGroupData.createUserGroup(RootModelImpl.sDataStoreFactory.createUserGroup(pUser.getUserId(), existingGroup.getGroupId(), existingGroup.getOrgId(),
                            0));

                        RootModelImpl.sDataStoreFactory.commit();
                    } catch (RuntimeException ex) {
                        //look for error indicating that user-group relationship already exists
                        Throwable cause = ex.getCause();
                        if (cause != null) {
                            if (cause instanceof SQLException) {
                                String sqlState = ((SQLException) cause).getSQLState();
                                if (!"23505".equals(sqlState)) {
                                    throw ex;
                                }
                            } else {
                                throw ex;
                            }
                        } else {
                            throw ex;
                        }
                    }
                }
            }
        }

        // Deletes memberships the sources no longer report, committing after each.
        for (IGroup group : existingGroupsMap.values()) {
            userGroupData.deleteUserGroup(RootModelImpl.sDataStoreFactory.createUserGroup(pUser.getUserId(), group.getGroupId(), group.getOrgId(), 0));
            RootModelImpl.sDataStoreFactory.commit();
        }

        // This final commit runs even when no group rows changed.
        RootModelImpl.sDataStoreFactory.commit();
        return true;
    }

    /**
     * Finds a group by external id across all orgs. A group stored in a different org counts as
     * absent, so the caller creates a separate row for this org; with a null orgId any org
     * matches. A match whose type differs has its stored type overwritten with groupType.
     */
    private IGroup checkAndFixGroupIfExists(IGroupData groupData, String orgId, String extGroupId, int groupType) {
        IGroup group = groupData.getGroupByOnlyExternalId(extGroupId);
        if (group != null) {
            if (orgId != null && !orgId.equals(group.getOrgId())) {
                return null;
            }
        }
        if (group != null) {
            if (groupType != group.getGroupType()) {
                //align the stored group type with the requested one
                group.setGroupType(groupType);
                groupData.updateGroup(group);
            }
            return group;
        } else {
            return null;
        }
    }

    /**
     * Fills each property id set once: id and display name for groups; display name, email and id
     * for users. Ids the member manager returns as null are left out, and if all are null the set
     * stays empty and is retried on the next call. The lock serialises the fill, and the
     * copy-on-write sets let readers use them outside it.
     */
    private void setupMemberManagerProps() {
        synchronized (this) {
            if (mExtGroupPropsList.size() == 0) {
                String result = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.id);
                if (result != null) {
                    mExtGroupPropsList.add(result);
                }

                result = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.displayName);
                if (result != null) {
                    mExtGroupPropsList.add(result);
                }
            }

            if (mExtUserPropsList.size() == 0) {
                String result = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.displayName);
                if (result != null) {
                    mExtUserPropsList.add(result);
                }

                result = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.email);
                if (result != null) {
                    mExtUserPropsList.add(result);
                }

                result = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.id);
                if (result != null) {
                    mExtUserPropsList.add(result);
                }
            }
        }
    }

    /**
     * Updaters run in registration order on each refresh that has a directory entry.
     */
    public void addUserUpdater(IUserUpdater pUserUpdater) {
        mUserUpdaters.add(pUserUpdater);
    }

    public void removeUserUpdater(IUserUpdater pUserUpdater) {
        mUserUpdaters.remove(pUserUpdater);
    }

    /**
     * Each provider is asked for groups by the user's external id on every refresh.
     */
    public void addAccessGroupProvider(IAccessGroupProvider pAccessGroupProvider) {
        mAccessGroupProviders.add(pAccessGroupProvider);
    }

    public void removeAccessGroupProvider(IAccessGroupProvider pAccessGroupProvider) {
        mAccessGroupProviders.remove(pAccessGroupProvider);
    }

    public void setNitroConfig(NitroConfig pConfig) {
        mConfig = pConfig;
    }

    public void setCurrentUserInfoProvider(ICurrentUserInfoProvider pCurrentUserInfoProvider) {
        mCurrentUserInfoProvider = pCurrentUserInfoProvider;
    }

    @Override
    public IUser getGuestUser(String pOrgId) {
        // The guest row must already exist in the org; it is never created here, and its absence
        // throws IllegalStateException.
        com.ibm.form.nitro.datastore.model.IUser dbUser = ((RootModelImpl) mContainer).getTransactionCache().getUserByLoginId(pOrgId, "Anonymous Guest User");
        if (dbUser == null) {
            throw new IllegalStateException();
        }
        return new UserImpl(dbUser, mContainer);
    }

    @Override
    public IEnhancedOrg getOrg(String pOrgId) {
        // Casts the org model's result to IEnhancedOrg; an org of another type fails with
        // ClassCastException.
        return (IEnhancedOrg) mContainer.getOrgModel().getOrgById(pOrgId, false);
    }

    public void logoutUser(IUser pUser) {
    }

    /**
     * Scans every group in the store, across all orgs, and returns the first whose name equals
     * pGroupName exactly, case included; pOrgId is used only when creating. A created group uses
     * the name as its external id, type 0 and an epoch last-update, and is not committed here.
     */
    public com.ibm.form.nitro.service.model.IGroup getGroupByName(String pOrgId, String pGroupName, boolean pCreateIfMissing) {
        Iterator<IGroup> groups = RootModelImpl.sDataStoreFactory.getGroupData().getAllGroups();
        while (groups.hasNext()) {
            IGroup group = groups.next();
            if (group.getGroupName().equals(pGroupName)) {
                return new com.ibm.form.nitro.service.model.impl.GroupImpl(group, mContainer);
            }
        }
        if (pCreateIfMissing) {
            IGroup group = RootModelImpl.sDataStoreFactory.createGroup();
            group.setGroupId(UuidUtilities.getUuid());
            group.setExtGroupId(pGroupName);
            group.setGroupName(pGroupName);
            group.setGroupType(0);
            group.setLastUpdate(new Timestamp(0));
            group.setOrgId(pOrgId);
            RootModelImpl.sDataStoreFactory.getGroupData().createGroup(group);
            return new com.ibm.form.nitro.service.model.impl.GroupImpl(group, mContainer);
        }
        return null;
    }

    /**
     * Inserts without committing; when pGroupId is null the name becomes the external id.
     */
    private IGroup createDbGroup(String pOrgId, String pGroupId, String pGroupName, int pGroupType) {
        IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
        IGroup dbGroup = RootModelImpl.sDataStoreFactory.createGroup(UuidUtilities.getUuid(), pOrgId, pGroupId == null ? pGroupName : pGroupId, pGroupName, new Timestamp(0), pGroupType, null);
        groupData.createGroup(dbGroup);
        return dbGroup;
    }

    /**
     * The display name falls back to the directory id when the directory has none.
     */
    private com.ibm.form.nitro.service.model.IGroup createGroupFromExternalGroup(String pOrgId, IExternalGroup pExternalGroup, int pGroupType) {
        String groupId = pExternalGroup.getProperty(IExternalMemberProperty.id);
        String groupName = pExternalGroup.getProperty(IExternalMemberProperty.displayName);
        if (groupName == null) {
            groupName = groupId;
        }

        IGroup dbGroup = createDbGroup(pOrgId, groupId, groupName, pGroupType);
        return new com.ibm.form.nitro.service.model.impl.GroupImpl(dbGroup, mContainer);
    }

    /**
     * Resolution order: stored group by external id, then by name, then when creating
     * getGroupByExternalIdExclusive by id, then the directory when only an id was given. An id
     * unknown to the directory returns null unless pForceCreate, which uses the id as the name.
     * Example: id "g1", no name, directory miss, pForceCreate true creates a group named "g1" with
     * external id "g1".
     */
    public com.ibm.form.nitro.service.model.IGroup getGroupByExternalIdOrName(String pOrgId, String pGroupId, String pGroupName, int pGroupType, boolean pCreateIfMissing, boolean pForceCreate) {
        IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
        IGroup group = null;
        if (pGroupId != null) {
            group = groupData.getGroupByExternalId(pOrgId, pGroupId);
        }
        if (group == null && pGroupName != null) {
            group = groupData.getGroupByName(pOrgId, pGroupName);
        }
        if (group == null && pCreateIfMissing) {
            if (pGroupId != null) {
                group = groupData.getGroupByExternalIdExclusive(pOrgId, pGroupId);
            }
            if (group == null) {
                String groupName = pGroupName;
                if (pGroupId != null && pGroupName == null) {
                    // Look up group
                    IExternalGroup extGroup = null;
                    if (mConfig.hasGroupLookup()) {
                        setupMemberManagerProps();
                        extGroup = mContainer.getMemberManager().getGroupByIdentifier(pGroupId, mExtGroupPropsList);
                    }
                    if (extGroup != null) {
                        return createGroupFromExternalGroup(pOrgId, extGroup, pGroupType);
                    }

                    if (pForceCreate == false) {
                        return null;
                    }
                    groupName = pGroupId;
                }
                group = createDbGroup(pOrgId, pGroupId, groupName, pGroupType);
            }
        }

        if (group == null) {
            return null;
        }
        return new com.ibm.form.nitro.service.model.impl.GroupImpl(group, mContainer);
    }

    @Override
    public boolean isUserInRole(IUser pUser, String pRole) {

        // in background upgrade mode the mock admin user holds every role
        Boolean isBackgroundUpgradeMode = ThreadLocalStorage.getThreadLocal("NitroMockAdminMode", Boolean.class);
        if (isBackgroundUpgradeMode != null && isBackgroundUpgradeMode.booleanValue() && pUser.getLoginId().equals("Mock Admin User")) {
            return true;
        }

        if (mXUsersList.contains(pUser.getLoginId())) {
            return true;
        }

        if (pRole.equals("admin") || pRole.equals("AdministrativeUsers")) {
            return pUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE);
        }
        if (pRole.equals("UseApplicationsUsers")) {
            return pUser.isUserInRole(IUser.ValidRoles.USE_APPS_ROLE);
        }
        if (pRole.equals("EditApplicationsUsers")) {
            return pUser.isUserInRole(IUser.ValidRoles.EDIT_APPS_ROLE);
        }
        if (pRole.equals("SuperAdminUsers")) {
            return pUser.isUserInRole(IUser.ValidRoles.SUPER_ADMIN_ROLE);
        }

        return false;
    }

    /**
     * Minimal directory group built from an id list: supports only the id and display name
     * properties and the group type; every other member throws NotImplementedException. Ordering
     * by display name ignoring case lets it live in the TreeSet result built in verifyUserDetails.
     */
    private class MockExternalGroup implements IExternalGroup, Comparable<IExternalGroup> {
        String mGroupId;
        int mGroupType;
        String mGroupDisplayName;

        private MockExternalGroup(String pGroupId, int pGroupType, String pGroupDisplayName) {
            mGroupId = pGroupId;
            mGroupType = pGroupType;
            mGroupDisplayName = pGroupDisplayName;
        }

        @Override
        public String getProperty(IExternalMemberProperty pProperty) {
            // Any property other than id or displayName throws. verifyUserDetails reads only those
            // two, except extOrgId in multi-tenancy mode, where the exception is caught.
            if (pProperty.equals(IExternalMemberProperty.id)) {
                return mGroupId;
            } else if (pProperty.equals(IExternalMemberProperty.displayName)) {
                return mGroupDisplayName;
            } else {
                throw new NotImplementedException();
            }
        }

        @Override
        public int getGroupType() {
            return mGroupType;
        }

        public IExternalMemberType getType() {
            throw new NotImplementedException();
        }

        public String getPropertyById(String pPropertyId) {
            throw new NotImplementedException();
        }

        public IMemberManager getMemberManager() {
            throw new NotImplementedException();
        }

        public String getID() {
            throw new NotImplementedException();
        }

        public ExternalResultSet<IExternalGroup> getGroups(Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, boolean pRecursive, int pMaxResults,
                String pNextToken) {
            throw new NotImplementedException();
        }

        public Set<String> getAvailablePropertyIds() {
            throw new NotImplementedException();
        }

        public Set<IExternalMemberProperty> getAvailableProperties() {
            throw new NotImplementedException();
        }

        @Override
        public ExternalResultSet<IExternalUser> getUserChildren(Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, int pMaxResults, String pNextToken) {
            throw new NotImplementedException();
        }

        public ExternalResultSet<IExternalGroup> getGroupChildren(Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, int pMaxResults, String pNextToken) {
            throw new NotImplementedException();
        }

        public ExternalResultSet<IExternalMember> getChildren(Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, int pMaxResults, String pNextToken) {
            throw new NotImplementedException();
        }

        @Override
        public int compareTo(IExternalGroup pGroup) {
            // Equal names ignoring case compare as 0, so a TreeSet keeps only the first such
            // group.
            return getProperty(IExternalMemberProperty.displayName).compareToIgnoreCase(pGroup.getProperty(IExternalMemberProperty.displayName));
        }

        public List<Object> getPropertyValuesListByFieldName(String pFieldName) {
            throw new NotImplementedException();
        }

        public List<Object> getPropertyValuesListById(String pPropertyId) {
            throw new NotImplementedException();
        }

        public boolean isMemberOfGroup(String pGroupName) {
            throw new NotImplementedException();
        }
    }

    @Override
    public IMember getMemberByExternalId(String pMemberId) {
        Object o = null;

        if (mConfig.isDomino()) {
            com.ibm.form.nitro.datastore.model.IMember dbMember = ((RootModelImpl) mContainer).getTransactionCache().getMember(pMemberId);
            if (dbMember != null) {
                if (dbMember instanceof com.ibm.form.nitro.datastore.model.IUser) {
                    o = new UserImpl((com.ibm.form.nitro.datastore.model.IUser) dbMember, mContainer);
                } else if (dbMember instanceof IGroup) {
                    o = new com.ibm.form.nitro.service.model.impl.GroupImpl((IGroup) dbMember, mContainer);
                }
            }
        } else {
            // All lookups and creations in this branch use org "1", whatever org the caller is in.
            String orgId = "1";
            o = getUserByLoginId(orgId, pMemberId, false);
            if (o == null) {
                o = getGroupByExternalIdOrName(orgId, pMemberId, null, 0, false);
            }
            if (o == null && mConfig.hasUserLookup()) {
                // Look up the user in the directory
                setupMemberManagerProps();
                IExternalUser externalUser = mContainer.getMemberManager().getUserByIdentifier(pMemberId, mExtUserPropsList);

                if (externalUser != null) {
                    com.ibm.form.nitro.datastore.model.IUser dbUser = createDbUser(orgId, pMemberId);
                    o = new UserImpl(dbUser, mContainer);
                    // Not forced, but the fresh row's epoch timestamp makes the refresh run; the
                    // directory entry is passed so it is not fetched again.
                    verifyUserDetails((IUser) o, false, false, false, externalUser);
                }
            }
            if (o == null && mConfig.hasGroupLookup()) {
                setupMemberManagerProps();
                IExternalGroup externalGroup = mContainer.getMemberManager().getGroupByIdentifier(pMemberId, mExtGroupPropsList);
                if (externalGroup != null) {
                    o = createGroupFromExternalGroup(orgId, externalGroup, 0);
                }
            }
        }

        return (IMember) o;
    }
}
