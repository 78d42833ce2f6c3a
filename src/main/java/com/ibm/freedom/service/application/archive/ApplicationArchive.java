package com.ibm.freedom.service.application.archive;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.files.OutputFileToStreamHandler;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.model.parser.AbderaElementStreamReader;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.io.IOUtils;

/**
 * Helper class to logically represent the content of an Application in Nitro
 *
 * This class will be used in some cases to create an archive of an application while in some
 * cases just to opening the archive of an existing application. Different methods in this class
 * will be valid depending on whether the archive is used in a read/write mode or not.
 */
public class ApplicationArchive
{
    public static final int ARCHIVE_TYPE_SOURCE = 0;
    public static final int ARCHIVE_TYPE_COMPILED = 1;
    private static Log  sLog = LogFactory.getLog( ApplicationArchive.class );

    public String getSourceExtension() {
		// Domino configurations use the "dleap" extension, all others "leap".
		return RootModelImpl.sConfig.isDomino() ? "dleap" : "leap";
	}
    
    public static final String APPLICATION_XML_FILE = "application.xml";
    private static String FOLDER_SEPERATOR = "/";
    private static String FORMS_FOLDER = "forms";
    private static String ATTACHMENTS_FOLDER = "attachments";
    private static String FILES_FOLDER = "files";
    private static String ROLE_FOLDER = "roles";
    private static String IMAGES_FOLDER = "images";
    private static String STYLES_FOLDER = "styles";
    private static String XML_EXTENSION = ".xml";
    
    //Application file extension of compiled application
    private static String COMPILED_EXTENSION = ".nitro_c";

    
    private ZipInputStream mZipInputStream;
    private ZipOutputStream mZipOutputStream;

    private File mTempFile;
    
    /** The parsed application object, which needs to be initialized after the archive is opened */
    private Application mApplication = null;
    
    /** Application name used when no parsed application is available. */
    private String mApplicationName = null;
    
    /** Application UID used when no parsed application is available. */
    private String mApplicationUid = null;
    
    /** Used to determine if we're exporting a "compiled" archive or exporting a "source" archive */
    private int mArchiveType = ARCHIVE_TYPE_SOURCE;
    
    /** Service manager passed to the application parser */
    private IServiceManager mServiceManager = null;
    
    private ISourceParser mSourceParser = null;
    
    /** This keeps mapping of the folder name to the list of files within that folder */
    private Map<String,Map<String,File>> mFoldersFileMapping = new HashMap<String,Map<String,File>>();
    
    /** This keeps mapping of files that belong to the root of the archive. e.g. application.xml.
     * The map uses the filename as the key and the file as the value. 
     */
    private Map<String,File> mRootFileMapping = new HashMap<String,File>();
    
    /** Input file set by the caller; it is deleted when the archive is closed. */
    private File mManagedInputFile = null;

    /**
     * Used to determine if the archive has already been opened previously, in which case
     * there's no need to open it again.
     */
    private boolean mAlreadyOpened = false;
    
    
    /**
     * Constructor of the ApplicationArchive class for read mode
     *
     * @param pZipInputStream Input stream of the zip file
     * @param pServiceManager The service manager that can be used for loading services within
     *     the SDK without having to explicitly register them.
     */
    public ApplicationArchive( ZipInputStream pZipInputStream, IServiceManager pServiceManager )
    {
        mZipInputStream = pZipInputStream;
    }
    
    
    
    /**
     * Constructor of the ApplicationArchive class for write mode
     *
     * @param pServiceManager The service manager that can be used for loading services within
     *     the SDK without having to explicitly register them.
     * @throws IOException Thrown if there is an error creating the temporary file for the archive.
     */
    public ApplicationArchive(IServiceManager pServiceManager, ISourceParser pSourceParser) throws IOException
    {
    	this(ARCHIVE_TYPE_SOURCE, pServiceManager, pSourceParser);
    }
    
    
    
    /**
     * Constructor of the ApplicationArchive class for write mode
     *
     * @param pArchiveType The type of archive (e.g. straight leap or compiled nitro app)
     * @param pServiceManager The service manager that can be used for loading services within
     *     the SDK without having to explicitly register them.
     * @throws IOException Thrown if there is an error creating the temporary file for the archive.
     */
    public ApplicationArchive(int pArchiveType, IServiceManager pServiceManager, ISourceParser pSourceParser) throws IOException
    {
        // In write mode every entry goes to this temp zip first, and its bytes are copied to the
        // caller only in finish.
        mTempFile = File.createTempFile("nitro_export_",".zip");
        mTempFile.deleteOnExit();

        mZipOutputStream = new ZipOutputStream( new FileOutputStream(mTempFile) );
        mArchiveType = pArchiveType;
        mServiceManager = pServiceManager;
        mSourceParser = pSourceParser;
    }
    
    
    
    /**
     * Opens for read the ZipInputStream provided to the constructor
     *
     * @return boolean indicating whether the archive was initialized successfully
     * @throws Exception Thrown if there are any problems initializing the archive.
     */
    public boolean open() throws Exception {
        // The zip input stream is closed at the end of the first pass and cannot be read again, so
        // repeated calls return without touching it.
        if (mAlreadyOpened) return true;
        
        // opens each file in the zip file into our temp dir
        ZipEntry ze = null;
        // Each non-directory entry is copied into its own temporary file before the next entry is
        // requested, because getNextEntry moves the shared stream past the current entry's data.
        while ((ze = mZipInputStream.getNextEntry()) != null) {
            if (ze.isDirectory()) continue;
            String[] entryPath = FileUtilities.getEntryPath(ze);
            File tempFile = writeEntryToTemporaryFile();
            storeFile(entryPath, tempFile);
        }
        
        mZipInputStream.close();
        
        mAlreadyOpened = true;

        return true;
    }
    
    
    
    /**
     * Stores a file in the map of files associated with this archive.
     *
     * @param pEntryPath Array depicting the directory structure of the File -
     *     filepath.split("/")
     * @param pFile The file to store in memory
     */
    private void storeFile( String[] pEntryPath, File pFile )
    {
        // An entry with no folder, such as "application.xml", is kept in the root map under its
        // full name; every other entry is kept in its top folder's map under its path within that
        // folder.
        if( pEntryPath.length == 1 )
        {
            mRootFileMapping.put( pEntryPath[0], pFile );
            return;
        }
        
        if( pEntryPath[0].equals(FORMS_FOLDER) )
        {
            // Form entries are keyed without their extension, so "forms/Order.xml" is stored as
            // "Order". Entries in other folders keep the extension, which is why role lookups
            // append ".xml" to the form name.
            pEntryPath[1] = pEntryPath[1].substring( 0, pEntryPath[1].lastIndexOf(".") );
        }

        // Folder maps are created lazily, so a folder that had no entries in the zip has no map at
        // all, and the getters below return null or an empty array.
        Map<String, File> folderContent = mFoldersFileMapping.get( pEntryPath[0] );
        if( folderContent == null )
        {
            folderContent = new HashMap<String,File>();
            mFoldersFileMapping.put( pEntryPath[0], folderContent );
        }
        
        String key = pEntryPath[1];
        for( int i = 2; i < pEntryPath.length; i++ )
        {
            key = key + FOLDER_SEPERATOR + pEntryPath[i];
        }
        folderContent.put( key, pFile );
    }
    
    
    
    /**
     * Closes the input stream used to access the archive.  Deletes all temporary files created
     * as a result of opening the archive.
     */
    public void close() {
        // delete all the temp files
        boolean bSuccess;
        // Failed deletions are logged and do not stop the loop, so the remaining temp files and
        // the managed input file are still removed.
        for (File f : mRootFileMapping.values()) {
            bSuccess = f.delete();
            if(!bSuccess && sLog.isWarnEnabled()) {
                sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, f.getAbsolutePath());
            }
        }
        for (Map<String, File> folder : mFoldersFileMapping.values()) {
            for (File f : folder.values()) {
                bSuccess = f.delete();
                if(!bSuccess && sLog.isWarnEnabled()) {
                    sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, f.getAbsolutePath());
                }
            }
        }
        if (mManagedInputFile != null) {
            bSuccess = mManagedInputFile.delete();
            if(!bSuccess && sLog.isWarnEnabled()) {
                sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, mManagedInputFile.getAbsolutePath());
            }
        }
        // After this, open returns early only if it is called again on a fresh stream; the file
        // maps themselves are not cleared here.
        mAlreadyOpened = false;
    }


    private File writeEntryToTemporaryFile() throws IOException {
        final int BUFFER = 2048;

        File tempFile = File.createTempFile( "nitro." + UUID.randomUUID().toString(), ".temp" );
        // This is only a fallback; close deletes these files explicitly once the archive is no
        // longer needed.
        tempFile.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(tempFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

        byte data[] = new byte[BUFFER];
        int n;
        // For a ZipInputStream a read of -1 marks the end of the current entry, not of the whole
        // archive, so this loop copies exactly one entry.
        while ((n=mZipInputStream.read(data, 0, BUFFER)) > -1) {
           bos.write(data, 0, n);
        }
        // closeEntry leaves the stream ready for the next getNextEntry call in open.
        mZipInputStream.closeEntry();
        bos.flush();
        bos.close();
        return tempFile;

    }

    /**
     * Gets the <code>Application</code> object for this archive.
     * @return The Application object
     */
    public Application getApplication() {
        return mApplication;
    }

    /**
     * Gets the dependencies for all of the forms in this archive.  Dependencies are mapped as a String
     * Key with an array of form names as the key value.  The key is the name of the exported form and
     * the value is an array of the names of the form that are dependencies of this exported form.  Each
     * form's dependencies should be installed prior to the form with this mapped as the key.
     *
     * @return A <code>Map</code> containing all of the form dependencies
     */
    public Map<String,String[]> getFormDependencies() {
        // Returns null rather than an empty map when no application.xml has been parsed into an
        // Application on this instance.
        if (mApplication == null) return null;

        List<Form> forms = mApplication.getForms();
        Set<String> boundServices;
        Map<String,String[]> dependencies = new HashMap<String,String[]>();
        String[] formDependencies;
        for (Form form : forms) {
            Service service = form.getBoundService();
            if (service != null) {
                boundServices = new HashSet<String>();
                addBoundServices(boundServices, service.getBoundServices());
                // Forms that have no bound service, or whose bound services reference nothing, get
                // no key in the result.
                int i = 0;
                int sz = boundServices.size();
                if (sz > 0) {
                    formDependencies = new String[sz];
                    for (String dependency : boundServices) {
                        // Quotes are stripped from the referenced name before lookup, so
                        // "'Orders'" resolves the service named "Orders". The dependency recorded
                        // is the name of the form that owns that service.
                        Service dependentService = mApplication.getServiceByName(dependency.replace("'",""));
                        formDependencies[i++] = dependentService.getForm().getName();
                    }
                    dependencies.put(form.getName(), formDependencies);
                }
            }
        }
        return dependencies;
    }
    
    /**
     * Flattens nested maps of bound services into one set, so a service referenced several times,
     * or at different depths, appears only once. Any value that is neither a String nor a Map
     * aborts with an exception naming its class.
     */
    private void addBoundServices(Set<String> pSet, Map<String,Object> pMap) {
        for (Object dependency : pMap.values()) {
            if (dependency instanceof String) {
                pSet.add((String)dependency);
            }
            else if (dependency instanceof Map) {
                addBoundServices(pSet, (Map)dependency);
            }
            else {
                throw new ServicesPlatformException(dependency.getClass().getName());
            }
        }
    }
    
    
    /**
     * Gets an array of the form names that are part of this 'leap' file. Each string is the name of
     * a form.
     *
     * @return Array containing each form name that is part of the leap file
     */
    public String[] getExportedFormNames()
    {
        Map<String,File> formNames = mFoldersFileMapping.get( FORMS_FOLDER );
        
        return (formNames != null) 
                ? formNames.keySet().toArray( new String[0] ) 
                : new String[0];
    }
    
    
    
    /**
     * Gets a string containing the xml for the form mapped to the name provided.
     *
     * @param pFormName The name of the form to be retrieved
     * @return String containing the xml for the form in the zip.  If there is no such form
     *     with the name provided this will return null.
     */
    public String getExportedFormAsString(String pFormName)
    {
        Map<String,File> formsFolder = mFoldersFileMapping.get(FORMS_FOLDER);
        File form = (formsFolder == null) ? null : formsFolder.get(pFormName);
        return (form != null) ? readFileAsString(form) : null;
    }
    
    
    
    /**
     * Gets a list of Strings representing each of the image files in the llp archive.
     * <p>
     * These image names will not contain their path in the llp.  e.g. images/blah.jpeg -> blah.jpeg
     *
     * @return Array containing the names of each of the image files within the archive.
     */
    public String[] getImages()
    {
        Map<String,File> imageNames = mFoldersFileMapping.get( IMAGES_FOLDER );
        return (imageNames != null) 
                ? imageNames.keySet().toArray( new String[0] ) 
                : new String[0];
    }
    
    
    
    /**
     * Gets the image file with the specified name from this archive.
     *
     * @param pImageName The name of the image file to be retrieved. 
     * @return File containing the raw bytes of the image.  Null if there is nor image with such name.
     */
    public File getImage(String pImageName)
    {
        Map<String,File> imagesFolder = mFoldersFileMapping.get( IMAGES_FOLDER );
        return (imagesFolder == null)? null: imagesFolder.get(pImageName);
    }


    public File getStyle(String pStyleName)
    {
        Map<String,File> stylesFolder = mFoldersFileMapping.get( STYLES_FOLDER );
        return (stylesFolder == null)? null: stylesFolder.get(pStyleName);
    }

    public File getFile(String pFileName, String folder) {
        Map<String,File> filesFolder = mFoldersFileMapping.get(folder);
        return filesFolder == null ? null : filesFolder.get(pFileName);
    }

    public File getFile(String pFileName) {
    	return getFile(pFileName, FILES_FOLDER);
    }

    public String[] getStyles() {
        Map<String,File> styleNames = mFoldersFileMapping.get( STYLES_FOLDER );
        return (styleNames != null) 
                ? styleNames.keySet().toArray( new String[0] ) 
                : new String[0];

    }

    public File getAttachment(String pAttachmentName) {
        Map<String,File> attachmentFolder = mFoldersFileMapping.get(ATTACHMENTS_FOLDER);
        return attachmentFolder == null ? null : attachmentFolder.get(pAttachmentName);
    }


    
    /**
     * Gets a byte array of the application.xml.
     *
     * @return Returns the byte array (non-parsed) of the application.xml inside the archive.
     *     If there is no application.xml in the archive null is returned.
     */
    public byte[] getApplicationXMLAsBytes() {
        File applicationXMLFile = mRootFileMapping.get(APPLICATION_XML_FILE);
        return (applicationXMLFile == null) ? null : readFileAsBytes(applicationXMLFile);
    }
    
    
    public String getApplicationXMLAsString() {
        File applicationXMLFile = mRootFileMapping.get(APPLICATION_XML_FILE);
        return (applicationXMLFile == null) ? null : readFileAsString(applicationXMLFile);
    }

    public ApplicationSource getApplicationDocument( ISourceParser pParser )
    {
        ApplicationSource appDocument = null;
        
        byte[] appXML = getApplicationXMLAsBytes();
        // With no application.xml in the archive, null is returned and the parser is never called.
        if (appXML == null) {
        	return appDocument;
        }
        ByteArrayInputStream tempStream = new ByteArrayInputStream(appXML);
        if (tempStream != null) {
            // application.xml is an Atom entry, and the application source is the single element
            // inside its content. That element's local name, namespace and "version" attribute
            // tell the parser which document type and version to read.
            Document<Entry> doc = AtomUtilities.getNewParser().parse( tempStream );
            Content contentElement = doc.getRoot().getContentElement();
            Element valueElement = contentElement.getValueElement();
            QName docName = valueElement.getQName();
            ApplicationSource appObj = pParser.parse(new AbderaElementStreamReader(valueElement), docName.getLocalPart(), docName.getNamespaceURI(), valueElement.getAttributeValue("version"), ApplicationSource.class, null);
            appDocument = appObj;
        }

        return appDocument;
    }
    

    /**
    * Modifies the Application.xml source document in the leap.
    * @param pAppDoc
    */
   public void setApplicationDocument(ApplicationSource pAppDoc) {
       // Only the extracted temp copy of application.xml can be rewritten, so the archive must
       // have been opened first.
       if (!mAlreadyOpened) {
           throw new IllegalStateException(Messages.ApplicationArchive_CLFNI0270E_ArchiveNotOpened.toString());
       }
       // Read off the Application.xml entry from the leap
       byte[] applicationXML = getApplicationXMLAsBytes();
       ByteArrayInputStream tempStream = new ByteArrayInputStream(applicationXML);
       if (tempStream != null) {
           // The existing Atom entry is reused and only its content is replaced, so the other
           // parts of the entry stay as they were.
           Document<Entry> doc = AtomUtilities.getNewParser().parse(tempStream);
           String appDocString = pAppDoc.toString();
           doc.getRoot().setContent(appDocString, Content.Type.XML);

           FileOutputStream fos = null;
           Writer writer = null;
           try
           {
               // This overwrites the extracted temp file in place. Later calls to
               // getApplicationXMLAsBytes or getApplicationXMLFile see the new content; the
               // original zip stream is not rewritten.
               fos = new FileOutputStream(getApplicationXMLFile());
               writer = new OutputStreamWriter(fos, "UTF-8");
               doc.writeTo(writer);
           }
           catch ( IOException ex)  {
               throw new ServicesPlatformException(ex);
           }
           finally
           {
               if ( null != writer )
               {
                   IOUtils.closeQuietly(writer);
               }
               if ( null != fos )
               {
                   IOUtils.closeQuietly(fos);
               }
           }
       }
   }

   public File getApplicationXMLFile() {
	   return mRootFileMapping.get(APPLICATION_XML_FILE);
   }

    private static byte[] readFileAsBytes(File pFile) {
        FileInputStream sfis = null;
        try {
            sfis = new FileInputStream(pFile);
            return (IOUtils.toByteArray(sfis));
        }
        catch (IOException ioe) {
            throw new ServicesPlatformException(ioe);
        }
        finally {
            try {
                if (sfis != null) {
                    sfis.close();
                }
            }
            catch (IOException e) {
                ; // ignore
            }
        }
    }
    
    private static String readFileAsString(File pFile) {
        FileInputStream sfis = null;
        try {
            sfis = new FileInputStream(pFile);
            return (IOUtils.toString(sfis, "UTF-8"));
        }
        catch (IOException ioe) {
            throw new ServicesPlatformException(ioe);
        }
        finally {
            try {
                if (sfis != null) {
                    sfis.close();
                }
            }
            catch (IOException e) {
                ; // ignore
            }
        }
    }

    /**
     * This method is to be used when the archive is opened in the "write" mode.  It will add the contents of
     * the xml element object specified within the application/leap in a given path.
     *
     * If the file to be added to this file is "application.xml", then this method will parse it into an
     * Application Object representation so that it can be used later. This <code>Application</code> object can
     * be retrieved by calling <code>getApplication()</code>.
     *
     * @param pFilename Path and name of file to be added to the archive
     * @throws IOException Thrown is there is a problem writing the contents of the element
     *     to the file.
     */
    public void addFile(String pFilename, Element pContent) throws IOException {
        // A null element writes no entry at all.
        if(pContent == null) return;

        //If the file is application.xml then we will want to parse it
        if( APPLICATION_XML_FILE.equals(pFilename) )
        {
            // For application.xml the element must be an Atom Entry. If its content is null, no
            // entry is written and no Application is parsed.
            String content = (( Entry )pContent).getContent();
            
            if( content == null )
            {
                return;
            }

            InputStream input = new ByteArrayInputStream(content.getBytes( "UTF-8" ) );
            // The Application is parsed before the entry is written so that later calls, such as
            // addAttachments, which reads its uid, can use it.
            mApplication = Application.read( input, APPLICATION_XML_FILE, 1, mServiceManager, RootModelImpl.sConfig, mSourceParser );
            if( mApplication != null )
            {
                mApplicationName = mApplication.getName();
            }
        }
        mZipOutputStream.putNextEntry( new ZipEntry(pFilename) );
        pContent.getDocument().writeTo( mZipOutputStream );
        mZipOutputStream.closeEntry();
    }
    
    
    
    /**
     * This method is to be used when the archive is opened in the "write" mode.  It will add the contents of
     * the byte array provided to a file with the given path and name.
     *
     * @param pFilename Path and name of file to be added to the archive
     * @param pRawContent Byte array to be written to the archive
     * @throws IOException Thrown is there is a problem writing the contents of the byte array
     *     to the file.
     */
    public void addFile( String pFilename, byte[] pRawContent ) throws IOException
    {
        mZipOutputStream.putNextEntry( new ZipEntry(pFilename) );
        mZipOutputStream.write( pRawContent );
        mZipOutputStream.closeEntry();
    }
    
    
    public void addFile( String pFilename, InputStream pStream ) throws IOException
    {
        // The caller keeps ownership of pStream; it is read to the end here but not closed.
        mZipOutputStream.putNextEntry( new ZipEntry(pFilename) );
        byte[] bytes = new byte[10000];

        int result;
        while ((result = pStream.read(bytes)) != -1)
        {
            mZipOutputStream.write(bytes, 0, result);
        }
        mZipOutputStream.closeEntry();
    }

    public void addFile( String pFilename, IStorageFile pFile ) throws IOException {
        // Directories get no entry of their own. Each child is added under the directory path, so
        // "files/css" holding "a.css" becomes "files/css/a.css", and this recurses for nested
        // directories.
        if (pFile.isDirectory()) {
            IStorageFile[] files = pFile.listStorageFiles();
            for (IStorageFile file : files) {
                String path = pFilename + FOLDER_SEPERATOR + file.getName();
                addFile(path, file);
            }
        }
        else {
            mZipOutputStream.putNextEntry( new ZipEntry(pFilename) );
            FileUtilities.write(StorageFileFactory.getInstance().createStorageFileInputStream(pFile), mZipOutputStream);
            mZipOutputStream.closeEntry();
        }
    }

    public void addApplicationFiles( IHttpHelper pHttpHelper, ApplicationFilesService pApplicationFilesService, String pAppUid, ApplicationFile[] pFiles ) throws IOException {
        for (ApplicationFile file : pFiles) {
            // Only local files are exported. Images are checked before styles, so a file flagged
            // as both goes to the images folder.
            if (file.isLocal()) {
                String folder;
                if (file.isImage()) {
                    folder = IMAGES_FOLDER;
                }
                else if (file.isStyle()) {
                    folder = STYLES_FOLDER;
                }
                else {
                    folder = FILES_FOLDER;
                }
                // The entry must be open before the files service streams into mZipOutputStream,
                // and it is closed only after that call returns.
                mZipOutputStream.putNextEntry( new ZipEntry(folder + FOLDER_SEPERATOR + file.getName()) );
                pApplicationFilesService.getApplicationFile(new OutputFileToStreamHandler(mZipOutputStream), pHttpHelper.getIUser(), pHttpHelper.getIUser().getOrg().getOrgId(),pAppUid, file.getUid(), true, null);
                mZipOutputStream.closeEntry();
            }
        }
    }

    public void addAttachments(IHttpHelper pHttpHelper, IAttachmentService pAttachmentService, String[] pIds) throws SQLException, IOException, FreedomException {
        for (String id : pIds) {
            // The entry is created before the lookup, so an id with no stored attachment still
            // yields an empty entry under "attachments/<id>". mApplication must already be set by
            // adding application.xml, since its uid is used for the lookup.
            mZipOutputStream.putNextEntry( new ZipEntry(ATTACHMENTS_FOLDER + FOLDER_SEPERATOR + id) );
            IAttachment attachment = pAttachmentService.getAttachmentById(pHttpHelper, mApplication.getUid(), id);
            if (attachment != null) {
                IOUtils.write(attachment.getContent(), mZipOutputStream);
            }
            mZipOutputStream.closeEntry();
        }

    }
    
    public String getZipPathForForm(String pFormName) {
    	return FORMS_FOLDER + FOLDER_SEPERATOR + pFormName + XML_EXTENSION;
    }
    
    public String getZipRolePathForForm(String pFormName) {
    	return ROLE_FOLDER + FOLDER_SEPERATOR + pFormName + XML_EXTENSION;
    }
    
    /**
     * This is a helper method to pass in a path, filename, and an xml element object.  This method
     * basically adds a form to the zip file.  It will create (or add to) the forms folder before
     * adding the file with name pFormName provided.
     *
     * To see how the content is written see addFile
     * @param pFormName Name of the form
     * @param pContent Xml Element of the form
     * @throws IOException Thrown is there is a problem writing the contents of the element
     *     to the file.
     */
    public void addForm( String pFormName, Element pContent ) throws IOException {
    	addFile(getZipPathForForm(pFormName), pContent);
    }

    public void addForm( String pFormName, InputStream pStream ) throws IOException {
    	addFile(getZipPathForForm(pFormName), pStream);
    }

    /**
     * Closes the output stream of the zip file.
     */
    public void finish()
    {
        // Any exception from completing the archive is discarded here; use the other overloads
        // when failures must be reported.
        try {
            finish(null, null);
        }
        catch (Exception e) {
            ; // do nothing
        }
    }

    /**
     * Prepares HTTP Response at the end of a write sequence to a archive.
     *
     * @param pHttpHelper The HTTP Response object to be prepared.
     * @throws IOException Thrown if there are any issues preparing the response object.
     */
    public void finish(IHttpHelper pHttpHelper) throws IOException
    {
        finish(pHttpHelper, null);
    }

    /**
     * Completes an archive and writes it to an output stream.
     *
     * @param pOutputStream The output stream to which the archive is to be written.
     * @throws IOException Thrown if there is an issue writing the archive to the output stream.
     */
    public void finish(OutputStream pOutputStream) throws IOException
    {
        finish(null, pOutputStream);
    }

    private void finish(IHttpHelper pHttpHelper, OutputStream pOutputStream) throws IOException
    {
        if( mZipOutputStream != null )
        {
            // The member is cleared before the stream is finished, so a second finish call does
            // not touch the closed stream.
            ZipOutputStream zipOutputStream = mZipOutputStream;
            mZipOutputStream = null; // since we clear the member var, it will guard against multiple finish calls
            zipOutputStream.finish();
            zipOutputStream.close();
        }

        if (mTempFile != null) {
            try {
                OutputStream out = null;
                // When both an HTTP helper and an output stream are given, the HTTP response takes
                // precedence. The download name comes from getApplicationName plus ".zip", not
                // from getArchiveFileName.
                if (pHttpHelper != null) {
                    String filename = getApplicationName() + ".zip";
                    pHttpHelper.setContentType("application/octet-stream");
                    pHttpHelper.setHeader("Content-Disposition", "attachment; filename=" + filename);

                    out = pHttpHelper.getOutputStream();
                }
                else if (pOutputStream != null) {
                    out = pOutputStream;
                }


                // With neither target given, the archive is only completed and then deleted.
                if (out != null) {
                    FileUtilities.write(new FileInputStream(mTempFile), out);
                }
            }
            finally {
                // This runs even if copying fails, so the temp archive is always removed and the
                // parsed application dropped. Later getters then fall back to the stored name and
                // uid.
                File tmpFile = mTempFile;
                mTempFile = null;
                mApplication = null;
                    boolean bSuccess = tmpFile.delete();
                if(!bSuccess && sLog.isWarnEnabled())
                    sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, tmpFile.getAbsolutePath());
            }
        }

    }
    
    
    public String getExportApplicationName() {
        if( mApplication != null )
        {
          String label = mApplication.getLabel();
          // Removes characters that are unsafe in file names: backslash, slash, ?, *, whitespace,
          // colon, double quote, pipe, angle brackets, dots and semicolons. For example, "My App:
          // v1.2" becomes "MyAppv12".
          return label.replaceAll("\\\\|/|\\?|\\*|\\s|:|\"|\\||<|>|\\.|;", "");
        }
        
        // The same placeholder is returned by getApplicationName when neither a parsed application
        // nor a set name exists.
        return (mApplicationName != null)? mApplicationName: "Uknown";
    }

    /**
     * Gets the name of the application. getExportApplicationName returns the name
     * used for the archive file instead.
     *
     * @return The name of the application
     */
    public String getApplicationName() {
    	if( mApplication != null )
    	{
    		return mApplication.getName();
    	}
    	return (mApplicationName != null)? mApplicationName: "Uknown";
    }
    
    
    
    public void setApplicationName( String pName )
    {
        mApplicationName = pName;
    }
    
    public String getApplicationUid()
    {
        // A parsed application's uid takes precedence over any uid set through setApplicationUid.
        if ( mApplication != null ) {
            return mApplication.getUid();
        }
        
        return mApplicationUid;
    }
    
    public void setApplicationUid(String pUid)
    {
        mApplicationUid = pUid;
    }
    
    public String getArchiveFileName() {

        String label = getExportApplicationName();
        
        // add correct extension
        if (mArchiveType == ARCHIVE_TYPE_SOURCE)
        {
            // For example, a label "Orders" gives "Orders.leap" for a source archive, or
            // "Orders.nitro_c" for a compiled one.
            return label + "." + getSourceExtension();
        }
        else if (mArchiveType == ARCHIVE_TYPE_COMPILED)
        {
            return label + COMPILED_EXTENSION;
        }
        // else do nothing, should not happen
        
        return getApplicationName();
    }

    /**
     * Sets the File instance from which the ApplicationArchive has been initialized.
     * This file is deleted when the ApplicationArchive is closed.
     * @param pManagedInputFile reference of the File from which the archive was initialized.
     */
    public void setManagedInputFile(File pManagedInputFile) {
        mManagedInputFile = pManagedInputFile;
    }
    
    public void addRoleData(String pFormName, byte[] pBytes) throws IOException {
        addFile(ROLE_FOLDER + FOLDER_SEPERATOR + pFormName + XML_EXTENSION, pBytes);
    }
    
    public InputStream getRoleData(String pFormName) {
        // Role entries keep their ".xml" extension as the map key, unlike forms, so it is appended
        // to the form name here.
        File file = getFile(pFormName + XML_EXTENSION, ROLE_FOLDER);
    	if (file == null) return null;
    	try {
            return new FileInputStream(file);
    	}
    	catch (FileNotFoundException ex) {
    		return null;
    	}
    }

    public ZipOutputStream getZipOutputStream() {   	
    	// This is null once finish has run.
    	return mZipOutputStream;
    }
}
