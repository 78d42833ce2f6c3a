/*
 * Answers a GET with an Atom feed holding a single entry that reports whether an application
 * exists in the current org. When it exists, the entry also carries its status and uid. The
 * application is found by converting the applicationName request parameter into a uid. The feed is
 * sent straight to the response through the HTTP helper. Failures while building or sending the
 * entry are wrapped in ServicesPlatformException.
 */
package com.ibm.freedom.service.status;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.common.utils.UuidUtilities;

import java.util.Date;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

public class ApplicationStatusService
{

  public void onGET(IHttpHelper pHttpHelper, IRootModel pRootModel)
  {
    String applicationName = pHttpHelper.getParameter("applicationName");
    // Underscores become hyphens before the first character is dropped. For example, "_ab_cd"
    // becomes "-ab-cd" and then "ab-cd".
    String appUid = applicationName.replace("_", "-").substring(1);
    IOrg currentOrg = OrgUtils.getCurrentOrg();
    IApplication app = pRootModel.getApplicationModel().getApplicationById(currentOrg, appUid);
    Feed result = AtomUtilities.getNewFactory().newFeed();
    result.setTitle("applicationStatus");
    result.setUpdated(new Date());
    result.addLink(pHttpHelper.getRequestURI(), "self");

    try
    {
      Entry entry = AtomUtilities.createEntry(UuidUtilities.getUuid());
      // The entry echoes the raw parameter, not the derived uid.
      entry.setAttributeValue("application", applicationName);
      if (null != app)
      {
        entry.setAttributeValue("status", app.getStatus());
        entry.setAttributeValue("uid", app.getUid());
      }
      else
      {
        // A missing application still yields an entry, with a fixed status value and no uid
        // attribute.
        entry.setAttributeValue("status", "nonexistant");
      }
      result.addEntry(entry);
      pHttpHelper.sendDocument(result.getDocument());
    }
    catch (Exception ex)
    {
      throw new ServicesPlatformException(ex);
    }
  }
}
