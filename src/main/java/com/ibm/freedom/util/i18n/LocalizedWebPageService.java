package com.ibm.freedom.util.i18n;

import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.servlet.ServletHttpHelper;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;

/**
 * Abstract class to define the interfaces for localized web pages that use templates. This
 * can be used as a base for static web pages or services.
 * For consistency, it makes sense that all methods utilizing this method to have a context root,
 * so please keep the contextRoot methods.
 * 
 */
public abstract class LocalizedWebPageService extends BasicService {

	/**
	 * Name of the query parameter carrying the forced locale, e.g. ?nl=fr.
	 */
	protected static final String LOCALE_PARAMETER_KEY = "nl";

	protected Map<String, LocalizedWebPage> localizedPages;

	protected Collection<TemplateVariables> mTemplateVariables;
	   
	/**
	 * @param pConnectionFactory Service's connection factory.
	 * @param pTemplateVariables Template variables to insert into template.
	 */
	public LocalizedWebPageService(
			final IFreedomConnectionFactory pConnectionFactory, 
			final Collection<TemplateVariables> pTemplateVariables) {
		super();
		
		localizedPages = new HashMap<String, LocalizedWebPage>();
		this.mTemplateVariables = pTemplateVariables;
	}
	
	public void onGET(final IHttpHelper pHttpHelper, final String pagePath,
			final EndpointService pEndpointService) {
		
		logEntered(pHttpHelper, "onGET", pagePath);

		LocalizedWebPage page = null;
		// Null or empty paths are treated as unknown pages.
		if ( pagePath != null && pagePath.length() > 0 ) {
			page = this.localizedPages.get(pagePath);
		}
		if (page != null) {
			// Without a usable nl parameter the page is not rendered; the client is redirected to
			// the same URL with one added.
			ULocale locale = forcedLocale(pHttpHelper);
			if (locale != null)
			{

				long lastModified = page.getLastModified();
				long modifiedSince = pHttpHelper
						.getDateHeader("If-Modified-Since");

				// A negative If-Modified-Since counts as no header. The page is sent when its time
				// is at or after the header's, otherwise a bodiless 304 follows; e.g. lastModified
				// 5000 against 6000 gives 304.
				if (bypassCache(pHttpHelper,pagePath)
						|| modifiedSince < 0 || lastModified >= modifiedSince) {
					byte[] result = page.getLocalizedBytes(locale,
							pHttpHelper.getRequestURL(), pEndpointService, pHttpHelper.getContextRoot());
					pHttpHelper.setContentType("text/html");
					pHttpHelper.setDateHeader("Last-Modified", lastModified);
			        pHttpHelper.sendBytes(result);
				} else {
					// 304 Not Modified
					pHttpHelper.setStatus(304);
				}
			}
			else
			  //location header with nl=lang= to be added
			{
				ULocale localeresult = ULocale.ENGLISH;
				String accept_langauge = pHttpHelper.getHeader("Accept-Language");
				if (accept_langauge != null && accept_langauge.length() > 0) {
					ULocale[] availableLocales = page.getAvailableLocales();
					// A null match falls back to English in redirectWithLocale.
					localeresult = ULocale.acceptLanguage(accept_langauge,
							availableLocales, null);
				}
				this.redirectWithLocale(pHttpHelper, localeresult);
			}
		} else {
			// Request for unknown path.
			// If the request is a through a ServletHttpHelper, forward to a friendlier page.
			if (pHttpHelper instanceof ServletHttpHelper) {
				ServletHttpHelper helper = (ServletHttpHelper) pHttpHelper;
				try {
					helper.sendRedirectToLocalTarget("/notify/unknownurl"
							+ redirectParameters(helper.getRequestURI()));
				} catch (IOException ex) {
					throw new ServicesPlatformException(ex);
				}  // end try:  send a nice user-friendly not-found page.
			}  // end if:  http requests through servlet.
		}  // end else:  request for unknown page.
	}

	/**
	 * @param pagePath defines which page is requested (this can be ignored)
	 * @return true if the cache should be bypassed (and thus irrespective of Last-Modified)
	 */
	protected abstract boolean bypassCache(IHttpHelper pHttpHelper,String pagePath); 
	
	protected void addLocalizedPage(String pageName, String templatePath,
			String templateFile, WebPageLocaleSupport localeSupport) {
		LocalizedWebPage page = new LocalizedWebPage(templateFile,
				templatePath, localeSupport, mTemplateVariables);
		this.localizedPages.put(pageName, page);
	}
	
	protected ULocale forcedLocale(IHttpHelper httpHelper)
	{
		ULocale result = null;
		String requestLocale = httpHelper.getParameter(LOCALE_PARAMETER_KEY);
		// Values containing <, > or a quote are ignored, which leads to a redirect with a locale
		// chosen from Accept-Language.
		if (requestLocale != null && requestLocale.length() > 0 && !badLocale(requestLocale))
		{
			result = new ULocale(requestLocale);
		}
		return result;
	}
	
	/**
	 * Perform a simple check on whether the theoretical language has an odd character or set of characters.
	 * 
	 * This method is a "black list" (we only check for bad things as what is good might scale obnoxiously).
	 * The black list consists of '<', '>', '\'', '"'.  Please add as needed.
	 * 
	 * The theoretical flow is to take an unknown parameter that can act as an XSS vulnerability, be able
	 * to inject this back out, not validate it and let it hit teh browser and thus allow this anomalous JS to run.
	 * 
	 * @param l the language being passed
	 * @return true if this language contains a bad character
	 */
	private boolean badLocale(String l)
	{
		boolean rv = false;
		if ( (l.indexOf('<') != -1 ) || (l.indexOf('>') != -1 ) || (l.indexOf('\'') != -1 ) || (l.indexOf('"') != -1 ) ) {
			rv = true;
		}
		return rv;
	}
	
	protected void redirectWithLocale(IHttpHelper pHttpHelper, ULocale icuLocale)
	{

		if(null == icuLocale)
			icuLocale = ULocale.ENGLISH;		
		
		String originalURL = pHttpHelper.getRequestURL();
		
		StringBuffer requestURL = new StringBuffer(originalURL);
		
		boolean handledFirst = false;		
		
		String queryString = pHttpHelper.getQueryString();		
		
		if( null != queryString) {
		
			// The query is rebuilt without any nl parameter, matched case-insensitively, so the
			// locale appears once, at the end. Example: "a=1&NL=de&b" with French chosen gives
			// "?a=1&b&nl=fr".
			for( String param : queryString.split("&")) {
				
				// A parameter may come without '=' and value
				int separator = param.indexOf("=");
				
				String key = separator < 0 ? param : param.substring(0, separator);
				
				// Keys and values are copied back as received, without decoding or re-encoding.
				String value = separator < 0 ? null : param.substring(separator + 1);
				
				if(0 != LOCALE_PARAMETER_KEY.compareToIgnoreCase(key)) {
					
					if(!handledFirst) {
						
						requestURL.append('?');
						
						handledFirst = true;
					}
					else {
						
						requestURL.append('&');
					}
					
					requestURL.append(key);
					
					if (value != null) {
						
						requestURL.append('=');
						
						requestURL.append(value);
					}
				}			
			}
		}
		
		// "?" if no parameter was kept, else "&"; with no query at all, English gives a URL ending
		// in "?nl=en".
		requestURL.append(!handledFirst ? '?' : '&');
		
		requestURL.append(LOCALE_PARAMETER_KEY);			
		
		requestURL.append('=');
		
		requestURL.append(icuLocale.toString());
		
		String url = requestURL.toString();		
		
		// 302 Found (temporary redirect)
		pHttpHelper.setStatus(302);

		pHttpHelper.setHeader("Location", url);
	}
	
	/**
	 * Builds the query string that passes on the encoded original URL.
	 * @param pOriginalURL the original request URL
	 * @return query string
	 */
	private String redirectParameters(String pOriginalURL) {

		try {
			// Encodes with URLCodec's default safe set, so "/a b" becomes "%2Fa+b"; the encoded
			// form is ASCII, so reading it back as UTF-8 loses nothing.
			String enc = new String(URLCodec.encodeUrl(null, pOriginalURL.getBytes("UTF-8")), "UTF-8");
			return "?originatingUrl=" + enc;
		} catch (Exception ex) {
			throw new ServicesPlatformException(ex);
		}
	}  // end method:  redirectParameters(String)
}
