/*
 * Adapts IOutputFileHandler to an IHttpHelper, as onGET uses it. write hands the stream and file
 * details to sendFile, with the attachment flag that onGET derives from a download query key.
 * notFound answers with status 404 and a localized not-found message.
 */
package com.ibm.form.nitro.service.application.files;

import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

public class OutputFileToHttpHelperWrapper implements IOutputFileHandler {
    
    IHttpHelper mHelper;
    public OutputFileToHttpHelperWrapper(IHttpHelper helper) {
        mHelper = helper;
    }

    /**
     * Handle file not found condition
     */
    public void notFound() {
        mHelper.sendStatus(HttpServletResponse.SC_NOT_FOUND, Messages.StorageService_CLFNI0170E_NotFound.toString());
    }

    /**
     * Write contents of file
     */
    public void write(InputStream pIs, int pLength, String pFileName, String pContentType, boolean isAttachment) throws IOException {
        mHelper.sendFile(pIs, pLength, pFileName, pContentType, isAttachment);
    }
}
