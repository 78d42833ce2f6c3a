/*
 * Supplies attributes of the current user from a security Subject obtained by reflectively calling
 * the static getRunAsSubject on a class loaded by name. When that class is absent or the call
 * fails, the subject is null and the lookups return null. Email, realm and given name come from
 * the claims map returned by getAllClaims on a private credential, and group ids come from
 * getGroupIds on a public credential. Each call fetches the subject again, and reflection with
 * broad catches keeps these credential types out of compile-time dependencies.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.ICurrentUserInfoProvider;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;

public class CurrentUserInfoProviderImpl
	implements ICurrentUserInfoProvider
{
	private static final Log sLog = LogFactory.getLog( CurrentUserInfoProviderImpl.class );
	
    private static final String OPEN_ID_CONNECT_CLAIM_DISPLAY_NAME1 = "name";
    private static final String OPEN_ID_CONNECT_CLAIM_DISPLAY_NAME2 = "displayName";
    private static final String OPEN_ID_CONNECT_CLAIM_EMAIL_ADDRESS1 = "email";
    private static final String OPEN_ID_CONNECT_CLAIM_EMAIL_ADDRESS2 = "emailAddress";
    private static final String OPEN_ID_CONNECT_CLAIM_REALM_NAME = "realmName";
    private static final String OPEN_ID_CONNECT_CLAIM_GIVEN_NAME = "given_name";
    
    @Override
    public String getDisplayName() {
		return null;
	}
	
    @Override
    public String getEmailAddress() {
    	// Tries "email" first, then "emailAddress", and returns the first non-blank value.
    	return getOpenIdConnectClaim( new String[] {OPEN_ID_CONNECT_CLAIM_EMAIL_ADDRESS1, OPEN_ID_CONNECT_CLAIM_EMAIL_ADDRESS2} );
	}
	
    @Override
    public String getRealmName() {
    	return getOpenIdConnectClaim( OPEN_ID_CONNECT_CLAIM_REALM_NAME );
	}
    
    public String getGivenName() {
    	return getOpenIdConnectClaim( OPEN_ID_CONNECT_CLAIM_GIVEN_NAME );
	}
	
    @Override
    public String[] getGroupIds() {
    	String[] groupIds = null;
    	
		// assumes we're using validation and credential propagation
		// to support multiple security frameworks, would need to further abstract access to credentials against different package names
		Subject subject = getSubject();
		if (subject == null)
		{
			return groupIds;
		}
		
		Set<Object> publicCreds = subject.getPublicCredentials();
		for (Object publicCred : publicCreds) {
			sLog.finest ( "publicCred: " + publicCred );
			// assumes this may be an WebSphere specific AttributeListImpl 
			try {
				final Method getGroupIdsMethod = publicCred.getClass().getMethod( "getGroupIds" );
				// Only a method whose declared return type is exactly ArrayList qualifies; one
				// declared as List is skipped.
				if ( getGroupIdsMethod.getReturnType().equals(ArrayList.class) )
				{
					sLog.finest ( "found \" " + publicCred.getClass().getName() + "\" credential with getGroupIds method" );
					final ArrayList groupIdsArrayList = (ArrayList) getGroupIdsMethod.invoke( publicCred );
					sLog.finest ( "groupIdsArrayList: " + groupIdsArrayList );
					if ( groupIdsArrayList != null )
					{
						// A non-String entry leaves a null at its index, so ["g1", 5] becomes
						// {"g1", null}. Each qualifying credential replaces the array, so the last
						// one wins.
						groupIds = new String[groupIdsArrayList.size()];
						int i = 0;
						for (Object groupId : groupIdsArrayList) 
						{
							// make sure its really a string
							if (groupId instanceof String )
							{
								groupIds[i] = (String)groupId; 
							}
							i++;
						}
					}
				}
				
			} catch (NoSuchMethodException nsme) {
				// A failure on one credential is logged at finest and the loop moves on to the
				// next one.
				sLog.finest ( "Ignoring NoSuchMethodException " + nsme.getClass().getName() + ": " + nsme.getLocalizedMessage() );
			} catch (Throwable ex) {
				sLog.finest ( "Ignoring Throwable " + ex.getClass().getName() + ": " + ex.getLocalizedMessage() );
			}
			
		}
		return groupIds;
	}
    
	private String getOpenIdConnectClaim (String[] pClaimKeys)
	{
		Map<String, Object> claims = getOpenIdConnectClaims();
		String claim = null;
		for (int i = 0; i < pClaimKeys.length; i++) {
			String claimKey = pClaimKeys[i];
		
			// The value is cast to String, so every claim tried must be a String or absent.
			claim = (String)claims.get( claimKey );
			
			// break at first non-blank claim 
			if (StringUtils.isNotBlank(claim))
				break;
		}
		
		// Blank values such as "  " come back as null, as does the case where no key matched.
		return (StringUtils.isBlank(claim)) ? null : claim;
	}
	
    public String getOpenIdConnectClaim( String pClaimKey ) {
    	// Single-key form of the lookup above.
    	return getOpenIdConnectClaim( new String[] {pClaimKey} );
    }
	
    private Subject getSubject() {
    	
        Subject subject = null;
    	// assumes that com.ibm.websphere packages are on the classpath
    	try {
    		Class wsSubjectClass = Class.forName ( "com.ibm.websphere.security.auth.WSSubject" );
    		final Method runAsSubjectMethod = wsSubjectClass.getMethod( "getRunAsSubject" );
    		// The receiver is null because getRunAsSubject is a static method.
    		subject = ( Subject ) runAsSubjectMethod.invoke( null );
   		
    		sLog.finest( subject.toString() );
			
    	} catch (Throwable ex) {
    		// Any failure, including the class not being found, leaves the subject null.
    		sLog.finest ( "Ignoring Throwable " + ex.getClass().getName() + ": " + ex.getLocalizedMessage() );
    	}
    	return subject;
	}
    
    private Map<String, Object> getOpenIdConnectClaims() {
    	
    	// Starts empty, and is returned empty when there is no subject or no credential exposes
    	// getAllClaims.
    	Map<String, Object> claims = new HashMap<String, Object>();

		// assumes we're using validation and credential propagation
		// to support multiple security frameworks, would need to further abstract access to credentials against different package names
		Subject subject = getSubject();
		if (subject == null)
		{
			return claims;
		}
		
		Set<Object> privateCreds = subject.getPrivateCredentials();
		for (Object privateCred : privateCreds) {
			sLog.finest ( "privateCred: " + privateCred );
			// assumes this may be an Open ID Connect specific JsonWebTokenImpl 
			try {
				final Method getAllClaimsMethod = privateCred.getClass().getMethod( "getAllClaims" );
				if ( getAllClaimsMethod.getReturnType().equals(Map.class) )
				{
					sLog.finest ( "found \" " + privateCred.getClass().getName() + "\" credential with getAllClaims method" );
					// A later matching credential replaces the map taken from an earlier one.
					claims = (Map) getAllClaimsMethod.invoke( privateCred );
					sLog.finest ( "claims: " + claims );
				}
				
			} catch (NoSuchMethodException nsme) {
				sLog.finest ( "Ignoring NoSuchMethodException " + nsme.getClass().getName() + ": " + nsme.getLocalizedMessage() );
			} catch (Throwable ex) {
				sLog.finest ( "Ignoring Throwable " + ex.getClass().getName() + ": " + ex.getLocalizedMessage() );
			}
			
		}
		return claims;
	}
}
