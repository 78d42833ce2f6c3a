package com.ibm.freedom.util.i18n;

import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.groovy.TemplateVariablesHolder;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A factory to get and cache a standard set of relative template variables.
 */
public abstract class LocalizedMapFactory {

    // Keep track of requested locales.
    private final ConcurrentMap<ULocale, ConcurrentMap<ULocale, TemplateVariables>> mCachedMaps = 
        new ConcurrentHashMap<ULocale, ConcurrentMap<ULocale, TemplateVariables>>();
    
    /**
     * A factory for template variables objects using resource bundles.
     * <p>
     * To keep the cache as small as possible a mapping is kept of requestedLocale to actualLocale.
     * This allows multiple requestedLocale's to share to the same actualLocale pair of
     * template variables object.
     * 
     * @param pRequestedLocale Locale requested
     * @param pActualLocale Locale actually used
     * @return a template variables object for the pair.
     */
    public TemplateVariables getTemplateVariables(ULocale pRequestedLocale,
    		ULocale pActualLocale) {
    	// First check if we are caching this locale
    	ConcurrentMap<ULocale, TemplateVariables> localeMap = mCachedMaps.get(pRequestedLocale);
   		// Fast path without locking; a miss at either level falls through to build the variables.
   		if (localeMap != null) {
   			TemplateVariables result = localeMap.get(pActualLocale);
   			if (result != null)
   				return result;
   		}
 
   		// We don't have a context specific map, so need to generate it
   		Map<String, Object> newMap = new HashMap<String, Object>();
   		// Built outside any lock, so concurrent misses for the same pair may each call loadMap;
   		// only one result is kept.
   		loadMap(pRequestedLocale, pActualLocale, newMap);
   		
   		Map<String, Object> i18nMap = new HashMap<String, Object>();
   		// Templates reach these entries under the single key "i18n".
   		i18nMap.put("i18n", newMap);
   		
   		// If another thread registered a sub-map first, putIfAbsent returns it and that one is
   		// used, so there is one shared sub-map per requested locale.
   		if (localeMap == null) {
   			// First time we are caching for this local, we need to create a sub-map
   			ConcurrentMap<ULocale, TemplateVariables> newLocaleMap = 
   				new ConcurrentHashMap<ULocale, TemplateVariables>();
           	// Put the new sub-map, will return null if we succeeded or the other ones map
           	if ((localeMap = mCachedMaps.putIfAbsent(pRequestedLocale, newLocaleMap)) == null) {
           		// We succeeded, so we should use the new map
           		localeMap = newLocaleMap;
           	}
   		}
   		
   		// Assume that creating new objects is cheaper than synchronizing again
   		TemplateVariables newVariables = new TemplateVariablesHolder(i18nMap);
   		// Whichever variables were stored first are returned, so every caller for a pair gets the
   		// same object and a losing thread's work is dropped.
   		TemplateVariables result;
   		
   		// putIfAbsent returns null if we successfully put, so we should use out created map
   		if ((result = localeMap.putIfAbsent(pActualLocale, newVariables)) == null) {
   			// We succeeded, so we should use the new variables
   			result = newVariables;
   		}
   		
        return result;
    }
    
    /**
     * A method to load a i18n map. Implementations may override it to add entries.
     *
     * @param pRequestedLocale Locale requested
     * @param pActualLocale Locale actually used
     * @param pMap The map that will be inserted into the template variables map.
     */
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap) {
    	// Locale information
        pMap.put("requestedLanguage", pRequestedLocale.toLanguageTag());
        
        // Language of the result
		pMap.put("language", pActualLocale.getLanguage());
        pMap.put("locale", pActualLocale);

        // Direction of the result: these UScript codes denote right-to-left scripts
		String dir = "ltr";
		// getCode may return null. The loop does not stop at a match, so any listed code sets
		// "rtl".
		int[] codes = UScript.getCode(pActualLocale);
		if (codes != null) {
			for (int code : codes) {
				if (code == 2 || code == 19
						|| code == 34 || code == 37
						|| code == 87) {
					dir = "rtl";
				}
			}
		}
		pMap.put("direction", dir);

		// CSS/Bidi suffixes
		String cssSuffix = "";
		String bidiLeft = "left";
		String bidiRight = "right";
		// The identity comparison holds only because dir is only ever assigned one of these two
		// literals.
		if (dir == "rtl") {
			cssSuffix = "RTL";
			bidiLeft = "right";
			bidiRight = "left";
		}
		pMap.put("cssSuffix", cssSuffix);
		pMap.put("bidiLeft", bidiLeft);
		pMap.put("bidiRight", bidiRight);
		
		// Dojo Locale
		StringBuffer dojoLocale = new StringBuffer(pActualLocale.getLanguage());
		String country = pActualLocale.getCountry();
		if (country != null && country.length() > 0)
		{
			dojoLocale.append("-");
			dojoLocale.append(country.toLowerCase());
		}
		pMap.put("dojoLocale", dojoLocale.toString());
		// Empty string for every language but Japanese.
		pMap.put("lotusJapanese", pActualLocale.getLanguage().equals(ULocale.JAPANESE.getLanguage()) ? "lotusJapanese" : "");
    }
   
}
