/*
 * Serves two GET endpoints that report on the caller as JSON. The main one builds an object
 * holding identity, role flags, federation status, a roles list, the app pages the user may open
 * and the enabled features. The second reports whether the user's realm and identity-source name
 * disagree. Both need the config and user-info provider set through the setters before any
 * request, since the realm and feature checks read them. The identity server host is read once
 * from the VCAP_SERVICES environment variable when the class loads, and the realm display name is
 * fetched from that host over HTTP on demand.
 */
package com.ibm.form.nitro.endpoints.user;

import com.ibm.form.nitro.service.common.HttpServiceUtils;
import com.ibm.form.nitro.service.config.FeatureSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.ICurrentUserInfoProvider;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ArrayNode;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class UserEntryPoint
{
	/**
	 * Reads the debug-environment flag once, so every later dev stubbing in this instance follows
	 * the environment as it was at construction.
	 */
	public UserEntryPoint()
	{
		mIsDev = EnvUtils.isRunningInDebugEnvironment();
	}
	
	/**
	 * Must be set before a request arrives, because both endpoints read the realm name through
	 * this provider.
	 */
	public void setCurrentUserInfoProvider(ICurrentUserInfoProvider pCurrentUserInfoProvider)
	{
		mCurrentUserInfoProvider = pCurrentUserInfoProvider;
	}
	
	/**
	 * Must be set before a request arrives, because the realm check and the capabilities block
	 * read it.
	 */
	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}
	
	
	/**
	 * The owner check runs only for non-guest users who pass an appId. The role flags are written
	 * as the strings "true" or "false", not as JSON booleans.
	 */
	@GET
	public Response getUserInfo(@Context IOrg pOrg, @QueryParam("appId") String pAppId,
	 		@QueryParam("form") String pFormId, @QueryParam("id") String pRecordId, @Context IUser pUser)
	{
		boolean isOwner = false;
		boolean isGuest = pUser.isGuestUser();
		if(pAppId != null && !isGuest){
			isOwner = pUser.isOwnerOfApplication(pAppId);
		}
		// For example, a guest gives "guest", a non-guest owner of the given app gives "owner",
		// and a non-guest with no appId gives "".
		String userType = isOwner ? "owner" : isGuest ? "guest" : "";
		boolean canEdit = pUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE) || pUser.isUserInRole(IUser.ValidRoles.EDIT_APPS_ROLE);
		Response.ResponseBuilder builder = null;
		
		JSONValueBuilder jsonBuilder = new JSONValueBuilder();
		
		try {
			jsonBuilder.beginObject();					// root
			
				jsonBuilder.beginProperty("loginId"); // name/value
					jsonBuilder.value(pUser.getLoginId()); // value
				jsonBuilder.endProperty();
				
				jsonBuilder.beginProperty("orgId");
					jsonBuilder.value(pOrg.getOrgId());
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("userType");
					jsonBuilder.value(userType);
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("canEdit");
					jsonBuilder.value(String.valueOf(canEdit));
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("displayName");
					jsonBuilder.value(pUser.getDisplayName());
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("email");
					jsonBuilder.value(pUser.getEmail());
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("isAdmin");
					jsonBuilder.value(String.valueOf(pUser.isUserInRole(IUser.ValidRoles.ADMIN_ROLE)));
				jsonBuilder.endProperty();
				jsonBuilder.beginProperty("isSuperAdmin");
					jsonBuilder.value(String.valueOf(pUser.isUserInRole(IUser.ValidRoles.SUPER_ADMIN_ROLE)) );
				jsonBuilder.endProperty();
				boolean isFederated = isFederatedUser(pUser);
				jsonBuilder.beginProperty("isFederated");
					jsonBuilder.value(String.valueOf(isFederated));
				jsonBuilder.endProperty();
				
				// rolesList is always written, appPages only when an app id is given outside
				// preview mode, and capabilities always.
				buildUserRoles(jsonBuilder, pAppId, pFormId, pRecordId, pUser);
				buildAppPageAccess(jsonBuilder, pAppId, pUser);	
				buildCapabilities(jsonBuilder, pUser);
				
			jsonBuilder.endObject();					// root
			
			StringWriter stringWriter =  new StringWriter();
			JSONWriter jsonWriter = new JSONWriter(stringWriter);
			jsonWriter.writeJSON(jsonBuilder.getValue().getRootNode());
			jsonWriter.flush();
			jsonWriter.close();

			// builder is assigned only on success, and both catch blocks rethrow unchecked, so it
			// is never null at the no-cache call.
			builder = Response.ok(stringWriter.toString(), "application/json");
		}
		catch (SajException ex) 
		{
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} 
        ResponseBuilderUtils.setNoCache(builder);
		return builder.build();
	}
	
	@GET
	@Path("checkRealmInfo")
	public Response checkRealmInfo(@Context IUser pUser) {
		Response.ResponseBuilder builder = null;
		boolean isInconsistentRealmInfo = false;
		boolean isGuest = pUser.isGuestUser();
		try
		{
			//Check that the realm info is consistent, relevant only if user group is realm and user is not guest.
			if ( !isGuest && mNitroConfig.isUserGroupIsRealm() && StringUtils.isNotBlank(mNitroConfig.getGroupRealmID()) )
			{
				String realmID = mCurrentUserInfoProvider.getRealmName();
				// Mirrors the stubbing in getRealmId.
				if ( mIsDev )
				{
					// Running in debug environment, stub realmID
					if ( pUser.getLoginId().matches("^.+@idp-test.example$")) {
						realmID = "http://www.okta.com/APP_ID_PLACEHOLDER";
					}
					else if ( isBadRealmDevUser(pUser) ) {
						realmID = "www.ibm.com";
					}
				}
				
				String realmDisplayName;
				if ( isBadRealmDevUser(pUser) ) {
					realmDisplayName = "anything but 'Cloud Directory'";
				}
				else {
					realmDisplayName = getRealmDisplayName(pUser.getLoginId());
				}
					
				// A blank display name, as when no identity server is configured or the lookup
				// fails, leaves the result false.
				if ( StringUtils.isNotBlank(realmID) && StringUtils.isNotBlank(realmDisplayName) )  {
					if ( "www.ibm.com".equals(realmID) && !"Cloud Directory".equals(realmDisplayName) ) {
						// realmID www.ibm.com is expected together with the Cloud Directory identity source
						isInconsistentRealmInfo = true;
					}
				}
			}
			
			JSONValueBuilder jsonBuilder = new JSONValueBuilder();
			
			
			jsonBuilder.beginObject();					// root
			
				jsonBuilder.beginProperty("isInconsistentRealmInfo"); // name/value
					// Written as a real JSON boolean, unlike the string flags in getUserInfo.
					jsonBuilder.value(isInconsistentRealmInfo);
				jsonBuilder.endProperty();
				
			jsonBuilder.endObject();					// root
				
			StringWriter stringWriter =  new StringWriter();
			JSONWriter jsonWriter = new JSONWriter(stringWriter);
			jsonWriter.writeJSON(jsonBuilder.getValue().getRootNode());
			jsonWriter.flush();
			jsonWriter.close();
			
			builder = Response.ok(stringWriter.toString(), "application/json");
		}
		catch (SajException ex) 
		{
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		ResponseBuilderUtils.setNoCache(builder);
		return builder.build();
	}

	private boolean isFederatedUser(IUser pUser)
	{
		String realmID = getRealmId(pUser);
		return StringUtils.isNotBlank(realmID) && !"www.ibm.com".equals(realmID);
	}
	
	/**
	 * Each entry is "id/name", with "#" in front when the lowest bit of the role's runtime state
	 * is set. For example, state 3, id 7 and name Reviewer give "#7/Reviewer", while state 2 gives
	 * "7/Reviewer".
	 */
	private void buildUserRoles(JSONValueBuilder pBuilder, String pAppId, String pFormId, String pRecordId, IUser pUser) throws SajException
	{
        pBuilder.beginProperty("rolesList");
        pBuilder.beginArray();
		List<IRole> roles = pUser.getRoles(pAppId, pFormId, pRecordId);

		String roleNameSeparator = "/";
		for (IRole role : roles) 
		{
			String roleMarker = (((role.getRuntimeState() & 1) == 1) ? "#" : ""); 
			pBuilder.value(roleMarker + role.getId() + roleNameSeparator + role.getName());
		}
        pBuilder.endArray();
	}
	
	/**
	 * Adds no appPages property at all when the app id is blank or the thread-local run mode is
	 * "preview". A null page collection gives an empty array.
	 */
	private void buildAppPageAccess(JSONValueBuilder pBuilder, String pAppUid, IUser pUser) throws SajException
	{
		if (StringUtils.isBlank(pAppUid))
		{
			return;
		}
		
		String runMode = ThreadLocalStorage.getThreadLocal("nitroRunMode", String.class);
		
		if("preview".equals(runMode)){
			return;
		}
		
		IRunningApplication app = pUser.getUsableApplication(pAppUid);
		Collection<IAppPage> appPages = app.getDeployedAppPages();
		
        pBuilder.beginProperty("appPages");
        pBuilder.beginArray();
		if(appPages != null){
			for(IAppPage appPage : appPages){
				// Lists only the aliases of pages this user is authorized for.
				if(appPage.isUserAuthorized(pUser)){
					pBuilder.value(appPage.getAlias());
				}
			}
		}
        pBuilder.endArray();
	}  
	
	/**
	 * Only enabled features appear, each as key: true. Disabled features are left out rather than
	 * written as false, and the two sample features are always skipped.
	 */
	private void buildCapabilities(JSONValueBuilder pBuilder, IUser pUser) throws SajException
	{
        FeatureSettings features = mNitroConfig.getFeatureSettings();
        
    	pBuilder.beginProperty("capabilities");
        pBuilder.beginObject();
        for (FeatureSettings.Feature feature : FeatureSettings.Feature.values())
        {
        	if (feature == FeatureSettings.Feature.SAMPLE_DISABLED_FEATURE || feature == FeatureSettings.Feature.SAMPLE_ENABLED_FEATURE){
        		continue;
        	}
        	
        	// Passes the display name to the feature check, so enablement can differ per user.
        	if(features.isFeatureEnabled(feature, pUser.getDisplayName()))
        	{
                pBuilder.beginProperty(feature.getKey());
                    pBuilder.value(true);
                pBuilder.endProperty();
        	}
        }
        pBuilder.endObject();
	}             
	
    private String getRealmId(IUser pUser)
    {
    	String realmID;
		realmID = mCurrentUserInfoProvider.getRealmName();
		if ( mIsDev )
		{
			// Running in debug environment, stub realmID
			if ( pUser.getLoginId().matches("^.+@idp-test.example$")) {
				realmID = "http://www.okta.com/APP_ID_PLACEHOLDER";
			}
			else if ( isBadRealmDevUser(pUser) ) {
				realmID = "www.ibm.com";
			}
		}
    	return realmID;
    }
    
	/**
	 * Always false outside the debug environment. The login ID is compared case-insensitively.
	 */
	private boolean isBadRealmDevUser(IUser pUser)
	{
		return mIsDev && pUser.getLoginId().equalsIgnoreCase("dev.user@sample.example");
	}

	/**
	 * Returns the empty string when no identity server host is known, on a non-200 response, or on
	 * any exception, which is logged as a warning.
	 */
	private String getRealmDisplayName(String pUserId){
		if(sIdentityServerName == null){
			return StringUtils.EMPTY;
		}
		
		String realmDisplayName = StringUtils.EMPTY;
		JSONReader reader = null;
		try
		{
			String encodedUserId = pUserId != null ? URLEncoder.encode(pUserId, "UTF-8") : null;
			String identitySourcesUrl = "https://" + sIdentityServerName + "/v1/mgmt/idaas/user/identitysources?user=" + encodedUserId;
			HttpClient httpClient = HttpServiceUtils.getHttpClient();

			HttpGet getMethod = new HttpGet(identitySourcesUrl);
			RequestConfig origConfig = getMethod.getConfig();
			// Copies any existing request config so other settings survive, then caps each timeout
			// at 1000 ms so a slow identity server cannot stall the request long.
			RequestConfig.Builder newConfig = origConfig != null ? RequestConfig.copy(origConfig) : RequestConfig.custom();
			newConfig.setConnectionRequestTimeout(1000);
			newConfig.setConnectTimeout(1000);
			newConfig.setSocketTimeout(1000);
			getMethod.setConfig(newConfig.build());
			
			HttpResponse response = null;
			
			sLog.debug("Making a call to identitysources: " + identitySourcesUrl);
			response = httpClient.execute(getMethod);

			if (response.getStatusLine().getStatusCode() == 200)
			{
				String jsonStr = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				sLog.debug("response from identitysources: " + jsonStr);
				
				reader = new JSONReader(new StringReader(jsonStr));
				
				ValueNode topNode = reader.readJSON();
				// Takes the first element of the top-level array and reads its instanceName. Any
				// other shape, or an empty array, throws here and ends in the catch, which returns
				// the empty string.
				ValueNode objNode = ((ArrayNode)topNode).get(0);
				JSONValue jsonValue = new JSONValue(objNode);
				Map map = jsonValue.getObjectValue();
				realmDisplayName = ((JSONValue)map.get("instanceName")).getStringValue();
			}
			else
			{
				sLog.warn(identitySourcesUrl + ", " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
				// Consumes the unread body so the connection can be released. On the 200 path the
				// body is already read in full by IOUtils.toString.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
		catch (Exception ex)
		{
			sLog.warn(ex.getLocalizedMessage(), ex);
		}
		finally
		{
	    	// Also runs when the reader was never created, since closeQuietly accepts null.
	    	IOUtils.closeQuietly(reader);
		}
		
		return realmDisplayName;
	}
	
	private static final Log sLog = LogFactory.getLog(UserEntryPoint.class);
	/**
	 * Stays null when VCAP_SERVICES is absent or has no matching entry, and getRealmDisplayName
	 * then skips the HTTP call.
	 */
	private static String sIdentityServerName = null;
	/**
	 * Scans the "user-provided" array for entries named "IdentityServer" and takes
	 * credentials.hostname, so the last match wins. A parse or cast failure is logged and leaves
	 * any host found so far.
	 */
	static
	{
		String VCAP_SERVICES = System.getenv("VCAP_SERVICES");
		if(VCAP_SERVICES != null)
		{
			JSONReader reader = null;
			try
			{
				reader = new JSONReader(new StringReader(VCAP_SERVICES));
				ObjectNode topNode = (ObjectNode)reader.readJSON();
				PropertyNode userProvidedProp = topNode.getProperty("user-provided");
				if (userProvidedProp != null)
				{
					ArrayNode userProvidedValArr = (ArrayNode)userProvidedProp.getValue();
					for(int i=0; i < userProvidedValArr.size(); i++)
					{
						ObjectNode vn = (ObjectNode)userProvidedValArr.get(i);
						String name = ((StringNode)vn.getProperty("name").getValue()).getValue();
						if(name.equals("IdentityServer"))
						{
							ObjectNode credentials =  (ObjectNode)vn.getProperty("credentials").getValue();
							sIdentityServerName = ((StringNode)credentials.getProperty("hostname").getValue()).getValue();
						}
					}
				}
			}
			catch (Exception ex)
			{
				sLog.warn(ex.getLocalizedMessage(), ex);
			}
			finally
			{
		    	IOUtils.closeQuietly(reader);
			}
		}
	}
	
	private ICurrentUserInfoProvider mCurrentUserInfoProvider;
	private NitroConfig mNitroConfig;
	/**
	 * Set in the constructor and gates every dev-only stubbing of login IDs and realms.
	 */
	private boolean mIsDev;
}
