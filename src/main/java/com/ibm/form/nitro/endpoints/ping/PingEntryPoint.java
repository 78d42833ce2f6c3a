/*
 * Serves a health check that answers 200 with plain-text "OK" and no-cache headers. It can also
 * run extra checks named in the comma-separated checks query parameter. Only the DB check is
 * recognized: it looks up the calling org's anonymous guest user through the data store. If that
 * user is missing, or any error occurs, the request ends with an exception instead of OK.
 */
package com.ibm.form.nitro.endpoints.ping;

import com.ibm.form.nitro.datastore.model.IUser;
import com.ibm.form.nitro.service.exception.AdminUserException;
import com.ibm.form.nitro.service.exception.NitroException;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class PingEntryPoint {
	public static final String CHECK_DB = "DB";

	@GET
	public Response ping(@Context IOrg pOrg, @QueryParam("checks")
	String pChecksStr) {

		try {
			// Without the checks parameter, no check runs. Names are trimmed and compared without
			// regard to case, so " db ,cache" runs the DB check and ignores cache.
			if (pChecksStr != null) {
				String[] checks = pChecksStr.split(",");
				for (int i = 0; i < checks.length; i++) {
					String check = checks[i].trim();
					if (check.equalsIgnoreCase(CHECK_DB)) {
						IUser anonUser = RootModelImpl.sDataStoreFactory.getUserData().getUserByLoginId(pOrg.getOrgId(), "Anonymous Guest User");
						if (anonUser == null) {
							throw new AdminUserException(CHECK_DB);
						}
					}
				}
			}
		} catch (Throwable t) {
			// The AdminUserException thrown above also lands here. NitroExceptions are rethrown
			// unchanged, and anything else is wrapped in AdminUserException.
			if (t instanceof NitroException) {
				throw (NitroException) t;
			} else {
				throw new AdminUserException(t);
			}
		}
		Response.ResponseBuilder builder = Response.ok();
		builder.entity("OK");
		builder.type(MediaType.TEXT_PLAIN_TYPE);
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
		cacheControl.setPrivate(true);
		cacheControl.setMaxAge(0);
		cacheControl.setSMaxAge(0);
		cacheControl.setNoStore(true);
		builder.cacheControl(cacheControl);
		return builder.build();
	}
}
