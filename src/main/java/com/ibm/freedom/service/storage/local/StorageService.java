package com.ibm.freedom.service.storage.local;

import com.ibm.form.nitro.datastore.model.ILocalStorage;
import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.storage.BasicStorageService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.commons.io.IOUtils;

/** The storage service class */
public class StorageService extends BasicStorageService {
    private static Log sLog = LogFactory.getLog(StorageService.class);

    @Override
    public Log getLog() {
        return sLog;
    }

    @Override
    public void doFillInNewFileEntries(IHttpHelper pHttpHelper, Feed pFeed, List<FileInfo> pFileList)
            throws Exception {
        for (FileInfo file : pFileList) {
            // The row is inserted first because the links need its database id, e.g. base + 7 and
            // base + "7/media".
            long dbId = insertFileIntoDb(pHttpHelper, file);
            String entryLink = getBaseURL(pHttpHelper) + dbId;
            String entryMediaLink = entryLink + "/media";

            Date newDate = new Date();
            Entry entry = AtomUtilities.getNewFactory().newEntry();
            // The entry id is the file UUID, not the database id used in the links.
            entry.setId(file.getUuid(), false);
            entry.addLink(entryLink, "self");
            entry.addLink(entryMediaLink, "enclosure");

            Link mediaLink = entry.getLink("enclosure");
            mediaLink.setMimeType(file.getContentType());
            mediaLink.setLength(file.getSize());

            entry.setTitle(file.getName());
            // Published and updated share one instant per entry.
            entry.setPublished(newDate);
            entry.setUpdated(newDate);
            entry.addCategory("document");
            entry.addAuthor(file.getAuthorName());
            entry.setSummary(file.getName());
            // The content element has to exist before getContentElement returns something whose
            // type and source can be set.
            entry.setContent("");
            Content content = entry.getContentElement();
            content.setMimeType(file.getContentType());
            content.setSrc(entryMediaLink);

            pFeed.addEntry(entry);
        }

    }

    @Override
    public void doFillInExistedFileEntries(IHttpHelper pHttpHelper, Feed pFeed) throws Exception {
        // for local storage, we do nothing
    }

    /**
     * Inserts the uploaded file into the local storage of the database.
     * 
     * @param pApplicationUID
     *            The UID of the application being uploaded to.
     * @param pFile
     *            The uploaded file.
     * @param pAuthorName
     *            The name of the user who uploaded the file
     * @param pUid
     *            The UID of the file
     * @param pName
     *            The file name saved in database
     * @param pType
     *            The content type of the file
     * 
     * @return The id of the file in database.
     * 
     * @throws Exception
     */
    public long insertFileIntoDb(String pApplicationUID, File pFile, String pAuthorName,
            String pUid, String pName, String pType) throws Exception {
        InputStream fis = new FileInputStream(pFile);
        // The whole file is read into memory before storing.
        byte[] data = IOUtils.toByteArray(fis);
        fis.close();

        ILocalStorage newStorage = RootModelImpl.sDataStoreFactory.createLocalStorage(0, new Timestamp(
                new Date().getTime()), pAuthorName, pApplicationUID, data, pName, pType, pUid);
        RootModelImpl.sDataStoreFactory.getLocalStorage().createLocalStorage(newStorage);

        // Read after createLocalStorage has run on newStorage.
        return newStorage.getId();
    }

    /**
     * Inserts an uploaded file into DB storage.
     * 
     * @param pFileInfo
     *            an uploaded file
     * 
     * @return the id which further be used for file retrieval
     * 
     * @throws Exception
     */
    public long insertFileIntoDb(IHttpHelper pHttpHelper, FileInfo pFileInfo) throws Exception {
        // The application UID comes from the request parameter applUid.
        String applUid = pHttpHelper.getParameter("applUid");
        File uploadedFile = pFileInfo.getStoreLocation();
        try {
            return insertFileIntoDb(applUid, uploadedFile, pFileInfo.getAuthorName(),
                    pFileInfo.getUuid(), pFileInfo.getName(), pFileInfo.getContentType());
        } finally {
            // delete the temporary uploaded file
            if (false == uploadedFile.delete() && sLog.isWarnEnabled()) {
                // The temporary upload is deleted whether or not the insert succeeded; a failed
                // delete is only logged.
                sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, uploadedFile.getAbsolutePath());
            }
        }
    }

}
