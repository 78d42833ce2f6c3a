/*
 * Copies a file's content into an OutputStream given by the caller, ignoring the length, name,
 * content type and attachment flag. notFound does nothing, so a missing file simply leaves the
 * stream unwritten.
 */
package com.ibm.form.nitro.service.application.files;

import com.ibm.freedom.util.FileUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OutputFileToStreamHandler implements IOutputFileHandler {
    
    private OutputStream mOs;
    
    /**
     * Constructor
     */
    public OutputFileToStreamHandler(OutputStream os) {
        mOs = os;
    }

    /**
     * Handle file not found condition
     */
    public void notFound() {
    }

    @Override
    public void write(InputStream pIs, int pLength, String pFileName, String pContentType, boolean isAttachment) throws IOException {
    	FileUtilities.write(pIs, mOs);
    }
}
