/*
 * Writes the rows of one select as an Atom feed to the output stream given at construction. The
 * constructor stores the request's URIs and names, and generate adds the context's count and
 * paging links before passing everything to AtomGenerator.outputAtomFeed. Write failures come back
 * as FreedomException.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.freedom.FreedomException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class AtomResultsGenerator implements IResultsGenerator {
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
    private Map<String,String> mAttachmentContentMap;
    private NitroConfig mConfig;
    
    public AtomResultsGenerator(OutputStream pOutput,
            IBusinessObjectHandler pHelper, String pUri, URI pBaseUri,
            URI pServerBaseUri, URI pAbsoluteServerBaseUri, URI pRequestUri,
            String pOrgId, String pApplicationName, String pApplicationUID,
            String pFormName, Map<String,String> pAttachmentContentMap, NitroConfig pConfig) {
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
    }

    @Override
    public void generate(ISelectContext pContext, List<Map<String, Object>> pBOs)
            throws FreedomException {
        // A link builder is made per call, so the previous and next links reflect this context's
        // from and to constraints and its hasNext flag.
        IBO2XmlGenerator boGenerator = mHelper.getBusinessObject2XmlGenerator(); 
        AtomLinkBuilder linkBuilder = new AtomLinkBuilder(mRequestUri, pContext
                .getConstraints(), pContext.hasNext());
        try {
            // The feed takes both the handler's form name and mFormName, along with the three base
            // URIs. This includes the absolute server base URI.
            AtomGenerator.outputAtomFeed(pBOs, pContext.getCount(), boGenerator, mHelper.getFormName(), mUri, 
                    mBaseUri, mServerBaseUri, mAbsoluteServerBaseUri, 
                    linkBuilder.getPrevLink(), linkBuilder.getNextLink(), 
                    mOrgId, mApplicationName, mFormName, mApplicationUID, 
                    mOutput, mAttachmentContentMap, mConfig);
        } catch (IOException ioe) {
            // Wraps the IOException so callers only deal with FreedomException, as the interface
            // declares.
            throw new FreedomException(ioe);
        }
    }
}
