/*
 * Packages the pieces of one application into an ApplicationArchive: the application source plus
 * the files it declares, the generated Groovy files, the published non-Groovy files, and, per
 * selected form, an Atom feed of submitted records, the record role assignments and the referenced
 * attachments. The collaborators (parser, publisher, repository and Nitro configs, attachment
 * service) arrive through setters, and each export method dereferences some of them, so the
 * setters must run first. Apart from the source export, each method takes the parsed Application
 * back from the archive, and ExportConfig decides which forms' data is written. The submitted-data
 * export writes straight into the archive's zip stream, opening and closing one entry at a time.
 */
package com.ibm.freedom.service.application.archive.exports;

import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.files.local.LocalApplicationFilesService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.storage.StorageFileFilter;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.util.atom.AtomUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.type.TypeAggregation;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.publisher.ApplicationPublisherConfig;
import com.ibm.freedom.servlet.ApplicationHandlerLocatorHelper;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.RoleSelectContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;

/**
 * Service responsible for exporting the source artifacts of an Application
 */
public class ExportService
    extends BasicService
{

    // CONSTANTS

    public static final String EXPORT_GROOVY_BASE = "generated/groovy";
    /**
     * Archive-side directory prefix meant to be passed as basePath to the non-Groovy export, just
     * as EXPORT_GROOVY_BASE is for the Groovy export; the methods themselves only use the basePath
     * they are given.
     */
    public static final String EXPORT_NON_GROOVY_BASE = "generated/application";
    /**
     * Joins basePath and a file name into an archive path, e.g. generated/groovy + / + Foo.groovy
     * gives generated/groovy/Foo.groovy.
     */
    private static final String PATH_SEPARATOR = "/";


   //  DATA MEMBERS - PRIVATE
    // Nitro Application Files Service used to add application files to the archive
    private ApplicationFilesService mApplicationFilesService;
    
    /**
     * Supplies the attachment info map for an organization and application, and is handed to the
     * archive to copy the attachment content.
     */
    private IAttachmentService mAttachmentService;

    // Parser used to re-write the application source to the latest schema
    private ISourceParser mParser;

    /**
     * Supplies the Groovy destination directory and the application base path that the two file
     * exports build their source folders from.
     */
    private ApplicationPublisherConfig mPublisherConfig;

    /**
     * Supplies the repository root under which the application's published folder is resolved.
     */
    private FreedomConfig mFreedomConfig;

    /**
     * Passed to the handler when writing each form's Atom feed; setNitroConfig also builds the
     * application files service from it.
     */
    private NitroConfig mNitroConfig;

    /**
     * exportApplicationSource calls validateLatest, parse and serialize on this parser, so it has
     * to be set before any source export.
     */
    public void setParser(ISourceParser pParser)
    {
       mParser = pParser;
    }

    // METHODS - PUBLIC

    /**
     * Adds the application source (re-written to the latest schema if necessary)
     * and the application files it defines to the application archive.
     */
    public void exportApplicationSource(IHttpHelper pHttpHelper, IApplication<?> pApp, ApplicationArchive pApplicationArchive)
        throws FreedomException, IOException
    {
        // Builds an Atom entry from pApp whose content holds the application source XML; the third
        // argument is not read by getApplicationMetadata.
        Entry applicationMetadata = getApplicationMetadata(pHttpHelper, pApp, false);
        if(applicationMetadata == null)
        {
            // A missing entry aborts the export before anything is added to the archive.
            throw new ServicesPlatformException(Messages.ExportService_CLFNI0019E_UnableToReadApplication);
        }

        // Get application source content
        String content = applicationMetadata.getContent();

        // Re-write the app source to the latest schema if necessary
        BufferedReader br = new BufferedReader(new StringReader(content), 2050);
        // The parse and re-serialize step runs only when the parser reports that the source is not
        // on the latest schema; otherwise the content is kept exactly as it is.
        if(!mParser.validateLatest(br, ApplicationSource.class))
        {
            StringWriter sw = new StringWriter();
            ApplicationSource source = mParser.parse(br, ApplicationSource.class, null);
            mParser.serialize(source, sw);

            // The upgraded XML replaces the entry content before the entry is added, so
            // application.xml in the archive always holds the rewritten source.
            applicationMetadata.setContent(sw.toString(), Content.Type.XML);
        }

        // Add the retrieved application source to the application archive
        pApplicationArchive.addFile("application.xml", applicationMetadata);

        // Add the application files defined in the application source
        Application application = pApplicationArchive.getApplication();
        // With no Application available from the archive, only application.xml is exported and no
        // declared files are copied.
        if(application != null) {

            List<ApplicationFile> files = application.getFiles();
            // The declared files are fetched through the local files service, keyed by the
            // application UID.
            pApplicationArchive.addApplicationFiles(pHttpHelper, mApplicationFilesService, pApp.getUid(), files.toArray(new ApplicationFile[0]));

        }

    } // end exportApplicationSource

    /**
     * Copies each entry of this application's generated Groovy directory into the archive under
     * basePath; nothing is added when the archive has no application or the listing is null.
     */
    public void exportApplicationGroovy(IHttpHelper pHttpHelper, ApplicationArchive pApplicationArchive, String basePath)
        throws IOException
    {
        // Add the generated Groovy files
        Application application = pApplicationArchive.getApplication();
        if (application != null) {
            String orgId = pApplicationArchive.getApplication().getOrganizationId();
            // The folder is the Groovy destination dir plus generated/p, then the org id with '-'
            // turned into '_', then the app name; org a-b and app Leave give generated/pa_b/Leave.
            IStorageFile groovyDir = StorageFileFactory.getInstance().createStorageFile(mPublisherConfig.getGroovyDestDir(), "generated/p" + orgId.replace('-','_') + "/" + pApplicationArchive.getApplicationName());

            IStorageFile [] groovyFiles = groovyDir.listStorageFiles();
            if (groovyFiles != null) {
                for(IStorageFile file: groovyFiles) {
                    // With basePath generated/groovy, an entry named Foo.groovy is stored as
                    // generated/groovy/Foo.groovy.
                    String fileName = basePath + PATH_SEPARATOR + file.getName();
                    pApplicationArchive.addFile(fileName, file);
                }
            }
        }
    }

    /**
     * Copies the published HTML pages and the widget and data directories of this application from
     * the repository into the archive under basePath.
     */
    public void exportApplicationNonGroovy(IHttpHelper pHttpHelper, ApplicationArchive pApplicationArchive, String basePath)
        throws IOException
    {
        // Add Non-Groovy source files in the application directory.  This includes:
        // o Published Forms
        // o Widgets
        // o Data
        Application application = pApplicationArchive.getApplication();
        if (application != null) {
            String orgId = pApplicationArchive.getApplication().getOrganizationId();
            // The base and "p" are joined with no separator, so the configured base must end with
            // one; base apps/, org x-1 and app Sales give apps/px_1/Sales.
            String appFolderPath = mPublisherConfig.getApplicationBase() + "p" + orgId.replace('-','_') + "/" + pApplicationArchive.getApplicationName();
            IStorageFile appFolder = StorageFileFactory.getInstance().createStorageFile(mFreedomConfig.getRepositoryRoot(), appFolderPath);

            // The filter keeps only three kinds of entry, so any other file or directory in the
            // application folder stays out of the archive.
            IStorageFile [] appFiles = appFolder.listStorageFiles(new StorageFileFilter() {
                public boolean accept(IStorageFile pFile)
                {
                    String fileName = pFile.getName();
                  
                    // Matches any entry whose name ends in .html, whether it is a file or a
                    // directory.
                    if (fileName.endsWith(".html")) {
                        return true;
                    }
                    // A plain file named widget or data fails these checks; only directories with
                    // exactly these names pass.
                    if (pFile.isDirectory() && fileName.equals("widget")) {
                        return true;
                    }
                    if (pFile.isDirectory() && fileName.equals("data")) {
                        return true;
                    }
                    return false;
                }
            });
            if (appFiles != null) {
                for (IStorageFile file: appFiles) {
                    // Each kept entry goes in under basePath with its own name, e.g.
                    // basePath/widget.
                    String fileName = basePath + PATH_SEPARATOR + file.getName();
                    pApplicationArchive.addFile(fileName, file);
                }
            }
        }
  
    }

    /**
     * Writes the submitted data for the forms chosen by pExportConfig, then the attachments named
     * by the attachment service. Unlike the other exports it does not check the application for
     * null, so an archive without a parsed application fails here.
     */
    public void exportApplicationSubmittedData(IHttpHelper pHttpHelper, ApplicationArchive pApplicationArchive, ExportConfig pExportConfig)
        throws FreedomException, IOException 
    {

        // Prepare some values which we'll be needing
        Application application = pApplicationArchive.getApplication();
        String appName = pApplicationArchive.getApplicationName();
        String appUid = pApplicationArchive.getApplicationUid();
        // String.valueOf turns a null organization id into the text "null" instead of failing.
        String orgId = String.valueOf(application.getOrganizationId());

        // Figure out which forms in the application we need to output data from
        List<Service> forms = getFormsForExport(application, pExportConfig);

        // Stays null when no form is selected or the lookup fails, and then nothing at all is
        // written, not even attachments.
        IApplicationHandler handler_ = null;

        // Only locate the application handler if there are forms to export
        if(! forms.isEmpty()) {
            try
            {
                // Any exception from the lookup is logged at error level without its cause and
                // swallowed, so a failed lookup silently skips the data export.
                handler_ = ApplicationHandlerLocatorHelper.handlerFor(orgId, appName, pHttpHelper);
            }
            catch (Exception ex) {
                if (sLog.isErrorEnabled()) {
                    sLog.error(Messages.ExportService_CLFNI0109I_CouldNotLocateTheWorkflowController);
                }
            }
        }

        if(handler_ != null) {
            try
            {
                // Its keys are later passed to addAttachments, and the whole map goes into each
                // feed output.
                Map<String, String> info = mAttachmentService.getAttachmentsInfo(orgId,appUid);
    
                Set<Long> inUseAttachments     = new HashSet<Long>();
                // An empty set is stored as the thread-local attachmentInUseSet until the request
                // completes; this method never reads it back.
                ThreadLocalStorage.setThreadLocal(
                                                 "attachmentInUseSet",
                                                 inUseAttachments, null,
                                                 new Integer[] { ThreadLocalStorage.ON_REQUEST_COMPLETE });

                for (Service form : forms)
                {
                    // execute an atom:feed request using the forms list from our input parameter
    
                    //  - Generate the form data within the archive (zipped)

                    String formName = form.getName();
                    // Forms the handler does not know are logged at debug level and left out, so
                    // their data and role entries are absent from the archive.
                    if(! handler_.formExists(formName)) {
                        sLog.debug("Deployed form " + formName + " doesn't exist. Skipping it during export.");
                        continue;
                    }

                    // For org 7, app Sales and form Orders this gives /resources/7/Sales/Orders,
                    // used as the feed's request and id URI.
                    URI uri = new URI("/resources/" + orgId + "/" + appName + "/" + formName);

                    // Export the data for each of the specified forms
                    IAccessContext ac =
                        new AccessContextBase(orgId,
                                              appName,
                                              formName,
                                              null,
                                              pHttpHelper.getIUser(),
                                              null);
                    // Uses LIST intent and the current user, set on the helper so that code
                    // reached through the handler can find the context.
                    ac.setIntent(IPermission.LIST);
                    ac.setApplicationHandler(handler_);

                    // Make the access context available through the HttpHelper
                    pHttpHelper.setAttribute(IAccessContext.class.getName(), ac);

                    // The stream is shared with the archive, so each putNextEntry below must be
                    // matched by closeEntry before the next entry opens.
                    ZipOutputStream zipOut = pApplicationArchive.getZipOutputStream();
                    zipOut.putNextEntry(new ZipEntry(pApplicationArchive.getZipPathForForm(formName)));
                    // Streams every record of the form as an Atom feed straight into the open zip
                    // entry, with the attachment info map and the Nitro config.
                    handler_.outputAllAsATOMFeed(formName,
                            uri.toString(), uri,
                            new URI(pHttpHelper.getBaseURL()),
                            new URI(pHttpHelper.getBaseURL()),
                            null, null, "AND", false,
                            "application/atom+xml", zipOut, info, mNitroConfig);
                    zipOut.closeEntry();

                    //  - Generate the role entries per form within the archive (zipped)
                    zipOut.putNextEntry(new ZipEntry(pApplicationArchive.getZipRolePathForForm(formName)));
                    // The role writer targets the same zip stream; start must come before the two
                    // queries and finished after them, so user roles and then group roles land in
                    // one entry.
                    RoleSelectContext sc = new RoleSelectContext(zipOut);
                    sc.start();
                    // Role rows are looked up by application UID and by the UID of the form's
                    // bound service, not by form name.
                    RootModelImpl.sDataStoreFactory.getRecordUserRoleData().getRecordUserRoles(pApplicationArchive.getApplicationUid(), form.getUid(), sc);
                    RootModelImpl.sDataStoreFactory.getRecordGroupRoleData().getRecordGroupRoles(pApplicationArchive.getApplicationUid(), form.getUid(), sc);
                    sc.finished();
                    zipOut.closeEntry();
                }

                // Add the attachments
                pApplicationArchive.addAttachments(pHttpHelper, mAttachmentService, info.keySet().toArray(new String[0]));
            }
            catch (SQLException ex) {
                // SQL and URI syntax errors are wrapped; IOException from the zip stream
                // propagates as declared.
                throw new ServicesPlatformException(ex);
            }
            catch (URISyntaxException ex) {
                throw new ServicesPlatformException(ex);
            }
        }
    }

    // METHODS - PRIVATE

    private Entry getApplicationMetadata(IHttpHelper pHttpHelper, IApplication<?> pApp, boolean pDeployed)
    {
        // The deployed flag is currently not used
        return AtomUtil.constructEntryFromApplication(pApp);
    }

    /**
     * Returns the bound services of the forms to export, in the application's form order; forms
     * without a bound service are dropped. When isAllForms is false, getForms must be non-null.
     * With names B,A and forms A,B,C, it returns A then B and stops before C.
     */
    private List<Service> getFormsForExport(Application pApplication, ExportConfig pExportConfig)
    {
        List<Service> formsForExport = new ArrayList<Service>();

        List<Form> allForms = pApplication.getForms();

        if (! pExportConfig.isAllForms()) {

            // The set collapses duplicate names in the config; names that match no form are
            // ignored.
            Set<String> formNames = new HashSet<String>();
            for(String formName: pExportConfig.getForms()) {
                formNames.add(formName);
            }

            for(Form form: allForms) {

                // EARLY EXIT:  If we have checked all our form names, stop searching
                if( formNames.isEmpty()) {
                    // Every requested name has been found, so the remaining forms need not be
                    // scanned.
                    return formsForExport;
                } // end if early exit

                // remove succeeds only on the first match, so a second form with the same name is
                // not exported.
                if (formNames.remove(form.getName()))
                {
                    Service service = form.getBoundService();
                    if( service != null) {
                        formsForExport.add(service);
                    } // end if service
                } // end if we needed to process the form

            } // end for each form

        } // end if we have found our list of export forms
        else {

            for(Form form: allForms) {

                Service service = form.getBoundService();
                if( service != null) {
                    formsForExport.add(service);
                } // end if service

            }

        } // end if we need to export all forms

        return formsForExport;
        
    } // end getFormsForExport

    /**
     * Appends pRoot/name for each attachment field in the type, recursing into aggregations.
     * Nested fields keep the same root, so field photo inside aggregation addr under root data
     * gives data/photo.
     */
    private void getAttachmentFields(List<String> pList, Type pType, String pRoot) {

        List<TypeField> fields = pType.getFields();
        for(TypeField field: fields) {
            getAttachmentFields(pList, field, pRoot);
        } // end for each field

    } // end getAttachmentFields

    private void getAttachmentFields(List<String> pList, TypeField pField, String pRoot) {

        if(pField.isAttachment()) {
            pList.add(pRoot + "/" + pField.getName());
        } // end if field is an attachment

        // The cast relies on every aggregation field being a TypeAggregation.
        if(pField.isAggregation()) {
            // Recursively traverse the fields in the aggregation
            getAttachmentFields(pList, ((TypeAggregation) pField).getBoundType(), pRoot);
        }

    } // end getAttachmentFields

    public void setApplicationPublisherConfig(ApplicationPublisherConfig pConfig)
    {
        mPublisherConfig = pConfig;    
    }

    public void setFreedomConfig(FreedomConfig pConfig)
    {
        mFreedomConfig = pConfig;    
    }

    // DATA MEMBERS - PRIVATE

    private static Log sLog = LogFactory.getLog(ExportService.class);

    // METHODS - PUBLIC - INHERITED

    @Override
    public Log getLog()
    {
        // The logger is static, so every instance logs through the same ExportService log.
        return sLog;
    }

    /**
     * This also builds a new LocalApplicationFilesService from the given config, replacing any
     * earlier one; it is the only place the files service used by exportApplicationSource is set.
     */
    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        mNitroConfig = pNitroConfig;
        mApplicationFilesService = new LocalApplicationFilesService(mNitroConfig);
    } // end setNitroConfig

    public void setAttachmentService(IAttachmentService pAttachmentService)   {
        mAttachmentService = pAttachmentService;
    } // end setAttachmentService

} // end class
