/*
 * Answers a GET on internalSetup by choosing which setup phase the client should load, and returns
 * that choice as a path in the X-Nitro-Setup header of an empty 200 response. SetupLogic first
 * evaluates the anonymous phases. Only when those report ok or warnings does the method establish
 * an org, evaluate the secure phases and point at secure/org/setup; otherwise it points at
 * setupPhase1. The path is built under the caller's originatingContext query value and carries the
 * nl language along. It is marked no-cache and no-store so every call re-evaluates the server
 * state.
 */
package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Entry point for Nitro install. Its function is called before security initialization (authentication)
 * so it has to support calls without an org or user. It is only here to determine which entry point you go
 * to based on the current state of the server.
 */
@Path("internalSetup")
public class InternalSetupEntryPoint {

    /**
     * Injected through setSetupLogic; getResponse dereferences it with no null check, so it must
     * be set before the first request arrives.
     */
    private SetupLogic mSetupLogic;

    private static final Log sLog = LogFactory.getLog(InternalSetupEntryPoint.class);
    
    public InternalSetupEntryPoint()
    {
    }
    
    public void setSetupLogic(SetupLogic pSetupLogic)
    {
        this.mSetupLogic = pSetupLogic;
    }    
    
    @GET
    public Response getResponse(@Context Request pRequest, @Context UriInfo pUriInfo) 
    {
        // Get the current phase as an anonymous user
        SortedMap<String, SetupLogic.SetupIssue> problems = new TreeMap<String, SetupLogic.SetupIssue>();
        // We are interested only in anonymous setup phases
        mSetupLogic.evaluateAnonymousSetup(problems);

        // Build a URI to be returned in the header
        // The client will check the header to see what phase of the setup they should be running
        
        // Capture the originating context; the final URI is built on top of it
        String originatingContext = pUriInfo.getQueryParameters().getFirst("originatingContext");

        // Phase segments are appended after the originating context. Example:
        // originatingContext=/app gives /app/setupPhase1 in phase 1, or /app/secure/org/setup in
        // phase 2.
        UriBuilder uriBuilder = UriBuilder.fromPath(originatingContext);
        
        if(this.mSetupLogic.isOkOrWarnings(problems)) {
            IOrg retOrg = null;
            try {
                // If finding or establishing the org throws, the exception is only logged at debug
                // level and the case is handled the same as finding no org.
                retOrg = OrgUtils.findAndEstablishOrg(true);
            } 
            catch(Exception exc) {
                sLog.debug("Error getting org", exc);
            }
            // Whether the lookup returned null or threw, the internal org is used instead, so the
            // secure phases are still evaluated against some org.
            if(retOrg == null){
                // Fall back to the internal org
                retOrg = OrgUtils.internalGetOrg();
            }

            // Evaluate secure setup phases
            this.mSetupLogic.evaluateSecureSetup(retOrg, problems);

            // construct the path for secure setup phase
            // Do phase 2
            uriBuilder.segment("secure").segment("org").segment("setup");
        }
        else {
            // Do phase 1
            uriBuilder.segment("setupPhase1");
        }

        // Grab the language from a query param if it exists
        // This allows the language to get threaded through to the setup initial page
        String queryLocale = pUriInfo.getQueryParameters().getFirst("nl");
        // Only a present nl value is forwarded, so a request without it produces a location with
        // no query string.
        if ( null != queryLocale ) {
            uriBuilder.queryParam("nl", queryLocale);
        }

        // The location must stay a path on this server
        URI locationUri = uriBuilder.build((Object[]) null);
        if (locationUri.getScheme() != null || locationUri.getRawAuthority() != null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        String location = locationUri.toString();
        
        // Set the header
        Response.ResponseBuilder responseBuilder = Response.ok();
        responseBuilder.header("X-Nitro-Setup", location);

        // Don't cache this since it might have changed when we run this again
        CacheControl cc = new CacheControl();
        cc.setNoCache(true);
        cc.setNoStore(true);
        responseBuilder.cacheControl(cc);
        
        return responseBuilder.build();
    }
}
