/*
 * Generates a Dojo-based client application and then post-processes its output. executeGenerators
 * stores its arguments in shared fields, checks them, loads the rules and the parsed application,
 * and runs generation. Outside preview mode it also prepares the Groovy target directory and can
 * commit it. After generation, the per-form, per-appPage and application JavaScript files are
 * rolled up into single files, and chosen static files are gzipped next to the originals. The
 * form-field widget map is one mutable instance per object: it is filled at construction, extended
 * from the generic widget catalog, and handed to form and appPage templates by reference.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.builder.service.generator.GenerateWhen;
import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.generic.widget.IGenericWidget;
import com.ibm.form.nitro.generic.widget.IGenericWidgetCatalog;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IFormulaService;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.storage.StorageFileFilter;
import com.ibm.form.nitro.source.application.AppPageType;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.AppPage;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Subclasses supply the generator run itself; this class adds Dojo widget mappings, roll-up files
 * and gzip copies on top of the base application generator.
 */
public abstract class DojoBasedApplications extends BaseApplicationGenerator {
    /**
     * The REQUIRED file name of the generator rules file.
     */
    public static final String DOJO_BASE_RULE_FILE = "dojoApplicationRules.xml"; //$NON-NLS-1$
    public static final String GROOVY_AUTOGEN_PACKAGE = "generated"; //$NON-NLS-1$
    /**
     * Evaluates to "generated/", the package name with a trailing separator.
     */
    public static final String GROOVY_DIR_NAME = GROOVY_AUTOGEN_PACKAGE + "/"; //$NON-NLS-1$
    /**
     * Must be followed by a directory path; parseCommandLineArguments reads the next argument as
     * that path.
     */
    public static final String CMD_LINE_OPT_GROOVY_DEST = "--groovy-target-dir"; //$NON-NLS-1$
    /**
     * Set either by executeGenerators or by parseCommandLineArguments. It must be non-null in
     * "full" publish mode, or validation fails.
     */
    protected IStorageFile mGroovyDestinationDirectory = null;
    public String mContextRoot = null;
    public static final String CMD_LINE_OPT_PRINT_PARSED_APPL = "--printParsedAppl"; //$NON-NLS-1$
    /**
     * Only has an effect when debug logging is also enabled; see printParsedApplication.
     */
    private boolean mPrintParsedAppl = false; // This gets turned on if the
                                              // command line option exists.
    private boolean mSecureJS = true;
    /**
     * Stays null until setFormulaService is called; the bindings pass on whatever value it holds
     * when they are built.
     */
    private IFormulaService mFormulaService;

    /**
     * Maps a form field kind to the client widget class that renders it. Built-in entries are
     * added in the constructor, and setGenericWidgetCatalog adds more. The same instance is passed
     * to templates and returned by the getter, so later changes are visible everywhere.
     */
    protected HashMap<String, String> mFormFieldWidgetMap = new HashMap<String, String>();
    /**
     * Static, so it is shared by all generator instances. It maps a type field kind to the client
     * attribute class used by type templates.
     */
    private static HashMap<String, String> sTypeFieldBusObjMap = new HashMap<String, String>();
    private static Log sLog;

    static {
        // Filled once when the class loads; the logger is also created here.
        sTypeFieldBusObjMap.put("address", "freedom.client.AddressAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("aggregation", "freedom.client.Aggregation"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("attachment", "freedom.client.AttachmentAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("boolean", "freedom.client.BooleanAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("currency", "freedom.client.CurrencyAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("date", "freedom.client.DateAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("number", "freedom.client.NumberAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("name", "freedom.client.NameAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("string", "freedom.client.SimpleAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("time", "freedom.client.TimeAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sTypeFieldBusObjMap.put("timestamp", "freedom.client.TimestampAttribute"); //$NON-NLS-1$ //$NON-NLS-2$
        sLog = LogFactory.getLog(DojoBasedApplications.class);
    }

    /**
     * The widget map is built during construction, so it is complete before any binding method can
     * hand it to a template.
     */
    public DojoBasedApplications(Collection<TemplateVariables> pTemplateVariables,
            IServiceManager pServiceManager,
            IEndpointService pEndpointService,
            IGeneratorManager pGeneratorManager,
            NitroConfig pNitroConfig
    ) {
        super(pTemplateVariables, pServiceManager, pEndpointService, pGeneratorManager, pNitroConfig);

        // Subclasses can override initFormFieldWidgetMap to add entries, or to replace entries by
        // putting the same key again.
        initFormFieldWidgetMap( mFormFieldWidgetMap );
    }
    
    /**
     * Each put replaces any earlier value for the same key, so a later entry for a kind wins.
     */
    protected void initFormFieldWidgetMap( HashMap<String, String> pFormFieldWidgetMap ) {
    	
        // MAP the Field Types to the Dojo Based Fields:
        pFormFieldWidgetMap.put("address", "freedom.widget.solution.form.FreedomAddress"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("attachment", "freedom.widget.solution.form.FreedomAttachment"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("checkbox", "freedom.widget.solution.form.FreedomCheckbox"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("optionButton", "freedom.widget.solution.form.FreedomOptionButton"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("calculated", "freedom.widget.solution.form.FreedomCodeArea"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("currency", "freedom.widget.solution.form.FreedomCurrency"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("date", "freedom.widget.solution.form.FreedomDate"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("dropdown", "freedom.widget.solution.form.FreedomComboBox"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("emailAddress", "freedom.widget.solution.form.FreedomEmailAddress"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("htmlArea", "freedom.widget.solution.form.FreedomHtmlArea"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("image", "freedom.widget.solution.form.FreedomImage");  //$NON-NLS-1$//$NON-NLS-2$
        pFormFieldWidgetMap.put("media", "freedom.widget.solution.form.FreedomMedia"); //$NON-NLS-1$//$NON-NLS-2$
        pFormFieldWidgetMap.put("number", "freedom.widget.solution.form.FreedomNumber"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("navigator", "freedom.widget.solution.form.FreedomPageNavigator"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("password", "freedom.widget.solution.form.FreedomPassword"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("processingInstruction", "freedom.widget.solution.form.FreedomRichText"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("section", "freedom.widget.solution.form.FreedomSection"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("selectMany", "freedom.widget.solution.form.FreedomCheckboxGroup"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("selectOne", "freedom.widget.solution.form.FreedomRadioGroup"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("survey", "freedom.widget.solution.form.FreedomSurvey"); //$NON-NLS-1$ //$NON-NLS-2$ 
        pFormFieldWidgetMap.put("tabFolder","freedom.widget.solution.form.FreedomTabFolder"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("table", "freedom.widget.solution.form.AggregationListContainer"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("textArea", "freedom.widget.solution.form.FreedomTextArea"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("textField", "freedom.widget.solution.form.FreedomText"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("time", "freedom.widget.solution.form.FreedomTime"); //$NON-NLS-1$ //$NON-NLS-2$
        pFormFieldWidgetMap.put("timestamp", "freedom.widget.solution.form.FreedomTimestamp"); //$NON-NLS-1$ //$NON-NLS-2$ 
        pFormFieldWidgetMap.put("webLink", "freedom.widget.solution.form.FreedomWebLink"); //$NON-NLS-1$ //$NON-NLS-2$ 
        pFormFieldWidgetMap.put("staticWebLink", "freedom.widget.solution.form.FreedomStaticWebLink"); //$NON-NLS-1$ //$NON-NLS-2$ 
        pFormFieldWidgetMap.put("button", "freedom.widget.solution.form.FreedomButton"); //$NON-NLS-1$ //$NON-NLS-2$ 
        // Kinds that have no entry here can still be supplied later by the generic widget catalog.
        pFormFieldWidgetMap.put("custom", "freedom.widget.solution.form.custom.CustomSolutionWidget"); //$NON-NLS-1$ //$NON-NLS-2$ 
         
    }

    /**
     * Hands the live map and the formula service to form templates; the map is passed by
     * reference, not copied.
     */
    @Override
    protected void addFormBindings(Map<String, Object> pBindings)
    {
        pBindings.put("formFieldWidgetMap",  mFormFieldWidgetMap ); //$NON-NLS-1$
        pBindings.put("formulaService", mFormulaService);
    }

    /**
     * AppPage templates get the same two bindings as forms, under the same names.
     */
    @Override
    protected void addAppPageBindings(Map<String, Object> pBindings) {
        pBindings.put("formFieldWidgetMap", mFormFieldWidgetMap); //$NON-NLS-1$
        pBindings.put("formulaService", mFormulaService);
    }

    public void setContextRoot(String pContextRoot)
    {
        mContextRoot = pContextRoot;
    }

    /**
     * Type templates get only the static type-field map, never the widget map.
     */
    @Override
    protected void addTypeBindings(Map<String, Object> pBindings) {
        pBindings.put("typeFieldBusObjMap",  sTypeFieldBusObjMap ); //$NON-NLS-1$
    }

    @Override
    protected boolean extraApplicationLevelWork(Application pApplication, ApplicationSource pAppNewModel,	Map<String, Object> pBindings)
    {
    	// Because of the && short-circuit, compression runs only if every roll-up succeeded.
    	boolean ok = coalesceApplicationFiles(pApplication, pAppNewModel);
    	ok = ok && compressStaticFiles(pApplication);
    	return ok;
    }

    /**
     * Dojo output needs no extra per-form step; returning true lets the base generator go on.
     */
    @Override
	protected boolean extraFormLevelWork(Application pApplication, Form pForm,
    		ApplicationSource pAppNewModel, FormType pFormNewModel,	Map<String, Object> pBindings)
	{
        return true;
    }

	/**
	 * Rolls up all the individual dojo files that define 
	 * forms, appPages and apps into single files.
	 * @param pApplication the application
	 * @param pAppNewModel the new application model
	 * @return result status
	 */
    private boolean coalesceApplicationFiles(Application pApplication, ApplicationSource pAppNewModel)
	{
        // Once ok becomes false, the && short-circuit skips every later roll-up build, although
        // the loops still run to the end.
        boolean ok = true;

		List<Form> formList = pApplication.getForms();
		// Forms are paired by index. This assumes the new model lists its forms in the same order
		// as the parsed application and has at least as many; a shorter list throws
		// IndexOutOfBoundsException.
		List<FormType> formNewList = pAppNewModel.getUi().getForm();
		for( int counter = 0; counter < formList.size(); counter++ )
		{
			Form form = formList.get(counter);
			FormType newForm = formNewList.get(counter);
			ok = ok && buildFormRollUp(form, pAppNewModel, newForm);
		}
		
        //For each appPage, create a combined application page dojo/javascript file.
        List<AppPage> appPageList = pApplication.getAppPages();
        // AppPages use the same index pairing between the parsed list and the new model list.
        List<AppPageType> appPageNewModelList = pAppNewModel.getUi().getAppPage();
        for( int counter = 0; counter < appPageList.size(); counter++ )
        {
            AppPage appPage = appPageList.get(counter);
            AppPageType appPageNewModel = appPageNewModelList.get(counter);
			ok = ok && buildAppPageRollUp(appPage, pAppNewModel, appPageNewModel);
        }

		// The application roll-up is built last, and only if every form and appPage roll-up
		// succeeded.
		ok = ok && buildApplicationRollUp(pApplication, pAppNewModel);
		
		return ok;
	}

	/**
	 * Writes the form roll-up as "<form name>.js" in the application directory; for example, a
	 * form named Order gives Order.js. The file is reported to the generator manager as a PerForm
	 * file only when the helper reports success.
	 */
	private boolean buildFormRollUp(Form pForm, ApplicationSource pAppNewModel, FormType pFormNewModel)
	{
		String fileName = MessageFormat.format("{0}.js", pForm.getName()); //$NON-NLS-1$
		boolean result = GeneratorHelper.buildFormRollUp(mApplicationDirectory, fileName, pForm, pAppNewModel, pFormNewModel);
		if (result)
		{
			mGeneratorManager.fileCreated(
					GenerateWhen.PerForm,
					StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName),
					pAppNewModel,
					pFormNewModel,
					null);
		}

		return result;
	}
	
	/**
	 * Works like buildFormRollUp, but the appPage model is passed as the item. It is also reported
	 * as a PerForm file.
	 */
	private boolean buildAppPageRollUp(AppPage pAppPage, ApplicationSource pAppNewModel, AppPageType pAppPageNewModel)
	{
		String fileName = MessageFormat.format("{0}.js", pAppPage.getName()); //$NON-NLS-1$
		boolean result = GeneratorHelper.buildAppPageRollUp(mApplicationDirectory, fileName, pAppPage, pAppNewModel, pAppPageNewModel);
		if (result)
		{
			mGeneratorManager.fileCreated(
					GenerateWhen.PerForm,
					StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName),
					pAppNewModel, // The new ApplicationSource model.
					pAppPageNewModel,	
					null);
		}
		
		return result;
	}

	/**
	 * The application model is passed in both model positions of fileCreated because the roll-up
	 * belongs to the application as a whole. The file is registered under PerApplication.
	 */
	private boolean buildApplicationRollUp(Application pApplication, ApplicationSource pAppNewModel)
	{
		String fileName = MessageFormat.format("{0}.js", pApplication.getName()); //$NON-NLS-1$
		boolean result = GeneratorHelper.buildApplicationRollUp(mApplicationDirectory, fileName, pApplication, pAppNewModel);
		if (result)
		{
			mGeneratorManager.fileCreated(
					GenerateWhen.PerApplication,
					StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName),
					pAppNewModel,
					pAppNewModel,	
					null);
		}
		
		return result;
	}
	
	/**
	 * Attachments are compressed first; generated files are compressed only if that step returned
	 * true.
	 */
	private boolean compressStaticFiles(Application pApplication) {
		boolean ok = true;
		
		ok = ok && compressAttachments(pApplication);
		ok = ok && compressGeneratedFiles(pApplication);
		
		return ok;
	}

	/**
	 * Each local file's path is the application directory, then that file's folder from the
	 * application, then its name. Non-local files are skipped. An IOException is rethrown as the
	 * unchecked ServicesPlatformException, so the method either returns true or throws.
	 */
	private boolean compressAttachments(Application pApplication) {
		
		try {
			
			// Only compress the local application attachments.
			List<ApplicationFile> files = pApplication.getFiles();
			for ( ApplicationFile file : files) {	
				if ( file.isLocal() ) {
				    IStorageFile directory = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, pApplication.getFileFolder( file ));
				    IStorageFile storageFile = StorageFileFactory.getInstance().createStorageFile(directory, file.getName());
			
			        compressFile( storageFile );     
				}
			}
			
    } catch ( IOException exception ) {
        throw new ServicesPlatformException(exception);
    }
    return true;
	}
	
	/**
	 * Walks the application directory with a filter that selects which entries are gzipped. The
	 * four File objects are created once, so the filter can compare listed entries against them.
	 */
	private boolean compressGeneratedFiles(final Application pApplication) {
		final String appRollupFileName = MessageFormat.format("{0}.js", pApplication.getName()); //$NON-NLS-1$
		final IStorageFile appRollup = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, appRollupFileName);
		final IStorageFile chartdataDir = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, "chartdata"); //$NON-NLS-1$
		final IStorageFile launchDir = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, "launch"); //$NON-NLS-1$
		final IStorageFile resultsDir = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, "results"); //$NON-NLS-1$
		final IStorageFile viewdataDir = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, "viewdata"); //$NON-NLS-1$
		
		return compressFiles( mApplicationDirectory, new StorageFileFilter() {
			// A file counts as an attachment when the name of its parent directory is one of the
			// application's file folders. Only the folder name is compared, so the check applies
			// at any depth.
			private boolean fileIsAttachment( IStorageFile pFile ) {				
				if (pApplication.getFileFolders().contains( pFile.getParentFile().getName() )) {
					return true;
				}
				return false;
			}
			
			// Three kinds of file are selected. The first is the application roll-up. The second
			// is any file ending in .html, in any case. The third is a file named
			// summaryDataFields plus one or more word characters plus .js:
			// summaryDataFieldsOrders.js matches, but summaryDataFields.js does not, because \w+
			// needs at least one character.
			private boolean fileIsClientSide( IStorageFile pFile ) {
				if ( pFile.equals( appRollup ) ||
					 pFile.getName().toLowerCase().endsWith( ".html" ) || //$NON-NLS-1$
					 pFile.getName().matches( "summaryDataFields\\w+\\.js" ) ) { //$NON-NLS-1$
					return true;
				}
				
				return false;
			}
			
			// Only these four directories directly under the application directory can be entered.
			// Every other directory is rejected, so it is never searched.
			private boolean isValidDirectory( IStorageFile pDir ) {
				if ( pDir.equals( chartdataDir ) ||
					 pDir.equals( launchDir ) ||
					 pDir.equals( resultsDir ) ||
					 pDir.equals( viewdataDir ) ) {
					return true;
				}
				
				return false;
			}
						
			// The order of the checks matters. Directories are tested first, so the four allowed
			// directories are always entered. Attachments are tested before client-side files, so
			// an .html file inside an attachment folder is left alone. The form and appPage
			// roll-ups do not match, so they are not compressed here.
			public boolean accept(IStorageFile pFile) {
				// Accept valid directories.
				if (pFile.isDirectory() && isValidDirectory( pFile ) ) {
					return true;
				}
				// Ignore attachments.
				else if ( fileIsAttachment( pFile ) ) {					
					return false;
				}
				// Process client-side files.
				else if ( fileIsClientSide( pFile ) ) {
			        return true;
				}
		
				// Ignore remaining files
				return false;
			}
		});
	}

	/**
	 * Recurses into each directory that the filter accepts and gzips each accepted file. A
	 * non-directory argument does nothing and returns true. ok can only turn false through a
	 * recursive call, and no branch sets it false, so the method returns true unless it throws.
	 */
	private boolean compressFiles( IStorageFile pDirectory, StorageFileFilter pFilter ) {
        boolean ok = true;
		
		if (pDirectory.isDirectory()) {
			try {
	            IStorageFile[] files = pDirectory.listStorageFiles( pFilter ); 
	            for ( IStorageFile file : files ) {
	                if ( file.isDirectory() ) {

	                	ok = ok && compressFiles( file, pFilter );
	                    if(ok == false) {
	                    	return(ok);
	                    }
	                }
	                else {
	                	compressFile( file );
	                }
				}
			}
			catch (IOException exception) {
				throw new ServicesPlatformException(exception);
			}
	    }
		return ok;
	}
	
	/**
	 * Writes a gzip copy whose path is the string form of pFile with ".gz" appended; the original
	 * file is kept. The ".gz" files do not match the client-side filter, so a later walk does not
	 * pick them up.
	 */
	private void compressFile(IStorageFile pFile) throws IOException {
		IStorageFile outputFile =  StorageFileFactory.getInstance().createStorageFile( pFile + ".gz" ); //$NON-NLS-1$
		InputStream in = null;
		GZIPOutputStream out = null;
		
		try {
			if (sLog.isDebugEnabled()) {
				sLog.debug(com.ibm.freedom.util.i18n.localizedstring.nl.Messages.DojoApplicationGenerator_CLFNI0032I_CompressingFile, pFile.getName());
			}      
			
	    	in =  StorageFileFactory.getInstance().createStorageFileInputStream( pFile );
	        // The output stream wraps the storage output stream, so closing out also closes the
	        // underlying file.
	        out = new GZIPOutputStream( StorageFileFactory.getInstance().createStorageFileOutputStream( outputFile ) );
	        IOUtils.copy(in, out);
	    
	        // Force the remaining compressed data to be written.
	        out.finish();       
        }
		finally {
			// closeQuietly runs in finally, so both streams are closed even if the copy fails. Any
			// error while closing is swallowed, which is why out.finish() is called first: write
			// errors then surface as an IOException.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * No extra per-service work is needed for Dojo output.
	 */
	@Override
    protected boolean extraServiceLevelWork(Application pApplication, Service pService, ApplicationSource pAppNewModel, ServiceType pServiceNewModel, Map<String, Object> pBindings)
    {
        return true;
    }

    /**
     * No extra per-type work is needed; type output relies only on the type-field binding.
     */
    @Override
    protected boolean extraTypeLevelWork(Application pApplication, Type pType, ApplicationSource pAppNewModel, TypeType pTypeNewModel, Map<String, Object> pBindings)
    {
        return true;
    }
   
    /**
     * Passed to loadRules in executeGenerators; a subclass can override this to use a different
     * rules file.
     */
    protected String getRulesFileName() {
        return DOJO_BASE_RULE_FILE;
    }

    /**
     * Returns 0 on success and 99 on any failure. The fields are assigned first because
     * validateArgs, loadApplication and generate read them, not the parameters.
     */
    public int executeGenerators(
            IStorageFile pApplicationXML, 
            ApplicationSource pApplicationSource, 
            IStorageFile pApplicationBase, 
            IStorageFile pApplicationDirectory, 
            String pPublishMode, 
            boolean pCommit, 
            IStorageFile pGroovyTargetDir,            
            boolean pPrintParsedAppl, 
            String pBundleVersion, String pAppVersion, Timestamp pUpdated, URI pNitroBaseURI, URI pAppBaseURI, IUser pUser)
    {
        boolean success = false;

        mBundleVersion = pBundleVersion;
        mAppVersion = pAppVersion;
        mLastUpdated = pUpdated;
        mApplicationXml = pApplicationXML;
        mApplicationBase = pApplicationBase;
        mApplicationDirectory = pApplicationDirectory;
        mPublishMode = pPublishMode;
        mGroovyDestinationDirectory = pGroovyTargetDir;
        mPrintParsedAppl = pPrintParsedAppl;       
        mNitroBaseURI = pNitroBaseURI;
        mAppBaseURI = pAppBaseURI;
      
        // A validation failure returns 99 before the rules or the application are loaded.
        if ( !validateArgs() )
        {
            return 99;
        }

        // If the rules or the parsed application are null, the method falls through with success
        // still false and returns 99, without an exception.
        GeneratorRules rules = this.loadRules(getRulesFileName());
        Application application = loadApplication();
        // When no model is passed in, it is parsed from the application XML. That path throws on
        // read or schema failure instead of returning null.
        ApplicationSource appNewModel = ( pApplicationSource == null ) ? loadApplicationNewModel() : pApplicationSource;

        if (null != application)
        {
        	// The secure-JS flag must be on the application before generation reads it.
        	application.setSecureJS(mSecureJS);
            if (null != rules)
            {
                // This logs only if the print option was set and debug logging is on.
                this.printParsedApplication(application);
                // In preview mode only generate; the Groovy directory is not prepared.
                if ( "preview".equals(mPublishMode) ) //$NON-NLS-1$
                {
                	// Preview mode ignores pCommit and never touches the Groovy directory.
                	success = generate( rules, application, appNewModel, pUser );
                }
                else
                {
                	// Otherwise prepare the Groovy target directory, generate and optionally commit.
                    if ( initializeGroovyDir( application ) && generate( rules, application, appNewModel, pUser ) )
                    {
                        if ( pCommit )
                        {
                            // With commit requested, the overall result depends on DojoPostGen
                            // committing the Groovy directory under the application's name.
                            if ( DojoPostGen.commit( mGroovyDestinationDirectory, application.getName() ) )
                            {
                                success = true;
                            }
                        }
                        else
                        {
                            success = true;
                        }
                    }
                }   
            }
        }

        return success ? 0 : (99);
    }
   
    /**
     * Parses the application XML into the new application model.
     * @return the parsed application model
     * @throws ServicesPlatformException if reading fails or the document is not schema valid
     */
    private ApplicationSource loadApplicationNewModel() {
    	// Reads the whole XML file into memory, decodes it as UTF-8 and parses it into an
    	// ApplicationSource. A model that is not schema-valid is rejected with an exception, not
    	// returned.
    	ApplicationSource app = null;

    	InputStream inStream = null;    	
        try
        {
            inStream = StorageFileFactory.getInstance().createStorageFileInputStream(mApplicationXml);      

            String appContent = new String(IOUtils.toByteArray(inStream), "UTF-8"); //$NON-NLS-1$
            //parse the application.xml to create a ApplicationSource object
            app = mParser.parse(appContent, ApplicationSource.class, null);
            if ( !app.isSchemaValid() ) {
                throw new ServicesPlatformException(com.ibm.freedom.util.i18n.localizedstring.nl.Messages.ApplicationPublisherService_CLFNI0024E_ParseAppXMLDocFailed);
            }
        }
        catch(UnsupportedEncodingException ex) {
        	throw new ServicesPlatformException(ex);
        }
        catch(IOException ex) {
        	throw new ServicesPlatformException(ex);
        }
        finally {
        	// Runs on success and on every exception path, so the input stream is always released.
        	IOUtils.closeQuietly(inStream);
        }
        
    	return app;
    }
    
    @Override
    protected boolean validateArgs()
    {
        // The base class checks come first; the Groovy checks below apply only if they pass.
        if ( !super.validateArgs() )
        {
            return false;
        }

        // Only "full" mode needs a Groovy directory; every other mode passes this step unchecked.
        if ( "full".equals( mPublishMode ) ) //$NON-NLS-1$
        {
            if ( null == mGroovyDestinationDirectory )
            {
                return false;
            }

            // The return value of mkdirs is not checked. The read, directory and write checks that
            // follow decide whether the directory can be used.
            mGroovyDestinationDirectory.mkdirs();
            if ( !mGroovyDestinationDirectory.canRead() ||
                 !mGroovyDestinationDirectory.isDirectory() ||
                 !mGroovyDestinationDirectory.canWrite() )
            {
                if ( sLog.isFatalEnabled() )
                {
                    // The first log parameter names the kind of directory and the second gives its
                    // path.
                    String[] logParms = { "groovy", mGroovyDestinationDirectory.getPath() }; //$NON-NLS-1$
                    sLog.fatal(Messages.DojoBasedApplications_CLFNI0099E_PublishDirError, logParms);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Initialize the Groovy directory, and do any debug logging necessary.
     * A failure to create the directory is only logged.
     * @return always true.
     */
    public boolean initializeGroovyDir( Application pApplication )
    {
        boolean result = true;
        // Does something only when the directory is missing. mkdirs also creates any missing
        // parent directories, and if it fails the problem is only logged at fatal level.
        if ( !mGroovyDestinationDirectory.exists() )
        {
            // ////////////////
            // Logging
            // ////////////////
            if ( sLog.isDebugEnabled() )
            {
                sLog.debug(Messages.DojoBasedApplications_CLFNI0098I_PublishCreateDir, mGroovyDestinationDirectory
                        .getPath());
            }

            // ////////////////
            // Create target directories
            // ////////////////
            if ( !mGroovyDestinationDirectory.mkdirs() )
            {
                if ( sLog.isFatalEnabled() )
                {
                    sLog.fatal( Messages.DojoBasedApplications_CLFNI0096E_CreateDirFailure, mGroovyDestinationDirectory
                                      .getPath() );
                }
            }
        }

        return result;
    }

    @Override
    public boolean parseCommandLineArguments(String[] pArgs)
    {
        // Runs only if the base class accepted the arguments. The loop below only reads the
        // options this class adds.
        boolean result = super.parseCommandLineArguments(pArgs);

        // Check the directory validity
        if ( result )
        {
            // ////////////////
            // Parse command line arguments.
            // ////////////////
            for ( int i = 0; i < pArgs.length; i++ )
            {
                // The option name is matched without regard to case. If the option is the last
                // argument, it has no value and is ignored. If it appears more than once, the last
                // valid path wins.
                if ( pArgs[i].equalsIgnoreCase( CMD_LINE_OPT_GROOVY_DEST ) && ( i < pArgs.length - 1 ) )
                {
                    mGroovyDestinationDirectory = StorageFileFactory.getInstance().createStorageFile(new File(pArgs[i + 1]));
                    mGroovyDestinationDirectory.mkdirs();
                    // The directory is created first and then checked for read, write and
                    // directory status. Failing any check makes the result false, but the loop
                    // keeps scanning.
                    if ( !mGroovyDestinationDirectory.canRead() ||
                         !mGroovyDestinationDirectory.isDirectory() ||
                         !mGroovyDestinationDirectory.canWrite() )
                    {
                        result = false;
                        if ( sLog.isFatalEnabled() )
                        {
                            String[] logParms = { "groovy", pArgs[i + 1] }; //$NON-NLS-1$
                            sLog.fatal(Messages.DojoBasedApplications_CLFNI0099E_PublishDirError, logParms);
                        }
                    }
                    // Skips the path value. The print-option check below still runs on that value
                    // in this iteration. For example, with args {"--groovy-target-dir", "/tmp/g",
                    // "--printParsedAppl"}, i goes 0, then 1, then 2, and the flag is set on the
                    // next pass.
                    i++;
                }
                if ( pArgs[i].equalsIgnoreCase( CMD_LINE_OPT_PRINT_PARSED_APPL ) )
                {
                    mPrintParsedAppl = true;
                }
            }
            // This uses whatever publish mode is set at this point. In "full" mode, the arguments
            // are rejected if no Groovy directory was given.
            if ( "full".equals( mPublishMode ) ) //$NON-NLS-1$
            {
                if ( null == mGroovyDestinationDirectory )
                {
                    result = false;
                }
            }
        }

        return result;
    }
    
    /**
     * Both the print flag and debug logging must be on before the application's string form is
     * built and logged.
     */
    public void printParsedApplication( Application pApplication )
    {
    	// Print the parsed application (if requested) 
    	if (mPrintParsedAppl)
    	{
    		// This should be debug level
    		if (sLog.isDebugEnabled()) {
    			sLog.debug(Messages.DojoBasedApplications_CLFNI0097I_ParsedApplication.toString() + pApplication.toString());

    		}
    	}
    }
    
    public void setSecureJS(boolean pSecureJS)
    {
    	mSecureJS = pSecureJS;
    }
    
    /**
     * Must be called before bindings are built for form and appPage templates to receive the
     * service.
     */
    public void setFormulaService(IFormulaService formulaService) {
        mFormulaService = formulaService;
    }
    
    /**
     * A catalog widget is added only if its id is not already mapped, so built-in entries always
     * win. For example, a catalog widget with id "date" still leaves FreedomDate in place.
     */
    @Override
    public void setGenericWidgetCatalog(IGenericWidgetCatalog genericWidgetCatalog)
    {        
        super.setGenericWidgetCatalog(genericWidgetCatalog);
        List<IGenericWidget> widgetList = genericWidgetCatalog.getWidgetList();
        for(IGenericWidget widget: widgetList)
        {
            String widgetId =  widget.getWidgetId() ;
            if ( !mFormFieldWidgetMap.containsKey(widgetId))
            {
                mFormFieldWidgetMap.put( widgetId, widget.getSolutionPath());
            }            
        }
 
    }
    
    /**
     * Returns the live map, not a copy; changes made through it appear in later form and appPage
     * bindings.
     */
    @Override
    public HashMap<String, String> getFormFieldWidgetMap(){
    	return mFormFieldWidgetMap;
    }
}
