/*
 * Serves HTTP DELETE, GET, POST and PUT requests for the records of one collection, addressed by
 * organization, application, form name and an optional item id. Each handler reads these from the
 * request's IAccessContext and rejects the URI if a required part is missing. It then calls the
 * context's application handler and maps each exception type to an HTTP status. Query parameters
 * become filter tuples through getConstrainList, which feeds the delete-all, Excel and feed
 * queries, and those queries join the tuples with "AND".
 */
package com.ibm.freedom.service.data;

import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.UpdateOptions;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.i18n.iri.IRISyntaxException;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

public class ApplicationDataAccessService extends BasicService {
	
	public ApplicationDataAccessService() {

	}

	/**
	 * Builds the filter list from every request parameter except the token. Each value of the
	 * additional-filter parameter becomes its own FiltersTuple, and all other name/value pairs go
	 * into one shared top-level tuple. The first value of searchOperator also sets that tuple's
	 * operator. For example, a=1&a=2&searchFilter=X&searchFilter=Y gives [tuple(X), tuple(Y),
	 * top{a=1, a=2}], with the top-level tuple appended last.
	 */
	private List<FiltersTuple> getConstrainList(IHttpHelper pHttpHelper) {
		Enumeration<String> parameters = pHttpHelper.getParameterNames();
		List<FiltersTuple> constrainList = new ArrayList<FiltersTuple>();
		FiltersTuple topLevelFilters = new FiltersTuple();
		while (parameters.hasMoreElements()) {
			String parm = parameters.nextElement();
			// The token authenticates the request and must not become a filter on record fields.
			if (parm.equals(FREEDOM_TOKEN_PARAM_NAME))
				continue;
			String[] parameterValues = pHttpHelper.getParameterValues(parm);
			if (parm.equals("searchOperator") && parameterValues.length > 0) {
				topLevelFilters.setOperator(parameterValues[0]);
			}
			if (parm.equals(FREEDOM_ADDITIONAL_FILTER_NAME)) {
				for (int i = 0; i < parameterValues.length; i++) {
					FiltersTuple additionalFiltersTuple = new FiltersTuple();
					additionalFiltersTuple.setFilters(parameterValues[i]);
					constrainList.add(additionalFiltersTuple);
				}
			} else {
				for (int i = 0; i < parameterValues.length; i++) {
					topLevelFilters.addFilter(parm, parameterValues[i]);

				}
			}
		}
		// The top-level tuple is added only if some parameter put a filter into it.
		if (!topLevelFilters.isEmpty())
			constrainList.add(topLevelFilters);
		// Returns null rather than an empty list when no parameter produced a filter, and callers
		// pass that null straight to the handler.
		if (constrainList.size() == 0)
			constrainList = null;

		return constrainList;
	}

	/**
	 * This is the name of the parameter which holds the Freedom Service web
	 * token
	 */
	public static final String FREEDOM_TOKEN_PARAM_NAME = "freedomToken";

	/**
	 * The name of the additional filters parameter.
	 */
	public static final String FREEDOM_ADDITIONAL_FILTER_NAME = "searchFilter";

	/**
	 * Shared by all instances and returned by getLog, which the catch blocks use for fatal
	 * logging.
	 */
	private static Log sLog = LogFactory.getLog(ApplicationDataAccessService.class);

	@Override
	public Log getLog() {
		return sLog;
	}

	/**
	 * With no item id, deletes every record matching the query filters; with an id, deletes that
	 * single record. Either way it sets 200 on success.
	 */
	public void onDELETE(IHttpHelper pHttpHelper) {

		final String thisMethod = "onDELETE"; //$NON-NLS-1$
		IAccessContext ac = getAccessContext(pHttpHelper);
		String orgId = ac.getOrgID();
		String appName = ac.getApplicationName();
		String collection = ac.getFormName();
		String id = ac.getItemID();

		logEntered(pHttpHelper, thisMethod, "orgId", orgId, "appName", appName, "collection", collection, "id", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		String uri = pHttpHelper.getRequestURI();

		// The id is not required here, because an absent or empty id selects the delete-all branch
		// below.
		if (isEmpty(orgId) || isEmpty(appName) || isEmpty(collection)) {
			pHttpHelper.sendUnexpectedURIError(uri);
			return;
		}
		try {
			if (id == null || id.length() == 0) { // Delete all the matching records
				ac.getApplicationHandler().deleteAll(collection, getConstrainList(pHttpHelper), "AND", false, true); //$NON-NLS-1$
				pHttpHelper.setStatus(HttpServletResponse.SC_OK);
				return;
			}

			// If we get here we are processing one record specified by the id
			// in the URL.
			ac.getApplicationHandler().delete(collection, id, null, true, true);

			pHttpHelper.setStatus(HttpServletResponse.SC_OK);
		} catch (FreedomException e) {
			// A FreedomException becomes a 500 whose body is the application failure as XML when
			// one is attached, or null otherwise.
			pHttpHelper.sendError(thisMethod, e.getApplicationFailure() != null ? e.getApplicationFailure().toXml()
					: null, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalArgumentException iae) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, iae);
			}
			// An IllegalArgumentException is treated as a bad client request and answered with
			// 400, not 500.
			pHttpHelper.sendError(thisMethod, iae, HttpServletResponse.SC_BAD_REQUEST);
		} catch (Throwable t) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, t);
			}
			pHttpHelper.sendError(thisMethod, t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	
	
	/**
	 * Returns one record when an item id is present, as HTML if format is text/html and otherwise
	 * as an ATOM entry, or 404 if the handler finds nothing. Without an id it returns the whole
	 * filtered collection, either as Excel bytes or as an ATOM feed streamed to the response. The
	 * format parameter defaults to text/xml.
	 */
	public void onGET(IHttpHelper pHttpHelper) {

		final String thisMethod = "onGET"; //$NON-NLS-1$
		IAccessContext ac = getAccessContext(pHttpHelper);
		String orgId = ac.getOrgID();
		String appName = ac.getApplicationName();
		String collection = ac.getFormName();
		String id = ac.getItemID();

		logEntered(pHttpHelper, thisMethod, "orgId", orgId, "appName", appName, "collection", collection, "id", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		String uri = pHttpHelper.getRequestURI();
		if (isEmpty(orgId) || isEmpty(appName) || isEmpty(collection)) {
			pHttpHelper.sendUnexpectedURIError(uri);
			return;
		}
		
		String format = pHttpHelper.getParameter("format");
		if (null == format || format.length() == 0)
			format = "text/xml";
		
		try {
			if (id != null) {
				if (format.equals("text/html")) {
					
					byte[] html = ac.getApplicationHandler().selectAsHTML(collection, id, false, uri, new URI(uri), pHttpHelper);
					if (null != html) {
						pHttpHelper.setContentType("text/html;charset=UTF-8");
						pHttpHelper.sendBytes(html);
					} else {
						pHttpHelper.setStatus(HttpServletResponse.SC_NOT_FOUND);
					}
					
					
				} else {
					Entry entry = ac.getApplicationHandler().selectAsATOMEntry(collection, id, false, uri, new URI(uri),
							new URI(pHttpHelper.getBaseURL()), new URI(pHttpHelper.getBaseURL()), pHttpHelper);
					if (entry == null) {
						pHttpHelper.setStatus(HttpServletResponse.SC_NOT_FOUND);
					} else {
						String fileName = pHttpHelper.getParameter("filename"); 
						if (null != fileName && 0 != fileName.length()) {
							// Carriage returns and line feeds are stripped so a caller-supplied
							// filename cannot start a new header line.
							pHttpHelper.setHeader("Content-Disposition", "attachment; filename=" +  fileName.replaceAll("[\\r\\n]", "")); 
						}
						pHttpHelper.sendEntry(entry);
					}
				}
			} else {
				// No id given: return all the records of the collection

				String fileName = pHttpHelper.getParameter("filename"); 
				if (null != fileName && 0 != fileName.length()) {
					// The same CR/LF stripping applies to the collection download header.
					pHttpHelper.setHeader("Content-Disposition", "attachment; filename=" +  fileName.replaceAll("[\\r\\n]", "")); 
				}
				if( format.equals("application/x-msexcel") ) {
					byte[] excel = null;
					excel = ac.getApplicationHandler().selectAllAsExcel(
							collection, 
							uri, 
							getConstrainList(pHttpHelper), 
							"AND", 
							null );
					pHttpHelper.sendBytes(excel);
					if (null == excel) {
						pHttpHelper.sendError("", "Failed to construct result from the database record", null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				} else {
					pHttpHelper.setContentType("application/atom+xml; charset=UTF-8");
					// An expiry date at the epoch makes the returned feed count as already stale,
					// so clients and proxies do not reuse a cached copy.
					pHttpHelper.setHeader("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");

					// The feed is written directly to the response output stream. The content type
					// and headers above must therefore be set before this call.
					ac.getApplicationHandler().outputAllAsATOMFeed(
							collection,
							uri,
							new URI(uri),	
							new URI(pHttpHelper.getBaseURL()),
							new URI(pHttpHelper.getBaseURL()),
							null,
							getConstrainList(pHttpHelper),
							"AND",
							true,
							format,
							pHttpHelper.getOutputStream(),
							null,
							null);
				}

			}
		} catch (IOException ioe) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal("Failed to send document", ioe); //$NON-NLS-1$
			}
			pHttpHelper.sendError(thisMethod, ioe, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IRISyntaxException ise) {
			// Raised while building a URI from the request or base URL, it is reported as a
			// failure to add the resource edit URI.
			sendEntityEditURIError(pHttpHelper, thisMethod, uri, ise);
		} catch (FreedomException e) {
			pHttpHelper.sendError(thisMethod, e.getApplicationFailure() != null ? e.getApplicationFailure().toXml()
					: null, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalArgumentException iae) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, iae);
			}
			pHttpHelper.sendError(thisMethod, iae, HttpServletResponse.SC_BAD_REQUEST);
		} catch (Throwable t) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, t);
			}
			pHttpHelper.sendError(thisMethod, t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Creates records from an ATOM body on a collection URI that must carry no item id. A single
	 * entry is saved as a draft when the draft parameter is present, and otherwise inserted. A
	 * feed inserts each of its entries. Any other parsed element falls through without setting a
	 * status.
	 */
	public void onPOST(IHttpHelper pHttpHelper) {

		final String thisMethod = "onPOST"; //$NON-NLS-1$
		IAccessContext ac = getAccessContext(pHttpHelper);
		String orgId = ac.getOrgID();
		String appName = ac.getApplicationName();
		String collection = ac.getFormName();
		String id = ac.getItemID();

		// Only the presence of the parameter matters, so even an empty draft= value selects draft
		// saving.
		boolean isDraft = null != pHttpHelper.getParameter("draft");
		logEntered(pHttpHelper, thisMethod, "orgId", orgId, "appName", appName, "collection", collection); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// A POST must target the collection itself, so a non-empty id is an unexpected URI.
		if (isEmpty(orgId) || isEmpty(appName) || isEmpty(collection) || !isEmpty(id)) {
			pHttpHelper.sendUnexpectedURIError(pHttpHelper.getRequestURI());
			return;
		}
		
		try {
			Element dataElement = pHttpHelper.parsePayloadAsEntryOrFeed();
			UpdateOptions updateOptions = new UpdateOptions();

			if (dataElement instanceof Entry) {
				Entry entry = (Entry) dataElement;
				Entry result = null;
				if( isDraft ){
					updateOptions.mSavingDraft = true;
					result = ac.getApplicationHandler().saveDraftFromATOMEntry(
							pHttpHelper,
							collection, 
							entry, 
							pHttpHelper.getRequestURI(),
							new URI(pHttpHelper.getRequestURI()), 
							new URI(pHttpHelper.getBaseURL()), 
							true, 
							updateOptions);
				} else {
					result = ac.getApplicationHandler().insertFromATOMEntry(
							pHttpHelper,
							collection, entry,
							pHttpHelper.getRequestURI(),
							new URI(pHttpHelper.getRequestURI()), 
							new URI(pHttpHelper.getBaseURL()), 
							new URI(pHttpHelper.getBaseURL()), 
							true, new UpdateOptions(), true);				
				}
				//
				// Set the correct status code to the result
				//
				pHttpHelper.setStatus(HttpServletResponse.SC_CREATED);
				if (null != result) {
					// The created entry's edit link is passed along with it, so the response
					// carries the address of the new resource.
					String editUri = result.getLink("edit").getHref().toString();
					pHttpHelper.sendEntry( result, editUri );
				} else {
					// A null result still counts as created, and 201 is sent with a status text
					// instead of an entry body.
					pHttpHelper.sendStatus(HttpServletResponse.SC_CREATED, "CREATED_NO_ACCESS_TO_NEXT_STAGE"); //$NON-NLS-1$
				}

			} else if (dataElement instanceof Feed) {
				Feed feed = (Feed) dataElement;

				List<Entry> entries = feed.getEntries();
				// Each entry is a separate insert call. An exception ends the loop at that entry
				// and skips the 201 below.
				for (Entry entry : entries) {
					ac.getApplicationHandler().insertFromATOMEntry(
							pHttpHelper,
							collection,
							entry, 
							pHttpHelper.getRequestURI(),
							new URI(pHttpHelper.getRequestURI()), 
							new URI(pHttpHelper.getBaseURL()), 
							new URI(pHttpHelper.getBaseURL()), 
							true, 
							new UpdateOptions(),
							true);
				}
				pHttpHelper.setStatus(HttpServletResponse.SC_CREATED);
			}

		} catch (IOException ioe) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, ioe);
			}
			pHttpHelper.sendError(thisMethod, ioe, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FreedomException e) {
			pHttpHelper.sendError(thisMethod, e.getApplicationFailure() != null ? e.getApplicationFailure().toXml()
					: null, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalArgumentException iae) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, iae);
			}
			pHttpHelper.sendError(thisMethod, iae, HttpServletResponse.SC_BAD_REQUEST);
		} catch (ServiceAuthenticationException e) {
			// An authentication failure returns 401 with the Location and configuration id headers
			// taken from the exception, and no error body.
			pHttpHelper.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			pHttpHelper.setHeader("Location", e.getLocation());
			pHttpHelper.setHeader("X-Nitro-Service-Configuration-Id", e.getServiceConfigurationId());
		}
		catch (Throwable t) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, t);
			}
			pHttpHelper.sendError(thisMethod, t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Replaces an existing record from a single ATOM entry, so the id is required. With the draft
	 * parameter the entry goes to saveDraftFromATOMEntry, which is not given the id. Otherwise
	 * updateFromATOMFeed receives the id and the request URI. It answers 200 with the resulting
	 * entry, or with a status text when the result is null.
	 */
	public void onPUT(IHttpHelper pHttpHelper) {

		final String thisMethod = "onPUT"; //$NON-NLS-1$
		IAccessContext ac = getAccessContext(pHttpHelper);
		String orgId = ac.getOrgID();
		String appName = ac.getApplicationName();
		String collection = ac.getFormName();
		String id = ac.getItemID();

		boolean isDraft = null != pHttpHelper.getParameter("draft");
		logEntered(pHttpHelper, thisMethod, "orgId", orgId, "appName", appName, "collection", collection, "id", id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		String requestUri = pHttpHelper.getRequestURI();
		if (isEmpty(orgId) || isEmpty(appName) || isEmpty(collection) || isEmpty(id)) {
			pHttpHelper.sendUnexpectedURIError(requestUri);
			return;
		}
		
		String uri = null;
		try {
			// Parse the ATOM entry from the body of the PUT
			Entry entry = pHttpHelper.parsePayload();
			Entry result = null;

			if( isDraft ){
				result = ac.getApplicationHandler().saveDraftFromATOMEntry(
						pHttpHelper,
						collection, 
						entry, 
						pHttpHelper.getRequestURI(),
						new URI(pHttpHelper.getRequestURI()), 
						new URI(pHttpHelper.getBaseURL()), 
						true, 
						new UpdateOptions());
			} else {
				result = ac.getApplicationHandler().updateFromATOMFeed(
						pHttpHelper, collection,
						entry, id, requestUri, 
						new URI(requestUri), 
						new URI(pHttpHelper.getBaseURL()), 
						new URI(pHttpHelper.getBaseURL()), 
						new UpdateOptions(),
						true);
			}
			pHttpHelper.setStatus(HttpServletResponse.SC_OK);
			if( null != result ){
				pHttpHelper.sendEntry( result );
			} else {
				pHttpHelper.sendStatus(HttpServletResponse.SC_OK, "UPDATED_NO_ACCESS_TO_NEXT_STAGE"); //$NON-NLS-1$
			}
		} catch (IOException ioe) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, ioe);
			}
			pHttpHelper.sendError(thisMethod, ioe, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IRISyntaxException ise) {
			sendEntityEditURIError(pHttpHelper, thisMethod, uri, ise);
		} catch (FreedomException e) {
			pHttpHelper.sendError(thisMethod, e.getApplicationFailure() != null ? e.getApplicationFailure().toXml()
					: null, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IllegalArgumentException iae) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, iae);
			}
			pHttpHelper.sendError(thisMethod, iae, HttpServletResponse.SC_BAD_REQUEST);
		} catch (Throwable t) {
			if (getLog().isFatalEnabled()) {
				getLog().fatal(thisMethod, t);
			}
			pHttpHelper.sendError(thisMethod, t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Binds the URI into the localized edit-URI failure message and sends it as a 500 along with
	 * the cause.
	 */
	private void sendEntityEditURIError(IHttpHelper pHttpHelper, final String pMethod, String pUri, Throwable pEx) {
		pHttpHelper.sendError(pMethod, LocalizedStringFormat.bind(Messages.ApplicationDataAccessService_CLFNI0014E_FailedToAddResouceEditURI, pUri), pEx,
				HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/**
	 * Reads the access context stored as a request attribute under the interface's fully qualified
	 * class name. Every handler dereferences the result without checking it for null.
	 */
	private IAccessContext getAccessContext(IHttpHelper pHttpHelper) {
		return (IAccessContext) pHttpHelper.getAttribute(IAccessContext.class.getName());
	}

}
