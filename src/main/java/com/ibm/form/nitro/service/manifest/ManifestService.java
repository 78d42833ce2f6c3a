/*
 * Serves GET manifest/{file} with the single HTMLManifest built when this service is created; the
 * file segment is never read.
 */
package com.ibm.form.nitro.service.manifest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("manifest")
public class ManifestService {

	private HTMLManifest mManifest = new HTMLManifest();
	
	public ManifestService() {
	}

	@GET
	@Path("{file}")
	public HTMLManifest getManifest(@PathParam("file") String file) {
		return mManifest;
	}
}
