/*
 * Exposes a JAX-RS subresource locator at "latest", restricted to two roles, that returns one
 * LatestSource owned by this object. Each setter forwards its collaborator to that instance, so
 * wiring this object wires the source.
 */
package com.ibm.freedom.service.source;

import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.freedom.service.application.ApplicationService;
import javax.ws.rs.Path;

import javax.annotation.security.RolesAllowed;

public class SourceEntryPoint
{
  
  @Path("latest")
  @RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers" })
  public ISourceVersion getLatest()
  {
    return mLatestSource;
  }

  public void setApplicationService(ApplicationService pService)
  {
    mLatestSource.setApplicationService(pService);
  }

  public void setApplicationUpgrader(ApplicationUpgrader pApplicationUpgrader)
  {
    mLatestSource.setApplicationUpgrader(pApplicationUpgrader);
  }

  public void setEventEmitter(IEventEmitter pEventEmitter)
  {
    mLatestSource.setEventEmitter(pEventEmitter);
  }
  
  /**
   * Created eagerly so that the setters can forward to it before any request arrives. Every
   * request shares this instance.
   */
  private LatestSource mLatestSource = new LatestSource();

}
