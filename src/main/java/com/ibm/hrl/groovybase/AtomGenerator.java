package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.datastore.model.IUserData;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.xml.DOMBuilderCache;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.common.utils.URIUtils;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.RuntimeDelegate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.w3c.dom.Document;

/**
 * Builds Atom feeds and entries from business object maps. Feeds are either built in memory as
 * Abdera objects or streamed straight to an OutputStream as raw UTF-8 markup. Each entry gets
 * edit, print and form links keyed by the record's "uid".
 */
public class AtomGenerator
{
    /**
     * Inline style block written at the top of every entry summary in generateHTMLAtomFeed, so
     * each summary carries its own table styling.
     */
    private static final String atomCSS =
        "        <style type=\"text/css\">\n" +
        "    table th, table td {\n" +
        "        text-align: left;\n" +
        "        padding: 0.2em;\n" +
        "        border: 1px solid #ccc;\n" +
        "    }\n" +
        "    </style>\n";

    /**
     * Appended to a collection or entry URI to ask for the HTML view; it is also part of the HTML
     * feed's id and self link.
     */
    private static final String HTML_MODIFIER = "?format=text/html";
    private static final String FEED_TITLE_PREFIX = "Collection of ";
    private static final String URI_PATH_SEPARATOR = "/";

    private static final String REL_PRINT = "print";
    private static final String REL_FORM = "form";

    /**
     * Builds the whole feed in memory. A null list gives a feed with only the header elements.
     * pTotalCount must not be null, because createFeedDoc calls toString on it.
     */
    public static Feed generateAtomFeed(List<Map<String, Object>> pBusinessObjectList,
                                        Integer pTotalCount,
                                        IBO2XmlGenerator pXMLGenerator,
                                        String pCollectionName,
                                        String pCollectionUri,
                                        URI pBaseUri,
                                        URI pServerUri,
                                        URI pAbsoluteServerUri,
                                        String pOrganizationId,
                                        String pApplicationName,
                                        String pFormName,
                                        String pApplicationUID,
                                        Map<String, String> pAttachmentContentMap)
    {
        // Create feed document
        Feed feed = createFeedDoc(pCollectionName, pBaseUri, pCollectionUri , pTotalCount);
        // Add each business object
        if (null != pBusinessObjectList)
        {
            for(Map<String,Object> bo : pBusinessObjectList)
            {
                // Built with pForFeed set to true and the shared attachment map, so every entry
                // stores that map on the thread before its XML is generated.
                Entry entry = constructEntryFromBusinessObject(pXMLGenerator,
                                                               bo,
                                                               pCollectionUri,
                                                               pBaseUri,
                                                               pServerUri,
                                                               pAbsoluteServerUri,
                                                               pOrganizationId,
                                                               pApplicationName,
                                                               pFormName,
                                                               pApplicationUID,
                                                               true,
                                                               pAttachmentContentMap);
                feed.addEntry(entry);
            }
        }
        return feed;
    }

    /**
     * Writes out a series of bytes to the output stream which contains the start
     * of the feed. After this, the output of the {@link #writeEntryToStreamingAtomFeed}
     * call for each entry in the feed should follow, and finally the closing tag
     * written by {@link #closeStreamingAtomFeed}.
     * 
     * @param pOutput stream to write the information to
     * @param pCollectionName name of the feed
     * @param pCollectionUri URI for the feed
     * @param pRelativeBaseUri base URI for feed contents
     * @param pServerBaseUri server-specific base URI for links
     * @param pAbsoluteServerBaseUri absolute server-specific form renderer base URI for links
     * @param pPrevLink link to previous page of feed
     * @param pNextLink link to next page of feed
     * @param pTotalCount count of entries in feed
     * @param pOrganizationId name of the organization
     * @param pApplicationName name of the application
     * @param pFormName name of the form to use to generate the edit user interface
     * @param pApplicationUID application UID of the application
     * @param pEditUriBuilder UriBuilder to construct user UI edit operations on the entries
     * @param pPrintUriBuilder UriBuilder to construct print links for the feed
     * @param pFormUriBuilder UriBuilder to construct form renderer URI
     * @throws UnsupportedEncodingException in the case where UTF-8 is not a valid encoding on the platform.
     * @throws IOException error writing to the pOutput stream
     */
    public static void setupStreamingAtomFeed(OutputStream pOutput,
                                               String pCollectionName,
                                               String pCollectionUri,
                                               URI pRelativeBaseUri,
                                               URI pServerBaseUri,
                                               URI pAbsoluteServerBaseUri,
                                               URI pPrevLink, URI pNextLink,
                                               Integer pTotalCount,
                                               String pOrganizationId,
                                               String pApplicationName,
                                               String pFormName,
                                               String pApplicationUID,
                                               UriBuilder pEditUriBuilder,
                                               UriBuilder pPrintUriBuilder,
                                               UriBuilder pFormUriBuilder)
    throws UnsupportedEncodingException, IOException
    {
        // This Feed object is never serialized. It only supplies the id, title, updated time and
        // links, which are then written out by hand below.
        Feed feed = createFeedDoc(pCollectionName, pRelativeBaseUri, pPrevLink, pNextLink, pCollectionUri , pTotalCount);

        // Now, set up the uri builders
        IUser currentUser = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);

        try
        {
                // This one over here builds edit uri's
                pEditUriBuilder.uri(new URI(pCollectionUri))
                               .segment("{0}");

                // This is a tricksey one, as it's just the server side stuff that we really care about
                pPrintUriBuilder.uri(pAbsoluteServerBaseUri)
                            .segment((currentUser.isGuestUser() ? "anon" : "secure")) // This is the server side "secure" resource identifier
                            .segment(pOrganizationId)
                            .segment("app") //Append app path
                            .segment(pApplicationUID)
                            .segment(REL_PRINT)
                            .segment("index.html")
                            .queryParam("form", pFormName)
                            .queryParam("id", "{0}");

                // And this one builds the form launch uri on the server base uri
                pFormUriBuilder.uri(pServerBaseUri)
                            .segment("landing")
                            .segment(pOrganizationId);

                // path is used instead of segment so the slash in "launch/index.html" stays a
                // separator. segment would encode it as part of one segment. The result is
                // pServerBaseUri/landing/{org}/app/{appUID}/launch/index.html?form=...&id={0}.
                pFormUriBuilder.segment("app")
                            .segment(pApplicationUID)
                            .path("launch/index.html")
                            .queryParam("form", pFormName)
                            .queryParam("id", "{0}");
        }
        catch(IllegalArgumentException ex)
        {
            // Rejected builder values, such as a null segment, are rethrown as
            // ServicesPlatformException, so callers only need to handle the platform exception
            // type.
            throw new ServicesPlatformException(ex);
        }
        catch(URISyntaxException ex)
        {
            // Raised when pCollectionUri is not a valid URI. Nothing has been written to pOutput
            // yet at this point.
            throw new ServicesPlatformException(ex);
        }

        // Start writing out the title and opening tag of the feed
        pOutput.write( ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"" + pRelativeBaseUri.toString() + "\">").getBytes("UTF-8"));
        // Every header value goes through escapeXML because it is pasted into markup by hand
        // rather than written by a serializer. The bytes must stay UTF-8 to match the XML
        // declaration written above.
        pOutput.write( ("<id>" + WebEncoding.escapeXML(feed.getId().toString()) + "</id>").getBytes("UTF-8") );
        pOutput.write( ("<title type=\"text\">" + WebEncoding.escapeXML(feed.getTitle()) + "</title><updated>" + WebEncoding.escapeXML(feed.getUpdatedString()) + "</updated>").getBytes("UTF-8") );
        // Add the count to the header so that all other parts of the feed can know the total count
        pOutput.write( ("<count xmlns=\"\">" + pTotalCount + "</count>").getBytes("UTF-8"));

        // createFeedDoc sets no author, so this element appears only if one is present on the Feed
        // object.
        if (feed.getAuthor() != null)
        {
            pOutput.write( ("<author><name>" + WebEncoding.escapeXML(feed.getAuthor().getName()) + "</name></author>").getBytes("UTF-8") );
        }

        // Writes the self link first, then the previous and next links when they were supplied.
        for (Link link : feed.getLinks())
        {
            pOutput.write( ("<link "
                               + "href=\""
                               + WebEncoding.escapeXML(link.getHref().toString()) + "\" "
                               + "rel=\""
                               + WebEncoding.escapeXML(link.getRel().toString()) + "\""
                               + "></link>").getBytes("UTF-8"));
        }
    }

    /**
     * Writes a single entry to the output stream given.  It is expected that the output stream already has the appropriate header and closing tag to be
     * a valid atom feed.
     * 
     * @param pBOGenerator business object XML generator to generate the entry
     * @param pBO business object map from which to generate the entry
     * @param pBaseUri base URI for feed contents
     * @param pOrgId organization name
     * @param pApplicationName application name
     * @param pFormName form name
     * @param pApplicationUID application UID
     * @param pServerBaseUri server-specific base URI for links
     * @param pOutput output stream to write entry data to
     * @param pAttachmentContentMap map for the attachments of the entry
     * @param pConfig configuration of the server
     * @param pEditUriBuilder UriBuilder provided by caller to create user edit UI links
     * @param pPrintUriBuilder UriBuilder provided by caller to create print links
     * @param pFormUriBuilder UriBuilder provided by caller for creating form links
     * @throws IOException error writing to the pOutput stream
     */
    public static void writeEntryToStreamingAtomFeed(IBO2XmlGenerator pBOGenerator,
                                                      Map<String, Object> pBO,
                                                      URI pBaseUri,
                                                      String pOrgId,
                                                      String pApplicationName,
                                                      String pFormName,
                                                      String pApplicationUID,
                                                      URI pServerBaseUri,
                                                      OutputStream pOutput,
                                                      Map<String, String> pAttachmentContentMap,
                                                      NitroConfig pConfig,
                                                      UriBuilder pEditUriBuilder,
                                                      UriBuilder pPrintUriBuilder,
                                                      UriBuilder pFormUriBuilder)
    throws IOException
    {
        // pBaseUri is passed in the collection URI position, which the callee does not use to
        // build links. The links are made relative to pBaseUri, the value written as xml:base.
        outputEntryFromBusinessObject(pBOGenerator, pBO, pBaseUri.toString(), pOrgId, pApplicationName, pFormName, pApplicationUID, pBaseUri, pEditUriBuilder, pPrintUriBuilder, pFormUriBuilder, pOutput, pAttachmentContentMap, pConfig);
    }


    /**
     * Writes the closing tag to the atom feed
     * 
     * @param pOutput stream to write the close tag to
     * @throws IOException error writing data to the stream
     */
    public static void closeStreamingAtomFeed(OutputStream pOutput)
    throws IOException
    {
        // Call this once, after the last entry; until then the stream is not a well-formed
        // document.
        pOutput.write( ("</feed>").getBytes("UTF-8") );
    }

    /**
     * Outputs a single complete Atom feed document backed by the supplied business object collection for the given collection.
     * 
     * This is just a recreation of the streaming lines above, but with the loop between opening and closing them in the middle.
     * 
     * @param pBusinessObjectList list of business objects to include in the feed
     * @param pTotalCount total count of objects in the feed
     * @param pXMLGenerator generator for creating XML records from business objects
     * @param pCollectionName name of the feed to output
     * @param pCollectionUri URI of the feed to output
     * @param pRelativeBaseUri base URI for feed contents
     * @param pServerBaseUri base URI for form renderer links
     * @param pAbsoluteServerBaseUri absolute base URI for server-specific links
     * @param pPrevLink link to the previous page in the parent feed
     * @param pNextLink link to the next page in the parent feed
     * @param pOrganizationId name of the organization
     * @param pApplicationName name of the application
     * @param pFormName name of the form to use to generate the edit user interface
     * @param pApplicationUID application UID of the application
     * @param pOutput stream to write the feed to
     * @param pAttachmentContentMap cached nodes for all attachments in the input data
     * @param pConfig config object used for EXPORT_DATA_WITH_EMAILS
     * @throws UnsupportedEncodingException in the case where UTF-8 is not a valid encoding on the platform.
     * @throws IOException error writing to the pOutput stream
     */
    public static void outputAtomFeed(List<Map<String, Object>> pBusinessObjectList,
                               Integer pTotalCount,
                               IBO2XmlGenerator pXMLGenerator,
                               String pCollectionName,
                               String pCollectionUri,
                               URI pRelativeBaseUri,
                               URI pServerBaseUri,
                               URI pAbsoluteServerBaseUri,
                               URI pPrevLink, URI pNextLink,
                               String pOrganizationId,
                               String pApplicationName,
                               String pFormName,
                               String pApplicationUID,
                               OutputStream pOutput,
                               Map<String, String> pAttachmentContentMap,
                               NitroConfig pConfig)
    throws UnsupportedEncodingException, IOException
    {
            // One set of builders serves the whole feed. setupStreamingAtomFeed configures them
            // once, and every entry then only fills in its uid.
            UriBuilder editUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
            UriBuilder printUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
            UriBuilder formUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();

        // Start by setting up the stream and links for the feed
        setupStreamingAtomFeed(pOutput,
                               pCollectionName,
                               pCollectionUri,
                               pRelativeBaseUri,
                               pServerBaseUri,
                               pAbsoluteServerBaseUri,
                               pPrevLink,
                               pNextLink,
                               pTotalCount,
                               pOrganizationId,
                               pApplicationName,
                               pFormName,
                               pApplicationUID,
                               editUriBuilder,
                               printUriBuilder,
                               formUriBuilder);

            // A null list still produces a valid feed, with just the header and the closing tag.
            if (null != pBusinessObjectList)
            {
                    for(Map<String,Object> bo : pBusinessObjectList)
                    {
                            // Links are made relative to pRelativeBaseUri, the same value written
                            // as xml:base in the header, so readers resolve them back to absolute
                            // URIs.
                            outputEntryFromBusinessObject(pXMLGenerator,
                                                          bo,
                                                          pCollectionUri,
                                                          pOrganizationId,
                                                          pApplicationName,
                                                          pFormName,
                                                          pApplicationUID,
                                                          pRelativeBaseUri,
                                                          editUriBuilder,
                                                          printUriBuilder,
                                                          formUriBuilder,
                                                          pOutput,
                                                          pAttachmentContentMap,
                                                          pConfig);
                    }
            }
            // Now just the one closing tag
            closeStreamingAtomFeed(pOutput);
    }

    /**
     * Construct the feed document.  Sets the title, ID, link and updated elements.
     * @param pCollectionName name of the business object collection to use as the title
     * @param pBaseUri base URI for feed
     * @param pFeedUri this feeds URI - used as ID and self link.
     * @param pTotalCount total count
     * @return a new feed object
     */
    private static Feed createFeedDoc(String pCollectionName, URI pBaseUri, String pFeedUri, Integer pTotalCount)
    {
        // Used by feeds that have no paging, so no previous or next link is added.
        return createFeedDoc(pCollectionName, pBaseUri, null, null, pFeedUri, pTotalCount);
    }

    /**
     * Construct the feed document.  Sets the title, ID, link and updated elements.
     * @param pCollectionName name of the business object collection to use as the title
     * @param pBaseUri base URI for feed
     * @param pPrevLink link to the previous page of feed
     * @param pNextLink link to the next page of feed
     * @param pFeedUri this feeds URI - used as ID and self link.
     * @param pTotalCount total count
     * @return a new feed object
     */
    private static Feed createFeedDoc(String pCollectionName, URI pBaseUri, URI pPrevLink, URI pNextLink, String pFeedUri, Integer pTotalCount)
    {
            //Create Atom feed
            Feed feed = AtomUtilities.getNewFactory().newFeed();

        //Add basic feed attributes
        feed.setBaseUri(pBaseUri.toString());
            // The same URI serves as both the feed id and the self link.
            feed.setId(pFeedUri);
        feed.setTitle(FEED_TITLE_PREFIX + pCollectionName);
        // The updated time is the moment of generation, not the latest record change.
        feed.setUpdated(new Date());

        // pTotalCount must not be null, or toString throws. The HTML feed passes 0.
        feed.addSimpleExtension(new QName("", "count"), pTotalCount.toString());

            //Add a link to the atom document
            feed.addLink(pFeedUri, Link.REL_SELF);

        // Paging links are added only when the caller supplies them; the first and last pages omit
        // one side.
        if (pPrevLink != null)
        {
            feed.addLink(pPrevLink.toString(), Link.REL_PREVIOUS);
        }

        if (pNextLink != null)
        {
            feed.addLink(pNextLink.toString(), Link.REL_NEXT);
        }

        return feed;
    }

    /**
     * Construct a basic Atom Entry from a business object map.  Creates all standard metadata fields and author and contributor data
     * specified by the Atom spec.
     * 
     * @param pBusinessObject map of the contents of the record
     * @return new Atom Entry object
     */
    private static Entry constructBasicEntryFromBusinessObject(Map<String, Object> pBusinessObject, NitroConfig pConfig)
    {
        // A null config means email addresses are exported. The callers here that pass null
        // therefore always include author and updater emails.
        boolean exportEmails = true;
        if (pConfig != null)
        {
            // EMail addresses will only be exported if the config option isExportDataWithEmails is set
            exportEmails = pConfig.isExportDataWithEmails();
        }

        Entry entry = AtomUtilities.getNewFactory().newEntry();

        // Make a new record with the various elements
        // Id is the UID
        entry.setId(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("uid")), false);

        // Title is the Title
        entry.setTitle((String)pBusinessObject.get("title"));

        // Last Update and Creation date fields
        Date lastModifiedDate = new Date();
        // "updated" must be a Timestamp or absent, or the cast throws. When it is absent, the
        // current time is used.
        Timestamp lastModifiedTS = (Timestamp)pBusinessObject.get("updated");
        if (lastModifiedTS != null)
        {
            lastModifiedDate.setTime(lastModifiedTS.getTime());
        }
        entry.setUpdated(lastModifiedDate);

        // Same rule as "updated": "creation_time" must be a Timestamp, and an absent value falls
        // back to the current time.
        Date createdDate = new Date();
        Timestamp createdTS = (Timestamp)pBusinessObject.get("creation_time");
        if (createdTS != null)
        {
            createdDate.setTime(createdTS.getTime());
        }
        entry.setPublished(createdDate);

        // Author and updater become the author and the contributor respectively.
        entry.addAuthor(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_name")));
        // The entry is new, so this contributor is the only one; the get(0) calls below depend on
        // that.
        entry.addContributor(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_name")));
        if (pBusinessObject.get("author_uri") != null) entry.getAuthor().setUri(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_uri")));
        if (exportEmails && pBusinessObject.get("author_email") != null) entry.getAuthor().setEmail(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_email")));
        // The login, extId and org values are added as simple extensions in the product extension
        // namespace, and only when the map holds a value for them.
        if (pBusinessObject.get("author_login") != null) entry.getAuthor().addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_login")));
        if (pBusinessObject.get("author_extid") != null) entry.getAuthor().addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "extId", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_extid")));
        if (pBusinessObject.get("author_org") != null) entry.getAuthor().addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "org", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("author_org")));

        // Each updater field is applied to the contributor added above, and only when the map
        // holds that key.
        if (pBusinessObject.get("updater_uri") != null) entry.getContributors().get(0).setUri(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_uri")));
        if (exportEmails && pBusinessObject.get("updater_email") != null) entry.getContributors().get(0).setEmail(BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_email")));
        if (pBusinessObject.get("updater_login") != null) entry.getContributors().get(0).addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_login")));
        if (pBusinessObject.get("updater_extid") != null) entry.getContributors().get(0).addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "extId", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_extid")));
        if (pBusinessObject.get("updater_org") != null) entry.getContributors().get(0).addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "org", null, BusinessObjectHandlerBase.getNonNullString(pBusinessObject.get("updater_org")));

        return entry;
    }

    /**
     * Construct an Atom Entry from a business object map.  Creates all standard metadata fields and author and contributor data
     * specified by the Atom spec.
     * 
     * @param pBusinessObject map of the contents of the record
     * @param pCollectionUri URI of the collection containing this record
     * @param pBaseUri base URI for the feed contents
     * @param pServerUri base URI for form builder
     * @param pAbsoluteServerUri absolute base URI for server-specific links
     * @param pOrganizationId name of the organization
     * @param pApplicationName name of the application
     * @param pFormName form used to generate user interface
     * @param pApplicationUID application UID
     * @return An Entry object
     */
    public static Entry constructEntryFromBusinessObject(IBO2XmlGenerator pXMLGenerator,
                                                         Map<String, Object> pBusinessObject,
                                                         String pCollectionUri,
                                                         URI pBaseUri,
                                                         URI pServerUri,
                                                         URI pAbsoluteServerUri,
                                                         String pOrganizationId,
                                                         String pApplicationName,
                                                         String pFormName,
                                                         String pApplicationUID)
    {
        // Used for a single entry outside a feed. No attachment map is set on the thread and no
        // config is given, so emails are exported.
        return constructEntryFromBusinessObject(pXMLGenerator,
                                                pBusinessObject,
                                                pCollectionUri,
                                                pBaseUri,
                                                pServerUri,
                                                pAbsoluteServerUri,
                                                pOrganizationId,
                                                pApplicationName,
                                                pFormName,
                                                pApplicationUID,
                                                false,
                                                null);
    }

    /**
     * Construct an Atom Entry from a business object map.  Creates all standard metadata fields and author and contributor data
     * specified by the Atom spec.
     * 
     * @param pBusinessObject map of the contents of the record
     * @param pCollectionUri URI of the collection containing this record
     * @param pBaseUri base URI for the feed contents
     * @param pServerUri base URI for form builder
     * @param pAbsoluteServerUri absolute base URI for server-specific links
     * @param pOrganizationId name of the organization
     * @param pApplicationName name of the application
     * @param pFormName form used to generate user interface
     * @param pApplicationUID application UID
     * @param pForFeed flag indicating whether this entry is for a feed or not
     * @param pAttachmentContentMap cached nodes for all attachments in the input data
     * @return An Entry object
     */
    public static Entry constructEntryFromBusinessObject(IBO2XmlGenerator pXMLGenerator,
                                                         Map<String, Object> pBusinessObject,
                                                         String pCollectionUri,
                                                         URI pBaseUri,
                                                         URI pServerUri,
                                                         URI pAbsoluteServerUri,
                                                         String pOrganizationId,
                                                         String pApplicationName,
                                                         String pFormName,
                                                         String pApplicationUID,
                                                         boolean pForFeed,
                                                         Map<String, String> pAttachmentContentMap)
    {
        // The map is kept in thread-local storage until the request completes. A null map leaves
        // any map stored earlier on this thread in place.
        if (pAttachmentContentMap != null)
            ThreadLocalStorage.setThreadLocal("attachmentContentMap", pAttachmentContentMap, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);

        // Get the basic structure for the entry
        Entry entry = AtomGenerator.constructBasicEntryFromBusinessObject(pBusinessObject, null);

        // Create the XML representation of the business object
        try
        {
            // get a builder for creating the DOM document.
            DocumentBuilder documentBuilder = DOMBuilderCache.getInstance().getDocumentBuilder();
            Document document = documentBuilder.newDocument();

            // Generate the XML for the record
            pXMLGenerator.generateXml(pBusinessObject, document, null);

            // add the information in document to the content of the atom entry
            TransformerFactory transformerFactory = DOMBuilderCache.getInstance().getTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            // The XML declaration is left out because the text is embedded as content inside the
            // entry, where a declaration would be out of place.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent width property of the Apache serializer; plain INDENT alone does not fix the
            // number of spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            entry.setContent(stringWriter.toString(), Content.Type.XML);
        }
        catch (TransformerConfigurationException ex)
        {
                // A failed transform returns null instead of an entry, so callers must handle a
                // missing entry.
                return null;
        }
        catch (TransformerException ex)
        {
                return null;
        }

        // And finally set up the links
        UriBuilder editUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
        UriBuilder printUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
        UriBuilder formUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();

        URI formUri;
        URI editUri;
        URI printUri;

        IUser currentUser = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);

        // The edit uri builds on the collection uri, the form uri on pServerUri
        // and the print uri on pAbsoluteServerUri
        try
        {
                // The edit and form builders are set up only when pServerUri is given, and the
                // print builder only when pAbsoluteServerUri is given.
                if (pServerUri != null)
                {
                        // This one over here builds edit uri's
                        editUriBuilder.uri(new URI(pCollectionUri))
                                                   .segment("{0}");

                        formUriBuilder.uri(pServerUri)
                                   .segment("landing")
                                   .segment(pOrganizationId)
                                   .segment("app")
                                   .segment(pApplicationUID)
                                   .path("launch/index.html")
                                   .queryParam("form", pFormName)
                                   .queryParam("id", "{0}");
                }
                // A current user must be in thread-local storage whenever pAbsoluteServerUri is
                // given, because its guest flag picks the "anon" or "secure" segment.
                if (pAbsoluteServerUri != null)
                {
                        // This is a tricksey one, as it's just the server side stuff that we really care about
                        printUriBuilder.uri(pAbsoluteServerUri)
                                    .segment((currentUser.isGuestUser() ? "anon" : "secure")) // This is the server side "secure" resource identifier
                                    .segment(pOrganizationId)
                                    .segment("app") //Append app path
                                    .segment(pApplicationUID)
                                    .segment(REL_PRINT)
                                    .segment("index.html")
                                    .queryParam("form", pFormName)
                                    .queryParam("id", "{0}");
                }
        }
        catch(IllegalArgumentException ex)
        {
            throw new ServicesPlatformException(ex);
        }
        catch(URISyntaxException ex)
        {
            throw new ServicesPlatformException(ex);
        }

        // The uid fills every "{0}" slot, in both the path and the query. It must be a String or
        // the cast throws.
        formUri = formUriBuilder.build((String)pBusinessObject.get("uid"));
        editUri = editUriBuilder.build((String)pBusinessObject.get("uid"));
        printUri = printUriBuilder.build((String)pBusinessObject.get("uid"));

        // Unlike the streaming path, these links stay absolute because no xml:base applies to a
        // standalone entry.
        entry.addLink(editUri.toString(), Link.REL_EDIT);
        entry.addLink(printUri.toString(), REL_PRINT);
        entry.addLink(formUri.toString(), REL_FORM);
        return entry;
    }

    /**
     * Construct an Atom Entry from a business object map.  Creates all standard metadata fields and author and contributor data
     * specified by the Atom spec.
     * 
     * It is expected that all builders are already set up to minimize the URI construction workload.
     * 
     * @param pBusinessObject map of the contents of the record
     * @param pCollectionUri URI of the collection containing this record
     * @param pOrganizationId name of the organization
     * @param pApplicationName name of the application
     * @param pFormName form used to generate user interface
     * @param pApplicationUID application UID
     * @param pBaseUri base URI the entry links are made relative to
     * @param pEditUriBuilder UriBuilder provided by caller to create user edit UI links
     * @param pPrintUriBuilder UriBuilder provided by caller to create print links
     * @param pFormUriBuilder UriBuilder provided by caller for creating form links
     * @param pOutput output stream to write entry data to
     */
    public static void outputEntryFromBusinessObject(IBO2XmlGenerator pXMLGenerator,
                                                     Map<String, Object> pBusinessObject,
                                                     String pCollectionUri,
                                                     String pOrganizationId,
                                                     String pApplicationName,
                                                     String pFormName,
                                                     String pApplicationUID,
                                                     URI pBaseUri,
                                                     UriBuilder pEditUriBuilder,
                                                     UriBuilder pPrintUriBuilder,
                                                     UriBuilder pFormUriBuilder,
                                                     OutputStream pOutput,
                                                     Map<String, String> pAttachmentContentMap,
                                                     NitroConfig pConfig)
    {
        // Stored on the thread before generateXml runs. A null map does not clear a map stored
        // earlier.
        if (pAttachmentContentMap != null)
            ThreadLocalStorage.setThreadLocal("attachmentContentMap", pAttachmentContentMap, null, ThreadLocalStorage.ON_REQUEST_COMPLETE);

        // This step changes the caller's map. An author_extid or updater_extid found here
        // overwrites any existing value. The lookup happens only when both the login and the org
        // are non-empty, and a user that is not found leaves the map unchanged. It must run before
        // constructBasicEntryFromBusinessObject so the extId extensions pick up the new values.
        if (OrgUtils.isMultiTenancyForSmartCloud())
        {
            // User data store used to look up the external ids of author and updater
            IUserData userContext = RootModelImpl.sDataStoreFactory.getUserData();

            // Change "author_login" into "author_extid"
            String authorLoginId = (String)pBusinessObject.get("author_login");
            String authorOrgId = (String)pBusinessObject.get("author_org");
            if ((authorLoginId != null) && (authorLoginId.length() > 0) &&
                (authorOrgId != null) && (authorOrgId.length() > 0))
            {
                com.ibm.form.nitro.datastore.model.IUser author = userContext.getUserByLoginId(authorOrgId, authorLoginId);
                if (author != null)
                {
                    String externalIdOfAuthor = author.getExternalId();
                    pBusinessObject.put("author_extid", externalIdOfAuthor);
                }
            }

            // Change "updater_login" into "updater_extid"
            String updaterLoginId = (String)pBusinessObject.get("updater_login");
            String updaterOrgId = (String)pBusinessObject.get("updater_org");
            if ((updaterLoginId != null) && (updaterLoginId.length() > 0) &&
                (updaterOrgId != null) && (updaterOrgId.length() > 0))
            {
                com.ibm.form.nitro.datastore.model.IUser updater = userContext.getUserByLoginId(updaterOrgId, updaterLoginId);
                if (updater != null)
                {
                    String externalIdOfUpdater = updater.getExternalId();
                    pBusinessObject.put("updater_extid", externalIdOfUpdater);
                }
            }
        }

        // The config is passed here, so the streamed output honours the export-emails setting.
        Entry entry = AtomGenerator.constructBasicEntryFromBusinessObject(pBusinessObject, pConfig);

        // Create the XML representation of the business object
        try
        {
            // get a builder for creating the DOM document.
            DocumentBuilder documentBuilder = DOMBuilderCache.getInstance().getDocumentBuilder();
            Document document = documentBuilder.newDocument();

            // Generate the XML for the record
            pXMLGenerator.generateXml(pBusinessObject, document, null);

            // add the information in document to the content of the atom entry
            TransformerFactory transformerFactory = DOMBuilderCache.getInstance().getTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            entry.setContent(stringWriter.toString(), Content.Type.XML);
        }
        catch (TransformerConfigurationException ex)
        {
            // A record that fails to transform is skipped: nothing is written for it and the feed
            // goes on with the next record.
            return;
        }
        catch (TransformerException ex)
        {
            return;
        }

        URI formUri;
        URI editUri;
        URI printUri;
        URI relativeEdit;
        URI relativePrint;
        URI relativeForm;

        // build does not change the builders, so the same prepared builders can be reused for
        // every record in the feed.
        formUri = pFormUriBuilder.build((String)pBusinessObject.get("uid"));
        editUri = pEditUriBuilder.build((String)pBusinessObject.get("uid"));
        printUri = pPrintUriBuilder.build((String)pBusinessObject.get("uid"));

        // Relative links resolve against the xml:base that the feed header sets from the same base
        // URI.
        relativeEdit = URIUtils.createRelative(pBaseUri, editUri);
        relativePrint = URIUtils.createRelative(pBaseUri, printUri);
        relativeForm = URIUtils.createRelative(pBaseUri, formUri);

        entry.addLink(relativeEdit.toString(), Link.REL_EDIT);
        entry.addLink(relativePrint.toString(), REL_PRINT);
        entry.addLink(relativeForm.toString(), REL_FORM);

        // Write the entry out to the stream
        try
        {
            entry.writeTo(pOutput);
        }
        catch(IOException ex)
        {
            // Write errors are ignored
        }
    }

    /*****************************************************************************/
    /*  Generate HTML Feed                                                       */
    /*****************************************************************************/

    private static String constructEditUri(String pCollectionUri, String pKey)
    {
        // For example, "/c/things" and "u7" give "/c/things/u7".
        return (pCollectionUri + URI_PATH_SEPARATOR + pKey);
    }

    /**
     * For example, "/c/things" and "u7" give "/c/things/u7?format=text/html".
     */
    private static String constructHTMLViewUri(String pCollectionUri, String pKey)
    {
        return constructHTMLViewUri(constructEditUri(pCollectionUri, pKey));
    }

    private static String constructHTMLViewUri(String pCollectionUri)
    {
        return (pCollectionUri + HTML_MODIFIER);
    }

    /**
     * Construct HTML Feed document
     * @param pApplicationHandlerBase app handler where forms are being processed
     * @param pBusinessObjectList list of business objects to include in the feed
     * @param pCollectionName name of the feed to output
     * @param pFormName name of the form
     * @param pHttpHelper http helper passed on to the record renderer
     * @param pCollectionUri URI of the feed to output
     * @param pBaseUri base URI for contents of the feed
     */
    public static Feed generateHTMLAtomFeed(ApplicationHandlerBase pApplicationHandlerBase,
                                            List<Map<String,Object>> pBusinessObjectList,
                                            String pCollectionName,
                                            String pFormName,
                                            IHttpHelper pHttpHelper,
                                            String pCollectionUri,
                                            URI pBaseUri)
    throws IOException
    {
        // Builds an HTML-flavoured feed with one summary per record. Unlike the other builders,
        // the list must not be null here. The count extension is always 0.
        String updated;
        String authorName;
        String uid;
        // Create feed document
        Feed feed = createFeedDoc(pCollectionName, pBaseUri, pCollectionUri + HTML_MODIFIER , 0);
        // String.valueOf turns a null name into "null" before escaping. The escaped name is reused
        // in the title and summary markup of every entry.
        String collectionNameHtml = WebEncoding.escapeXML(String.valueOf(pCollectionName));

        // Add each business object
        for(Map<String,Object> bo : pBusinessObjectList)
        {
            Entry entry = constructBasicEntryFromBusinessObject(bo, null);

            String tmpString = "";

            Object objUpdated = bo.get("updated");
            // "updated" may be a String or a Timestamp here. Any other type, or a missing value,
            // leaves the time phrase empty.
            if (objUpdated != null && objUpdated instanceof String)
            {
                tmpString = " at " + (String)objUpdated;
            }
            else if (objUpdated != null && objUpdated instanceof Timestamp)
            {
                // If toString is called on java.sql.Timestamp, it returns the value as a string i.e.
                // milliseconds get included
                tmpString = " at " + ((Timestamp)objUpdated).toString();
            }                        
            updated = tmpString;
            
            authorName = (String)bo.get("author_name");
            
            uid = (String)bo.get("uid");
            
            // The alternate link points at the record's HTML view, for example
            // "/c/things/u7?format=text/html".
            entry.addLink(constructHTMLViewUri(pCollectionUri, (String)bo.get("uid")), "alternate", "text/html", "Printed form version", "", -1);
            // The title is set as HTML, which is why the collection name was escaped first.
            entry.setTitleAsHtml("<b> " + collectionNameHtml + ": </b> New instance was added");

            StringWriter boHTMLRep = new StringWriter();
            boHTMLRep.write("<div align='left'>");
            boHTMLRep.write(atomCSS);
            // The time phrase and the author are escaped. A missing author shows as "null".
            boHTMLRep.write("<p>New " + collectionNameHtml + " entry was added" + WebEncoding.escapeXML(updated) + " by " + WebEncoding.escapeXML(String.valueOf(authorName)) + " </p>");
            
            // The record HTML from the handler is inserted as returned, without escaping.
            boHTMLRep.write(pApplicationHandlerBase.getHTMLFromRecord(pFormName, uid, pCollectionUri, pBaseUri, pHttpHelper));
            boHTMLRep.write("</div>");
            entry.setSummaryAsHtml(boHTMLRep.toString());

            feed.addEntry(entry);
        }

        //Return document
        return feed;
    }

}
