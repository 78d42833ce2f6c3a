/*
 * Renders one Groovy template per locale into UTF-8 bytes and caches them per page.
 * getLocalizedBytes serves from the cache and, on a miss, calls addLocaleSupport. That method sets
 * the shared locale-support object to the requested locale, builds the template bindings and
 * renders while holding a lock on the page. Only locales in the supported list are stored, so any
 * other locale is rendered again on every request. The last-modified time is fixed at
 * construction, so it marks when the page object was created.
 */
package com.ibm.freedom.util.i18n;

import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.GroovyUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;

public class LocalizedWebPage {
	private static final String[] SUPPORTED_LOCALE_STRINGS = {
			"ar",
			"cs",
			"da",
			"de",
			"el",
			"en",
			"es",
			"fi",
			"fr",
			"he",
			"hr",
			"hu",
			"it",
			"iw",
			"ja",
			"ko",
			"nb",
			"nl",
			"no",
			"pl",
			"pt",
			"pt_BR",
			"pt_PT",
			"ro",
			"ru",
			"sk",
			"sl",
			"sv",
			"tr",
			"zh",
			"zh_CN",
			"zh_HANT",
			"zh_HK",
			"zh_MO",
			"zh_TW" };

	/**
	 * Parsed from SUPPORTED_LOCALE_STRINGS in the same order; it serves both as the candidate list
	 * for Accept-Language matching in the page service and as the cache whitelist.
	 */
	private static final ULocale[] SUPPORTED_LOCALES;
	static {
		SUPPORTED_LOCALES = new ULocale[SUPPORTED_LOCALE_STRINGS.length];
		for (int i = 0; i < SUPPORTED_LOCALE_STRINGS.length; i++) {
			SUPPORTED_LOCALES[i] = new ULocale(SUPPORTED_LOCALE_STRINGS[i]);
		}
	}
	public ULocale[] getAvailableLocales() {
		return SUPPORTED_LOCALES;
	}
	
	private String templateFile;
	private String templatePath;
	private Map<ULocale, byte[]> localizedBytes;
	private long lastModified;
	private WebPageLocaleSupport localeSupport;
	private Collection<TemplateVariables> mTemplateVariables;

	private static Log sLog = LogFactory.getLog(LocalizedWebPage.class);
	
	public LocalizedWebPage(String pTemplateFile, String pTemplatePath, WebPageLocaleSupport pLocaleSupport, 
			Collection<TemplateVariables> pTemplateVariables)
	{
		this.templateFile = pTemplateFile;
		this.templatePath = pTemplatePath;
		this.localeSupport = pLocaleSupport;
		mTemplateVariables = pTemplateVariables;
		
		// Synchronized because getLocalizedBytes reads it outside the page lock while
		// addLocaleSupport writes to it inside that lock.
		localizedBytes = Collections.synchronizedMap(new HashMap<ULocale, byte[]>());
		setDefaultLocale(ULocale.getDefault());

		// set the last modified to something that shouldn't mess up
		// if-last-modified requests
		this.lastModified = System.currentTimeMillis();
		
	}

	private byte[] addLocaleSupport(ULocale locale, URI pURI, EndpointService pEndpointService, String pContextRoot)
	{
		// The lock is needed because localeSupport is one shared object whose locale is changed
		// for each render; without it, two renders could read each other's locale.
		synchronized(this)
		{
			if (sLog.isDebugEnabled())
			{
				sLog.debug("Adding locale "+locale.toString()+" for "+templateFile);
			}
			this.localeSupport.setLocale(locale);
			Map<String, Object> bindingMap = new HashMap<String, Object>();
			bindingMap.put("i18n", this.localeSupport);
			
			String contextRoot = pContextRoot;
			// Strips every leading slash, e.g. "//forms" becomes "forms" and "/" becomes empty.
			while (contextRoot.startsWith("/"))
			{
				contextRoot = contextRoot.substring(1);
			}
			bindingMap.put("contextRoot", contextRoot);
			
			bindingMap.put("endpoint", pEndpointService.getEndpointMap(pURI, null));
			
			// Merged last, so a template variable keyed i18n, contextRoot or endpoint replaces the
			// value set above.
			if (mTemplateVariables != null) {
				for (TemplateVariables tv : mTemplateVariables) {
					bindingMap.putAll(tv.getVariables());
				}
			}

			// With a constant factory, a template that reads an unbound name gets the empty string
			// instead of a missing value.
			bindingMap = MapUtils.lazyMap(bindingMap, FactoryUtils.constantFactory(""));
			String resultString = null;
			try
			{
				resultString = GroovyUtils.getTemplateResults(this.templateFile, bindingMap, this.templatePath);
			} catch (IOException e)
			{
				if (sLog.isWarnEnabled())
				{
					sLog.warn(Messages.LocalizedWebPage_CLFNI0153W_CannotGenerate, 
							new String[] { this.templateFile, this.templatePath, locale.toString() });
				}
			}
			// Stays null if rendering or encoding failed; null is then returned and nothing is
			// cached, so the next request tries again.
			byte[] resultBytes = null;
			if (resultString != null)
			{
				try
				{
					resultBytes = resultString.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e)
				{

					if (sLog.isWarnEnabled())
					{
						sLog.warn(Messages.LocalizedWebPage_CLFNI0153W_CannotGenerate, 
								new String[] { this.templateFile, this.templatePath, locale.toString() });
					}
				}
				if (resultBytes != null && isSupportedLocale(locale))
				{
					localizedBytes.put(locale, resultBytes);
				}
			}

			return resultBytes;
		}
	}
	private static boolean isSupportedLocale(ULocale locale)
	{
		for (ULocale supported : SUPPORTED_LOCALES)
		{
			if (supported.equals(locale))
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasLocalSupport(ULocale locale)
	{
		return localizedBytes.containsKey(locale);
	}
	
	public void setDefaultLocale(ULocale locale)
	{
		return;
	}
	
	public byte[] getLocalizedBytes(ULocale locale, String pURI, EndpointService pEndpointService, String pContextRoot)
	{
		// Checked outside the lock, so two threads that miss at the same time may both render; the
		// later put replaces the earlier entry for that locale.
		byte[] bytes = localizedBytes.get(locale);
		if (bytes == null)
		{
			try
			{
				bytes = addLocaleSupport(locale, new URI(pURI), pEndpointService, pContextRoot);
			}
			catch (URISyntaxException ex)
			{
				throw new ServicesPlatformException(ex);
			}
		}
		return bytes;
	}
	
	public long getLastModified() {
		return lastModified;
	}
}
