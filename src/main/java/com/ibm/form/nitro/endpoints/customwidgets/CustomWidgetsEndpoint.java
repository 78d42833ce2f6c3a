/*
 * Serves files packaged on the classpath under this package's directory: one fixed HTML page, and
 * sample files chosen by a group segment and a resource segment. Both handlers read the whole file
 * through getFileContents, which turns a missing resource into a 404 and wraps other read failures
 * in ServicesPlatformException. Sample responses take their media type from the injected
 * MimeTypeRegistry, so setMimeTypeRegistry must be called before the samples route is used.
 */
package com.ibm.form.nitro.endpoints.customwidgets;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Endpoint for handling requests for custom widgets such as API documentation
 * and sample code.
 * 
 */
@Path("custom-widgets")
public class CustomWidgetsEndpoint {

	/*------------------------------
	 * Members
	 *------------------------------*/
	private MimeTypeRegistry mMimeTypeRegistry;
	
	/*------------------------------
	 * Properties
	 *------------------------------*/
	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry) {
		mMimeTypeRegistry = pMimeTypeRegistry;
	}
	
	/*------------------------------
	 * Methods
	 *------------------------------*/
	@GET
	@Path("Leap-Custom-Widget-API.html")
	@Produces("text/html")
	public Response getAPI() {
		byte[] content = getFileContents("com/ibm/form/nitro/endpoints/customwidgets/Leap-Custom-Widget-API.html");
		return Response.ok(content, "text/html").build();
	}
	
	@GET
	@Path("samples/{widgetGroup}/{widgetResource}")
	public Response getSampleCustomWidgetDef(@PathParam("widgetGroup") String pWidgetGroup,
			@PathParam("widgetResource") String pWidgetResource) {
		
		// Each segment is checked on its own so the lookup cannot leave the samples directory; for
		// example, a group of ".." or a resource of "a/b" gets a 404 before any lookup.
		if (!isPathSegment(pWidgetGroup) || !isPathSegment(pWidgetResource)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
		byte[] content = getFileContents("com/ibm/form/nitro/endpoints/customwidgets/samples/" 
				+ pWidgetGroup + "/" + pWidgetResource);
		
		// The media type comes from the resource name alone, not from the group or the bytes read.
		return Response.ok(content, mMimeTypeRegistry.lookupMimeType(pWidgetResource)).build();
		
	}
	
	
	private static boolean isPathSegment(String pSegment) {
		return pSegment != null && pSegment.length() > 0
				&& !".".equals(pSegment) && !"..".equals(pSegment)
				&& pSegment.indexOf('/') < 0 && pSegment.indexOf('\\') < 0;
	}
	
	private byte[] getFileContents(String pPath) {
		InputStream is = null;
		try {
			is = getClass().getClassLoader().getResourceAsStream(pPath);
			// A null stream means the class loader found no resource at that path.
			if (is == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			return IOUtils.toByteArray(is);
		}
		catch (WebApplicationException e) {
			// keep the NOT_FOUND status for missing resources
			throw e;
		}
		catch (Exception e) {
			throw new ServicesPlatformException(e);
		}
		finally {
			if (is != null) {
				try { 
					is.close(); 
				} catch(IOException e) {
					// An exception thrown here replaces the value or exception of the try block.
					throw new ServicesPlatformException(e);
				}
			}
		}
	}
}
