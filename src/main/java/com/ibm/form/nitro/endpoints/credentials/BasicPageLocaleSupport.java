package com.ibm.form.nitro.endpoints.credentials;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * This class bridges the gap between the services and the resource
 * bundles providing the locale support for the basic credentials provider.
 */
public class BasicPageLocaleSupport extends LocalizedMapFactory
{
   /**
    * This routine is used to fill in the localized map with
    * the values for the basic credentials provider page.  
    * 
    * @param pRequestedLocale
    * @param pActualLocale
    * @param pMap
    */
   @Override
   protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap) 
   {
      // The base entries are loaded first, and the "messages" entry is added after them.
      super.loadMap(pRequestedLocale, pActualLocale, pMap);
      
      Map<String,String> l_Messages = new HashMap<String,String>();
    
      // The map is stored before it is filled. Because the same instance is put, the entries added
      // below are still visible through pMap.
      pMap.put("messages", l_Messages);

      // All texts use the actual locale, not the requested one, so they match the locale the page
      // was resolved to.
      l_Messages.put("title", Messages.BasicCredentialsProvider_NON_CLF_Title.toString(pActualLocale.toLocale()));
      l_Messages.put("message", Messages.BasicCredentialsProvider_NON_CLF_Message.toString(pActualLocale.toLocale()));
      l_Messages.put("username", Messages.BasicCredentialsProvider_NON_CLF_Username.toString(pActualLocale.toLocale()));
      l_Messages.put("password", Messages.BasicCredentialsProvider_NON_CLF_Password.toString(pActualLocale.toLocale()));
      l_Messages.put("authenticate", Messages.BasicCredentialsProvider_NON_CLF_Authenticate.toString(pActualLocale.toLocale()));
      l_Messages.put("cancel", Messages.BasicCredentialsProvider_NON_CLF_Cancel.toString(pActualLocale.toLocale()));
   }
   
}
