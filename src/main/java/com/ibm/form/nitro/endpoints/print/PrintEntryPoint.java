/*
 * Renders one form record as an HTML page for printing. It builds a read access context and wraps
 * the JAX-RS request context in an IHttpHelper that carries the access context as an attribute. It
 * then asks the injected locator for the app's handler and returns the bytes from selectAsHTML
 * with no-cache headers. setApplicationHandlerLocator must be called before requests arrive.
 * Access denials reported by the handler become a redirect to the access-denied page, and other
 * handler failures become ServicesPlatformException.
 */
package com.ibm.form.nitro.endpoints.print;

import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.platform.AppACLCheckerImp;
import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.freedom.FreedomException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.List;
import java.util.Locale;

public class PrintEntryPoint {
	private IApplicationHandlerLocator mApplicationHandlerLocator;

	public void setApplicationHandlerLocator(IApplicationHandlerLocator pApplicationHandlerLocator) {
		mApplicationHandlerLocator = pApplicationHandlerLocator;
	}

	// Returns the form record rendered as HTML by the application handler
	@GET
	@Produces({
	"text/html"
	})
	@Path("{page}.html")
	public Response getPrintResponse(@Context IOrg pOrg, @PathParam("appId")
	String pAppId, @PathParam("page")
	String pPage, @QueryParam("form")
	String pFormName, @QueryParam("id")
	String pRecordUid, @QueryParam("nl")
	String pQueryLocale, @QueryParam("invitecode")
	Long pInviteCode, @Context
	IUser pUser, @HeaderParam("Accept-Language")
	List<Locale> pAcceptLanguages, @Context
	RESTRequest pRequest, @Context
	RESTHttpHeaders pHttpHeaders, @Context
	UriInfo pUriInfo) {
		Response.ResponseBuilder builder = Response.ok();

		IApplicationHandler appHandler;
		byte[] responseBytes;
		try {
			String inviteCode = null;
			// The invite code arrives as a number and is passed on as its decimal text, or as null
			// when it is absent.
			if (pInviteCode != null) {
				inviteCode = pInviteCode.toString();
			}
			IAccessContext ac = new AccessContextBase(pOrg, pAppId, pFormName, pRecordUid, pUser, inviteCode);
			// Sets the intent to READ, since this endpoint only displays the record.
			ac.setIntent(IPermission.READ);

			// Maps the app id to a handler indicator by lowercasing it, turning hyphens into
			// underscores and adding a leading underscore; for example, "Sales-Form" becomes
			// "_sales_form".
			String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');

			IHttpHelper httpHelperWrapper = new RESTHttpHelperWrapper(pOrg, pUser, true, pHttpHeaders, pUriInfo);
			// Stores the access context under the IAccessContext class name, so code holding only
			// the helper can retrieve it.
			httpHelperWrapper.setAttribute(IAccessContext.class.getName(), ac);

			// The row security filter is given the same helper, so it sees the same user and
			// access context as the handler.
			appHandler = mApplicationHandlerLocator.getApplicationHandler(pOrg.getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
			responseBytes = appHandler.selectAsHTML(pFormName, pRecordUid, false, pUriInfo.getAbsolutePath().toString(), pUriInfo.getAbsolutePath(), httpHelperWrapper);
		} catch (FreedomException ex) {
			Throwable cause = ex.getCause();
			if (cause != null) {
				Throwable nestedCause = cause.getCause();
				// Only an IllegalAccessException exactly two causes deep counts as a denial, and
				// it yields a 307 redirect to the access-denied page with the full request URI in
				// originatingUrl. An exception at any other depth falls through to the generic
				// wrap.
				if (nestedCause != null && nestedCause instanceof IllegalAccessException) {
					// Redirect to the access denied page
					return Response.temporaryRedirect(
							pUriInfo.getBaseUriBuilder().path(AppACLCheckerImp.sACCESS_DENIED_PAGE_LOCATION.toString()).queryParam("originatingUrl", pUriInfo.getRequestUri().toString())
							.build((Object[]) null))
							.build();
				} else {
					throw new ServicesPlatformException(ex);
				}
			} else {
				throw new ServicesPlatformException(ex);
			}
		}

		// This line is reached only when rendering succeeded, so responseBytes is always assigned
		// here.
		builder.entity(responseBytes);

		// No-cache, no-store and private settings make each print request fetch a fresh rendering
		// instead of a stored copy.
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		builder.cacheControl(cacheControl);

		return builder.build();
	}
}
