/*
 * Memoizes datastore lookups of users, members, applications, running applications, forms and orgs
 * for as long as one instance lives. Each public getter builds a string key and returns the map
 * entry when the key is present. Otherwise it calls the matching real* method, which gets a data
 * accessor from RootModelImpl.sDataStoreFactory, queries it and hands any non-null result to a
 * cache* method. The cache* method stores that result under every key form it supports. Null
 * results are never stored, so a lookup that finds nothing goes back to the datastore on each
 * call.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationData;
import com.ibm.form.nitro.datastore.model.IForm;
import com.ibm.form.nitro.datastore.model.IFormData;
import com.ibm.form.nitro.datastore.model.IMember;
import com.ibm.form.nitro.datastore.model.IOrg;
import com.ibm.form.nitro.datastore.model.IOrgData;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.datastore.model.IRunningAppData;
import com.ibm.form.nitro.datastore.model.IUser;
import com.ibm.form.nitro.datastore.model.IUserData;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransactionCache {

	private static final Log sLog = LogFactory.getLog(TransactionCache.class);
	
	
	/**
	 * Each map is created on the first cache* call for its type, so the getters must check for
	 * null before containsKey. The user and org maps hold several key forms at once, told apart by
	 * prefixes such as "UserId::" or "OrgValue::".
	 */
	private Map<String, IMember> mMemberByKey;
	private Map<String, IUser> mUserByKey;
	private Map<String, IApp> mApplicationByKey;
	private Map<String, IRunningApp> mRunningAppByKey;
	private Map<String, IOrg> mOrgByKey;
	private Map<String, IForm> mFormByKey;

	
	/**
	 * Accessors are fetched from the factory only on the first lookup that needs them and are then
	 * reused.
	 */
	private IUserData mUserData;
	private IApplicationData mApplicationData;
	private IRunningAppData mRunningAppData;
	private IFormData mFormData;
	private IOrgData mOrgData;
	
	
	
	
	
	
	/**
	 * Lower-cases with the default locale, so "JSmith" and "jsmith" share one cache entry. A null
	 * login ID throws a NullPointerException here.
	 */
	private String getNormalizedLoginId(String pLoginId) {
		
		// TODO: Should we use user_locale to ensure that the correct normalization occurs for the target language?
		
		return pLoginId.toLowerCase();
	}
	
	/**
	 * For org "o1" and login "JSmith" the key is "o1::jsmith".
	 */
	private String makeUserKey(String pOrgId, String pLoginId) {
		return pOrgId + "::" + getNormalizedLoginId(pLoginId);
	}
	
	private String makeUserKeyByOnlyLoginId(String pLoginId) {
		return "UserLoginId::" + getNormalizedLoginId(pLoginId);
	}
	
	private String makeUserKey(String pUserId) {
		return "UserId::" + pUserId;
	}
	
	private String makeApplicationKey(String pOrgId, String pAppId) {
		return pOrgId + "::" + pAppId;
	}
	
	private String makeRunningAppKey(String pOrgId, String pAppId) {
		return makeRunningAppKey(pOrgId, pAppId, null);
	}
	
	/**
	 * A null, empty or whitespace user ID leaves the key as "o1::a1". A user ID "u1" makes it
	 * "o1::a1::u1", so entries scoped to a user never collide with the plain entry.
	 */
	private String makeRunningAppKey(String pOrgId, String pAppId, String pUserId) {
		String key = pOrgId+"::"+pAppId;
		if (StringUtils.isNotBlank(pUserId)) {
			key += "::"+pUserId;
		}
		return key;
	}
	
	private String makeFormKey(String pAppId, String pAlias) {
		return pAppId + "::" + pAlias;
	}
	
	private String makeOrgKeyById(String pOrgId) {
		return "OrgId::"+pOrgId;
	}
	
	private String makeOrgKeyByValue(String pOrgValue) {
		return "OrgValue::"+pOrgValue;
	}
	
	private String makeOrgKeyByExtId(String pExtId) {
		return "OrgExtId::"+pExtId;
	}
	
	
	
	
	/**
	 * One user is stored under three keys: org plus login ID, login ID alone, and user ID. A user
	 * fetched by any one lookup can then be served by the other two. The key that uses only the
	 * login ID ignores the org, so a later user with the same login ID in another org replaces the
	 * earlier entry.
	 */
	private void cacheUser(IUser pUser) {
		if (pUser == null) {
			return;
		}
		
		if (mUserByKey == null) {
			mUserByKey = new HashMap<String, IUser>();
		}
		
		if ( sLog.isTraceEnabled() ) {
			sLog.trace( "caching user \"" + pUser.getLoginId() + "\" (" + pUser.getUserId() + ")" );
		}

		mUserByKey.put( makeUserKey( pUser.getOrgId(), pUser.getLoginId() ), pUser );
		mUserByKey.put( makeUserKeyByOnlyLoginId( pUser.getLoginId() ), pUser );
		mUserByKey.put( makeUserKey( pUser.getUserId() ), pUser );
	}
	
	private void cacheApplication(IApp pApplication) {
		if (pApplication == null) {
			return;
		}
		
		if (mApplicationByKey == null) {
			mApplicationByKey = new HashMap<String, IApp>();
		}
		
		mApplicationByKey.put(makeApplicationKey(pApplication.getOrgId(), pApplication.getUuid()), pApplication);
	}
	
	private void cacheRunningApp(IRunningApp pRunningApp) {
		cacheRunningApp(pRunningApp, null);

	}
	
	/**
	 * The org ID is trimmed before the key is built. The plain org::app key is written in every
	 * case, so an entry cached for one user also answers later running-app lookups that give no
	 * user.
	 */
	private void cacheRunningApp(IRunningApp pRunningApp, String pUserId) {
		if (pRunningApp == null) {
			return;
		}
		
		if (mRunningAppByKey == null) {
			mRunningAppByKey = new HashMap<String, IRunningApp>();
		}
		if (StringUtils.isNotBlank(pUserId)) {
			mRunningAppByKey.put(makeRunningAppKey(pRunningApp.getOrgId().trim(), pRunningApp.getAppId(), pUserId), pRunningApp);
		}
		
		mRunningAppByKey.put(makeRunningAppKey(pRunningApp.getOrgId().trim(), pRunningApp.getAppId()), pRunningApp);
	}
	
	private void cacheForm(IForm pForm) {
		if (pForm == null) {
			return;
		}
		
		if (mFormByKey == null) {
			mFormByKey = new HashMap<String, IForm>();
		}
		
		mFormByKey.put(makeFormKey(pForm.getAppId(), pForm.getAlias()), pForm);
	}
	
	/**
	 * All three org key forms are written whatever their values. Java string concatenation turns a
	 * null ext ID into the key "OrgExtId::null".
	 */
	private void cacheOrg(IOrg pOrg) {
		if (pOrg == null) {
			return;
		}
		
		if (mOrgByKey == null) {
			mOrgByKey = new HashMap<String, IOrg>();
		}
		
		mOrgByKey.put(makeOrgKeyById(pOrg.getOrgId()), pOrg);
		mOrgByKey.put(makeOrgKeyByValue(pOrg.getOrgValue()), pOrg);
		mOrgByKey.put(makeOrgKeyByExtId(pOrg.getExtId()), pOrg);
	}
	
	
	
	/**
	 * The datastore may return several records for one login ID, so the method needs a rule for
	 * picking one. It chooses the first exact match, then the first case-insensitive match, then
	 * the first record. For records ["jsmith", "JSmith"] and the query "JSMITH", there is no exact
	 * match, so the case-insensitive pass picks "jsmith". An empty list leaves result null, and
	 * cacheUser then stores nothing.
	 */
	private IUser realGetUserByLoginId(String pOrgId, String pLoginId) {
		if (mUserData == null) {
			mUserData = RootModelImpl.sDataStoreFactory.getUserData();
		}
		
		IUser result = null;
		
		List<IUser> existingUsersWithSameLoginId = mUserData.getUsersByLoginId(pOrgId, pLoginId);
		if ( existingUsersWithSameLoginId.size() != 0 ) {
			if ( existingUsersWithSameLoginId.size() == 1 ) {
				result = existingUsersWithSameLoginId.get(0);
			} else if ( existingUsersWithSameLoginId.size() > 1 ) {
				
				// Several records share this login ID: prefer an exact match on the login ID.

				search_for_exact_match:
				{
					for ( IUser existingUser : existingUsersWithSameLoginId ) {
						if ( existingUser.getLoginId().equals(pLoginId) ) {
							result = existingUser;
							break search_for_exact_match;
						}
					}
				}
				
				// No exact match, so fall back to a case-insensitive match.
				
				if ( result == null ) {
					search_for_case_insensitive_match:
					{
						for ( IUser existingUser : existingUsersWithSameLoginId ) {
							if ( existingUser.getLoginId().equalsIgnoreCase(pLoginId) ) {
								result = existingUser;
								break search_for_case_insensitive_match;
							}
						}
					}
				}
				
				// Still nothing suitable, so use the first record returned.
				
				if ( result == null ) {
					result = existingUsersWithSameLoginId.get(0);
				}

				// Building this message is guarded by the trace check because it walks the whole
				// list. By this point result is always non-null, since the first-record fallback
				// has run.
				if ( sLog.isTraceEnabled() ) {
					StringBuffer msg = new StringBuffer();
					msg.append( "Multiple user records found for login ID \"" ).append( pLoginId ).append( "\": " );
					Iterator iter = existingUsersWithSameLoginId.iterator();
					while ( iter.hasNext() ) {
						IUser existingUser = (IUser) iter.next();
						msg.append( existingUser.getLoginId() );
						if ( iter.hasNext() ) {
							msg.append( ", " );
						}
					}
					msg.append( ".  Using record \"" ).append( result.getLoginId() ).append( "\" (" ).append( result.getUserId() ).append( ")" );
					sLog.trace( msg.toString() );
				}							
			}
		}
		
		cacheUser(result);
		
		return result;
	}
	
	private IUser realGetUserByOnlyLoginId(String pLoginId) {
		if (mUserData == null) {
			mUserData = RootModelImpl.sDataStoreFactory.getUserData();
		}
		
		IUser result = mUserData.getUserByOnlyLoginId(pLoginId);
		
		cacheUser(result);
		
		return result;
	}
	
	private IUser realGetUser(String pUserId) {
		if (mUserData == null) {
			mUserData = RootModelImpl.sDataStoreFactory.getUserData();
		}
		
		IUser result = mUserData.getUser(pUserId);
		
		cacheUser(result);
		
		return result;
	}
	
	private IApp realGetApplicationById(String pOrgId, String pAppId) {
		if (mApplicationData == null) {
			mApplicationData = RootModelImpl.sDataStoreFactory.getApplicationData();
		}
		
		IApp result = mApplicationData.getApplicationById(pOrgId, pAppId);
		
		cacheApplication(result);
		
		return result;
	}
	
	private IRunningApp realGetRunningApplicationById(String pOrgId, String pAppId) {
		if (mRunningAppData == null) {
			mRunningAppData = RootModelImpl.sDataStoreFactory.getRunningAppData();
		}
		
		// The query goes through the factory directly rather than through the cached
		// mRunningAppData field.
		IRunningApp result = RootModelImpl.sDataStoreFactory.getRunningAppData().getRunningAppById(pOrgId, pAppId);
		
		cacheRunningApp(result);
		
		return result;
	}
	
	/**
	 * The result is cached under the key that includes the user ID and also under the plain
	 * org::app key.
	 */
	private IRunningApp realGetUsableApplicationById(String pOrgId, String pAppId, String pUserId) {
		if (mRunningAppData == null) {
			mRunningAppData = RootModelImpl.sDataStoreFactory.getRunningAppData();
		}
		
		IRunningApp result = mRunningAppData.getUsableApplicationById(pOrgId, pAppId, pUserId);

		cacheRunningApp(result, pUserId);
		cacheRunningApp(result);
		return result;
	}
	
	private IForm realGetFormByAlias(String pAppId, String pAlias) {
		if (mFormData == null) {
			mFormData = RootModelImpl.sDataStoreFactory.getFormData();
		}
		
		IForm result = mFormData.getFormByAlias(pAppId, pAlias);
		
		cacheForm(result);
		
		return result;
	}
	
	private IOrg realGetOrgById(String pOrgId) {
		if (mOrgData == null) {
			mOrgData = RootModelImpl.sDataStoreFactory.getOrgData();
		}
		
		IOrg result = mOrgData.getOrg(pOrgId);
		
		cacheOrg(result);
		
		return result;
	}
	
	private IOrg realGetOrgByValue(String pOrgValue) {
		if (mOrgData == null) {
			mOrgData = RootModelImpl.sDataStoreFactory.getOrgData();
		}
		
		IOrg result = mOrgData.getOrgByValue(pOrgValue);
		
		cacheOrg(result);
		
		return result;
	}
	
	private IOrg realGetOrgByExtId(String pExtId) {
		if (mOrgData == null) {
			mOrgData = RootModelImpl.sDataStoreFactory.getOrgData();
		}
		
		IOrg result = mOrgData.getOrgByExtId(pExtId);
		
		cacheOrg(result);
		
		return result;
	}
	
	
	
	
	
	
	/**
	 * A key that is present always maps to a non-null user, because cacheUser ignores null, so the
	 * trace call can dereference cachedUser. The cache key is lower-cased, but the datastore query
	 * on a miss gets the login ID exactly as the caller passed it.
	 */
	public IUser getUserByLoginId(String pOrgId, String pLoginId) {
		String key = makeUserKey(pOrgId, pLoginId);
		
		IUser result;
		if ((mUserByKey != null) && mUserByKey.containsKey(key)) {
			IUser cachedUser = mUserByKey.get(key);
			if (sLog.isTraceEnabled()) {
				sLog.trace("using cached user \"" + cachedUser.getLoginId() + "\" (" + cachedUser.getUserId() + ")");
			}
			result = cachedUser;
		} else {
			result = realGetUserByLoginId(pOrgId, pLoginId);
		}
		
		return result;
	}
	
	/**
	 * On a hit this can return a user from any org, because of how cacheUser fills this key form.
	 */
	public IUser internalGetUserByOnlyLoginId(String pLoginId) {
		String key = makeUserKeyByOnlyLoginId(pLoginId);
		
		IUser result;
		if ((mUserByKey != null) && mUserByKey.containsKey(key)) {
			result = mUserByKey.get(key);
		} else {
			result = realGetUserByOnlyLoginId(pLoginId);
		}
		
		return result;
	}
	
	public IUser getUser(String pUserId) {
		String key = makeUserKey(pUserId);
		
		IUser result;
		if ((mUserByKey != null) && mUserByKey.containsKey(key)) {
			result = mUserByKey.get(key);
		} else {
			result = realGetUser(pUserId);
		}
		
		return result;
	}
	
	public IApp getApplicationById(String pOrgId, String pAppId) {
		String key = makeApplicationKey(pOrgId, pAppId);
		
		IApp result;
		if ((mApplicationByKey != null) && mApplicationByKey.containsKey(key)) {
			result = mApplicationByKey.get(key);
		} else {
			result = realGetApplicationById(pOrgId, pAppId);
		}
		
		return result;
	}
	
	/**
	 * makeApplicationKey builds the same "org::app" string that cacheRunningApp stores without a
	 * user, but there the org ID is trimmed first. So entries found here may also come from
	 * getUsableApplicationById.
	 */
	public IRunningApp getRunningApplicationById(String pOrgId, String pAppId) {
		String key = makeApplicationKey(pOrgId, pAppId);
		
		IRunningApp result;
		if ((mRunningAppByKey != null) && mRunningAppByKey.containsKey(key)) {
			result = mRunningAppByKey.get(key);
		} else {
			result = realGetRunningApplicationById(pOrgId, pAppId);
		}
		
		return result;
	}
	
	/**
	 * With a blank user ID the key is the plain org::app form, so an entry cached by
	 * getRunningApplicationById can be returned here.
	 */
	public IRunningApp getUsableApplicationById(String pOrgId, String pAppId, String pUserId) {
		String key = makeRunningAppKey(pOrgId, pAppId, pUserId);
		IRunningApp result;
		if ((mRunningAppByKey != null) && mRunningAppByKey.containsKey(key)) {
			result = mRunningAppByKey.get(key);
		} else {
			result = realGetUsableApplicationById(pOrgId, pAppId, pUserId);
		}
		
		
		return result;
	}
	
	public IForm getFormByAlias(String pAppId, String pAlias) {
		String key = makeFormKey(pAppId, pAlias);
		
		IForm result;
		if ((mFormByKey != null) && mFormByKey.containsKey(key)) {
			result = mFormByKey.get(key);
		} else {
			result = realGetFormByAlias(pAppId, pAlias);
		}
		
		return result;
	}
	
	/**
	 * Org entries cached by ID, by value or by ext ID all land in one map. An org loaded through
	 * any of the three getters therefore serves the other two.
	 */
	public IOrg getOrgById(String pOrgId) {
		String key = makeOrgKeyById(pOrgId);
		
		IOrg result;
		if ((mOrgByKey != null) && mOrgByKey.containsKey(key)) {
			result = mOrgByKey.get(key);
		} else {
			result = realGetOrgById(pOrgId);
		}
		
		return result;
	}
	
	public IOrg getOrgByValue(String pOrgValue) {
		String key = makeOrgKeyByValue(pOrgValue);
		
		IOrg result;
		if ((mOrgByKey != null) && mOrgByKey.containsKey(key)) {
			result = mOrgByKey.get(key);
		} else {
			result = realGetOrgByValue(pOrgValue);
		}
		
		return result;
	}
	
	public IOrg getOrgByExtId(String pExtId) {
		String key = makeOrgKeyByExtId(pExtId);
		
		IOrg result;
		if ((mOrgByKey != null) && mOrgByKey.containsKey(key)) {
			result = mOrgByKey.get(key);
		} else {
			result = realGetOrgByExtId(pExtId);
		}
		
		return result;
	}
	
	
	
	
	/**
	 * The key comes from the member's ext ID, while getMember builds its key from the ID the
	 * caller passed. A hit on later calls therefore needs the two to match once lower-cased.
	 */
	private void cacheMember(IMember pMember) {
		if (pMember == null) {
			return;
		}
		
		if (mMemberByKey == null) {
			mMemberByKey = new HashMap<String, IMember>();
		}
		
		String memberKey = makeMemberKey(pMember.getExtId());
		
		if (sLog.isTraceEnabled()) {
			sLog.trace( "caching member \"" + memberKey + "\"");
		}
		mMemberByKey.put( memberKey, pMember);
	}
	
	/**
	 * Member IDs are lower-cased the same way login IDs are, so "MemberId::Bob" and
	 * "MemberId::bob" never both exist.
	 */
	private String makeMemberKey(String pMemberId) {
		return "MemberId::" + getNormalizedLoginId(pMemberId);
	}
	
	/**
	 * Members are read through the user accessor, so this shares mUserData with the user lookups.
	 */
	private IMember realGetMember(String pMemberId) {
		if (mUserData == null) {
			mUserData = RootModelImpl.sDataStoreFactory.getUserData();
		}
		
		IMember result = mUserData.getMemberByExternalId(pMemberId);
		
		cacheMember(result);
	
		// if the member is an IUser, then also cache it so that it can
		//  be found by all the IUser-specific lookup methods
		if (result instanceof IUser) {
			cacheUser((IUser)result);
		}
		
		return result;
	}
	
	/**
	 * A null result from the datastore is not cached, so every later call with that ID queries
	 * again.
	 */
	public IMember getMember(String pMemberId) {
		String key = makeMemberKey(pMemberId);
		
		IMember result;
		if ((mMemberByKey != null) && mMemberByKey.containsKey(key)) {
			result = mMemberByKey.get(key);
		} else {
			result = realGetMember(pMemberId);
		}
		
		return result;
	}
	
	
}
