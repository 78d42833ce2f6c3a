package com.ibm.form.nitro.endpoints.content;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class acts as the content loading entry point for the nitro
 * rest service.  The content url is verified and then returned wrapped
 * in an uncached html page that refreshes to it.
 * 
 */
@Path("contentload")
public class ContentLoadEntryPoint
{
	@GET
	public Response getContent(@QueryParam("content") String pContentURL)
   {
      // The URL must pass the redirect verifier before any of it is written into the page, so an
      // unverified value never reaches the refresh tag.
      Verification.inputVerification
      (
         new Object[] {
         StandardVerifiers.sRedirectURLVerifier,
         pContentURL
      });
   
      Response.ResponseBuilder  builder = Response.ok();
   
      StringBuilder lbl = new StringBuilder();
                
      builder.type(MediaType.TEXT_HTML_TYPE);
      lbl.append("<html>\n");
      lbl.append("<head>\n");
      // A zero delay makes the browser follow the URL at once. The attribute is single-quoted, so
      // escaping ' is what keeps the URL inside it.
      lbl.append( "<meta http-equiv='refresh' content='0;url=" +  escapeAttribute(pContentURL) + "'>\n");
      lbl.append("</head>\n");
      lbl.append("</html>");
      builder.entity(lbl.toString());
      
      // Zero max-age, no-cache, no-store and private together keep any browser or shared cache
      // from reusing this redirect page.
      CacheControl l_CacheCc = new CacheControl();
      l_CacheCc.setMaxAge(0);
      l_CacheCc.setNoCache(true);
      l_CacheCc.setNoStore(true);
      l_CacheCc.setPrivate(true);
      builder.cacheControl(l_CacheCc);
   
       
      return (builder.build());
   }
   
   /**
    * Encodes a value for use inside a quoted html attribute.
    */
   private static String escapeAttribute(String pValue)
   {
      // A null input is returned as null rather than escaped.
      if ( pValue == null )
      {
         return null;
      }
      
      StringBuilder l_Result = new StringBuilder(pValue.length());
      for ( int i = 0; i < pValue.length(); i++ )
      {
         char l_Char = pValue.charAt(i);
         // Each listed character becomes an entity and every other character passes through
         // unchanged, e.g. a&b'c becomes a&amp;b&#39;c.
         switch ( l_Char )
         {
            case '&':  l_Result.append("&amp;");  break;
            case '<':  l_Result.append("&lt;");   break;
            case '>':  l_Result.append("&gt;");   break;
            case '"':  l_Result.append("&quot;"); break;
            case '\'': l_Result.append("&#39;");  break;
            default:   l_Result.append(l_Char);   break;
         }
      }
      return l_Result.toString();
   }
   
}
