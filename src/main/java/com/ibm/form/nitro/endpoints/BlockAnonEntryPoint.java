/*
 * Answers every GET request that reaches this resource, at the root or at any sub-path, with 403
 * Forbidden and the configured anonymous-access block message. When an Accept-Language header is
 * present, the message is localized. For the built-in message it also gets a language tag and a
 * text direction, which is "rtl" for Arabic, Hebrew, Syriac, Thaana or N'Ko scripts. Paths ending
 * in .html or .htm get the message wrapped in a small HTML page; other paths get plain text.
 * setNitroConfig must be called before any request, because block reads the config
 * unconditionally.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.util.ULocale;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.SortedSet;

/**
 * Custom message for anonymous entry point, thrown for requests which do not map to any other entry point 
 */
public class BlockAnonEntryPoint
{
  private static final Log sLog = LogFactory.getLog(BlockAnonEntryPoint.class);
  
  private NitroConfig mNitroConfig;
  
  public void setNitroConfig(final NitroConfig pNitroConfig)
  {
    mNitroConfig = pNitroConfig;
  }
  
  /**
   * Handles the resource's own path by delegating to block, so the root and every sub-path get the
   * same response.
   */
  @GET
  public Response blockSelf(@Context UriInfo pUriInfo, @Context final Request pRequest, 
      @QueryParam("nl") final String pQueryLocale,
      @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages)
  {
    return block(pUriInfo, pRequest, pQueryLocale, pAcceptLanguages);
  }
  
  /**
   * The template {path:.+} matches one or more characters, including slashes, so any sub-path
   * lands here.
   */
  @GET
  @Path("{path:.+}")
  public Response block(@Context UriInfo pUriInfo, @Context final Request pRequest,
      @QueryParam("nl") final String pQueryLocale,
      @HeaderParam("Accept-Language") final SortedSet<RESTLanguageType> pAcceptLanguages)
  {
    if (sLog.isTraceEnabled())
    {
      sLog.trace("Blocked anonymous access " + pUriInfo.getPath());
    }
    
    // The null-locale message is what gets sent when no Accept-Language header arrives; lang and
    // dir then stay null.
    String blockMessage = mNitroConfig.getAnonBlockedMsg(null);
    String type = "text/plain; charset=UTF-8";
    String dir = null;
    String lang = null;
    
    if (pAcceptLanguages != null)
    {
      // Element 1 of the computed locales is used as the actual locale for both the message and
      // its direction.
      final ULocale[] calcLocales = LocaleUtils.calculateLocale(pQueryLocale, pAcceptLanguages);
      final ULocale actualLocale = calcLocales[1];
      
      blockMessage = mNitroConfig.getAnonBlockedMsg(actualLocale);
      
      // lang and dir are set only for the built-in message, so a custom message gets no lang or
      // dir attributes.
      if (!mNitroConfig.hasCustomAnonBlockedMsg())
      {
        lang = actualLocale.toLanguageTag();
        
        dir = "ltr";
        // Some scripts are RTL
        final int [] codes = UScript.getCode(actualLocale);
        // getCode can return null for a locale with no resolvable script; in that case dir stays
        // "ltr". For example, an "ar" locale maps to Arabic and gives "rtl".
        if (codes != null)
        {
          for (int code: codes)
          {
            if (code == UScript.ARABIC || code == UScript.HEBREW || code == UScript.SYRIAC || code == UScript.THAANA || code == UScript.NKO)
            {
              //Tag direction as RTL
              dir="rtl";
            }
          }
        }
      }
    }
    
    
    // Only paths ending in .html or .htm get an HTML page; the type then changes to text/html.
    if ((pUriInfo.getPath().endsWith(".html")) || (pUriInfo.getPath().endsWith(".htm")))
    {
      final StringBuffer sb = new StringBuffer();
      sb.append("<html");
      
      if (lang != null)
        sb.append(" lang=\"").append(lang).append("\"");
      
      // Text direction
      if (dir != null)
        sb.append(" dir=\"").append(dir).append("\"");
      
      sb.append(">");
      sb.append("<head>");
      sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
      sb.append("</head>");
      sb.append("<body>");
      sb.append(blockMessage);
      // After this closing tag, a page shorter than 512 characters gets 512 spaces appended. A
      // 200-character page becomes 712 characters, so any short page ends up over 512.
      sb.append("</body></html>");
      
      // Pad "short" messages with spaces
      
      if (sb.length() < 512)
        for (int i = 0; i < 512; i++)
          sb.append(" ");
      
      blockMessage = sb.toString();
      type = "text/html; charset=UTF-8";
    }
    
    // The status is 403 whether the body is plain text or HTML.
    return Response.status(Response.Status.FORBIDDEN).type(type).entity(blockMessage).build();
  }
}
