/*
 * A target that getApplicationFile takes, so the same lookup can send a file's content and details
 * into an HTTP response or copy them to a plain stream. notFound covers a file that does not
 * exist.
 */
package com.ibm.form.nitro.service.application.files;

import java.io.IOException;
import java.io.InputStream;

public interface IOutputFileHandler {

    /**
     * Write InputStream containions contents of file, along with file details
     * @param pIs file input stream
     * @param pLength file length
     * @param pFileName file name to use in download disposition
     * @param pContentType file content type
     * @param pIsDownload add download to content disposition
     * @throws IOException
     */
    public void write(InputStream pIs, int pLength, String pFileName, String pContentType, boolean pIsDownload) throws IOException;
    
    /**
     * Handle file not found condition
     */
    public void notFound();
}
