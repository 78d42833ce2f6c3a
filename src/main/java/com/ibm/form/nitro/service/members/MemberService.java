/*
 * Serves REST lookups of directory users and groups: queryAll searches both kinds in one call,
 * while queryUsers and queryGroups search one kind each. Every query first runs
 * verifyEndUserPermissions, then setupMemberService, then builds criteria maps and hands them to
 * the member manager. The manager is fetched from the injected provider on each request. Its
 * property ids are written into shared fields and collections that every later step of the request
 * reads.
 */
package com.ibm.form.nitro.service.members;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.model.members.IMemberManagerProvider;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.security.RolesAllowed;

public class MemberService {

	private static Log sLog = LogFactory.getLog(MemberService.class);
	private static final String DEFAULT_MAX_RESULTS = "60";

	// OSGi
	private IMemberManager					memberManager;
	/**
	 * Injected through setMemberManagerProvider and asked for the current IMemberManager on every
	 * request rather than once, so a manager that appears or changes after activation is used by
	 * the next query.
	 */
	private IMemberManagerProvider			mMemberManagerProvider;
	private NitroConfig 					mNitroConfig;

	// Property ids resolved from the member manager
	private volatile String					mUserLoginNameKey;
	/**
	 * These property ids, together with mUserLoginNameKey above, are overwritten by
	 * setupMemberService on each request and serve both as criteria keys and as the properties
	 * requested from the directory.
	 */
	private volatile String					mUserDisplayNameKey;
    private volatile String					mGroupIdKey;
    private volatile String					mUserEmailKey;
    private volatile String					mGroupDisplayNameKey;
    
	// Calculated once at start of each request
	private final Set<String>				mUserResultProps 	= new CopyOnWriteArraySet<String>();
	/**
	 * Cleared and refilled on every request before being passed to the member manager; because the
	 * result property collections are sets, two identical property ids collapse into one requested
	 * property.
	 */
	private final List<String>				mUserSortProps 		= new CopyOnWriteArrayList<String>();
	private final Set<String> 				mGroupResultProps 	= new CopyOnWriteArraySet<String>();
	private final List<String> 				mGroupSortProps 	= new CopyOnWriteArrayList<String>();
	private final List<String> 				mUserGroupSortProps = new CopyOnWriteArrayList<String>();

	public void setMemberManagerProvider(IMemberManagerProvider pMemberManagerProvider)
	{
		mMemberManagerProvider = pMemberManagerProvider;
	}

	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}

	/**
	 * Nothing happens at activation; the member manager and its property ids are resolved lazily
	 * by setupMemberService at the start of each query.
	 */
	public void activate() {
	}

	/**
	 * Resolves the provider's current member manager and, when one exists, maps the generic login
	 * name, display name, email and group id properties to that manager's own property ids, then
	 * rebuilds the result and sort collections from them.
	 */
	private void setupMemberService()
	{
		// Fetch the current memberManager and recalculate the result and sort properties
		this.memberManager = mMemberManagerProvider.getMemberManager();

		// With no manager yet, the keys and collections keep whatever values an earlier request
		// left, and only an info message is logged.
		if ( this.memberManager != null ) {
			// Calculate the property IDs for each of the properties that we want
			mUserLoginNameKey = this.memberManager.getSpecificPropertyId(IExternalMemberType.USER,IExternalMemberProperty.loginName);
			mUserDisplayNameKey = this.memberManager.getSpecificPropertyId(IExternalMemberType.USER,IExternalMemberProperty.displayName);
			mUserEmailKey = this.memberManager.getSpecificPropertyId(IExternalMemberType.USER,IExternalMemberProperty.email);
			
			mGroupIdKey = this.memberManager.getSpecificPropertyId(IExternalMemberType.GROUP,IExternalMemberProperty.id);
			mGroupDisplayNameKey = this.memberManager.getSpecificPropertyId(IExternalMemberType.GROUP,IExternalMemberProperty.displayName);
			
			//	Only fetch the properties that we need from the directory
			mUserResultProps.clear();
			// Users are fetched with only login name, display name and email, so the directory
			// returns no other user properties.
			mUserResultProps.add(mUserLoginNameKey);
			mUserResultProps.add(mUserDisplayNameKey);
			mUserResultProps.add(mUserEmailKey);
			
			mGroupResultProps.clear();
			mGroupResultProps.add(mGroupIdKey);
			mGroupResultProps.add(mGroupDisplayNameKey);
			
			// Sort by this property for users
			mUserSortProps.clear();
			// Users and groups are both sorted by display name alone.
			mUserSortProps.add(mUserDisplayNameKey);
			
			// Sort by this property for groups
			mGroupSortProps.clear();
			mGroupSortProps.add(mGroupDisplayNameKey);
			
			mUserGroupSortProps.clear();
			mUserGroupSortProps.add(mGroupDisplayNameKey);
						
		}
		else {
			sLog.info("Still aligning the Member Manager puzzle pieces...");
		}

	}

	@GET
    @RolesAllowed({"UseApplicationsUsers", "EditApplicationsUsers", "AdministrativeUsers", "SuperAdminUsers"})
    public ExternalResultSet queryAll(@QueryParam("q") String pQuery,
    		                       @QueryParam("count") @DefaultValue(DEFAULT_MAX_RESULTS) String pCount,
    		                       @HeaderParam("Accept-Language") Locale pSortLocale,
    		                       @Context IUser pUser)
    {
    	// Users with edit, admin or super admin roles skip the directory lookup check
		MemberService.verifyEndUserPermissions(pUser, mNitroConfig);

		// Must run before any criteria are built, because the criteria keys are the property ids
		// it resolves.
		setupMemberService();
		   
		   Map<String, String> userCriteria = new HashMap<String, String>();
		   Map<String, String> groupCriteria = new HashMap<String, String>();

		  // A missing or empty query leaves both criteria maps empty and still runs the search,
		  // unlike queryUsers and queryGroups, which return an empty result at once.
		  if ( pQuery != null && pQuery.length() > 0 ) {
			   userCriteria.put(mUserLoginNameKey, pQuery);
			   userCriteria.put(mUserDisplayNameKey, pQuery);
			   userCriteria.put(mUserEmailKey, pQuery);
			   
			   groupCriteria.put(mGroupIdKey, pQuery);
			   groupCriteria.put(mGroupDisplayNameKey, pQuery);
		   }
		  
		 
		  // Parsed after the criteria are built; an unparsable count silently becomes the default
		  // of 60.
		  int maxResults = getMaxResults(pCount);

		  // Search users and groups together in a single call
		  return memberManager.search(userCriteria, groupCriteria,
					mUserResultProps, mGroupResultProps,
					mUserSortProps, mGroupSortProps, pSortLocale, maxResults, null);
    }
    
	@GET
    @Path("users")
    @RolesAllowed({"UseApplicationsUsers", "EditApplicationsUsers", "AdministrativeUsers", "SuperAdminUsers"})
    public ExternalResultSet queryUsers(@QueryParam("q") String pQuery,
    		                       @QueryParam("count") @DefaultValue(DEFAULT_MAX_RESULTS) String pCount,
    		                       @HeaderParam("Accept-Language") Locale pSortLocale,
    		                       @Context IUser pUser)
    {
		// Users with edit, admin or super admin roles skip the directory lookup check
		MemberService.verifyEndUserPermissions(pUser, mNitroConfig);

		setupMemberService();
		   
		// A missing or empty query returns an empty sorted result set without contacting the
		// directory; the comparator is built with both arguments null.
		if ( pQuery == null || pQuery.length() == 0 )
 		   return new ExternalResultSet(new TreeSet<IExternalMember>(ExternalResultSet.getComparator(null, null)), null);

		   Map<String, String> criteria = new HashMap<String, String>();

		   // The same query text is placed under each user property id, so one search string is
		   // matched against login name, display name and email.
		   criteria.put(mUserLoginNameKey, pQuery);
		   criteria.put(mUserDisplayNameKey, pQuery);
		   criteria.put(mUserEmailKey, pQuery);
		  
		  int maxResults = getMaxResults(pCount);

		  // Only users are searched, with the user result properties and the display-name sort
		  // chosen in setupMemberService.
		  return memberManager.search(IExternalMemberType.USER, criteria,
					mUserResultProps,
					mUserSortProps, pSortLocale, maxResults, null);
    }
    
	@GET
    @Path("groups")
    @RolesAllowed({"UseApplicationsUsers", "EditApplicationsUsers", "AdministrativeUsers", "SuperAdminUsers"})
    public ExternalResultSet queryGroups(@QueryParam("q") String pQuery,
    		                       @QueryParam("count") @DefaultValue(DEFAULT_MAX_RESULTS) String pCount,
    		                       @HeaderParam("Accept-Language") Locale pSortLocale,
    		                       @Context IUser pUser)
    {
    	// Users with edit, admin or super admin roles skip the directory lookup check
		MemberService.verifyEndUserPermissions(pUser, mNitroConfig);
    	
		setupMemberService();
		   
		if ( pQuery == null || pQuery.length() == 0 )
 		   return new ExternalResultSet(new TreeSet<IExternalMember>(ExternalResultSet.getComparator(null, null)), null);

		   Map<String, String> criteria = new HashMap<String, String>();
		   // Groups are matched on the group id property only, though group display names are
		   // still returned and drive the sort.
		   criteria.put(mGroupIdKey, pQuery);
		  
		  int maxResults = getMaxResults(pCount);

		  return memberManager.search(IExternalMemberType.GROUP, criteria,
					mGroupResultProps,
					mGroupSortProps, pSortLocale, maxResults, null);
    }
        
	/**
	 * Centralized security verification for member directory lookups by end users.
	 * Users with the edit, admin or super admin role are always allowed. Other users
	 * are refused when lookups are configured as "none", or as "auth-only" and the
	 * user is a guest.
	 * 
	 * @param pUser 
	 * @param pNitroConfig 
	 * @throws WebApplicationException (403) if lookups are not allowed for the user
	 */
    public static void verifyEndUserPermissions(IUser pUser, NitroConfig pNitroConfig) {
    	// Holders of the edit, admin or super admin role return at once; only other callers,
    	// including the use-applications role allowed by the endpoints, reach the configuration
    	// check.
    	if (! (pUser.isUserInRole(IUser.ValidRoles.EDIT_APPS_ROLE) 
				|| pUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE) 
				|| pUser.isUserInRole(IUser.ValidRoles.SUPER_ADMIN_ROLE))) {
    		String allowedLookups = pNitroConfig.getAllowedDirectoryLookups();
    		// Example: with "auth-only", a guest gets 403 and a signed-in user passes; with "none"
    		// every such caller gets 403; any other configured value lets everyone through.
    		if ( allowedLookups.equals("none")
    				|| ( (allowedLookups.equals("auth-only"))
    						&& pUser.isGuestUser()) )
    			throw new WebApplicationException(403);
    	}
    }
    
    /**
     * Example: "25" gives 25; "abc", a null value or "99999999999" (beyond int range) throw
     * NumberFormatException and give 60. A negative number is returned as it is.
     */
    private int getMaxResults(String pCountParam) {
		int maxResults;

		try {
			maxResults = Integer.parseInt(pCountParam);
		} catch ( NumberFormatException nfe ) {
			maxResults = Integer.parseInt(DEFAULT_MAX_RESULTS);
		}

		return maxResults;
    }

}
