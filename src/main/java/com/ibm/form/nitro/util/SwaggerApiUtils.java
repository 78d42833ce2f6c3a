package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.GroovyUtils;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for Swagger (OpenAPI) code
 */
public class SwaggerApiUtils {
	private static final String SWAGGER_TEMPLATE_PATH = "com/ibm/freedom/service/application/generator/templates/client/";
	private static final String SWAGGER_TEMPLATE_FILE = "swagger.json.tmpl";

	/**
     * Add common Swagger template bindings for the specific app
     * 
     * @param pBinding - map to add properties to
	 * @param pConfig  - {@link NitroConfig}
     */
	public static void addSwaggerBindings(Map<String, Object> pBinding, NitroConfig pConfig) {
        // If either argument is null, the method does nothing and the map is left untouched.
        if (pBinding == null || pConfig == null) {
			return;
		}
		// basePath, fullProductName and version always overwrite any caller values. Only
		// docsBaseUrl keeps a preset value.
		pBinding.put("basePath", pConfig.isDomino() ? "volt-api" : "apps-basic");

		pBinding.put("fullProductName", pConfig.getProductBranding().getFullProductName());

		pBinding.put("version", pConfig.getProductVersion());

		// Set the doc base url if it's not already set. Set it to "" to override the
		// global setting
		if (pBinding.get("docsBaseUrl") == null) {
			pBinding.put("docsBaseUrl", pConfig.getDocBaseUrl());
		}

    }

	/**
	 * Get generic description of the api
	 * 
	 * @param pHost       - URL to the app
	 * @param pIncludeData       - Whether to include Data API details
	 * @param pIncludeAppMan     - Whether to include App Management API details
	 * @param pConfig  - {@link NitroConfig}
	 * @return Response containing the generated swagger
	 */
	public static Response getGenericDescription(UriInfo pHost, boolean pIncludeData, boolean pIncludeAppMan, NitroConfig pConfig) {
		// A configured server URI takes precedence. The request's base URI is used only when none
		// is configured.
		URI host = pConfig.getServerURI();
		if (host == null) {
			host = pHost.getBaseUri();
		}
		return getGenericDescription(host, pIncludeData, pIncludeAppMan, pConfig);
	}

	/**
	 * Get generic description of the api
	 * 
	 * @param pHost       - URL to the app
	 * @param pIncludeData       - Whether to include Data API details
	 * @param pIncludeAppMan     - Whether to include App Management API details
	 * @param pConfig  - {@link NitroConfig}
	 * @return Response containing the generated swagger
	 */
	private static Response getGenericDescription(URI pHost, boolean pIncludeData, boolean pIncludeAppMan, NitroConfig pConfig) {
		// This empty value is never returned, because a template failure is rethrown.
		String genericSwaggerDescription = "";

		//Create the "binding" for the groovy template
		Map<String, Object> binding = createBinding(pHost, pIncludeData, pIncludeAppMan, pConfig);

		//Get the generated swagger for root doc for form application
		try {
			genericSwaggerDescription = GroovyUtils.getTemplateResults(SWAGGER_TEMPLATE_FILE,
				binding, SWAGGER_TEMPLATE_PATH);
		} catch (IOException ex) {
			throw new ServicesPlatformException(ex);
		}

		//Create the response with the swagger generated
		return createResponse(genericSwaggerDescription);
	}

	/**
	 * Set up the "binding" for the groovy template that will render the swagger
	 * for the api
	 * 
	 * @param pHost       - URL to the app
	 * @param pIncludeData       - Whether to include Data API details
	 * @param pIncludeAppMan     - Whether to include App Management API details
	 * @param pConfig  - {@link NitroConfig}
	 * @return Map the hash of the bindings that will be used by the groovy
	 *         templates
	 */
	private static Map<String, Object> createBinding(URI pHost, boolean pIncludeData, boolean pIncludeAppMan, NitroConfig pConfig) {
		Map<String, Object> binding = new HashMap<String, Object>();

		// The map is new here, so docsBaseUrl always comes from the config in this path.
		addSwaggerBindings(binding, pConfig);

		binding.put("appBaseURI", pHost);

		// form & application are always null for generic swagger
		binding.put("form", null);
		binding.put("application", null);

		binding.put("includeData", pIncludeData);
		binding.put("includeApp", pIncludeAppMan);
		
		return binding;
	}

	/**
	 * Create the response that will be sent back with the generated swagger
	 * 
	 * @param swagger - Generated swagger that will be returned from groovy
	 * @return Response
	 */
	private static Response createResponse(String swagger) {
		ResponseBuilder response = Response.ok();
		response.header("Content-Type", "application/json");
		// Any origin's browser scripts may read the generated document.
		response.header("Access-Control-Allow-Origin", "*");
		response.entity(swagger);

		return response.build();
	}

}
