/*
 * Factory for outbound HTTP clients; each call builds a new client that the caller owns and must
 * close.
 */
package com.ibm.form.nitro.service.common;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes the HTTP clients that call other servers.
 */
public final class HttpServiceUtils
{
	private HttpServiceUtils()
	{
	}

	/**
	 * @return a client that takes the proxy and trust settings from the system properties
	 */
	public static CloseableHttpClient getHttpClient()
	{
		return HttpClients.createSystem();
	}
}
