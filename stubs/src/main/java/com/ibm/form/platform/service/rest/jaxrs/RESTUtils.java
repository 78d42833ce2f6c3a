/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): URI character
 * sets of RFC 3986 and percent-encoding (of the UTF-8 bytes) of every character outside a set.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.nio.charset.StandardCharsets;

public final class RESTUtils
{
	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

	/** The characters a path segment may hold unencoded: unreserved, sub-delims, ':' and '@'. */
	public static final String ALLOWED_SEGMENT = UNRESERVED + "!$&'()*+,;=:@";

	/** The characters a query parameter value may hold unencoded: those of a query but the '&', '=' and '+' that delimit it. */
	public static final String ALLOWED_QUERY_VALUE = UNRESERVED + "!$'()*,;:@/?";

	private RESTUtils()
	{
	}

	/**
	 * Percent-encodes every character of pValue not in pAllowed. pSpaceAsPlus writes a space as
	 * '+'; pKeepEscapes leaves existing %XX escapes as they are; pKeepTemplates leaves {name}
	 * URI template parameters as they are.
	 */
	public static String encode(String pValue, String pAllowed, boolean pSpaceAsPlus, boolean pKeepEscapes,
			boolean pKeepTemplates)
	{
		if (pValue == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean inTemplate = false;
		for (int i = 0; i < pValue.length(); i++)
		{
			char c = pValue.charAt(i);
			inTemplate = pKeepTemplates && (c == '{' || (inTemplate && c != '}'));
			boolean escape = pKeepEscapes && c == '%' && i + 2 < pValue.length()
					&& Character.digit(pValue.charAt(i + 1), 16) >= 0 && Character.digit(pValue.charAt(i + 2), 16) >= 0;
			if (pAllowed.indexOf(c) >= 0 || escape || inTemplate || (pKeepTemplates && c == '}'))
			{
				result.append(c);
			}
			else if (c == ' ' && pSpaceAsPlus)
			{
				result.append('+');
			}
			else
			{
				int end = Character.isHighSurrogate(c) && i + 1 < pValue.length() ? i + 2 : i + 1;
				for (byte b : pValue.substring(i, end).getBytes(StandardCharsets.UTF_8))
				{
					result.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
				}
				i = end - 1;
			}
		}
		return result.toString();
	}
}
