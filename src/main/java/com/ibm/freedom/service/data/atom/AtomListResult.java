package com.ibm.freedom.service.data.atom;

import com.ibm.form.nitro.util.atom.AtomUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbListResult;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.abdera.i18n.iri.IRISyntaxException;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

/**
 * convenience class for list-results in ATOM Feed
 */
public class AtomListResult implements IDbListResult {

    /**
     * Unset until init succeeds; addRow and getContent assume init returned true.
     */
    private Feed mFeed;

    /**
     * package-level constructor (force external usage to go through the factory)
     */
    AtomListResult() {
    }

    /**
     * Initialize object. If fails, the object is not in a good state.
     * 
     * @return boolean to indicate if the checks succeeded.
     */
    boolean init(final String pCollectionName, final String pCollectionURI) {
        // A malformed collection IRI returns false instead of throwing, and mFeed is then left
        // unset.
        try {
            mFeed = AtomUtil.createFeedDoc(pCollectionName, pCollectionURI);
            return true;
        } catch (IRISyntaxException use) {
            return false;
        }
    }

    /**
     * Add a row from the database into our ATOM result
     * 
     * @param pRow
     *            database row of data
     * @throws SQLException
     */
    @Override
    public void addRow(final String pCollectionUri, final ResultSet pRow, final long pId) throws SQLException {
        // The entry gets its edit link before it is added, so a failed link leaves the feed
        // unchanged.
        final Entry entry = AtomUtil.constructEntryFromResultSet(pRow);

        // add an entry that represents the link for getting this one Atom entry item
        final String uri = AtomUtil.constructEditUri(pCollectionUri, pId);
        try {
            entry.addLink(uri, "edit"); //$NON-NLS-1$
        } catch (IRISyntaxException ex) {
            throw new ServicesPlatformException(Messages.AtomListResult_CLFNI0031E_FailedToAddLinkWithAtomEntryEditUri, ex);
        }

        mFeed.addEntry(entry);
    }

    @Override
    public boolean isContentBinary() {
        return false;
    }

    @Override
    public String getContent() throws IOException {
        final StringWriter buffer = new StringWriter();
        // Serializes the whole feed on each call, so rows added after one call show up in the
        // next.
        mFeed.getDocument().writeTo(buffer);
        return buffer.toString();
    }

    @Override
    public byte[] getBinaryContent() throws IOException {
        // Always null because isContentBinary is false; the body comes from getContent.
        return null;
    }

    @Override
    public String getMimeType() {
        return "application/atom+xml"; //$NON-NLS-1$
    }
}
