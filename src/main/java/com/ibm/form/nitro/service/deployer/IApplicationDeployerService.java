/*
 * Declares a single deployment operation that takes an org, application id, user, request context
 * and an Atom status entry, and returns an Atom entry.
 */
package com.ibm.form.nitro.service.deployer;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.apache.abdera.model.Entry;

public interface IApplicationDeployerService {
    public Entry deploy(IOrg org, String appId, IUser user, UriInfo uriInfo, RESTHttpHeaders httpHeaders,
                        Entry statusEntry);
}
