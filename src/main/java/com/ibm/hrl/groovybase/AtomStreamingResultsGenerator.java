/*
 * Streams query results to an output stream as an Atom feed, one entry per row. start resets the
 * entry count and builds a single row-to-business-object generator from the select context's
 * columns and meta-columns. It then writes the feed header, including prev/next links. addResult
 * converts each row with that generator and writes it as an entry, and finished closes the feed.
 * The three URI builders are created once and shared by the header and every entry write. Calls
 * must follow the order start, addResult per row, then finished, and every IOException is rethrown
 * wrapped in a FreedomException.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.data.IBOGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.freedom.FreedomException;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.RuntimeDelegate;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class AtomStreamingResultsGenerator implements IStreamingResultsGenerator
{
    private OutputStream mOutput;
    private IBusinessObjectHandler mHelper;
    private String mUri;
    private URI mBaseUri;
    private URI mServerBaseUri;
    private URI mAbsoluteServerBaseUri;
    private URI mRequestUri;
    private String mOrgId;
    private String mApplicationName;
    private String mApplicationUID;
    private String mFormName;
    private List<String> mColumns;
    private List<String> mMetaColumns;
    private IBOGenerator mBOGenerator;
    private Map<String, String> mAttachmentContentMap;
    private NitroConfig mConfig;
    /**
     * Reset to zero by start and incremented only after an entry has been written.
     */
    private int mEntryCount;
    private UriBuilder mEditUriBuilder;
    private UriBuilder mPrintUriBuilder;
    private UriBuilder mFormUriBuilder;

    public AtomStreamingResultsGenerator(OutputStream pOutput,
            IBusinessObjectHandler pHelper, String pUri, URI pBaseUri,
            URI pServerBaseUri, URI pAbsoluteServerBaseUri, URI pRequestUri,
            String pOrgId, String pApplicationName, String pApplicationUID,
            String pFormName, Map<String, String> pAttachmentContentMap,
            NitroConfig pConfig)
    {
        mOutput = pOutput;
        mHelper = pHelper;
        mUri = pUri;
        mBaseUri = pBaseUri;
        mServerBaseUri = pServerBaseUri;
        mAbsoluteServerBaseUri = pAbsoluteServerBaseUri;
        mRequestUri = pRequestUri;
        mOrgId = pOrgId;
        mApplicationName = pApplicationName;
        mApplicationUID = pApplicationUID;
        mFormName = pFormName;
        mAttachmentContentMap = pAttachmentContentMap;
        mConfig = pConfig;
        // One builder of each kind is created per generator and passed to both the feed header and
        // every entry write, so all writes reuse the same instances.
        mEditUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
        mPrintUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
        mFormUriBuilder = RuntimeDelegate.getInstance().createUriBuilder();
    }

    @Override
    public void start(IBusinessObjectHandler pHelper, ISelectContext pContext) throws FreedomException
    {
        try
        {
            mEntryCount = 0;
            mColumns = pContext.getColumns();
            mMetaColumns = pContext.getMetaColumns();
            // Built once per feed so that every row passed to addResult is converted with this
            // context's columns and meta-columns; addResult depends on start having set it.
            mBOGenerator = pHelper.getRs2BusinessObjectGenerator(true,
                    pContext.isLimited(), mColumns, mMetaColumns);
            // The prev/next links are derived from the request URI, the context's constraints and
            // whether the context reports more results.
            AtomLinkBuilder linkBuilder = new AtomLinkBuilder(mRequestUri, pContext.getConstraints(), pContext.hasNext());
            AtomGenerator.setupStreamingAtomFeed(mOutput, mFormName, mUri,
                    mBaseUri, mServerBaseUri, mAbsoluteServerBaseUri,
                    linkBuilder.getPrevLink(), linkBuilder.getNextLink(), -1,
                    mOrgId, mApplicationName, mFormName, mApplicationUID,
                    mEditUriBuilder, mPrintUriBuilder, mFormUriBuilder);
           
        }
        catch (IOException ioe)
        {
            throw new FreedomException(ioe);
        }
    }

    @Override
    public void addResult(Map<String, Object> pRow) throws FreedomException
    {
        Map<String, Object> bo = mBOGenerator.generate(pRow);
        IBO2XmlGenerator boGenerator = mHelper.getBusinessObject2XmlGenerator();
        try
        {
            AtomGenerator.writeEntryToStreamingAtomFeed(boGenerator, bo, mBaseUri,
                    mOrgId, mApplicationName, mFormName, mApplicationUID, mServerBaseUri, mOutput,mAttachmentContentMap,mConfig,mEditUriBuilder, mPrintUriBuilder, mFormUriBuilder);
        }
        catch (IOException ioe)
        {
            throw new FreedomException(ioe);
        }
        // Counted after the write, so an entry whose write throws is not counted.
        mEntryCount++;
    }

    /**
     * Nothing is buffered, because addResult has already written each entry.
     */
    @Override
    public void finishedResults(Data pConnection) throws FreedomException
    {
        // nothing to do
    }

    @Override
    public void finished() throws FreedomException
    {
        try
        {
            // Must run after the last addResult so that the feed's ending follows all entries.
            AtomGenerator.closeStreamingAtomFeed(mOutput);
        }
        catch (IOException ioe)
        {
            throw new FreedomException(ioe);
        }
    }

}
