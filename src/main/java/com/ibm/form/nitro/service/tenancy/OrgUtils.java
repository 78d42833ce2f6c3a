/*
 * Keeps the request's organization and target organization in thread-local storage and resolves
 * organizations through the static RootModelImpl models. establishOrg or findAndEstablishOrg fill
 * the current organization early in a request. internalGetOrg and getCurrentOrg read it later and
 * fall back to the default organization. findTargetOrg finds a target organization only under
 * SmartCloud multi-tenancy, and pinTargetOrg stores it for pickTargetOrg.
 */
package com.ibm.form.nitro.service.tenancy;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.ITargetOrg;
import com.ibm.form.nitro.service.model.ITargetOrgHelperProvider;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

/**
 * Resolves the organization of the current request and keeps it, with the organization the request
 * targets, for the rest of the request.
 */
public final class OrgUtils
{
	/** The id of the organization of a single-tenant server. */
	private static final String sDEFAULT_ORG_ID = "1";

	/**
	 * These keys are registered with ON_REQUEST_COMPLETE, so each stored value lives for one
	 * request.
	 */
	private static final String sCURRENT_ORG = "NitroCurrentOrg";

	private static final String sTARGET_ORG = "NitroTargetOrg";

	private OrgUtils()
	{
	}

	/**
	 * Finds the organization named by its value, or else its id, in the URL (created by value on
	 * first use) and makes it the request's organization. Under SmartCloud multi-tenancy the
	 * organization that alone holds the user's login id comes first.
	 *
	 * @param pLoginId the login id of the signed-in user
	 * @param pOrgValue the organization's value, as the URL names it
	 * @return the organization
	 */
	public static IOrg establishOrg(String pLoginId, String pOrgValue)
	{
		IOrg org = null;
		// Lookup order is login id (multi-tenant only), then value, then id, and only after all of
		// these fail is an organization created by value. So a value that is an existing
		// organization's id, such as 1, finds that organization instead of creating a new one
		// named 1.
		if (isMultiTenancyForSmartCloud())
		{
			org = RootModelImpl.sOrgModel.findOrgByUniqueUserLoginId(pLoginId);
		}
		if (org == null)
		{
			org = RootModelImpl.sOrgModel.getOrgByValue(pOrgValue, false);
		}
		if (org == null)
		{
			// links the program hands out name the organization by its id
			org = RootModelImpl.sOrgModel.getOrgById(pOrgValue, false);
		}
		if (org == null)
		{
			org = RootModelImpl.sOrgModel.getOrgByValue(pOrgValue, true);
		}
		// Set unconditionally, replacing any organization stored earlier in the request.
		ThreadLocalStorage.setThreadLocal(sCURRENT_ORG, org, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		return org;
	}

	/**
	 * Makes the server's own organization the request's organization.
	 *
	 * @param pCreateIfMissing whether to create the organization when it does not exist yet
	 * @return the organization, or null when it does not exist and is not created
	 */
	public static IOrg findAndEstablishOrg(boolean pCreateIfMissing)
	{
		IOrg org = RootModelImpl.sOrgModel.getOrgById(sDEFAULT_ORG_ID, pCreateIfMissing);
		// When nothing is found and creation is off, the stored organization is left as it was.
		if (org != null)
		{
			ThreadLocalStorage.setThreadLocal(sCURRENT_ORG, org, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
		}
		return org;
	}

	/**
	 * @return the request's organization; else the server's own organization, created on first use
	 *         once the tables exist; else null
	 */
	public static IOrg internalGetOrg()
	{
		IOrg org = ThreadLocalStorage.getThreadLocal(sCURRENT_ORG, IOrg.class);
		// The sOrgModel null check covers the time before the model is set. The default
		// organization found here is not stored, so each call looks it up again.
		if (org == null && RootModelImpl.sOrgModel != null)
		{
			try
			{
				org = RootModelImpl.sOrgModel.getOrgById(sDEFAULT_ORG_ID, true);
			}
			catch (RuntimeException ex)
			{
				// no data store yet, as before setup
				org = null;
			}
		}
		return org;
	}

	/**
	 * @return the organization of the request's user, which a target organization may replace, or
	 *         else the request's organization
	 */
	public static IOrg getCurrentOrg()
	{
		// A signed-in user stored under NitroCurrentUser takes precedence over the stored
		// organization.
		IUser user = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
		return user != null ? user.getOrg() : internalGetOrg();
	}

	/**
	 * @return whether users of several organizations share the server, each request possibly
	 *         targeting another organization than the user's own
	 */
	public static boolean isMultiTenancyForSmartCloud()
	{
		return RootModelImpl.sConfig != null && RootModelImpl.sConfig.isMultiTenancyForSmartCloud();
	}

	/**
	 * @return whether visitors (users invited into an organization) may use it
	 */
	public static boolean isVisitorMode()
	{
		return RootModelImpl.sConfig != null && RootModelImpl.sConfig.isVisitorMode();
	}

	/**
	 * @return the organization that the request targets, only under multi-tenancy; else null
	 */
	public static ITargetOrg findTargetOrg(ITargetOrgHelperProvider pProvider, Request pRequest)
	{
		// Single-tenant servers and a missing provider both yield null.
		if (!isMultiTenancyForSmartCloud() || pProvider == null)
		{
			return null;
		}
		return pProvider.getTargetOrgHelper().findTargetOrg(pRequest);
	}

	/**
	 * Keeps the target organization for the rest of the request.
	 */
	public static void pinTargetOrg(ITargetOrg pTargetOrg)
	{
		ThreadLocalStorage.setThreadLocal(sTARGET_ORG, pTargetOrg, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);
	}

	/**
	 * @return the target organization pinned for the request, or null
	 */
	public static ITargetOrg pickTargetOrg()
	{
		return ThreadLocalStorage.getThreadLocal(sTARGET_ORG, ITargetOrg.class);
	}
}
