/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): the
 * Surrogate-Capability request header of the Edge Architecture, in which each surrogate on the way
 * from the client appends its device token and capabilities, as in
 * abc="ESI/1.0 ESI-Inline/1.0", def="ESI/1.0". The first device is the farthest from this server.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SurrogateCapability
{
	/** A capability such as ESI/1.0. */
	public static class Capability
	{
		private final String mName;
		private final String mVersion;

		public Capability(String pName, String pVersion)
		{
			mName = pName;
			mVersion = pVersion;
		}

		@Override
		public boolean equals(Object pOther)
		{
			return pOther instanceof Capability && toString().equals(pOther.toString());
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		@Override
		public String toString()
		{
			return mVersion == null ? mName : mName + "/" + mVersion;
		}
	}

	private static final Pattern sDEVICE = Pattern.compile("\\s*([^=,\\s]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,]*))");

	/** The devices in header order, each with its capabilities. */
	private final Map<String, List<Capability>> mDevices = new LinkedHashMap<String, List<Capability>>();

	public SurrogateCapability(String pHeader)
	{
		Matcher matcher = sDEVICE.matcher(pHeader == null ? "" : pHeader);
		while (matcher.find())
		{
			List<Capability> capabilities = new ArrayList<Capability>();
			String list = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			for (String token : list.trim().split("\\s+"))
			{
				if (!token.isEmpty())
				{
					int slash = token.indexOf('/');
					capabilities.add(slash < 0 ? new Capability(token, null)
							: new Capability(token.substring(0, slash), token.substring(slash + 1)));
				}
			}
			mDevices.put(matcher.group(1), capabilities);
		}
	}

	/**
	 * The farthest device that has pCapability, or null. When pFarthestDevice is set, devices
	 * before it in the header (farther from this server) are not trusted and not considered.
	 */
	public String getFarthestDeviceByCapability(Capability pCapability, String pFarthestDevice)
	{
		boolean trusted = pFarthestDevice == null || !mDevices.containsKey(pFarthestDevice);
		for (Map.Entry<String, List<Capability>> device : mDevices.entrySet())
		{
			trusted = trusted || device.getKey().equals(pFarthestDevice);
			if (trusted && device.getValue().contains(pCapability))
			{
				return device.getKey();
			}
		}
		return null;
	}
}
