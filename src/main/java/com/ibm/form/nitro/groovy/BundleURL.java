/*
 * Supplies a fixed base URL for Groovy scripts inside the hosting OSGi bundle. activate derives it
 * from the "dir" and "initialLocator" component properties the same way BundleResourceConnector
 * does: it resolves their joined path in the bundle and trims off the locator. getURL returns null
 * until activate has run.
 */
package com.ibm.form.nitro.groovy;

import com.ibm.form.nitro.service.groovy.StaticGroovySource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

public class BundleURL implements StaticGroovySource
{
  private URL mURL;

  protected void activate(ComponentContext pContext)
  {
    Bundle bundle = pContext.getBundleContext().getBundle();
    String dir = (String) pContext.getProperties().get("dir");
    String initialLocator = (String) pContext.getProperties().get("initialLocator");
    String scriptsURL = bundle.getResource(dir + (!dir.endsWith("/") && !initialLocator.startsWith("/") ? "/" : "") + initialLocator).toExternalForm();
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

  public URL getURL()
  {
    return mURL;
  }
}
