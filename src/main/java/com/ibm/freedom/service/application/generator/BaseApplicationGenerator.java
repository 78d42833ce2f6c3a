/*
 * Publishes an application by turning two models of it into files: the parsed Application and the
 * ApplicationSource model. generate() runs fixed stages in order: application-level files, app
 * pages, forms (each followed by its pages), services, types, then the copy list, extra work and a
 * PostApplication generator pass. At each level a binding map is built from the rule's extra
 * bindings, the level's objects, a subclass hook, locale, branding and template variables. Each
 * map is wrapped so that a missing key reads as "". A shared ok flag stops later stages after the
 * first false result. Subclasses supply the class loader, the template and rule paths, and the
 * widget map.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.builder.service.generator.GenerateWhen;
import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.generic.widget.IGenericWidgetCatalog;
import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.files.OutputFileToStreamHandler;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.source.application.AppPageType;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.PageType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.nitro.util.SwaggerApiUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.AppPage;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Page;
import com.ibm.freedom.service.application.parser.Service;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.util.GroovyUtils;
import com.ibm.freedom.util.i18n.GroovyTmplLocaleSupport;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public abstract class BaseApplicationGenerator
	{
	
	/**
	 * Metadata file read by loadApplication; parseCommandLineArguments sets it from --application
	 * and makes its parent directory mApplicationDirectory, and validateArgs fails while it is
	 * null.
	 */
	protected IStorageFile mApplicationXml = null;
	
	/**
	 *  Application directory that owns the applications meta-data file.
	 *	<p>
	 *	  The following directories have a full path ending with:
	 *	</p>
	 *	  <ul>
	 *	  	<li>Application dir: <b>{base app name}</b>  (ex. TC)</li>
	 *	  	<li>Form dir: <b>{base app name}_{full form name}</b> (ex. TC_capitafstaat)</li>
	 *	    <li>Subform dir: <b>{base app name}_{full form name}_{sub form name}</b> (ex. TC_capitafstaat_foreigntax)</li>
	 *  </ul>
	 */
	protected IStorageFile mApplicationDirectory = null;
	
	// Runtime base dir whose directory under path is named after the application
	// For example: /{runtime-base}/templates/TC
	// Or: /{runtime-base}/resources/html/themes/raw/common/preview.css
	protected IStorageFile mApplicationBase = null;

	/**
	 * May be null; createWrappedBindings merges these last into every binding map, so their values
	 * replace any same-named key set earlier.
	 */
	protected Collection<TemplateVariables> mTemplateVariables;

	/**
	 * Matched case-insensitively by parseCommandLineArguments; each option takes the next argument
	 * as its value and is ignored when it is the last argument.
	 */
	public static final String CMD_LINE_OPT_APPLICATION = "--application" ;
	public static final String CMD_LINE_OPT_PUBLISH_MODE = "--publishMode" ;

	/**
	 * Set by --publishMode without checking the value; loadApplication calls equals on it, so it
	 * must be non-null before loading, and it is exposed to templates as "publishMode".
	 */
	protected String mPublishMode = null ;
	protected String mPreviewUserId = null;
	/**
	 * These three feed the productVersion, appVersion and updatedDate bindings; mLastUpdated must
	 * be non-null before generate because its getTime() is read unconditionally.
	 */
	protected String mBundleVersion;
	protected String mAppVersion;
	protected Timestamp mLastUpdated;

	/**
	 * Only PUBLISH_MODE_PREVIEW is compared in this class, inside loadApplication.
	 */
	public static final String PUBLISH_MODE_FULL = "full" ;
	public static final String PUBLISH_MODE_PREVIEW = "preview" ;
	public static final String PUBLISH_MODE_VALIDATE = "validate" ;
	
	private IServiceManager mServiceManager;
	/**
	 * Builds the "endpoint" binding for every application-level file.
	 */
	private final IEndpointService mEndpointService;
	protected ISourceParser mParser;

	/**
	 * mAppBaseURI resolves application-level file names into endpoint URIs; mNitroBaseURI replaces
	 * it when the bindings mark the output as embedded.
	 */
	protected URI mAppBaseURI;
	protected URI mNitroBaseURI;
	
	/**
	 * Each generated file is reported to this manager through fileCreated, and each level ends
	 * with a generate call for that level's GenerateWhen phase.
	 */
	protected final IGeneratorManager mGeneratorManager;
	private NitroConfig mNitroConfig;
	
	private static final Log sLog = LogFactory.getLog(BaseApplicationGenerator.class);
	
	/**
	 * Handed to every PageContentGeneratorGrid that renders widget pages; set through
	 * setGenericWidgetCatalog.
	 */
	protected IGenericWidgetCatalog mGenericWidgetCatalog;

	/**
	 * Optional; while null, generateApplicationLevelFiles copies no project files.
	 */
	private ApplicationFilesService mApplicationFilesService;

	/**
	 *	'Standard' full application publish
	 *
	 * @param pTemplateVariables Template variables to make available to the top level bindings.
	 *                           May be null.
	 */
	public BaseApplicationGenerator(Collection<TemplateVariables> pTemplateVariables, IServiceManager pServiceManager,
	                                IEndpointService pEndpointService, IGeneratorManager pGeneratorManager,
	                                NitroConfig pNitroConfig)
	{
		// Stores the collaborators as given, without null checks.
		mTemplateVariables = pTemplateVariables;
		mServiceManager = pServiceManager;

		mEndpointService = pEndpointService;
		mGeneratorManager = pGeneratorManager;
		mNitroConfig = pNitroConfig;
	}
	// override to add bindings for ApplicationGenerator
	protected void addApplicationBindings(Map<String,Object> pBindings) {}

	/**
	 * Also used for page maps by createPageBindings; it runs before the locale and branding
	 * entries.
	 */
	protected void addFormBindings(Map<String, Object> pBindings) {}

	protected void addServiceBindings(Map<String, Object> pBindings) {}
	
	protected void addTypeBindings(Map<String, Object> map) {}

	/**
	 * Runs last in generate with the application directory, once every level has succeeded; it
	 * returns true when the rules' copy list is empty.
	 */
	protected boolean copyFiles(Application pApplication, GeneratorRules pRules, IStorageFile pCurDir)
	{
		boolean result = true ;

		List<GeneratorRules.CopyInfo> list = pRules.getCopyList();

		if (list.size() > 0) {
			throw new NotImplementedException();
		}
		return result;
	}

	/**
	 * Rule extra bindings go in first, so every explicit key below replaces one of the same name;
	 * the finished map is wrapped by createWrappedBindings.
	 */
	private Map<String, Object> createApplicationBindings(Application pApplication, ApplicationSource pAppNewModel, GeneratorRules pRules)
	{
        HashMap<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll(pRules.getExtraBindings());
		binding.put( "application", pApplication );
		binding.put( "newAppModel", pAppNewModel);
		binding.put( "publishMode", mPublishMode );
		binding.put( "previewUserId", mPreviewUserId );
		binding.put( "productVersion", mBundleVersion );
		binding.put( "appVersion", mAppVersion );
		// Stores epoch milliseconds rather than the Timestamp object.
		binding.put( "updatedDate", mLastUpdated.getTime());
		binding.put( "appBaseURI", mAppBaseURI);
		binding.put( "nitroBaseURI", mNitroBaseURI );
		
		// Nitro Service Configuration Settings
		binding.put("useXhtmlDocType", (mNitroConfig.isXhtmlDocType() + ""));
		binding.put("detectBrowser", mNitroConfig.getDetectBrowser());
		binding.put("hideLogout", mNitroConfig.hideLogout());
		binding.put("isIEMediaUseHTML5", mNitroConfig.isIEMediaUseHTML5());
		binding.put("reauthInNewWindow", mNitroConfig.isReauthInNewWindow());
		binding.put("reauthOnFailedRequest", mNitroConfig.isReauthOnFailedRequest());
		binding.put("instrumentation", mNitroConfig.getInstrumentationObj());
		binding.put("isStrictCSP", mNitroConfig.isRuntimeStrictCSP());
		binding.put("runtimeResources", mNitroConfig.getRuntimeResources());
		binding.put("isDomino",  mNitroConfig.isDomino());
		//Custom theme attributes
		String themeId = pApplication.getTheme();
		// A null theme becomes "", so that the escape call and the isEmpty check below always
		// receive a string.
		if (themeId == null)
			themeId = "";
		binding.put("themeId", WebEncoding.escapeHtmlAttribute(themeId));
		
		// isConfigCustomTheme and themeLocation are only put for a non-empty theme; otherwise
		// templates read "" from the lazy map. For example, theme "Blue" matches a configured id
		// "blue", and the first matching entry's location is used.
		if (!themeId.isEmpty())
		{
			boolean isConfigCustomTheme = false;
			for (NitroConfig.CustomTheme customTheme : mNitroConfig.getCustomThemesList())
			{
				//If the CTB id and the Config Theme Id match
				if (themeId.equalsIgnoreCase(customTheme.getId()))
				{
					isConfigCustomTheme = true;
					String themeLocation = customTheme.getLocation();
					binding.put("themeLocation", themeLocation);
					break;
				}
			}
			binding.put("isConfigCustomTheme", isConfigCustomTheme);
		}
			
		//Add in any Application Default Launch
        String defaultViewName = ApplicationModelUtils.getDefaultLaunchName(pAppNewModel);
		binding.put("defaultViewName", defaultViewName);
		
		// Method which actually adds the bindings for ApplicationGenerator
		addApplicationBindings(binding);
		
		addLocaleBindings(binding);
		addBrandingBindings(binding);
		
		//Add additional application related bindings into application bindings
		ApplicationLocaleSupport appLocaleSupport = new ApplicationLocaleSupport();
		TemplateVariables tv = appLocaleSupport.getTemplateVariables(ULocale.getDefault(), new ULocale(pApplication.getLanguage()));
		binding.putAll(tv.getVariables());
		
		return createWrappedBindings(binding);
		
	}
	
	/**
	 * Each binding map gets its own GroovyTmplLocaleSupport instance.
	 */
	private void addLocaleBindings(Map<String, Object> bindMap)
	{
		//GroovyTmplLocaleSupport - Added group messages to bindings
		bindMap.put("i18n", new GroovyTmplLocaleSupport());
	}
	
	private void addBrandingBindings(Map<String, Object> bindMap)
	{
		// Branding is read from Globals on every call; productIcon is the model string followed
		// directly by the name.
		bindMap.put("productBranding", Globals.getBranding().getJSONString());
		bindMap.put("fullProductName", Globals.getBranding().getFullProductName());
		bindMap.put("productName", Globals.getBranding().getName());
		bindMap.put("productIcon", Globals.getBranding().getModel() + Globals.getBranding().getName());
	}
	

	/**
	 * Form maps carry only these keys plus the hook, locale and branding entries; generate adds
	 * the new-model entries after wrapping.
	 */
	private Map<String, Object> createFormBindings(Application pApplication, Form pForm, GeneratorRules pRules )
	{
        HashMap<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll(pRules.getExtraBindings());
		binding.put( "application", pApplication );
		binding.put( "form", pForm );
		binding.put( "appBaseURI", mAppBaseURI);
		binding.put( "docsBaseUrl", mNitroConfig.getDocBaseUrl());
		binding.put("isStrictCSP", mNitroConfig.isRuntimeStrictCSP());
		addFormBindings(binding);
		addLocaleBindings(binding);
		addBrandingBindings(binding);

		return createWrappedBindings(binding);
	}

	/**
	 * "page" is the parsed page and "pageSource" is the matching new-model page; unlike
	 * createFormBindings, no appBaseURI or docsBaseUrl is added.
	 */
	private Map<String, Object> createPageBindings( Application pApplication, Form pForm, Page pPage, GeneratorRules pRules, PageType newModelPage )
	{
        HashMap<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll(pRules.getExtraBindings());
		binding.put( "application", pApplication );
		binding.put( "form", pForm );
		binding.put( "page", pPage );
		binding.put( "pageSource", newModelPage);
		binding.put("isStrictCSP", mNitroConfig.isRuntimeStrictCSP());

		addFormBindings(binding);
		addLocaleBindings(binding);
		addBrandingBindings(binding);
		
		return createWrappedBindings(binding);
	}
	
	/**
	 * Locale entries go in before addAppPageBindings, so that hook can replace "i18n"; "page"
	 * holds the parsed AppPage found by name in generate.
	 */
	private Map<String, Object> createAppPageBindings(Application pApplication, ApplicationSource pAppNewModel, AppPageType pAppPage, AppPage pAppPageOldModel, GeneratorRules pRules )
	{
        Map<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll( pRules.getExtraBindings() );
		binding.put( "application", pApplication );
        binding.put( "newAppModel", pAppNewModel );
		binding.put( "page", pAppPageOldModel );
		binding.put( "pageSource", pAppPage );
		addLocaleBindings(binding);
		addAppPageBindings(binding);
		addBrandingBindings(binding);

		return createWrappedBindings(binding);
	}
	
	/**
	 * Subclass hook for app page maps, run after the locale entries and before branding.
	 */
	protected void addAppPageBindings(Map<String, Object> pBindings) {}

	private Map<String, Object> createServiceBindings(Application pApplication, Service pService, GeneratorRules pRules )
	{
        HashMap<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll(pRules.getExtraBindings());
		binding.put( "application", pApplication );
		binding.put( "service", pService );
		addServiceBindings(binding);
		addLocaleBindings(binding);
		addBrandingBindings(binding);
		return createWrappedBindings(binding);
	}

	private Map<String, Object> createTypeBindings(Application pApplication, Type pType, GeneratorRules pRules )
	{
        HashMap<String, Object> binding = new HashMap<String, Object>() ;
        binding.putAll(pRules.getExtraBindings());
		binding.put( "application", pApplication );
		binding.put( "type", pType);
		addTypeBindings(binding);
		addLocaleBindings(binding);
		addBrandingBindings(binding);

		return createWrappedBindings(binding);
	}

	/*
	 * Add the bindings from the template variables (if configured).
	 */
	private Map<String, Object> createWrappedBindings(Map<String, Object> pBinding)
	{
		if ( mTemplateVariables != null )
		{
			for (TemplateVariables tv : mTemplateVariables)
			{
				pBinding.putAll(tv.getVariables());
			}
		}
		
		return MapUtils.lazyMap(pBinding, FactoryUtils.constantFactory(""));
	}

	/**
	 * Default hooks report success; a subclass returning false from one of them stops the rest of
	 * generate.
	 */
	protected boolean extraApplicationLevelWork( Application pApplication, ApplicationSource pAppNewModel, Map<String, Object> pApplBindings) { return true; }

	protected boolean extraFormLevelWork( Application pApplication, Form pForm, ApplicationSource pAppNewModel, FormType pFormNewModel, Map<String, Object> pFormBindings ) { return true; }

	protected boolean extraServiceLevelWork( Application pApplication, Service pService, ApplicationSource pAppNewModel, ServiceType pServiceNewModel, Map<String, Object> pServiceBindings) { return true; }
	
	protected boolean extraTypeLevelWork( Application pApplication, Type pType, ApplicationSource pAppNewModel, TypeType pTypeNewModel,  Map<String, Object> pTypeBindings) { return true; }

	/**
	 * The parsed and new models are paired by index for forms, services and types, so both must
	 * list them in the same order and at least as many entries in the new model. The method
	 * returns false after the first failed stage.
	 */
	public boolean generate( GeneratorRules pRules, Application pApplication, ApplicationSource pAppNewModel, IUser pUser)
	{
		if ( sLog.isDebugEnabled() )
		{
			sLog.debug("Generating application for " + pApplication.getLabel()) ;
		}

		// The same application map is passed on to extraApplicationLevelWork and the
		// PostApplication pass, so entries added while writing application files are visible
		// there.
		Map<String, Object> applBindings = createApplicationBindings(pApplication, pAppNewModel, pRules);

		boolean ok = generateApplicationLevelFiles(pApplication, pAppNewModel, pRules, applBindings, pUser);
		
		// getUi() must be non-null; app pages are looked up in the parsed model by name, not by
		// index.
		List<AppPageType> appPages = pAppNewModel.getUi().getAppPage() ;
		for ( AppPageType appPage : appPages)
		{
			AppPage appPageOldModel = pApplication.getAppPageByName(appPage.getName());
			Map<String, Object> appPageBindings = createAppPageBindings(pApplication, pAppNewModel, appPage, appPageOldModel, pRules);
			
			// Expose the application source to the app page templates
			appPageBindings.put("appSource", pAppNewModel);
			
			// Once ok is false, the remaining app pages still get binding maps but
			// generateAppPageLevelFiles is skipped.
			ok = ok && generateAppPageLevelFiles(pApplication, pAppNewModel, appPage, appPageOldModel, pRules,  appPageBindings);
		}

		ArrayList<Form> forms = pApplication.getForms();
		int i = 0;
		// ok is checked before each form, so no form after a failure is processed.
		while ( i < forms.size() && ok)
		{
			Map<String, Object> formBindings = createFormBindings(pApplication, forms.get( i ), pRules);

			// Pairs the i-th parsed form with the i-th new-model form; a shorter new-model list
			// throws IndexOutOfBoundsException.
			FormType pFormNewModel = pAppNewModel.getUi().getForm().get(i) ;
			
			//Add in a new @binding for the model 
			formBindings.put("appSource", pAppNewModel);
			formBindings.put("formSource", pFormNewModel);
			
			//Lets get the Form UI Elements and Form Types related to this 
			//Form so we can use them in the Template
			formBindings.put("formSourceUIElements", ApplicationModelUtils.getFormUIElements(pFormNewModel));
			// The type is looked up under the form's own name; an inner form passes a null service
			// name. For example, a non-inner form "Order" looks up type "Order" and service
			// "Order".
			String formName = forms.get( i ).getName() ;
			String typeName = formName ;
			String serviceName = forms.get(i).isInnerForm() ? null : formName;
			TypeType type =  ApplicationModelUtils.findTypeTypeByName(pAppNewModel, typeName, true) ;
			formBindings.put("formSourceTypeElements", ApplicationModelUtils.getFormTypeElements(type));
			BindingType bindingType = ApplicationModelUtils.findBindingTypeByName(pAppNewModel, typeName, formName, serviceName, true) ;
			
			formBindings.put("formSourceBindings", ApplicationModelUtils.getFormBindings(bindingType));
			
			ok = ok && generateFormLevelFiles( pApplication, forms.get( i ), pRules, formBindings, pAppNewModel, pFormNewModel);
			
			ok = ok && extraFormLevelWork( pApplication, forms.get( i ), pAppNewModel, pFormNewModel, formBindings);
			
			i++;
		}

		
		ArrayList<Service> services = pApplication.getServices() ;
		// This works because the service has to be in both models
		List<ServiceType>  newServices =  pAppNewModel.getServices().getService();
		i = 0;
		while ( i < services.size() && ok )
		{
			Map<String, Object> serviceBindings = createServiceBindings(pApplication, services.get( i ), pRules);
			// Throws IndexOutOfBoundsException if the new-model service list is shorter than the
			// parsed one.
			ServiceType  newService = newServices.get( i ) ;
			
			ok = ok && generateServiceLevelFiles( pApplication, services.get( i ), pAppNewModel, newService,  pRules, serviceBindings );
			
			ok = ok && extraServiceLevelWork( pApplication, services.get( i ), pAppNewModel, newService, serviceBindings);
			i++;
		}
		
		ArrayList<Type> types = pApplication.getTypes() ;
		// This works because the type has to be in both models
		List<TypeType>  typeNewList =  pAppNewModel.getTypes().getType();
		i = 0;
		
		while ( i < types.size() && ok )
		{
			Type type  = types.get( i ) ;
			// Same index pairing as services; a shorter new-model type list throws.
			TypeType typeNew = typeNewList.get( i ) ;
			
			Map<String, Object> typeBindings = createTypeBindings(pApplication, type, pRules );
			
			ok = ok && generateTypeLevelFiles( pApplication, type , pAppNewModel, typeNew,  pRules, typeBindings );
			
			ok = ok && extraTypeLevelWork( pApplication, type, pAppNewModel, typeNew, typeBindings);
			i++;
		}
		
		// Copying and extra application work run only if every earlier stage succeeded.
		if ( ok) ok = ok && copyFiles( pApplication, pRules, mApplicationDirectory );
		if ( ok) ok = ok && extraApplicationLevelWork( pApplication, pAppNewModel,  applBindings) ;
		
		if ( ok){
			// The new model is passed as both model arguments for the PostApplication phase, with
			// output under the application directory.
			mGeneratorManager.generate(GenerateWhen.PostApplication, pAppNewModel, pAppNewModel, applBindings, mApplicationDirectory);

		}
		
		if ( sLog.isDebugEnabled() )
		{
			// Logs the status word together with the application label.
			String status = ok ? "Finished" : "Failed" ;
			String[] logParms = { status, pApplication.getLabel()  };
			sLog.debug(Messages.BaseApplicationGenerator_NON_CLF_PublishApplStatus, logParms) ;
		}

		return ok ;
	}


	/**
	 * Generate application-level files
	 * @param pApplication   the application to generate
	 * @param pApplBindings	 the bindings for the application
	 * @return true if files were generated successfully
	 */
	protected boolean generateApplicationLevelFiles( Application pApplication, ApplicationSource pSource, GeneratorRules pRules, Map<String, Object> pApplBindings, IUser pUser)
	{
		boolean result = true ;
		String fileName;
		// Derived from the organization id, which must be non-null. For example, "ab-12" gives
		// "pab_12".
		String packageName = "p" + pApplication.getOrganizationId().replace('-', '_');

		List<GeneratorRules.FileInfo> list = pRules.getPerApplicationList();
		for (int i = 0 ; result && i < list.size() ; i++) {
			GeneratorRules.FileInfo info = list.get( i );

            // Each rule's extra bindings are merged into the shared application map and stay there
            // for later files and for later stages of generate.
            pApplBindings.putAll(info.getExtraBindings());

			fileName = MessageFormat.format(info.getFileName(), packageName, pApplication.getName() ) ;

			// TODO: Find a better way to determine if a swagger file is being generated
			if (info.getTemplateName().endsWith("swagger.json.tmpl")) {
				// add llapi swagger host and base path to the bindings
				SwaggerApiUtils.addSwaggerBindings(pApplBindings, mNitroConfig);
			}

			// Swagger templates override the default endpoint binding based on whether it is embedded or not
			boolean isEmbedded = false;
			// On the wrapped map an absent "isEmbedded" reads as "", which parseBoolean treats as
			// false, so only a value of "true" in any case selects the embedded branch.
			Object isEmbeddedObj = pApplBindings.get("isEmbedded");
			if (isEmbeddedObj != null)
				isEmbedded = Boolean.parseBoolean(isEmbeddedObj.toString());
			// Non-embedded files resolve their own name against the app base. For example, base
			// "/apps/TC/" and "swagger.json" give "/apps/TC/swagger.json".
			URI uri = isEmbedded ? mNitroBaseURI : mAppBaseURI.resolve(fileName);

			//add endpoint url to use in generator
			pApplBindings.put("endpoint",  mEndpointService.getEndpointMap(uri, isEmbedded ? "#!#baseURL!#!" : null));
			// The embedded case passes a fixed placeholder string to getEndpointMap, and the other
			// case passes null. A false result ends the loop, but this file is still reported to
			// the manager.
			result = writeTemplateResults(info.getTemplateName(), pApplBindings, fileName);
			
			IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
			mGeneratorManager.fileCreated(GenerateWhen.PerApplication, file, pSource, pSource, pApplBindings);
		}
		
		// Only files flagged local are copied into their folder under the application directory.
		if(mApplicationFilesService != null) {
			// Copy any files that have been provided within the project
	
			List<ApplicationFile> files = pApplication.getFiles();
			
			for(ApplicationFile file : files) {
				try {
					if(file.isLocal()) {
						IStorageFile fFolder = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, pApplication.getFileFolder(file));
						// mkdir is called when the folder is absent or when a plain file sits at
						// that path.
						if(!fFolder.exists() || fFolder.isFile())
							fFolder.mkdir();
						
						IStorageFile pFile = StorageFileFactory.getInstance().createStorageFile(fFolder, file.getName());
						OutputStream fOs = StorageFileFactory.getInstance().createStorageFileOutputStream(pFile);
						
						// The organization id is taken from the user when one is given, otherwise
						// from the application, and falls back to the internal organization.
						String orgId = (pUser != null) ? pUser.getOrg().getOrgId() : 
											((pApplication.getOrganizationId() != null) ? pApplication.getOrganizationId() : 
												OrgUtils.internalGetOrg().getOrgId());
						
						// The handler streams the stored file into fOs, which is closed before the
						// file is reported with null bindings.
						mApplicationFilesService.getApplicationFile(new OutputFileToStreamHandler(fOs), pUser, orgId, pApplication.getUid(), file.getUid(), true, null);
						fOs.close();
						mGeneratorManager.fileCreated(GenerateWhen.PerApplication, pFile, pSource, pSource, null);
					}
				} catch (IOException ex) {
					// An IOException becomes an unchecked exception that ends generation rather
					// than returning false.
					throw new ServicesPlatformException(ex);
				}
			}
		}
		
		// The PerApplication pass runs whatever result the file loop produced.
		mGeneratorManager.generate(GenerateWhen.PerApplication, pSource, pSource, pApplBindings, mApplicationDirectory);

		
		return result;
	}

	/**
	 * Writes the per-form rule files, runs the PerForm pass, then generates each page; the result
	 * is false as soon as a file or page stage returns false.
	 */
	protected boolean generateFormLevelFiles( Application pApplication, Form pForm, GeneratorRules pRules, Map<String, Object> pFormBindings, ApplicationSource pAppNewModel, FormType pFormNewModel ) 
	{
		boolean result = true ;
		String packageName = "p" + pApplication.getOrganizationId().replace('-', '_');

		if ( sLog.isDebugEnabled() )
		{
			sLog.debug( Messages.BaseApplicationGenerator_NON_CLF_PublishFormFiles, pForm.getLabel() );
		}
		
		List<GeneratorRules.FileInfo> list = pRules.getPerFormList();
		for (int i = 0 ; result && i < list.size() ; i++) 
		{
			String fileName;
			GeneratorRules.FileInfo info = list.get( i );

			// A rule whose extra binding "skipForInnerForm" parses as true is skipped for inner
			// forms. At this level the rule's extra bindings are not merged into the form map.
			String skipForInnerForm = info.getExtraBindings().get("skipForInnerForm");
			if (StringUtils.isNotBlank(skipForInnerForm) && Boolean.parseBoolean(skipForInnerForm) && pForm.isInnerForm()) {
				if (sLog.isLoggable(Level.FINEST)) {
					sLog.finest("not generating " + info.getFileName() + " for inner form " + pForm.getName());
				}
				continue;
			}

			// TODO: Find a better way to determine if a swagger file is being generated
			if (info.getTemplateName().endsWith("swagger.json.tmpl")) {
				// add llapi swagger host and base path to the bindings
				SwaggerApiUtils.addSwaggerBindings(pFormBindings, mNitroConfig);
			}

			// {2} is the form name. For example, "{1}_{2}.html" with application "TC" and form
			// "capitafstaat" gives "TC_capitafstaat.html".
			fileName = MessageFormat.format(info.getFileName(), packageName, pApplication.getName(), pForm.getName() );
			if ( sLog.isDebugEnabled() )
			{
				sLog.debug( Messages.BaseApplicationGenerator_CLFNI0036I_GeneratingFile, fileName );
			}

			result = writeTemplateResults(info.getTemplateName(), pFormBindings, fileName);
			IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
			mGeneratorManager.fileCreated(GenerateWhen.PerForm, file, pAppNewModel, pFormNewModel, pFormBindings );

		}
		
		// The PerForm pass runs after the form's rule files and before any of its pages.
		mGeneratorManager.generate(GenerateWhen.PerForm, pAppNewModel, pFormNewModel, pFormBindings, mApplicationDirectory);

		
		ArrayList<Page> pages = pForm.getPages() ;
		// newPages is null when the new-model form has no pages element; the loop below then
		// relies on the parsed form having no pages.
		List<PageType>  newPages =  pFormNewModel.getPages() == null  ? null : pFormNewModel.getPages().getPage();

		int i = 0;
		// Pages are paired by index, and the loop stops at the first false result.
		while ( result && i < pages.size() )
		{
			Page page = pages.get( i ) ;
			PageType pageNewModel = newPages.get(i) ;		
			Map<String, Object> pageBindings = createPageBindings(pApplication, pForm, page, pRules, pageNewModel);
			
			result = generatePageLevelFiles( pApplication, pForm, page, pRules, pageBindings, pAppNewModel, pFormNewModel, pageNewModel );
			i++;
		}

		return result;
	}


	/**
	 * Renders per-page rule files, where {3} in a pattern is the page name; entries with the
	 * widget pattern are emitted by PageContentGeneratorGrid instead of a template.
	 */
	protected boolean generatePageLevelFiles( Application pApplicationOldModel, Form pFormOldModel, Page pPageOldModel, GeneratorRules pRules, Map<String, Object> pPageBindings, ApplicationSource pApplicationNewModel, FormType pFormNewModel, PageType pPageNewModel)
	{
		boolean result = true ;
		String packageName = "p" + pApplicationOldModel.getOrganizationId().replace('-', '_');

		if ( sLog.isDebugEnabled() )
		{
			sLog.debug( Messages.BaseApplicationGenerator_CLFNI0135I_PublishPageFiles, pPageOldModel.getLabel() );
		}
		
		List<GeneratorRules.FileInfo> list = pRules.getPerPageList();
		for (int i = 0 ; result && i < list.size() ; i++) 
		{
			String fileName;
			GeneratorRules.FileInfo info = list.get( i );

			fileName = MessageFormat.format(info.getFileName(), packageName, pApplicationOldModel.getName(), pFormOldModel.getName(), pPageOldModel.getName() ) ;
			if ( sLog.isDebugEnabled() )
			{
				sLog.debug( Messages.BaseApplicationGenerator_CLFNI0036I_GeneratingFile, fileName );
			}
			
			// Compares the raw pattern, not the formatted name. For form "capitafstaat" and page
			// "p1" this writes "widget/capitafstaat_p1.html", and result is left unchanged on this
			// branch.
			if ( info.getFileName().equals("widget/{2}_{3}.html")) 
			{
				OutputStream fos = null ;
				OutputStreamWriter ps = null ;
				PrintWriter out = null ; 
				try
				{
					fos = StorageFileFactory.getInstance().createStorageFileOutputStream(StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName)) ;
					// The page is written as UTF-8; both checked exceptions are rethrown
					// unchecked.
					ps = new OutputStreamWriter( fos, "UTF-8" ) ;
					out = new PrintWriter( ps );
				
				PageContentGeneratorGrid pageGenerator = new PageContentGeneratorGrid(out, pApplicationNewModel, pFormNewModel, pPageNewModel, pApplicationOldModel.isSecureJS(), pApplicationOldModel, pFormOldModel, pPageOldModel, getFormFieldWidgetMap(), mNitroConfig );
				pageGenerator.setGenericWidgetCatalog(mGenericWidgetCatalog);
				pageGenerator.emitPage();
				
				out.flush() ;
				}
				catch (UnsupportedEncodingException ex) {
					throw new ServicesPlatformException(ex) ;
				}
				catch (FileNotFoundException ex) {
					throw new ServicesPlatformException(ex) ;
				}
				finally
				{
					// Closing the PrintWriter also closes the writer and stream beneath it.
					if ( out != null ) out.close();
				}
				
				IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
				mGeneratorManager.fileCreated(GenerateWhen.PerPage, file, pApplicationNewModel, pPageNewModel, pPageBindings );
			}
			else 
			{
				result = writeTemplateResults(info.getTemplateName(), pPageBindings, fileName);
				IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
				mGeneratorManager.fileCreated(GenerateWhen.PerPage, file, pApplicationNewModel, pPageNewModel, pPageBindings);
			}

		}
		
		mGeneratorManager.generate(GenerateWhen.PerPage, pApplicationNewModel, pPageNewModel, pPageBindings, mApplicationDirectory);
		
		return result;
	}

	/**
	 * Writes per-app-page rule files, where {0} is the only placeholder and holds the app page
	 * name, then runs the PerAppPage pass; every rule file is reported whichever branch wrote it.
	 */
	protected boolean generateAppPageLevelFiles(Application pApplicationOldModel, ApplicationSource pAppNewModel, AppPageType pAppPage, AppPage pAppPageOldModel, GeneratorRules pRules, Map<String, Object> pBindings)
	{
		if (sLog.isDebugEnabled()) {
			sLog.debug("Generating file for app page: " + pAppPage.getName());
		}

		boolean result = true ;
		List<GeneratorRules.FileInfo> list = pRules.getPerAppPageList();
		for (int i = 0 ; result && i < list.size() ; i++) 
		{
			String fileName;
			GeneratorRules.FileInfo info = list.get( i );

			// For example, app page "home" with the widget pattern gives
			// "widget/appPage_home.html".
			fileName = MessageFormat.format(info.getFileName(), pAppPage.getName());
			
			if (info.getFileName().equals("widget/appPage_{0}.html"))
			{
				OutputStream fos = null ;
				OutputStreamWriter ps = null ;
				PrintWriter out = null ; 
				try
				{
					fos = StorageFileFactory.getInstance().createStorageFileOutputStream(StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName)) ;
					ps = new OutputStreamWriter( fos, "UTF-8" ) ;
					out = new PrintWriter(ps);
					// NOT ideal to re-use PageContentGeneratorGrid here.  Consider moving logic into the ContentEmitter.
					PageContentGeneratorGrid pageGenerator = new PageContentGeneratorGrid(out, pAppNewModel, null, pAppPage, pApplicationOldModel.isSecureJS(), pApplicationOldModel, null, pAppPageOldModel, getFormFieldWidgetMap(), mNitroConfig );
					pageGenerator.setGenericWidgetCatalog(mGenericWidgetCatalog);
					pageGenerator.emitPage();
					
					out.flush() ;
					}
					catch (UnsupportedEncodingException ex) {
						throw new ServicesPlatformException(ex) ;
					}
					catch (FileNotFoundException ex) {
						throw new ServicesPlatformException(ex) ;
					}
					finally
					{
						if ( out != null ) out.close();
					}
				
					
			}
			else 
			{
				result = writeTemplateResults(info.getTemplateName(), pBindings, fileName);
			}

			IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
			mGeneratorManager.fileCreated(GenerateWhen.PerAppPage, file, pAppNewModel, pAppPage, pBindings);	
		}
		
		mGeneratorManager.generate(GenerateWhen.PerAppPage, pAppNewModel, pAppPage, pBindings, mApplicationDirectory);
		return result;
	}

	/**
	 * Same shape as the form level without pages: {2} in a pattern is the service name, the loop
	 * stops on a false result, and the PerService pass always runs afterwards.
	 */
	protected boolean generateServiceLevelFiles( Application pApplication, Service pService, ApplicationSource pAppNewModel,  ServiceType pServiceNewModel, GeneratorRules pRules, Map<String, Object> pServiceBindings)
		{
			boolean result = true ;
			String packageName = "p" + pApplication.getOrganizationId().replace('-', '_');

			if ( sLog.isDebugEnabled() )
			{
				sLog.debug( Messages.BaseApplicationGenerator_NON_CLF_PublishServiceFiles, pService.getName() );
			}
			
			List<GeneratorRules.FileInfo> list = pRules.getPerServiceList();
			for (int i = 0 ; result && i < list.size() ; i++) 
			{
				String fileName;
				GeneratorRules.FileInfo info = list.get( i );

				fileName = MessageFormat.format(info.getFileName(), packageName, pApplication.getName(), pService.getName() ) ;
				result = writeTemplateResults(info.getTemplateName(), pServiceBindings, fileName);

				IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
				mGeneratorManager.fileCreated(GenerateWhen.PerService, file, pAppNewModel, pServiceNewModel, pServiceBindings);

			}
			mGeneratorManager.generate(GenerateWhen.PerService, pAppNewModel, pServiceNewModel, pServiceBindings, mApplicationDirectory);

			return result;
		}
	
		/**
		 * Generate Files at the Type Level..
		 * @param pApplication
		 * @param pType
		 * @param pAppNewModel
		 * @param pTypeNewModel
		 * @param pRules
		 * @param pTypeBindings
		 * @return true if files were generated successfully
		 */
		protected boolean generateTypeLevelFiles( Application pApplication, Type pType, ApplicationSource pAppNewModel,  TypeType pTypeNewModel, GeneratorRules pRules, Map<String, Object> pTypeBindings)
		{
			boolean result = true ;
			String packageName = "p" + pApplication.getOrganizationId().replace('-', '_');

			if ( sLog.isDebugEnabled() )
			{
				sLog.debug( Messages.BaseApplicationGenerator_NON_CLF_PublishTypeFiles, pType.getName() );
			}
			
			List<GeneratorRules.FileInfo> list = pRules.getPerTypeList();
			for (int i = 0 ; result && i < list.size() ; i++) 
			{
				String fileName;
				GeneratorRules.FileInfo info = list.get( i );

				fileName = MessageFormat.format(info.getFileName(), packageName, pApplication.getName(), pType.getName() ) ;
				
				result = writeTemplateResults(info.getTemplateName(), pTypeBindings, fileName);

				IStorageFile file = StorageFileFactory.getInstance().createStorageFile(mApplicationDirectory, fileName);
				mGeneratorManager.fileCreated(GenerateWhen.PerType, file, pAppNewModel, pTypeNewModel, pTypeBindings);

			}
			mGeneratorManager.generate(GenerateWhen.PerType, pAppNewModel, pTypeNewModel, pTypeBindings, mApplicationDirectory);

			return result;
		}
	
	/**
	 * Returns the grandparent of the application directory; for example, "/base/apps/TC" gives
	 * "/base". It logs and returns null when the parent is missing or is not a directory.
	 */
	protected IStorageFile getApplicationRootDir()
	{
		IStorageFile applicationsDir = mApplicationDirectory.getParentStorageFile();
		if (applicationsDir != null && applicationsDir.isDirectory()) {
			return applicationsDir.getParentStorageFile();
		}
		else {
			if ( sLog.isFatalEnabled() )
			{
				sLog.fatal( Messages.BaseApplicationGenerator_CLFNI0037E_PublishParentDirFailure, mApplicationDirectory.getPath() );
			}
		}
		return null;
	}
	
	/**
	 * Read only when createApplicationBindings runs, so it must be set before generate.
	 */
	public void setPreviewUserId(final String pUserId) {
		this.mPreviewUserId = pUserId;
	}
	
	public Application loadApplication() {
		// Passes 1 as the flags, or 5 in preview mode; a null mPublishMode throws here.
		return Application.read(mApplicationXml, 1 | (mPublishMode.equals(PUBLISH_MODE_PREVIEW) ? 4 : 0) , mServiceManager, mNitroConfig, mParser);
	}

	/**
	 * Reads each named rule file, in the order given, into one GeneratorRules from the runtime
	 * class loader; getRulePath() is joined to the name with no separator added.
	 */
	public GeneratorRules loadRules(String... pRuleFiles)
	{
		GeneratorRules rules = new GeneratorRules() ;
		ClassLoader loader = getRuntimeClassLoader();
		for (String ruleFile : pRuleFiles) {
			rules.read(loader.getResourceAsStream(getRulePath() + ruleFile), ruleFile);
		}
		return rules;
	}

	/**
	 * Returns false when no metadata file is set, or when it is not a readable file or its
	 * directory is not writable.
	 */
	protected boolean validateArgs()
	{
		
		if (mApplicationXml == null) {
			return false;
		}
		
		if ( !    ( mApplicationXml.isFile() && 
	     		    mApplicationXml.canRead()&&
				    mApplicationDirectory.isDirectory() &&
					mApplicationDirectory.canWrite()) )
		{
			if ( sLog.isFatalEnabled() )
			{
				sLog.fatal( Messages.BaseApplicationGenerator_CLFNI0035E_PublishMetaFileReadError, mApplicationXml.getPath() );
			}
			return false; 
		}
		
		return true;
	}
	
	/**
	 * Returns false when --application is absent or names a file that fails the readability
	 * checks; a later --application replaces an earlier one.
	 */
	protected boolean parseCommandLineArguments( String[] pArgs )
	{
		boolean result = true ;
		for (int i = 0 ; i < pArgs.length ; i++)
		{
			if (pArgs[i].equalsIgnoreCase( CMD_LINE_OPT_APPLICATION ) && i < pArgs.length -1)
			{
				mApplicationXml = StorageFileFactory.getInstance().createStorageFile(new File(pArgs[i + 1]));
				mApplicationDirectory = mApplicationXml.getParentStorageFile();
				if ( !    ( mApplicationXml.isFile() && 
			     		    mApplicationXml.canRead()&&
							mApplicationDirectory.isDirectory() &&
							mApplicationDirectory.canWrite()) )
				{
					result = false ;
					if ( sLog.isFatalEnabled() )
					{
						sLog.fatal( Messages.BaseApplicationGenerator_CLFNI0035E_PublishMetaFileReadError, pArgs[i + 1] );
					}
				}

				// Skips the option value, but the --publishMode test below still runs on that
				// value in the same pass. For ["--application","a.xml","--publishMode","preview"],
				// index 1 fails that test and index 2 sets the mode to "preview".
				i++ ;
			}

			if (pArgs[i].equalsIgnoreCase( CMD_LINE_OPT_PUBLISH_MODE) && i < pArgs.length -1) {
				mPublishMode = pArgs[i + 1] ;
				// TODO need to add check for valid publish modes
				i++;
			}
		}	
		if ( null == mApplicationXml )
		{
			result = false;
		}
		
		return result ;
	}
	
	/**
	 * Write the results from a template.
	 * @return true successful and false in the case of error.
	 */
	protected boolean writeTemplateResults(String pTemplateFileName,
			Map<String, Object> pApplBindings, IStorageFile pDestinationDirectory, String pFileName) {
		boolean result = true ;
		
		IStorageFile aFile = StorageFileFactory.getInstance().createStorageFile(pDestinationDirectory, pFileName);
		IStorageFile aParentFile = aFile.getParentStorageFile();
		aParentFile.mkdirs();
		ClassLoader cl = this.getRuntimeClassLoader();
		try {
			GroovyUtils.writeTemplateResults(cl, pTemplateFileName, pApplBindings, getTemplatePath(), pDestinationDirectory, pFileName);
		} catch (IOException ex) {
            throw new ServicesPlatformException(ex);
		}
 
		return result ;
	}
	
	/**
	 * Write the results from a template.
	 * @return true successful and false in the case of error.
	 */
	protected boolean writeTemplateResults(String pTemplateFileName,
			Map<String, Object> pApplBindings, String pFileName) {
		return writeTemplateResults(pTemplateFileName, pApplBindings,  mApplicationDirectory, pFileName);	
	}

	/**
	 * Loads both the templates and the rule files.
	 */
	public abstract ClassLoader getRuntimeClassLoader();

	/**
	 * Must be set before generate for project files to be copied.
	 */
	public void setApplicationFileService(final ApplicationFilesService pApplicationFilesService) {
		this.mApplicationFilesService = pApplicationFilesService;
	}
	
	public abstract String getTemplatePath();
	
	public abstract String getRulePath();
	
	/**
	 * Asked for anew each time a widget page is emitted.
	 */
	public abstract HashMap<String, String> getFormFieldWidgetMap();
	
	/**
	 * Passed to Application.read by loadApplication, so it must be set before loading.
	 */
	public void setParser(ISourceParser pParser) {
		this.mParser = pParser;
	}

	protected IEndpointService getEndpointService() {
		return mEndpointService;
	}
	

	public void setGenericWidgetCatalog(IGenericWidgetCatalog genericWidgetCatalog) {
		this.mGenericWidgetCatalog = genericWidgetCatalog;
	}
	
	}
