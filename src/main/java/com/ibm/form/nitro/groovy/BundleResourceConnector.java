/*
 * Lets Groovy load script resources from inside the OSGi bundle that hosts this component.
 * activate computes a base directory URL once from the component properties, and
 * getResourceConnection resolves each requested name against it, so activate must run before any
 * lookup.
 */
package com.ibm.form.nitro.groovy;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import groovy.util.ResourceConnector;
import groovy.util.ResourceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

public class BundleResourceConnector implements ResourceConnector
{
  private final static Log sLog = LogFactory.getLog(BundleResourceConnector.class);
  private URL mURL;

  protected void activate(ComponentContext pContext)
  {
    Bundle bundle = pContext.getBundleContext().getBundle();
    String dir = (String) pContext.getProperties().get("dir");
    String initialLocator = (String) pContext.getProperties().get("initialLocator");
    // Inserts a slash only when neither dir nor initialLocator supplies one.
    String scriptsURL = bundle.getResource(dir + (!dir.endsWith("/") && !initialLocator.startsWith("/") ? "/" : "") + initialLocator).toExternalForm();
    // Cutting at the first occurrence of initialLocator leaves the directory URL: dir "scripts"
    // and locator "init.groovy" give the bundle URL of "scripts/init.groovy", trimmed to end in
    // "scripts/".
    scriptsURL = scriptsURL.substring(0, scriptsURL.indexOf(initialLocator));
    try
    {
      mURL = new URL(scriptsURL);
    }
    catch(MalformedURLException ex)
    {
      throw new ServicesPlatformException(ex);
    }
  }

  public URLConnection getResourceConnection(String pName) throws ResourceException
  {
    try
    {
      URL url = new URL(mURL, pName);
      if(sLog.isDebugEnabled())
      {
        sLog.debug("Attempting " + url.toExternalForm());
      }
      // open the stream once to make sure the resource exists
      URLConnection cxn = url.openConnection();
      // Opening and closing the stream makes a missing resource fail here; a fresh connection is
      // returned because this one's stream is closed.
      cxn.getInputStream().close();
      if(sLog.isDebugEnabled())
      {
        sLog.debug("Found match");
      }
      return url.openConnection();
    }
    catch(MalformedURLException ex)
    {
      throw new ServicesPlatformException(ex);
    }
    catch(IOException ex)
    {
      throw new ServicesPlatformException(ex);
    }
  }
}
