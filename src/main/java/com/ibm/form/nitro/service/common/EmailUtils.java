/*
 * Static helpers for e-mail input: normalizing an address list into one comma-separated string,
 * and reducing HTML to plain text with optional line breaks and entity decoding.
 */
package com.ibm.form.nitro.service.common;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.parser.Parser;

/**
 * Helpers for e-mail addresses and texts.
 */
public final class EmailUtils
{
	private EmailUtils()
	{
	}

	/**
	 * @return the addresses of a list separated by commas, semicolons or white space, joined by
	 *         commas; "" when it holds none
	 */
	public static String cleanupEmailAddressesString(String pAddresses)
	{
		List<String> addresses = new ArrayList<String>();
		// A leading separator makes split yield an empty first item, which is dropped below, so "
		// a; b ,c" gives "a,b,c".
		for (String address : pAddresses.split("[,;\\s]+"))
		{
			if (!address.isEmpty())
			{
				addresses.add(address);
			}
		}
		return String.join(",", addresses);
	}

	/**
	 * @param pHtml rich text
	 * @param pKeepLineBreaks whether line breaks, paragraphs and list items become new lines; else
	 *        all white space becomes single spaces
	 * @param pDecodeEntities whether character references such as "&amp;amp;" are decoded
	 * @return the text without markup
	 */
	public static String toPlainText(String pHtml, boolean pKeepLineBreaks, boolean pDecodeEntities)
	{
		if (pHtml == null)
		{
			return null;
		}
		String text = pHtml;
		if (pKeepLineBreaks)
		{
			// Closing block tags become line breaks before all tags are removed, so
			// "<p>a</p><p>b</p>" gives "a\nb" after the trim.
			text = text.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>|</h[1-6]>", "\n");
		}
		text = text.replaceAll("<[^>]*>", "");
		if (pDecodeEntities)
		{
			// Entities are decoded after the tags are removed, so an encoded "&lt;b&gt;" stays in
			// the result as the text "<b>".
			text = Parser.unescapeEntities(text, false);
		}
		// With line breaks kept, only other white space collapses, so the spaces in "a \n b" stay
		// around the break.
		return pKeepLineBreaks ? text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").trim() : text.replaceAll("\\s+", " ").trim();
	}
}
