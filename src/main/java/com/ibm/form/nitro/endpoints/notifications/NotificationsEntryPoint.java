/*
 * Serves a JSON notices document that combines an optional priority message from NitroConfig with
 * maintenance notices fetched over HTTP from a configured URL. The constructor builds one pooled
 * HttpClient and reuses it for every request. That client carries basic credentials from the
 * FEBController user-provided service when a username is present. setNitroConfig must be called
 * before getNotifications, which reads both settings from that config. Every value placed in the
 * output goes through RichTextSecurityUtils.sanitize, and the response forbids caching.
 */
package com.ibm.form.nitro.endpoints.notifications;

import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.config.ConfigUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class NotificationsEntryPoint {
	private NitroConfig mNitroConfig;
	private static Log sLog = LogFactory.getLog(NotificationsEntryPoint.class);
	/**
	 * Shared by all calls and built once in the constructor on a pooled connection manager, so
	 * concurrent requests reuse connections.
	 */
	private HttpClient mHttpClient = null;

	public NotificationsEntryPoint() {
		Map<String, String> envData = ConfigUtils.getVcapUserProvidedCredentials("FEBController");
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// Credentials are registered only when a username exists; otherwise the client sends none,
		// and AuthScope.ANY applies them to any host it contacts.
		if (envData != null && envData.get("username") != null) {
			credsProvider.setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials(envData.get("username"), envData.get("password")));
		}
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setDefaultMaxPerRoute(10); // No more than ten connections per route
		// Retries a failed request up to 3 times, but the second argument false means requests
		// already fully sent are not retried.
		mHttpClient = HttpClientBuilder.create().setConnectionManager(connectionManager).setDefaultCredentialsProvider(credsProvider).setRetryHandler(new DefaultHttpRequestRetryHandler(3, false)).build();
	}

	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNotifications() {
		// mNitroConfig must already be set through setNitroConfig, or this line throws
		// NullPointerException.
		String notificationsURL = mNitroConfig.getNotificationsURL();
		String notificationMessage = mNitroConfig.getNotificationMessage();		
		
		Response.ResponseBuilder builder = null;
		StringWriter stringWriter = new StringWriter();
		StringWriter responseWriter = new StringWriter();
		// Declared outside the try so the finally block can release it.
		HttpResponse response = null;
		
		//Maintenance Notifications
		if (StringUtils.isNotBlank(notificationsURL)) {
			//Notifications URL is configured; fetch the maintenance notifications
			HttpGet httpGet = new HttpGet(notificationsURL);
			try {
				response = mHttpClient.execute(httpGet);
	
				// Any status other than 200 leaves stringWriter empty, so the notifications
				// property is left out below.
				if (response.getStatusLine().getStatusCode() == 200)
					IOUtils.copy(response.getEntity().getContent(), stringWriter, "UTF-8");			
			} catch (Exception ex) {
				// Network or read failures are logged and handled as if there were no maintenance
				// data, and the priority message is still returned.
				sLog.error(ex.getLocalizedMessage(), ex);
			} finally {
				// Closing the response hands its connection back to the pool; errors raised while
				// closing are ignored.
				if (response != null)
					HttpClientUtils.closeQuietly(response);
			}		
		}
		
		//Start building the JSON response for Maintenance Notifications and Priority Notifications
		JSONValueBuilder jsonBuilder = new JSONValueBuilder();
		
		try {
			// The output shape is {"priorityNotification": "...", "notifications": [{...}, ...]}.
			// Each property appears only when its source is non-blank, so with neither source the
			// body is {}.
			jsonBuilder.beginObject();
			
			//Priority Notifications
			if (StringUtils.isNotBlank(notificationMessage)) {
				//Sanitize the priority message
				notificationMessage = RichTextSecurityUtils.sanitize(notificationMessage);
	
				jsonBuilder.beginProperty("priorityNotification");
				jsonBuilder.value(notificationMessage);
				jsonBuilder.endProperty();	
			}
			
			//Maintenance Notifications
			if (StringUtils.isNotBlank(stringWriter.toString())) {
				String maintenanceMessage = stringWriter.toString();
				//Parse the maintenance notifications JSON
				JSONReader jsonReader = new JSONReader(new StringReader(maintenanceMessage));
				// The fetched body is read as a JSON array of flat objects, and each property
				// value is read as a string.
				JSONValue jsonValue = new JSONValue(jsonReader.readJSON());
				jsonReader.close();

				jsonBuilder.beginProperty("notifications");
				jsonBuilder.beginArray();
				List<JSONValue> jsonList = jsonValue.getArrayValue();
				for (JSONValue obj : jsonList) {
					Map<String, JSONValue> map = obj.getObjectValue();
					// Iterate through each property in object and add it to maintenance notification JSON
					jsonBuilder.beginObject();

					// Keys are copied unchanged and only values are sanitized, so a notice
					// {"title":"<b>x</b>"} keeps the key title with a sanitized value.
					for (Map.Entry<String, JSONValue> entry : map.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue().getStringValue();

						// Sanitize message value
						value = RichTextSecurityUtils.sanitize(value);

						jsonBuilder.beginProperty(key);
						jsonBuilder.value(value);
						jsonBuilder.endProperty();
					}

					jsonBuilder.endObject();
				}

				jsonBuilder.endArray();
			}
			
			jsonBuilder.endObject();
			
			JSONValue builderValue = jsonBuilder.getValue();
			
			JSONWriter writer = new JSONWriter(responseWriter);
			writer.writeJSON(builderValue.getRootNode());
			writer.flush();
			writer.close();
			stringWriter.close();
		} catch (SajException se) {
			// When parsing or writing fails, the error is logged and the body holds only what the
			// writer already produced, which is empty if the failure comes before writeJSON.
			sLog.error(se.getLocalizedMessage(), se);
		} catch (IOException ioe) {
			sLog.error(ioe.getLocalizedMessage(), ioe);
		}

		// The status is 200 in every case, including the failures logged above.
		builder = Response.ok(responseWriter.toString(), MediaType.APPLICATION_JSON);

		// These headers stop browsers and shared caches from storing or reusing the notices, so
		// each poll sees current data.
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
