/*
 * Renders a FolderArtifact as a UTF-8 HTML page with caching disabled. The page starts with a
 * breadcrumb trail built from the request path below secure/org/documents, followed by a table.
 * The table has one row per child of the folder, in the name order that getContents returns. Each
 * row holds a link, a size for files only, and the last-modified time. One locale, taken from the
 * Accept-Language header, drives the column labels and the date and number formats. UriInfo and
 * the request headers are injected per request by the JAX-RS runtime.
 */
package com.ibm.freedom.service.documents;

import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.form.platform.service.rest.jaxrs.HTMLTemplates;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.NumberFormat;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * MessageBodyWriter for {@link FolderArtifact} instances. This provider 
 * simply renders a folder as an HTML table with hyperlinks to the contents of that folder.   
 */
@Produces("text/html")
public class FolderArtifactWriter extends AbstractMessageBodyWriter<FolderArtifact>
{
    /**
     * Gives the base URI for the breadcrumb links and the request path that the trail is split
     * from.
     */
    @Context private UriInfo mUriInfo;
    /**
     * Read only for Accept-Language, to pick the locale.
     */
    @Context	 private RESTHttpHeaders	mRequestHeaders;
    
    public FolderArtifactWriter()
    {
        super(FolderArtifact.class);
    }

    @Override
    public void writeTo(
            FolderArtifact pFolder,
            Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException
            {

        // Headers have to be set before any byte reaches entityStream. Max-age 0 with private,
        // no-cache and no-store keeps browsers and proxies from reusing a listing after the folder
        // changes.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setMaxAge(0);
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);

        httpHeaders.putSingle("Cache-Control", cacheControl);

        boolean isXHTML = false;

        // A null media type keeps plain HTML. A subtype of "xhtml", or one ending in "+xml" such
        // as "xhtml+xml", selects the XHTML header template.
        if (mediaType != null)
        {
            if (mediaType.getSubtype().equals("xhtml") || mediaType.getSubtype().endsWith("+xml"))
            {
                isXHTML = true;
            }
        }
        
        // Compute the locale
    	SortedSet<RESTLanguageType>	languages = mRequestHeaders.getAs(RESTHeaderName.ACCEPT_LANGUAGE, true);
		// The first language in the sorted set becomes the only locale used for the labels, dates
		// and numbers below.
		Locale locale = languages.first().getLocale();
    	
        // The writer is flushed at the end but never closed, so the underlying entityStream stays
        // with the runtime.
        OutputStreamWriter writer = new OutputStreamWriter(entityStream, "UTF-8");
        HTMLTemplates.header(writer, isXHTML);

        // The builder starts at the documents root and gains one segment per breadcrumb, so each
        // link points to the path accumulated so far.
        UriBuilder builder = mUriInfo.getBaseUriBuilder();
        builder.path("secure/org/documents");
        
        // The prefix is stripped to get the path relative to the documents root. For example,
        // "secure/org/documents/a/b" becomes "a/b", while "secure/org/documents" becomes "".
        String path = mUriInfo.getPath();
        if (path.startsWith("secure/org/documents/"))
        {
        	path = path.substring("secure/org/documents/".length());
        }
        else if (path.equals("secure/org/documents"))
        {
        	path = "";
        }
        
        // The "(root)" link is shown only when the page is below the root.
        if (path.isEmpty() == false)
        {
            writer.write("<a href=\"");
            writer.write(builder.build((Object[]) null).toString());
            writer.write("\">");
            writer.write("(root)");
            writer.write("</a>");
            writer.write(" > ");
        }
        
        // "a/b" splits into ["a","b"] and renders as "(root) > a > b", with only "a" linked. An
        // empty path splits into [""], so the loop writes one empty, unlinked segment.
        String[] segments = path.split("/");
        
        for (int offset = 0; offset < segments.length; offset++)
        {
            if (offset > 0)
            {
                writer.write(" > ");
            }

            // This mutates the shared builder, so segment i's link covers segments 0 through i.
            builder.segment(segments[offset]);

            // The last segment is the folder being shown, so it is written as plain text instead
            // of a link.
            if (offset < segments.length - 1)
            {
                writer.write("<a href=\"");
                writer.write(builder.build((Object[]) null).toString());
                writer.write("\">");
                // Folder names are escaped because they are written into HTML text.
                writer.write(StringEscapeUtils.escapeHtml(segments[offset]));
                writer.write("</a>");
            }
            else
            {
                writer.write(StringEscapeUtils.escapeHtml(segments[offset]));
            }
        }

        // Generate the column headers, this should use the most specific locale
        // Create the table headers
        Collection<String> columnHeaders = new ArrayList<String>();
        // Column labels are resolved in the chosen locale.
        columnHeaders.add(com.ibm.freedom.util.i18n.localizedstring.nl.Messages.FolderArtifactWriter_NON_CLF_Document_Name.toString(locale));
        columnHeaders.add(com.ibm.freedom.util.i18n.localizedstring.nl.Messages.FolderArtifactWriter_NON_CLF_Document_Size.toString(locale));
        columnHeaders.add(com.ibm.freedom.util.i18n.localizedstring.nl.Messages.FolderArtifactWriter_NON_CLF_Document_Last_Modified.toString(locale));
        HTMLTemplates.tableHeader(columnHeaders, writer);
        
        // The children arrive already sorted by name, case-sensitively, with folders and files
        // mixed.
        Collection<Artifact> contents = pFolder.getContents();

        // obtain date/time formatting and number formatting capabilities for
        // this locale
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.MEDIUM,
                locale);
        // Formats sizes with the locale's digit grouping, so 1234567 becomes "1,234,567" for
        // English.
        NumberFormat numberFormatter = NumberFormat.getNumberInstance(locale);

        if (contents != null)
        {
            for (Artifact artifact : contents)
            {
                writer.write("<tr>");
                // A child that is neither a FolderArtifact nor a FileArtifact produces an empty
                // row.
                if (artifact instanceof FolderArtifact)
                {
                    writer.write("<td>");
                    HTMLTemplates.writeLink(mUriInfo, artifact.getName(), writer);
                    writer.write("</td>");

                    // Folders have no size; the non-breaking space keeps the empty cell rendered.
                    writer.write("<td>&nbsp;</td>");
                    writer.write("<td>");
                    // Last modified date
                    long lastModified = artifact.getLastModified();
                    // getLastModified is in milliseconds, which matches what the Date constructor
                    // expects.
                    String dateStr = dateFormatter.format(new Date(lastModified));
                    writer.write(dateStr);
                    writer.write("</td>");
                }
                else if (artifact instanceof FileArtifact)
                {
                    writer.write("<td>");
                    HTMLTemplates.writeLink(mUriInfo, artifact.getName(), writer);
                    writer.write("</td>");
                    writer.write("<td>");
                    // File size, use NumberFormat to format (localize) the number
                    long size = ((FileArtifact) artifact).getSize();
                    String sizeStr = numberFormatter.format(size);
                    writer.write(sizeStr);
                    writer.write("</td>");
                    writer.write("<td>");
                    // Last modified date
                    long lastModified = artifact.getLastModified();
                    String dateStr = dateFormatter.format(new Date(lastModified));
                    writer.write(dateStr);
                    writer.write("</td>");
                }

                writer.write("</tr>");
            }
        }
        
        // Closes the table and then the page, after all rows are written.
        HTMLTemplates.tableFooter(writer);
        HTMLTemplates.footer(writer);
        // Pushes the writer's buffered characters into entityStream; without this, the end of the
        // page could be lost.
        writer.flush();

            }


}
