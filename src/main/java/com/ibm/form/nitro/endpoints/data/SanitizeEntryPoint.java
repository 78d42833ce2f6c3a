package com.ibm.form.nitro.endpoints.data;

import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Entry point for sanitizing user input.
 * 
 */
public class SanitizeEntryPoint {
	
	/*------------------------------
	 * Members
	 *------------------------------*/
	private NitroConfig mNitroConfig;
	
	/*------------------------------
	 * Properties
	 *------------------------------*/
	public void setNitroConfig(NitroConfig pNitroConfig) {
		// Must be set before sanitizeHTML is called, because it is passed to sanitizeWithWhitelist
		// on every call.
		mNitroConfig = pNitroConfig;
	}

	/*------------------------------
	 * Methods
	 *------------------------------*/
	
	/**
	 * Sanitizes user input of unsafe HTML.
	 * 
	 * @param pUnsafeHTML Unsafe HTML to sanitize.
	 * @return A non-cached response containing the sanitized HTML.
	 */
	@PUT
	@Path("html")
	public Response sanitizeHTML(String pUnsafeHTML) {
		// The whole request body arrives as one string. The response status is 200 whenever
		// sanitizing returns.
		Response.ResponseBuilder builder = Response.ok();
		String safeHTML = RichTextSecurityUtils.sanitizeWithWhitelist(pUnsafeHTML, mNitroConfig);
		
		builder.entity(safeHTML);
		// Cache headers are set on the builder before build(), so they are part of the returned
		// response.
		ResponseBuilderUtils.setNoCache(builder);
		
		return builder.build();
	}
}
