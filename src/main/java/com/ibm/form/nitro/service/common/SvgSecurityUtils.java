/*
 * Parses the SVG as XML and removes script and foreignObject elements outright. It then strips
 * from each element the attributes that are event handlers or hold javascript: or HTML data URLs,
 * and writes the result without reformatting.
 */
package com.ibm.form.nitro.service.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Removes from SVG images whatever could run script.
 */
public final class SvgSecurityUtils
{
	private SvgSecurityUtils()
	{
	}

	/**
	 * @return the SVG without script and foreignObject elements, event handler attributes and
	 *         javascript: links
	 */
	public static String sanitizeSVG(String pSvg)
	{
		Document document = Jsoup.parse(pSvg, "", Parser.xmlParser());
		document.outputSettings().prettyPrint(false);
		// Both spellings are selected because the XML parser keeps element names in the case they
		// have in the source.
		document.select("script, foreignObject, foreignobject").remove();
		for (Element element : document.getAllElements())
		{
			// Names are collected first and removed afterwards, so the attribute set is not
			// changed while it is being iterated.
			List<String> unsafe = new ArrayList<String>();
			for (Attribute attribute : element.attributes())
			{
				String name = attribute.getKey().toLowerCase(Locale.ROOT);
				// All whitespace is removed before matching. Example: the value "  JAVA script:x"
				// becomes "javascript:x" and is removed.
				String value = attribute.getValue().replaceAll("\\s", "").toLowerCase(Locale.ROOT);
				if (name.startsWith("on") || value.startsWith("javascript:") || value.startsWith("data:text/html"))
				{
					unsafe.add(attribute.getKey());
				}
			}
			for (String name : unsafe)
			{
				element.removeAttr(name);
			}
		}
		return document.outerHtml();
	}
}
