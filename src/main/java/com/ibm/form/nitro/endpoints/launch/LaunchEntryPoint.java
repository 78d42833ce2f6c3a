/*
 * Serves an application's launch pages. A bare request is redirected to index.html. A page request
 * verifies its inputs and finds the application for the user. It can redirect to the unknown-URL,
 * access-denied or not-active pages, or return the upgrade page. Only then does it pick a content
 * path from the page name and the security prefix of the matched URI, resolve the locales, load
 * the page from CMIS content and build the response. setRootModel and setAppLocator must run
 * before page requests, because the page handler uses both fields. The data store is reached
 * through the static factory on RootModelImpl.
 */
package com.ibm.form.nitro.endpoints.launch;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IForm;
import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.endpoints.AbstractCMISContentEntryPoint;
import com.ibm.form.nitro.platform.AppACLCheckerImp;
import com.ibm.form.nitro.service.common.IResultIterator;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.ApplicationIDUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncoding;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.form.platform.service.rest.jaxrs.SurrogateCapability;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.common.utils.URIUtils;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Serves the launch index and index-embedded pages of an application from CMIS content.
 */
public class LaunchEntryPoint extends AbstractCMISContentEntryPoint implements StandardVerifiers {

    /**
     * Limits the {page} path parameter to the values index and index-embedded.
     */
    private static final IVerifier sPagePathVerifier = Verification.newVerifierBuilder()
            .setPathParam("page")
            .addRestrictedValues("index", "index-embedded")
            .toVerifier();

    /**
     * Finds the application handler used for record access and stage lookups when a record id is
     * given.
     */
    private IApplicationHandlerLocator mAppLocator;

    /**
     * Used only to fetch the running application for a guest user who has an invite code.
     */
    private IRootModel mRootModel;

    @Override
    protected boolean isStrictCSP() {
        // Strict CSP follows the runtime setting in mNitroConfig.
        return mNitroConfig.isRuntimeStrictCSP();
    }

    @Override
    protected boolean isUseRuntimeCSP() {
        // Launch pages always use the runtime CSP.
        return true;
    }

    public void setRootModel(IRootModel pRootModel) {
        this.mRootModel = pRootModel;
    }

    public void setAppLocator(IApplicationHandlerLocator pAppLocator) {
        this.mAppLocator = pAppLocator;
    }

    /**
     * Escapes the five characters that are special in HTML, so the result can go inside a
     * double-quoted attribute. For example, a&b"c becomes a&amp;b&quot;c. A null value throws
     * NullPointerException.
     */
    private static String escapeHtmlAttribute(String pValue) {
        // The builder is sized to the input length and grows as entities are added.
        StringBuilder sb = new StringBuilder(pValue.length());
        for (int i = 0; i < pValue.length(); i++) {
            char c = pValue.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @GET
    public Response getLaunchResponse(@Context UriInfo pUriInfo) {
        // redirect to index.html below the requested path, passing through all parameters
        URI uri = pUriInfo.getRequestUriBuilder().segment("index.html").build((Object[]) null);

        // getRawPath and getRawQuery keep the encoded text, and any fragment is dropped. If the rebuilt
        // text does not parse as a URI, the request fails with ServicesPlatformException.
        if (uri.isAbsolute()) {
            // make the redirect relative so the host is not taken from the request URI
            try {
                uri = new URI(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            } catch (Exception e) {
                throw new ServicesPlatformException(e);
            }
        }
        // JAX-RS temporaryRedirect gives status 307, so the client repeats the same method on the
        // new location.
        return Response.temporaryRedirect(uri).build();
    }

    /**
     * Handles index.html and index-embedded.html for the appId path parameter. Checks run in order
     * (input verification, application lookup, ACL, active state, upgrade), and the first one that
     * fails returns its redirect or page.
     */
    @GET
    @Path("{page}.html")
    public Response getLaunchIndexResponse(@Context IOrg pOrg, @PathParam("appId") String pAppId,
            @PathParam("page") String pPage, @QueryParam("form") String pFormName,
            @QueryParam("id") String pRecordUID, @QueryParam("invitecode") String pInviteCode,
            @QueryParam("nl") String pQueryLocale, @QueryParam("detachContextId") String pDetachContextId,
            @QueryParam("detachId") String pDetachId, @QueryParam("env") String pEnv,
            @QueryParam("draft") String pDraft, @Context IUser pUser,
            @HeaderParam("Accept-Language") SortedSet<RESTLanguageType> pAcceptLanguages,
            @HeaderParam("Surrogate-Capability") SurrogateCapability pCapabilities,
            @HeaderParam("x-lfn-url-callback") String pURLCallback,
            @HeaderParam("x-lfn-namespace") String pNamespace, @Context RESTRequest pRequest,
            @Context RESTHttpHeaders pHttpHeaders, @Context UriInfo pUriInfo) {

        // environment verification
        if (pEnv == null) {
            // The environment is filled in before verification, so the environment verifier never
            // sees null.
            pEnv = calculateEnvironment();
        }

        // First verify all the Inputs coming in
        Verification.inputVerification(new Object[] { sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId,
                sPagePathVerifier, pPage, sNLQueryVerifier, pQueryLocale, sEnvPathVerifier, pEnv,
                sNLOrAcceptLanguageVerifier, new Object[] { pQueryLocale, pAcceptLanguages } });

        // Discover the application
        IRunningApplication application = pUser.getUsableApplication(pAppId);
        // With no usable application, the id counts as unknown when it is empty, longer than 36
        // characters, or has no running application in the data store for this org. Otherwise the
        // app exists, and only a guest with a non-empty invite code gets it from the root model.
        if (application == null) {
            // this was not app we were looking for
            if (pAppId.length() == 0
                    || pAppId.length() > 36
                    || RootModelImpl.sDataStoreFactory.getRunningAppData()
                            .getRunningAppById(pOrg.getOrgId(), pAppId) == null) {
                // Every redirect in this method uses the same pattern: base URI plus page
                // location, nl kept if given, originatingUrl set to the full request URI, and the
                // result made relative to the request path.
                UriBuilder builder = pUriInfo.getBaseUriBuilder().path(
                        AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString());
                if (null != pQueryLocale) {
                    builder.queryParam("nl", pQueryLocale);
                }
                URI uri = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build(
                        (Object[]) null);
                // A relative URI keeps the redirect on the host and path the client used.
                uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                return Response.temporaryRedirect(uri).build();
            } else if (pInviteCode != null && pInviteCode.length() > 0 && pUser.isGuestUser()) {
                application = mRootModel.getApplicationModel().getRunningApplicationById(pOrg, pAppId);
            }
            // Reached when the app exists but the guest lookup also gave nothing.
            if (application == null) {
                // no usable application for this user
                UriBuilder builder = pUriInfo.getBaseUriBuilder().path(
                        AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString());
                if (null != pQueryLocale) {
                    builder.queryParam("nl", pQueryLocale);
                }
                URI uri = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build(
                        (Object[]) null);
                uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                return Response.temporaryRedirect(uri).build();
            }
        }

        // Starts true and becomes false only for an existing record, so runs on inactive apps are
        // allowed only for records that already exist.
        boolean checkActive = true;

        // Test the ACL for the data passed in
        if (!pUser.isGuestUser()) {
            // Guest users skip this whole permission block.
            IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
            String formId = null;
            String formName = pFormName;

            // A named form is found by its alias; if the alias matches nothing, formId stays null.
            if (pFormName != null) {
                // user going to some form
                IForm form = RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(pAppId, pFormName);
                if (form != null) {
                    formId = form.getFormId();
                }
            } else {
                // user going to the default form
                Iterator<IForm> formsByApp = RootModelImpl.sDataStoreFactory.getFormData().getFormsByApp(pAppId);
                // An app with no forms is treated the same as an unknown app id.
                if (!formsByApp.hasNext()) {
                    // there are no forms in this app,
                    // act just as we would have with an unknown app Id
                    UriBuilder builder = pUriInfo.getBaseUriBuilder().path(
                            AppACLCheckerImp.sUNKNOWN_URL_PAGE_LOCATION.toString());
                    if (null != pQueryLocale) {
                        builder.queryParam("nl", pQueryLocale);
                    }
                    URI uri = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString())
                            .build((Object[]) null);
                    uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                    return Response.temporaryRedirect(uri).build();
                }
                // The first form returned is used as the default. Its alias replaces formName, so
                // later handler calls use that alias.
                IForm form = formsByApp.next();
                if (formsByApp instanceof IResultIterator) {
                    // ensure the result set is closed.
                    ((IResultIterator) formsByApp).close();
                }
                formId = form.getFormId();
                formName = form.getAlias();

            }
            Boolean isAuthAllowed = true;
            if (pRecordUID != null && pRecordUID.length() > 0 && formId != null) {
                // check to see we can access this record.
                String appIndicator = "_"
                        + pAppId.toLowerCase().replace('-', '_');
                IApplicationHandler handler;
                try {
                    // A lookup failure is rethrown as ServicesPlatformException, which ends the
                    // request.
                    handler = mAppLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator);
                } catch (FreedomException ex) {
                    throw new ServicesPlatformException(ex);
                }

                // Can the user read this record before doing anything else?
                boolean isDraft = "true".equals(pDraft);
                // only drafts are checked against the current user as their owner
                IUser draftOwner = (isDraft ? pUser : null);
                boolean isAccessible = handler.isRecordAccessibleToCurrentUser(formName, pRecordUID, isDraft,
                        draftOwner);
                if (!isAccessible) {
                    UriBuilder builder = pUriInfo.getBaseUriBuilder().path(
                            AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString());
                    if (null != pQueryLocale) {
                        builder.queryParam("nl", pQueryLocale);
                    }
                    URI uri = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString())
                            .build((Object[]) null);
                    uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                    return Response.temporaryRedirect(uri).build();
                }
                // No stage for the record means the record does not exist yet, so the request
                // would create it.
                String stageId = handler.getStageIdForBusinessObject(formName, pRecordUID);
                // true if there is no such record, so we are creating it
                boolean isStart = stageId == null;
                if( isStart ) {
                    // use the start stage id
                    stageId= RootModelImpl.sDataStoreFactory.getStageData().getStageByName(pOrg.getOrgId(), pAppId,
                            formId, "ST_Start").getStageId();
                }
                checkActive = isStart; // allow non-start to run for records on inactive apps.

                Map<String, String> metaData = null;
                try {
                    // A FreedomException leaves metaData null, so both the creator flag and the
                    // invite flag stay false.
                    metaData = handler.getMetaDataFieldsForRecordUid(pFormName, pRecordUID);
                } catch (FreedomException fe) {
                    //Empty block intentional
                }
                boolean instanceCreatorValid = false;
                boolean inviteUserValid = false;
                if (null != metaData) {
                    // Get the record owner
                    String savedInviteCode = metaData.get("invitecode");
                    // The owner is looked up in the current user's org by the ownerid from the
                    // record metadata.
                    IUser savedUser = pUser.getContainer().getUserModel().getUserByUserId(pUser.getOrg().getOrgId(), metaData.get("ownerid"));

                    // The invite counts only when both codes are present and equal.
                    if (pInviteCode != null && savedInviteCode != null && pInviteCode.equals(savedInviteCode)) {
                        inviteUserValid = true;
                    } else {
                        inviteUserValid = false;
                    }
                    if (savedUser != null && savedUser.getUserId().equals(pUser.getUserId())) {
                        instanceCreatorValid = true;
                    } else {
                        instanceCreatorValid = false;
                    }
                }
                // A non-empty invite code always leads to a read check, even for a start-stage
                // record. Otherwise a new record needs create rights and an existing one needs
                // read rights.
                if (pInviteCode != null && pInviteCode.length() > 0) {
                    // the only rights they have is to read
                    isAuthAllowed = permissionsData.isReadable(pOrg.getOrgId(), pAppId, formId, stageId,
                            pUser.getUserId(), instanceCreatorValid, inviteUserValid, pRecordUID);
                } else {
                    if (isStart) {
                        // they want to create
                        isAuthAllowed = permissionsData.isCreateable(pOrg.getOrgId(), pAppId, formId, stageId,
                                pUser.getUserId(), instanceCreatorValid, inviteUserValid, pRecordUID, false);
                    } else {
                        // they want to read what is there
                        isAuthAllowed = permissionsData.isReadable(pOrg.getOrgId(), pAppId, formId, stageId,
                                pUser.getUserId(), instanceCreatorValid, inviteUserValid, pRecordUID);
                    }
                }
            } else if (formId != null) {
                // this is a request to create a new record. Check that the user can do that on the start stage
                String stageId = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(pOrg.getOrgId(), pAppId,
                        formId, "ST_Start").getStageId();
                // A create check with no record id passes false for both the creator and invite
                // flags.
                isAuthAllowed = permissionsData.isCreateable(pOrg.getOrgId(), pAppId, formId, stageId,
                        pUser.getUserId(), false, false, pRecordUID, false);
            }
            // Boolean.TRUE.equals treats anything but TRUE as denial, including null.
            if (!Boolean.TRUE.equals(isAuthAllowed)) {
                UriBuilder builder = pUriInfo.getBaseUriBuilder().path(
                        AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString());
                if (null != pQueryLocale) {
                    builder.queryParam("nl", pQueryLocale);
                }
                URI uri = builder.queryParam("originatingUrl", pUriInfo.getRequestUri().toString()).build(
                        (Object[]) null);
                uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                return Response.temporaryRedirect(uri).build();
            }

        }

        // A callback URL roots the not-active link there and returns an iframe page instead of a
        // redirect.
        if (checkActive && !application.isActive()) {
            // the application is not active, display a message to the user that the app is no longer active.
            UriBuilder builder = null;
            if (pURLCallback == null) {
                builder = pUriInfo.getBaseUriBuilder().path(
                        AppACLCheckerImp.sAPP_NOT_ACTIVE_PAGE_LOCATION.toString());
            } else {
                builder = UriBuilder.fromUri(pURLCallback).path(
                        AppACLCheckerImp.sAPP_NOT_ACTIVE_PAGE_LOCATION.toString());
            }
            if (null != pQueryLocale) {
                builder.queryParam("nl", pQueryLocale);
            }
            String inactiveMessage = application.getInactiveMessage();
            if (inactiveMessage != null) {
                // The message is trimmed, and if blank it is dropped; for example, "  closed " is
                // sent as "closed", and "   " is not sent.
                inactiveMessage = inactiveMessage.trim();
                if (!inactiveMessage.isEmpty()) {
                    builder.queryParam("inactiveMessage", inactiveMessage);
                }
            }
            if (pURLCallback == null) {
                URI uri = builder.build((Object[]) null);
                uri = URIUtils.createRelative(pUriInfo.getAbsolutePath(), uri);
                return Response.temporaryRedirect(uri).build();
            }

            // no-cache makes caches revalidate the iframe page rather than reuse it.
            CacheControl cacheControl = new CacheControl();
            cacheControl.setNoCache(true);
            return Response.ok()
                    .cacheControl(cacheControl)
                    .entity(MessageFormat
                            .format("<iframe src=\"{0}\" style=\"border:0px; width:100%; height:200px;\"></iframe>",
                                    escapeHtmlAttribute(builder.build((Object[]) null).toString()))).build();
        }

        // Check if this application needs to upgrade to a new build level, after the active check
        // so an inactive app is not upgraded
        Response upgradeResponse = mApplicationUpgrader.checkApplicationStatusWithResponsePage(pAppId,
                pOrg.getOrgId(), pUriInfo, pQueryLocale);
        // A non-null upgrade response replaces the launch page.
        if (upgradeResponse != null)
            // Return the upgrade response.
            return upgradeResponse;

        // try to be good and show them their requested content
        int appVersion = application.getAppVersion();

        // Determine if they asked for gzip
        SortedSet<RESTEncoding> encodingList = pHttpHeaders.getAs(RESTHeaderName.ACCEPT_ENCODING, true);
        boolean gzipSupported = false;
        // check to see if they requested the gzipped version of the content
        for (RESTEncoding encodingItem : encodingList) {
            // One gzip entry in Accept-Encoding is enough; the loop stops there.
            if (encodingItem.getEncodingEnum() == RESTEncodingEnum.GZIP) {
                gzipSupported = true;
                break;
            }
        }
        // secure or anonymous access, depending on the matched URI
        List<String> matchedURIs = pUriInfo.getMatchedURIs();
        // In JAX-RS the current resource comes first in getMatchedURIs, so the last entry is the
        // outermost match, and its prefix decides the security segment.
        String firstMatch = matchedURIs.get(matchedURIs.size() - 1);
        String security = (firstMatch.startsWith("secure/")) ? "secure" : "anon";
        String path;
        // For example, env "prod", page index and a secure match give
        // "prod/launch/index-secure.html".
        if (pPage.equals("index")) {
            path = pEnv + "/launch/index-" + security + ".html";
        }
        // map index-embedded.html to the embedded launch content
        else if (pPage.equals("index-embedded")) {
            path = pEnv + "/launch/index-" + security + "-embedded.html";
        } else {
            // Any other page name gets 404.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        // must validate locale up front
        LocalePriorityList availLocale = ApplicationIDUtils.getValidApplicationLocales(pOrg.getOrgId(), pAppId,
                appVersion, pEnv, path);
        // calc locales
        ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages, availLocale);

        // get the page
        PageContent pageContent = getCMISPageContent(pOrg.getOrgId(), mBundleVersion, pAppId, String.valueOf(appVersion),
                pEnv, calcLocales[0],
                calcLocales[1], calcLocales[2], path, pURLCallback, pNamespace, pDetachContextId, pDetachId, pFormName,
                pRecordUID, pInviteCode, gzipSupported, false);

        // Missing CMIS content gives 404.
        if (pageContent == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        // set variables that uniquely identify page
        OrderedMap identifyingVariables = new ListOrderedMap();
        // These ordered values identify the page. appDateAndVersion joins the update time in
        // milliseconds with the app version, so an update time of 1000 and version 3 give
        // "1000-3". Updating or re-versioning the app therefore names a new page.
        identifyingVariables.put("orgId", pOrg.getOrgId());
        identifyingVariables.put("version", mBundleVersion);
        identifyingVariables.put("appId", pAppId);
        identifyingVariables
        .put("appDateAndVersion", application.getUpdated().getTime() + "-" + String.valueOf(appVersion));
        identifyingVariables.put("env", pEnv);
        identifyingVariables.put("reqlocale", calcLocales[0].toLanguageTag());
        identifyingVariables.put("actlocale", calcLocales[1].toLanguageTag());
        identifyingVariables.put("falllocale", calcLocales[2].toLanguageTag());
        identifyingVariables.put("path", path);
        // Only parameters that are not null are added, and empty strings are kept. The callback
        // header is stored under the key baseURL.
        Map<String, String> identifyingQueryParams = new HashMap<String, String>();
        if (pURLCallback != null)
            identifyingQueryParams.put("baseURL", pURLCallback);
        if (pNamespace != null)
            identifyingQueryParams.put("namespace", pNamespace);
        if (pDetachContextId != null)
            identifyingQueryParams.put("detachContextId", pDetachContextId);
        if (pDetachId != null)
            identifyingQueryParams.put("detachId", pDetachId);
        if (pFormName != null)
            identifyingQueryParams.put("form", pFormName);
        if (pRecordUID != null)
            identifyingQueryParams.put("id", pRecordUID);
        if (pInviteCode != null)
            identifyingQueryParams.put("invitecode", pInviteCode);

        // Gives base/secure/org/content/p.txt or base/anon/org/content/p.txt, matching the
        // security chosen above.
        UriBuilder baseURIBuilder = pUriInfo.getBaseUriBuilder()
                .segment(security).segment("org")
                .segment("content").segment("p.txt");

        return buildResponse(pageContent, identifyingVariables, identifyingQueryParams,
                pRequest, pHttpHeaders, pUriInfo, baseURIBuilder, pCapabilities, pEnv,
                calcLocales[0], calcLocales[1], null);
    }
}
