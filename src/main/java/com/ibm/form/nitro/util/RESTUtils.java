package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

/**
 * REST API utility functions.
 * 
 */
public class RESTUtils {

	public static final String EXCEL_MEDIA_SUBTYPE_OLD = "vnd.ms-excel"; //$NON-NLS-1$
	public static final String EXCEL_MEDIA_TYPE_OLD = "application/vnd.ms-excel"; //$NON-NLS-1$

	/** Logger */
	private static Log sLog = LogFactory.getLog(RESTUtils.class);

	/**
	 * The same name serves as both the cookie name and the query parameter name, and the check
	 * compares the two values.
	 */
	public static final String DSC_KEY = "freedomIdentifyKey";

	/**
	 * Verify the DSC value in the request is valid
	 * 
	 * @param pHttpHeaders - HTTP request headers
	 * @param pUriInfo     - request Uri
	 */
	public static void checkDoubleSubmitCookie(RESTHttpHeaders pHttpHeaders, UriInfo pUriInfo,
			boolean protectSensitiveActions, IUser pUser) {

		// URL value
		String uriValue = null;
		// Cookie value
		String cookieValue = null;

		// The cookie map is keyed by name. A missing cookie leaves cookieValue null, which the
		// check treats as blank and rejects.
		Cookie cookie = pHttpHeaders.getCookies().get(DSC_KEY);
		if (cookie != null) {
			cookieValue = cookie.getValue();
		}

		// If the parameter is repeated, only the first value is used and the rest are ignored.
		uriValue = pUriInfo.getQueryParameters().getFirst(DSC_KEY);

		checkDoubleSubmitCookie(uriValue, cookieValue, protectSensitiveActions, pUser);
	}

	/**
	 * Verify the DSC value in the request helper is valid
	 * 
	 * @param pHttpHelper - HTTP helper
	 */
	public static void checkDoubleSubmitCookie(IHttpHelper pHttpHelper, boolean protectSensitiveActions) {

		// URL value
		String dscUrlParamValue = pHttpHelper.getParameter(DSC_KEY);

		// Cookie value
		String dscCookieValue = pHttpHelper.getCookie(DSC_KEY);

		checkDoubleSubmitCookie(dscUrlParamValue, dscCookieValue, protectSensitiveActions, pHttpHelper.getIUser());
	}

	/**
	 * If either param is empty or not equal, throw error
	 * 
	 * @param pDscUrlParamValue - DSC URL param value
	 * @param pDscCookieValue   - DSC cookie value
	 */
	private static void checkDoubleSubmitCookie(String pDscUrlParamValue, String pDscCookieValue,
			boolean protectSensitiveActions, IUser pUser) {

		// The check applies only when protection is on and the user is not a guest. Guests always
		// pass. pUser is dereferenced only when protectSensitiveActions is true.
		if (protectSensitiveActions) {
			if (!pUser.isGuestUser()) {
				// Null, empty or whitespace-only values on either side fail the check. The
				// comparison ignores case, so "AbC" matches "abc".
				if (StringUtils.isBlank(pDscUrlParamValue) || StringUtils.isBlank(pDscCookieValue)
						|| !pDscCookieValue.equalsIgnoreCase(pDscUrlParamValue)) {
					if (sLog.isDebugEnabled()) {
						sLog.debug("Blocking REST request because of invalid DSC");
					}

					throw new ServicesPlatformException(Messages.RESTUtils_CLFNI0287E_InvalidDSC);
				}
			}
		}
	}

	/**
	 * Get the first FileItem from a Multipart request
	 * 
	 * @param pServletRequest - HTTP servlet request
	 * @return the first FileItem object
	 */
	public static FileItem getFirstMultipartFileItem(HttpServletRequest pServletRequest) {
		// Stays null, and is returned as null, when the request has no file part, for example when
		// it holds only form fields.
		FileItem fileItem = null;

		// Create a factory for disk-based file items
		FileItemFactory factory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// get the iterator through all items sent from client
		@SuppressWarnings("unchecked")
		List<FileItem> items;
		try {
			// Parsing reads the request body, so the body cannot be parsed again afterwards. Parse
			// failures are rethrown as ServicesPlatformException.
			items = upload.parseRequest(pServletRequest);
		} catch (FileUploadException ex) {
			throw new ServicesPlatformException(ex);
		}

		Iterator<FileItem> iter = items.iterator();
		while (iter.hasNext()) {
			FileItem item = iter.next();

			// Form fields are skipped, and the first file part in request order wins.
			if (!item.isFormField()) {
				fileItem = item;
				break;
			}
		}
		return fileItem;
	}

	/**
	 * Determine the best calculated return media type for the response.
	 * 
	 * @param pHeaders - REST HTTP headers
	 * @param pSupportedMediaTypes - List of supported media types
	 * @return calculated return media type
	 */
	public static MediaType calculateResponseType(RESTHttpHeaders pHeaders, List<MediaType> pSupportedMediaTypes) {
		List<String> accepts = pHeaders.getRequestHeader("Accept"); //$NON-NLS-1$
		List<MediaType> acceptedMediaTypes = new ArrayList<MediaType>();

		if (accepts != null) {
			for (Iterator<String> i = accepts.iterator(); i.hasNext();) {
				String value = i.next().trim();
				// Parameters after the first ';' are dropped, so "application/json;q=0.9" becomes
				// "application/json". Quality values are therefore ignored and header order alone
				// decides the preference.
				int index = value.indexOf(';');
				if (index != -1) {
					value = value.substring(0, index);
				}
				// Values that cannot be parsed are skipped without logging.
				try {
					MediaType type = MediaType.valueOf(value);
					acceptedMediaTypes.add(type);
				} catch (IllegalArgumentException e) {
				}
			}
		}

		if (sLog.isTraceEnabled()) {
			sLog.trace("Accepted types: " + acceptedMediaTypes + ", supported types: " + pSupportedMediaTypes); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (acceptedMediaTypes.size() == 0) {
			acceptedMediaTypes.add(MediaType.WILDCARD_TYPE);
		}

		// return the first matching supported mime-type based on the
		// Accept header, or null if none found
		for (Iterator<MediaType> acceptedIter = acceptedMediaTypes.iterator(); acceptedIter.hasNext();) {
			MediaType acceptableType = acceptedIter.next();
			// The order of accepted types outranks the order of supported types. An empty
			// supported list always yields null.
			for (Iterator<MediaType> supportedIter = pSupportedMediaTypes.iterator(); supportedIter.hasNext();) {
				MediaType supportedType = supportedIter.next();

				if (acceptableType.isCompatible(supportedType)) {

					if (sLog.isTraceEnabled()) {
						sLog.trace("Calculate response types: " + supportedType); //$NON-NLS-1$
					}

					return supportedType;
				}
			}
		}

		if (sLog.isTraceEnabled()) {
			sLog.trace("A matching media-type was not found."); //$NON-NLS-1$
		}

		return null;
	}

}
