/*
 * Stand-in for the outside platform's HTML snippets (not served by any registry): the frame of a
 * plain HTML (or XHTML) listing page with one table.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringEscapeUtils;

public final class HTMLTemplates
{
	private HTMLTemplates()
	{
	}

	public static void header(Writer pWriter, boolean pXHTML) throws IOException
	{
		if (pXHTML)
		{
			pWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		}
		else
		{
			pWriter.write("<!DOCTYPE html>\n<html>");
		}
		pWriter.write("<head><meta charset=\"UTF-8\"/></head><body>");
	}

	public static void tableHeader(Collection<String> pColumnHeaders, Writer pWriter) throws IOException
	{
		pWriter.write("<table><tr>");
		for (String header : pColumnHeaders)
		{
			pWriter.write("<th>" + StringEscapeUtils.escapeHtml(header) + "</th>");
		}
		pWriter.write("</tr>");
	}

	/** A link to pName below the current request's path. */
	public static void writeLink(UriInfo pUriInfo, String pName, Writer pWriter) throws IOException
	{
		pWriter.write("<a href=\"" + StringEscapeUtils.escapeHtml(pUriInfo.getAbsolutePathBuilder().segment(pName).build().toString())
				+ "\">" + StringEscapeUtils.escapeHtml(pName) + "</a>");
	}

	public static void tableFooter(Writer pWriter) throws IOException
	{
		pWriter.write("</table>");
	}

	public static void footer(Writer pWriter) throws IOException
	{
		pWriter.write("</body></html>");
	}
}
