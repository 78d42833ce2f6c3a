package com.ibm.form.nitro.service.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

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

	/**
	 * @return a client as getHttpClient gives, for addresses that a caller names: it connects to no
	 *         address of this machine or of a private network, also when a redirect leads there
	 */
	public static CloseableHttpClient getPublicHttpClient()
	{
		return HttpClients.custom().useSystemProperties().setDnsResolver(new DnsResolver()
		{
			@Override
			public InetAddress[] resolve(String pHost) throws UnknownHostException
			{
				List<InetAddress> addresses = new ArrayList<InetAddress>();
				for (InetAddress address : SystemDefaultDnsResolver.INSTANCE.resolve(pHost))
				{
					// fc00::/7 is the IPv6 private range, which isSiteLocalAddress leaves out
					if (!address.isAnyLocalAddress() && !address.isLoopbackAddress() && !address.isLinkLocalAddress()
							&& !address.isSiteLocalAddress() && !address.isMulticastAddress()
							&& (address.getAddress().length != 16 || (address.getAddress()[0] & 0xfe) != 0xfc))
					{
						addresses.add(address);
					}
				}
				if (addresses.isEmpty())
				{
					throw new UnknownHostException(pHost);
				}
				return addresses.toArray(new InetAddress[addresses.size()]);
			}
		}).build();
	}
}
