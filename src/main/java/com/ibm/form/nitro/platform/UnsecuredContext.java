package com.ibm.form.nitro.platform;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * For unsecured cases such as the guest user case where the user is accessing the app from '/anon/[org name]'
 */
public class UnsecuredContext extends BaseContext {

  private final IRootModel mRootModel;

  public UnsecuredContext(Bundle pBundle, BundleContext pBundleContext, IRootModel pRootModel) {
    super(pBundle, pBundleContext);
    mRootModel = pRootModel;
  }

  @Override
  public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
    String pathInfo = pRequest.getServletPath();
    // In debug environments the /j_security_check path passes without the anonymous-principal
    // check.
    if (mIsDev && pathInfo.equals("/j_security_check")) {
      return true;
    }
    
    Principal principal = ThreadLocalStorage.getThreadLocal("userPrincipal", Principal.class);
    // Only a principal named Anonymous (any case) is accepted. Any other principal raises
    // IllegalStateException.
    if ("Anonymous".equalsIgnoreCase(principal.getName())) {
      // org name is the path segment following '/anon/'
      int anonPathOffset = pathInfo.indexOf("/anon/");
      // The org name ends at the next slash or at the end of the path. For "/anon/org1/app" the
      // org value is "org1".
      int nextPath = pathInfo.indexOf("/", anonPathOffset + "/anon/".length());
      if (nextPath < 0) {
        nextPath = pathInfo.length();
      }
      String orgValue = pathInfo.substring(anonPathOffset + "/anon/".length(), nextPath);
      IOrg org = OrgUtils.establishOrg("Anonymous Guest User", orgValue);
      
      //temporary transient guest user
      IUser user = mRootModel.getUserModel().getGuestUser(org.getOrgId());
      // The guest user is held only for this request, cleared on request completion, and is also
      // exposed as a request attribute.
      ThreadLocalStorage.setThreadLocal("NitroCurrentUser", user, null, new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE });
      pRequest.setAttribute("NitroInternalUser", user);    
      return true;
    }
    else {
      throw new IllegalStateException();
    }
  }
}
