/*
 * Inserts configured snippets into HTML pages as they are served. inject walks NitroConfig's
 * injection entries in order. For each entry whose comma-separated path patterns match, it inserts
 * the entry's content before "</head>", or, for the two embedded launch pages only, before a
 * marker div. The work runs on one UTF-8 string so entries stack, and the original byte array is
 * returned when none matched.
 */
package com.ibm.form.nitro.endpoints.content;

import com.ibm.form.builder.service.generator.IPageContentInjector;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class ConfigurablePageContentInjector implements IPageContentInjector {

  private static final Log sLog = LogFactory.getLog(ConfigurablePageContentInjector.class);

  final static String KEY_PATHS = "paths";
  final static String KEY_INJECT_POINT = "injectPoint";
  final static String KEY_CONTENT = "content";

  final static String INJECT_HTML_HEAD_END = "html-head-end";

  private NitroConfig mNitroConfig;


  @Override
  public byte[] inject(PageContent pPageContent, String pPath, Map<String, Object> pVariables, byte[] pContent) {
    try {
      String newContentStr = null;
      List<Map<String, String>> contentInjections = mNitroConfig.getContentInjections();
      for(Map<String, String> contentInjection : contentInjections) {
        String acceptablePaths = contentInjection.get(KEY_PATHS);
        if(isMatchingPath(pPath, acceptablePaths)) {
          String injectLocation = contentInjection.get(KEY_INJECT_POINT);
          // Only "html-head-end" is supported. Any other inject point on a matching entry throws
          // UnsupportedOperationException carrying that value.
          if(INJECT_HTML_HEAD_END.equals(injectLocation)) {
            // since this could modify the content multiple times, track it as a string
            String origHtmlStr = (newContentStr != null) ? newContentStr : new String(pContent, "UTF-8");
            String injectionContent = contentInjection.get(KEY_CONTENT);

            int insertionPoint = -1;
            if(origHtmlStr.contains("</head>")) {
              insertionPoint = origHtmlStr.indexOf("</head>");
            } else if(isEmbedded(pPath) && origHtmlStr.contains("<div id=\"lfMn\"")) {
              insertionPoint = origHtmlStr.indexOf("<div id=\"lfMn\"");
            }
            if(insertionPoint != -1) {
              StringBuffer newHtmlStr = new StringBuffer(origHtmlStr.substring(0, insertionPoint));
              newHtmlStr.append(injectionContent);
              newHtmlStr.append(origHtmlStr.substring(insertionPoint));
              newContentStr = newHtmlStr.toString();
            } else {
              // A matching page with neither insertion point fails, with the path as the message.
              throw new IllegalStateException(pPath);
            }
          } else {
            throw new UnsupportedOperationException(injectLocation);
          }
        }
      }
      // convert the string back to bytes
      return (newContentStr != null) ?  newContentStr.getBytes("UTF-8") : pContent;
    } catch (UnsupportedEncodingException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  private boolean isMatchingPath(String pPath, String pAcceptablePathsStr) {
    // see if we have multiple paths that could match...
    String[] acceptablePaths = pAcceptablePathsStr.split(",");
    for(int i = 0; i < acceptablePaths.length; ++i) {
      // convert the url into a regex
      String acceptablePath = acceptablePaths[i].trim();
      String acceptablePathRegex = "^.*" + acceptablePath.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*") + "(\\.gz)?$";
      if(pPath.matches(acceptablePathRegex)) {
        sLog.trace("handling path: " + pPath);
        return true;
      }
    }
    return false;
  }

  /**
   * Only these two page names may use the marker div when no "</head>" is present.
   */
  private boolean isEmbedded(String pPath) {
    return pPath.endsWith("/launch/index-anon-embedded.html") ||
            pPath.endsWith("/launch/index-secure-embedded.html");
  }

  public void setNitroConfig(NitroConfig pNitroConfig) {
    mNitroConfig = pNitroConfig;
  }

}
