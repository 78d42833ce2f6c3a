/*
 * Serves the latest source of an application for editing and hands saves to ApplicationService. A
 * read first resolves the application through the user's editable applications. It then checks
 * upgrade status and emits a retrieval event. Any runtime failure emits an error event and is
 * rethrown. The three collaborators arrive through setters and must be set before the methods that
 * use them run.
 */
package com.ibm.freedom.service.source;

import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.StandardEvent;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.upgrade.ApplicationUpgrader;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.service.application.ApplicationService;
import com.ibm.freedom.service.application.EntryAndApplication;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.core.UriInfo;

import java.util.Date;

public class LatestSource implements ISourceVersion
{

  @Override
  public IApplication getApplication(String pAppId, IOrg pOrg, IUser pUser)
  {
    // Declared outside the try so that the catch block can tell whether the lookup had already
    // produced an application.
    IApplication app = null;

    try
    {
      app = pUser.getEditableApplication(pAppId);

      // A null result means the user cannot edit this id. It is reported as access denied with the
      // user's display name and the id.
      if (app == null)
      {
        throw new EditUserException(Messages.ApplicationDeployService_CLFNI0125E_AccessDenied,
                                    new Object[]
                                    { pUser.getDisplayName(), pAppId });
      }

      // The status check sits between the access check and the success event, so the retrieval
      // event fires only when neither of them throws.
      mApplicationUpgrader.checkApplicationStatus(pAppId, pOrg.getOrgId(), true,
                                                  ApplicationUpgrader.UpgradeStatus.pending);

      mEventEmitter.emitEvent(new StandardEvent(new Date(), "builder/app/retrieve/source", pUser, app));

      return app;
    }
    catch (RuntimeException e)
    {
      // If the failure came before an editable application was found, getDelayedApplication
      // supplies the application object for the error event.
      if (app == null)
      {
        app = pUser.getDelayedApplication(pAppId, IApplication.class);
      }

      mEventEmitter.emitEvent(new ErrorEvent(new Date(),
                                             "builder/error/builder/app/retrieve/source",
                                             pUser,
                                             app,
                                             e.getMessage()));

      // The same exception is rethrown after the error event, so callers see the original failure.
      throw e;
    }
  }

  @Override
  public EntryAndApplication saveApplication(String pAppId,
                                             IOrg pOrg,
                                             IUser pUser,
                                             UriInfo pUriInfo,
                                             RESTHttpHeaders pHttpHeaders,
                                             EntryAndApplication pEntryAndApp)
  {
    // Delegates entirely, but note the argument order: ApplicationService takes URI info and user
    // first, then id, org, headers and body.
    return mAppService.saveApplication(pUriInfo, pUser, pAppId, pOrg, pHttpHeaders, pEntryAndApp);
  }

  public void setApplicationService(ApplicationService pService)
  {
    mAppService = pService;
  }

  public void setApplicationUpgrader(ApplicationUpgrader pApplicationUpgrader)
  {
    mApplicationUpgrader = pApplicationUpgrader;
  }

  public void setEventEmitter(IEventEmitter pEventEmitter)
  {
    this.mEventEmitter = pEventEmitter;
  }

  private ApplicationService mAppService;

  private ApplicationUpgrader mApplicationUpgrader;
  
  private IEventEmitter mEventEmitter;
  

}
