package com.ibm.form.nitro.util;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.common.JSONCommonUtils;
import com.ibm.form.nitro.util.http.HttpUtils;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.ast.ObjectNode;
import com.ibm.json.saj.ast.PropertyNode;
import com.ibm.json.saj.ast.StringNode;
import com.ibm.json.saj.ast.ValueNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for response builder objects
 */
public class ResponseBuilderUtils {

	/**
	 * Get a basic download file response
	 * 
	 * @param pContent                 - Content to download
	 * @param pFilename                - Filename
	 * @param pContentType             - Content type
	 * @param pIsAttachment            - True if this is an attachment
	 * @param pUserAgent               - User agent string
	 * @return file download response builder
	 */
	public static ResponseBuilder getDownloadFileResponse(Object pContent, String pFilename, String pContentType,
			boolean pIsAttachment, String pUserAgent) {
		return getDownloadFileResponse(pContent, pFilename, pContentType, pIsAttachment, pUserAgent, null);
	}

	/**
	 * Get a download file response
	 * 
	 * @param pContent                 - Content to download
	 * @param pFilename                - Filename
	 * @param pContentType             - Content type
	 * @param pIsAttachment            - True if this is an attachment
	 * @param pUserAgent               - User agent string
	 * @param pActionType              - HTTP action type (OPTIONS, GET, POST)
	 * @return file download response builder
	 */
	public static ResponseBuilder getDownloadFileResponse(Object pContent, String pFilename, String pContentType,
			boolean pIsAttachment, String pUserAgent, String pActionType) {
		// The status is always 200. The caller may add further headers to the returned builder
		// before building it.
		ResponseBuilder builder = Response.ok();

		// Use empty string for blank filename and user agent to prevent null
		// pointer exception in HTTPUtils functions
		if (pFilename == null) {
			pFilename = ""; //$NON-NLS-1$
		}
		if (pUserAgent == null) {
			pUserAgent = ""; //$NON-NLS-1$
		}

		// Downloads are also marked no-cache and no-store.
		setNoCache(builder);

		// Add the content disposition header
		String contentDispositionHeader = HttpUtils.getContentDispositionHeader(pFilename, pIsAttachment, pUserAgent);
		// This header is set even when no body is attached below.
		builder.header("Content-Disposition", contentDispositionHeader); //$NON-NLS-1$

		// Set the content type
		if (StringUtils.isNotBlank(pContentType)) {
			// A blank content type leaves the type unset on the builder.
			builder.type(pContentType);
		}

		// HttpUtils.hasPayloadResponse decides whether a body is attached. The five-argument
		// overload passes a null action type.
		if (HttpUtils.hasPayloadResponse(pActionType)) {
			builder.entity(pContent);
		}

		return builder;
	}

	/**
	 * Get a response builder with a response status and a json/javascript object as
	 * its content
	 * 
	 * @param pStatus - response status
	 * @param pProperties - properties describing a json object
	 * @return a JSON Response Builder
	 */
	public static ResponseBuilder getJSONResponse(Status pStatus, Map<String, Object> pProperties) {
		// The status comes from the caller. Unlike the OK helpers, no cache-control header is set.
		final JSONValue value = JSONUtils.convertMapToJson(pProperties);
		ResponseBuilder builder = Response.status(pStatus);
		builder.type(MediaType.APPLICATION_JSON_TYPE);
		builder.entity(value);
		return builder;
	}

	/**
	 * Get a response builder with a response status and a json/javascript object as
	 * its content in the html content type
	 * 
	 * @param pStatus - response status
	 * @param pProperties - properties describing a json object, see
	 *                    {@link #getJSONResponse(Status, Map)}
	 * @return a JSON Response Builder
	 */
	public static ResponseBuilder getJSONInHTMLResponse(Status pStatus, Map<String, Object> pProperties) {
		final JSONValue value = JSONUtils.convertMapToJson(pProperties);

		// Wrap the payload in text area way
		String payload = JSONUtils.toString(value);
		// The JSON text is wrapped and sent as text/html. The body is passed as bytes from
		// WebEncoding.toBytes, so its encoding is fixed there.
		payload = HttpUtils.wrapPayloadInTextArea(payload);

		ResponseBuilder builder = Response.status(pStatus);
		builder.type("text/html");
		builder.entity(WebEncoding.toBytes(payload));
		return builder;
	}

	/**
	 * Get a wrapped JSON error message string
	 *
	 * @param errorMsg - error message
	 * @return JSON string with error properties, wrapped in <textarea> way
	 */
	public static String getErrorMsgJsonInHTMLString(String errorMsg) {
		// The result holds the single key "error". A null message is passed to the converter as
		// is.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("error", errorMsg);

		final JSONValue value = JSONUtils.convertMapToJson(map);

		// Wrap the payload in text area way
		String payload = JSONUtils.toString(value);
		payload = HttpUtils.wrapPayloadInTextArea(payload);

		return payload;
	}

	/**
	 * Get an OK no-cache ResponseBuilder for the specified content object
	 * 
	 * @param pContent  - object to use as the content
	 * @param pType     - MediaType
	 * @return ResponseBuilder
	 */
	public static ResponseBuilder getOKNoCacheResponse(Object pContent, MediaType pType) {
		ResponseBuilder builder = Response.ok();

		ResponseBuilderUtils.setNoCache(builder);

		if (pType != null) {
			builder.type(pType);
		}

		builder.entity(pContent);

		return builder;
	}

	/**
	 * Add a no-cache directive to the response builder
	 * 
	 * @param pBuilder - A response ResponseBuilder instance
	 */
	public static void setNoCache(ResponseBuilder pBuilder) {
		// Zero shared and private max ages plus no-cache, no-store and private keep the response
		// out of every cache. The builder's cache-control data is replaced, not merged.
		CacheControl cacheControl = new CacheControl();
		cacheControl.setSMaxAge(0);
		cacheControl.setMaxAge(0);
		cacheControl.setNoCache(true);
		cacheControl.setNoStore(true);
		cacheControl.setPrivate(true);
		pBuilder.cacheControl(cacheControl);
	}

	/**
	 * Create a no-cache response.
	 * 
	 * @return Response object
	 */
	public static Response getOKNoCacheResponse() {
		ResponseBuilder rBuilder = Response.ok();
		setNoCache(rBuilder);
		return rBuilder.build();
	}

	/**
	 * Create a JSON API compliant no-cache response
	 * 
	 * @param jsonValue - holds the JSON object
	 * @param metadata  - map of metadata (for meta section), can be null
	 * @return Response object
	 */
	public static Response getOKNoCacheJSONAPIResponse(ValueNode jsonValue, Map<String, Object> metadata) {
		// The result has the shape {"data": jsonValue, "meta": {...}}. "meta" is omitted only when
		// metadata is null, so an empty map still yields a "meta" entry.
		ObjectNode rootNode = new ObjectNode();
		PropertyNode dataPropNode = new PropertyNode(new StringNode("data"));
		rootNode.add(dataPropNode);
		dataPropNode.setValue(jsonValue);

		// Add metadata
		if (metadata != null) {
			PropertyNode metaPropNode = new PropertyNode(new StringNode("meta"));
			rootNode.add(metaPropNode);
			JSONValue metaJsonVal = JSONCommonUtils.convertObjectToJSON(metadata);
			metaPropNode.setValue(metaJsonVal.getRootNode());
		}

		JSONValue finalJsonValue = new JSONValue(rootNode);

		ResponseBuilder rBuilder = Response.ok(finalJsonValue, MediaType.APPLICATION_JSON);
		setNoCache(rBuilder);
		return rBuilder.build();
	}

	/**
	 * Create a JSON API compliant error response
	 * 
	 * @param id  - id of the problem occurrence
	 * @param statusCode - status of the response, HTTP status code (eg. 500)
	 * @param errorCode  - application-specific error code
	 * @param title  -  short summary of the problem
	 * @param detail - full explanation
	 * @return Response object
	 */
	public static Response getErrorJSONAPIResponse(String id, Integer statusCode, String errorCode, String title,
			String detail) {
		// The result has the shape {"errors": [{...}]} with exactly one error object. Blank
		// optional fields are left out.
		Map<String, Object> responseData = new HashMap<String, Object>();
		List<Map<String, Object>> errorsList = new ArrayList<Map<String, Object>>();
		responseData.put("errors", errorsList);

		Map<String, Object> errorData = new HashMap<String, Object>();
		errorsList.add(errorData);

		if (StringUtils.isNotBlank(id)) {
			errorData.put("id", id);
		}
		// The status is stored as a string, so 404 becomes "404". A null statusCode gives "500"
		// here and HTTP 500 below.
		errorData.put("status", statusCode != null ? String.valueOf(statusCode) : "500");

		if (StringUtils.isNotBlank(errorCode)) {
			errorData.put("code", errorCode);
		}
		if (StringUtils.isNotBlank(title)) {
			errorData.put("title", title);
		}
		if (StringUtils.isNotBlank(detail)) {
			errorData.put("detail", detail);
		}

		JSONValue jsonVal = JSONCommonUtils.convertObjectToJSON(responseData);
		// Unlike the success helpers, the error response carries no cache-control header.
		return Response.status(statusCode != null ? statusCode.intValue() : 500).entity(jsonVal)
				.type("application/json").build();
	}

}
