/*
 * Contract for deploying an application's directory for an org, name and id, reporting success.
 */
package com.ibm.freedom.service.publisher;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.web.IHttpHelper;

public interface IApplicationDeployer
{
  public boolean deploy(IHttpHelper pHttpHelper, String pOrganizationId, String pApplicationName, String pApplicationId, IStorageFile pDir);
}
