/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): the
 * Surrogate-Control response header of the Edge Architecture, one set of directives per target
 * device, written as content="ESI/1.0";abc.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SurrogateControl
{
	/** The directives for one device. */
	public static class SurrogateControlInfo
	{
		private List<SurrogateCapability.Capability> mContent = new ArrayList<SurrogateCapability.Capability>();

		/** The capabilities the surrogate must apply to the response. */
		public void setContent(List<SurrogateCapability.Capability> pContent)
		{
			mContent = pContent;
		}
	}

	private final Map<String, SurrogateControlInfo> mDevices = new LinkedHashMap<String, SurrogateControlInfo>();

	public SurrogateControlInfo getOrCreateInfoForDevice(String pDevice)
	{
		return mDevices.computeIfAbsent(pDevice, device -> new SurrogateControlInfo());
	}

	/** The header value. */
	@Override
	public String toString()
	{
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, SurrogateControlInfo> device : mDevices.entrySet())
		{
			if (header.length() > 0)
			{
				header.append(", ");
			}
			header.append("content=\"");
			for (int i = 0; i < device.getValue().mContent.size(); i++)
			{
				header.append(i > 0 ? " " : "").append(device.getValue().mContent.get(i));
			}
			header.append("\";").append(device.getKey());
		}
		return header.toString();
	}
}
