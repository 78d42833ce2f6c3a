/*
 * Sanitizes HTML fragments with jsoup against a safelist built from the relaxed preset plus extra
 * formatting markup. sanitizeWithWhitelist widens that list with tags named in configuration, and
 * both routes share the output settings in clean. getTextFromHtmlFragment only extracts text and
 * does no sanitizing.
 */
package com.ibm.form.nitro.service.common;

import com.ibm.form.nitro.service.config.NitroConfig;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Removes from rich text (HTML fragments) whatever could run script: elements, attributes and URL
 * protocols outside a safelist.
 */
public final class RichTextSecurityUtils
{
	private RichTextSecurityUtils()
	{
	}

	/**
	 * The rich text safelist: the usual formatting, list, table, link and image markup, with
	 * styles and classes on every element.
	 */
	private static Safelist createSafelist()
	{
		// A new Safelist is built on every call, so tags that sanitizeWithWhitelist adds never
		// carry into later calls. The data protocol is allowed for image sources only.
		return Safelist.relaxed().addTags("span", "font", "hr", "s", "strike", "center")
				.addAttributes(":all", "style", "class", "dir", "align", "title")
				.addAttributes("font", "color", "face", "size").addAttributes("a", "target")
				.addProtocols("img", "src", "data");
	}

	/**
	 * @return the fragment with only safelisted markup left; null stays null
	 */
	public static String sanitize(String pHtml)
	{
		return pHtml == null ? null : clean(pHtml, createSafelist());
	}

	/**
	 * @return the fragment with only safelisted markup left, where the setting
	 *         "richTextAllowedTags" (a comma-separated list) adds elements to the safelist
	 */
	public static String sanitizeWithWhitelist(String pHtml, NitroConfig pConfig)
	{
		if (pHtml == null)
		{
			return null;
		}
		Safelist safelist = createSafelist();
		String extraTags = pConfig == null ? null : pConfig.getRichTextAllowedTags();
		if (extraTags != null)
		{
			// Entries are trimmed and blank ones skipped, so "u, sub,," adds u and sub. Only tags
			// are added; they get just the attributes that ":all" allows.
			for (String tag : extraTags.split(","))
			{
				if (!tag.trim().isEmpty())
				{
					safelist.addTags(tag.trim());
				}
			}
		}
		return clean(pHtml, safelist);
	}

	private static String clean(String pHtml, Safelist pSafelist)
	{
		// Pretty printing is off, so the cleaned fragment keeps its whitespace and line breaks
		// instead of being reformatted.
		Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
		return Jsoup.clean(pHtml, "", pSafelist, settings);
	}

	/**
	 * @return the text of the fragment, without markup
	 */
	public static String getTextFromHtmlFragment(String pHtml)
	{
		// wholeText keeps whitespace as it appears in the source rather than collapsing it.
		return Jsoup.parseBodyFragment(pHtml).body().wholeText();
	}
}
