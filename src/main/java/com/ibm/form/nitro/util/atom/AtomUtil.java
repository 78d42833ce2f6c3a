/*
 * Builds and parses Atom feeds and entries with Abdera, using the shared factory and parser from
 * AtomUtilities. Entries come either from the current row of a JDBC result set, read by fixed
 * column names, or from an application model object. Feeds are either created empty with a self
 * link or parsed from text. The caller positions the result set on a row before
 * constructEntryFromResultSet and keeps ownership of it.
 */
package com.ibm.form.nitro.util.atom;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Person;

import com.ibm.form.nitro.service.model.IApplication;

/**
 * Converts between Atom documents and stored rows and applications.
 */
public class AtomUtil
{
    /** Namespace of the product's Atom extension elements */
    private static final String EXTENSION_NS = "http://www.ibm.com/xmlns/prod/forms/extension/1.0";

    private AtomUtil()
    {
    }

    /**
     * @return an empty feed titled pCollectionName, with pCollectionURI as its id and self link
     */
    public static Feed createFeedDoc(String pCollectionName, String pCollectionURI)
    {
        // The factory belongs to the one shared Abdera, so entries built elsewhere in this package
        // can be added to this feed.
        Feed feed = AtomUtilities.getNewFactory().newFeed();
        feed.setTitle(pCollectionName);
        feed.setId(pCollectionURI);
        feed.addLink(pCollectionURI, "self");
        // The updated time is the moment the feed is created, not the time of any entry.
        feed.setUpdated(new Date());
        return feed;
    }

    public static Feed parseFeedDoc(String pFeed)
    {
        // Parses the whole string and returns its root element as a Feed.
        return AtomUtilities.getNewParser().<Feed>parse(new StringReader(pFeed)).getRoot();
    }

    /**
     * For example, "/c/things" and 7 give "/c/things/7".
     */
    public static String constructEditUri(String pCollectionUri, long pId)
    {
        return pCollectionUri + "/" + pId;
    }

    /**
     * Builds the entry of the current row: id from UID, title from TITLE, content from CONTENT,
     * updated from UPDATED, and the author from the AUTHOR_NAME, AUTHOR_EMAIL, AUTHOR_URI and
     * AUTHOR_LOGIN columns.
     */
    public static Entry constructEntryFromResultSet(ResultSet pRow) throws SQLException
    {
        Entry entry = AtomUtilities.getNewFactory().newEntry();
        entry.setId(pRow.getString("UID"));
        entry.setTitle(pRow.getString("TITLE"));
        // UPDATED may be null in the row; the entry then gets no updated value from this method.
        Timestamp updated = pRow.getTimestamp("UPDATED");
        if (updated != null)
        {
            entry.setUpdated(updated);
        }
        Person author = entry.addAuthor(pRow.getString("AUTHOR_NAME"), pRow.getString("AUTHOR_EMAIL"),
                pRow.getString("AUTHOR_URI"));
        // The login is added only when the column is not null, as a login extension element in the
        // namespace EXTENSION_NS on the author element.
        String login = pRow.getString("AUTHOR_LOGIN");
        if (login != null)
        {
            author.addSimpleExtension(EXTENSION_NS, "login", null, login);
        }
        String content = pRow.getString("CONTENT");
        if (content != null)
        {
            // CONTENT is set as XML content; a null column leaves the entry without content.
            entry.setContent(content, "text/xml");
        }
        return entry;
    }

    /**
     * @return the entry of the application: its uid as id, label, description, last update and
     *         its source as content
     */
    public static Entry constructEntryFromApplication(IApplication<?> pApp)
    {
        Entry entry = AtomUtilities.getNewFactory().newEntry();
        entry.setId(pApp.getUid());
        entry.addCategory("application");
        entry.setTitle(pApp.getLabel());
        entry.setUpdated(pApp.getUpdated());
        entry.setSummary(pApp.getDescription());
        entry.setContent(pApp.getContent(), "text/xml");
        return entry;
    }
}
