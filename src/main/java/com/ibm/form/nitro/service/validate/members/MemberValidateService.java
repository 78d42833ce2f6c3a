package com.ibm.form.nitro.service.validate.members;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.members.MemberService;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.model.members.IMemberManagerProvider;
import com.ibm.form.nitro.service.validate.ValidateRequest;
import com.ibm.form.nitro.service.validate.ValidateResponse;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.security.RolesAllowed;

/**
 * Validates members.
 * 
 */
public class MemberValidateService implements StandardVerifiers
{
	/* member manager provider */
	private IMemberManagerProvider mMemberManagerProvider;
	/* nitro config */
	private NitroConfig mNitroConfig;

	/**
	 * The setter for the mMemberManagerProvider.
	 * 
	 * @param pMemberManagerProvider
	 *            the member manager provider implementation.
	 */
	public void setMemberManagerProvider(IMemberManagerProvider pMemberManagerProvider)
	{
		mMemberManagerProvider = pMemberManagerProvider;
	}

	/**
	 * For injection
	 * 
	 * @param pNitroConfig
	 *            The pNitroConfig to set.
	 */
	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}

	/**
	 * Validates members
	 * 
	 * @param pOrg
	 *            The current organization
	 * @param pRequest
	 *            The validation request
	 * @param pUser
	 *            The current user
	 * 
	 * @return The validation response
	 */
	@PUT
	@RolesAllowed(
	{ "UseApplicationsUsers", "EditApplicationsUsers", "AdministrativeUsers", "SuperAdminUsers" })
	public ValidateResponse validateMembers(@Context IOrg pOrg, ValidateRequest pRequest, @Context IUser pUser)
	{
		/* verify fields */
		Verification.inputVerification(sOrgVerifier, pOrg);

		/* validate end user permissions */
		MemberService.verifyEndUserPermissions(pUser, mNitroConfig);

		// The org check and the end user permission check above both run before any key is read,
		// so a failing check means no member lookup is made.
		Iterator<String> keys = pRequest.getKeys();
		ValidateResponse response = new ValidateResponse();
		while(keys.hasNext())
		{
			String key = keys.next();
			Iterator<String> values = pRequest.getValues(key);
			while(values.hasNext())
			{
				String value = values.next();
				Object o = null;
				// The key is matched case-insensitively against the enum's string form. Keys that
				// are neither the group nor the user type are never looked up, so their values
				// always come back with a false flag.
				if(IExternalMemberType.GROUP.toString().equalsIgnoreCase(key))
				{
					o = validateGroup(value);
				}
				else if(IExternalMemberType.USER.toString().equalsIgnoreCase(key))
				{
					o = validateUser(value);
				}
				// When a member is found, the member object replaces the raw string and the flag
				// is true. When the lookup returns null, the original value is echoed back with
				// false.
				response.putResult(key, (o != null ? o : value), o != null);
			}
		}
		return response;
	}

	/**
	 * @param pUserName
	 * @return the matching user, or null if none was found
	 */
	public IExternalUser validateUser(String pUserName)
	{
		/* request the display name property */
		Set<String> props = new HashSet<String>();
		// The member manager is fetched from the provider on each call, so a provider must be
		// injected before the first validation.
		IMemberManager mm = mMemberManagerProvider.getMemberManager();
		// The lookup asks only for the display name property id of the user type.
		props.add(mm.getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.displayName));
		return mm.getUserByIdentifier(pUserName, props);
	}

	/**
	 * @param pGroupName
	 * @return the matching group, or null if none was found
	 */
	public IExternalGroup validateGroup(String pGroupName)
	{
		/* request the display name property */
		Set<String> props = new HashSet<String>();
		IMemberManager mm = mMemberManagerProvider.getMemberManager();
		// The lookup asks only for the display name property id of the group type.
		props.add(mm.getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.displayName));
		return mm.getGroupByIdentifier(pGroupName, props);
	}
}
