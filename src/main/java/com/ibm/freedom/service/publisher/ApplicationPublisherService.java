/*
 * Handles an HTTP PUT that publishes an application as a per-user preview. onPUT reads the
 * payload, which is either an application document or a settings document naming a stored
 * application; in the second case the content is loaded from the FREEDOM.APPLICATIONS table for
 * the current org. After schema, name, org and publish-mode checks, generatePreviewApplication
 * clears a per-user preview folder, writes application.xml, runs the Dojo-based generators and
 * replies with the preview URL or an error. Dependencies arrive through the constructor or
 * setters; mNitroConfig and the parser must be set before a PUT, and activate must run before the
 * application source service can be looked up lazily.
 */
package com.ibm.freedom.service.publisher;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.generic.widget.IGenericWidgetCatalog;
import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.application.files.local.LocalApplicationFilesService;
import com.ibm.form.nitro.service.common.IServiceConstants;
import com.ibm.form.nitro.service.compiler.ApplicationCompilerService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.endpoints.RESTEnvironmentEnum;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.generator.TomcatDojoBasedApplications;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ApplicationPublisherService extends BaseApplicationPublishingService
{

  private static Log sLog = LogFactory.getLog(ApplicationPublisherService.class);

  /**
   * Service configuration.
   */
  protected FreedomConfig          mFreedomConfig;

  /**
   * The service manager.
   */
  protected IServiceManager        mServiceManager;

  /**
   * The source parser.
   */
  protected ISourceParser          mParser;

  /**
   * Generic widget catalog used for transforms.
   */
  protected IGenericWidgetCatalog  mGenericWidgetCatalog;

  /**
   * The compiler service.
   */
  private ApplicationCompilerService            mCompilerService;

  /**
   * The generator manager
   */
  private IGeneratorManager        mGeneratorManager;

  /**
   * The Nitro configuration
   */
  private NitroConfig mNitroConfig;

  /**
   * Set by setApplicationSourceService or, while still null, filled by getApplicationSourceService
   * from the OSGi registry and then reused.
   */
  private IApplicationSourceService mApplicationSourceService;

  /**
   * Kept by activate only so getApplicationSourceService can reach the bundle context; null until
   * activate runs.
   */
  private ComponentContext mComponentContext;

  /**
   * Passed unchanged to each TomcatDojoBasedApplications built in generatePreviewApplication.
   */
  private EndpointService mEndpointService;

  /**
   * Takes the shared publishing dependencies for the base class plus the configuration whose
   * repository root anchors preview folders; the parser, compiler, generator manager, endpoint
   * service and Nitro configuration are not set here and must come from their setters before onPUT
   * runs.
   */
  public ApplicationPublisherService(FreedomConfig pFreedomConfig, 
                                     ApplicationPublisherConfig pPublisherConfig, 
                                     IApplicationHandlerLocator pApplicationHandlerLocator,
                                     IFreedomConnectionFactory pFreedomConnectionFactory,
                                     ApplicationHistoryService pApplicationHistoryService,
                                     Collection<TemplateVariables> pTemplateVariables)
  {
    super(pFreedomConnectionFactory, pPublisherConfig, pApplicationHandlerLocator,
          pApplicationHistoryService, pTemplateVariables);

    mFreedomConfig = pFreedomConfig;
  }

  /**
   * Used when every dependency, including those of the base class, is supplied through setters.
   */
  public ApplicationPublisherService()
  {
    super();
  }
  

  @Override
  public Log getLog()
  {
    return sLog;
  }

  public void setEndpointService(EndpointService pEndpointService)
  {
    mEndpointService = pEndpointService;
  }

  /**
   * Its secure JS and formula service are handed to each preview generator.
   */
  public void setCompilerService(ApplicationCompilerService compilerService)
  {
    mCompilerService = compilerService;
  }

  public void setGeneratorManager(IGeneratorManager pGeneratorManager)
  {
    mGeneratorManager = pGeneratorManager;
  }

  public void setServiceManager(IServiceManager pServiceManager)
  {
    mServiceManager = pServiceManager;
  }

  public void setParser(ISourceParser pParser)
  {
    mParser = pParser;
  }

  public void setFreedomConfig(FreedomConfig pFreedomConfig)
  {
    mFreedomConfig = pFreedomConfig;
  }

  public void setApplicationSourceService(IApplicationSourceService pAppSourceService)
  {
    mApplicationSourceService = pAppSourceService;
  }

  /**
   * Does not call the base activate, so the Bundle-Version header is not read into mBundleVersion
   * here; only the context is kept for the lazy service lookup.
   */
  @Override
  public void activate(ComponentContext pComponentContext)
  {
    mComponentContext = pComponentContext;
  }

  /**
   * Returns the injected service if present; otherwise asks the bundle context for a registered
   * IApplicationSourceService and caches it. Needs activate to have run first, since
   * mComponentContext is dereferenced, and returns null when no service is registered.
   */
  private IApplicationSourceService getApplicationSourceService()
  {
    if (mApplicationSourceService == null)
    {
      ServiceReference<IApplicationSourceService> ref = mComponentContext.getBundleContext().getServiceReference(IApplicationSourceService.class);
      if (ref != null)
      {
        mApplicationSourceService = mComponentContext.getBundleContext().getService(ref);
      }
    }

    return mApplicationSourceService;
  }

  /**
   * Every outcome is reported through pHttpHelper: 400 for unusable, invalid or foreign-org
   * descriptions and bad URIs, 500 for I/O, platform and unexpected failures, and on success the
   * text sent by generatePreviewApplication.
   */
  public void onPUT(IHttpHelper pHttpHelper)
  {
    try
    {
      logEntered(pHttpHelper, "onPUT");
      String payload = pHttpHelper.readPayload();

      // Starts as the raw payload and is replaced by the stored content when the payload is a
      // settings document, so the parser below always reads the document being published.
      String application = payload;
      Document xmlApplication = null;
      if (getLog().isDebugEnabled())
      {
        getLog().debug("Request body is " + IServiceConstants.LINE_SEPARATOR + " " + payload + " " + IServiceConstants.LINE_SEPARATOR);
      }
      Document xmlDoc = XMLUtils.parseDocument(payload);

      // The configured server URI wins; the request's base URL is only a fallback.
      URI nitroBaseURI = mNitroConfig.getServerURI();
      if (nitroBaseURI == null)
        nitroBaseURI = new URI(pHttpHelper.getBaseURL());

      // Built by string concatenation, so the base must end in a slash: a base path of /ctx/ gives
      // /ctx/secure/org/app/, while /ctx would give /ctxsecure/org/app/.
      URI baseURI = new URI(nitroBaseURI + "secure/org/app/");

      if (xmlDoc != null)
      {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // A settings root means the payload only names an application to fetch.
        Node settingsNode = (Node) xpath.evaluate("/settings", xmlDoc, XPathConstants.NODE);
        // test application < settings > exists
        if (settingsNode != null)
        {
          // Settings document: load the application's content by name
          String applicationName = xpath.evaluate("applicationName", settingsNode);
          // Pull the app from the repository
          application = getApplicationContent(OrgUtils.internalGetOrg().getOrgId(), applicationName);

          // The lookup above used the thread's org from OrgUtils, not the request's org id; label,
          // name and uid are then read from this parsed stored content.
          xmlApplication = XMLUtils.parseDocument(application); // latest source for apps in repository
        }
        // An application root means the payload itself is the document to publish; if neither root
        // matched, xmlApplication stays null and a 400 follows.
        Node appNode = (Node) xpath.evaluate("/application", xmlDoc, XPathConstants.NODE);
        if (appNode != null)
          xmlApplication = xmlDoc;
      }
      if (null != xmlApplication) // If xml originally was an application to deploy OR a settings file
      {
        // Parses the same string the DOM was built from, so the typed source and the values read
        // by XPath below describe the same content.
        BufferedReader br = new BufferedReader(new StringReader(application));
        ApplicationSource source = (ApplicationSource) mParser.parse(br, null, null);
        // Sanitized before the schema check; this same source object is what generation later
        // receives.
        source.sanitize();

        br.close();

        // A schema-invalid source stops here with a 400 before any files are touched.
        boolean xmlIsValid = source.isSchemaValid();
        if (!xmlIsValid)
        {
          pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0024E_ParseAppXMLDocFailed
                  .toString(), null, 400);
          return;
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        Node applicationNode = (Node) xpath.evaluate("/application", xmlApplication, XPathConstants.NODE);
        if(null != applicationNode)
        {
          // The label is required; a missing or empty label element ends in a 400.
          String applicationLabel = xpath.evaluate("label", applicationNode);
          
          if(null != applicationLabel && 0 != applicationLabel.length())
          {
            String applicationName = xpath.evaluate("@name", applicationNode);
            // When the name attribute is absent or empty the name is derived from the label by
            // removing whitespace and the listed punctuation; inside the class, !-\+ is a range
            // covering every character from ! to +. For example the label My App 2.0 becomes
            // MyApp20.
            if(null == applicationName || 0 == applicationName.length())
              applicationName = applicationLabel.replaceAll("[\\s\\\\\\&\\^%\\$#@!-\\+=\\*/<>:;\\[\\]\\(\\)\\|\\,\\.\\?\"']","");

            // The name becomes one segment of the preview folder path, so slashes, backslashes and
            // NUL are refused with a 400.
            if(!isValidFolderComponent(applicationName))
            {
              pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0022E_FailedUnderstandAppDesc
                                    .toString(), null, 400);
              return;
            }
            
            // The uid keys the preview purge and the preview URL path.
            String uid = xpath.evaluate("@uid", applicationNode);
            String orgId = xpath.evaluate("@orgId", applicationNode);

            try
            {
              // Publishing for an org other than the caller's is refused with a 400.
              if(null == orgId || !orgId.equals(pHttpHelper.getOrganizationId()))
              {
                pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0027E_PublishAppForDiffOrgan
                          .toString(), null, 400);
                return;
              }

              // The publishMode parameter is honoured only when given exactly once; no value or
              // several values leave the default full.
              String publishModeValues[] = pHttpHelper.getParameterValues("publishMode");
              String publishMode = "full";
              if(publishModeValues != null && publishModeValues.length == 1) {
                publishMode = publishModeValues[0];
              }

              long startTime = System.currentTimeMillis();
              // Only preview and validate run generation, and both pass the preview mode down; any
              // other value skips it.
              if("preview".equals(publishMode) || "validate".equals(publishMode))
              {
                generatePreviewApplication(pHttpHelper, source, applicationLabel, orgId,
                                           applicationName, uid, source.toString(), "preview", nitroBaseURI, baseURI);
              }

              if(getLog().isDebugEnabled())
              {
                // Elapsed wall time in seconds, e.g. 2500 ms gives 2.5.
                double publishTimeSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
                getLog().fine("time to publish app " + applicationName + ": " + publishTimeSeconds + " seconds.");
              }

            }
            catch(NumberFormatException nfe)
            {
              // A NumberFormatException raised inside this block gets the same 400 as an
              // unreadable description.
              pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0022E_FailedUnderstandAppDesc
                  .toString(), null, 400);
            }
          }
          else
          {
            pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0022E_FailedUnderstandAppDesc
                                  .toString(), null, 400);
          }
        }
      }
      else
      {
        // Reached when the payload did not parse to a document or its root was neither settings
        // nor application.
        pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0022E_FailedUnderstandAppDesc
            .toString(), null, 400);
      }
    }
    catch (IOException ioe)
    {
      if (getLog().isDebugEnabled())
      {
        getLog().debug("onPUT", ioe);
      }
      // I/O failures, including writing application.xml during generation, are a server error.
      pHttpHelper.sendError("onPUT", null, 500);
    }
    catch (XPathExpressionException xpe)
    {
      if (getLog().isDebugEnabled())
      {
        getLog().debug("onPUT", xpe);
      }
      // A failed XPath evaluation is treated as a bad description, and the exception is passed to
      // the response.
      pHttpHelper.sendError(Messages.ApplicationPublisherService_CLFNI0022E_FailedUnderstandAppDesc
          .toString(), xpe, 400);
    }
    catch (URISyntaxException ex)
    {
      if (getLog().isFatalEnabled())
      {
        getLog().fatal("onPUT", ex);
      }
      // A server URI or base URL that cannot form a URI is answered with 400.
      pHttpHelper.sendError("onPUT", null, 400);
    }
    catch (EditUserException eue)
    {
      if (getLog().isFatalEnabled())
      {
        getLog().fatal("onPUT", eue);
      }
      // Only this branch forwards the exception's message to the client.
      pHttpHelper.sendError("onPUT", eue.getMessage(), null, 500);
    }
    catch (ServicesPlatformException spe)
    {
      if (getLog().isErrorEnabled())
      {
        // With error logging on, a platform exception is logged only if it carries a localized
        // string; the debug branch runs only when error logging is off.
        if (spe.getLocalizedString() != null)
        {
          getLog().error("onPUT", spe);
        }
      }
      else if (getLog().isDebugEnabled())
      {
        getLog().debug("onPUT", spe);
      }
      pHttpHelper.sendError("onPUT", null, 500);
    }
    catch (Throwable t)
    {
      if (getLog().isDebugEnabled())
      {
        getLog().debug("onPUT", t);
      }
      // Any other failure, including runtime exceptions from parsing or generation, becomes a 500
      // without detail.
      pHttpHelper.sendError("onPUT", null, 500);
    }
  }

  private static boolean isValidFolderComponent(String pName)
  {
    return pName.indexOf('/') < 0 && pName.indexOf('\\') < 0 && pName.indexOf('\0') < 0;
  }

  /**
   * Returns the CONTENT of the row matching org and name, or null when no row matches or the query
   * fails, since the SQLException is swallowed.
   */
  private String getApplicationContent(String pOrganizationId, String pApplicationName)
  {
    String application = null;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      conn = mFreedomConnectionFactory.getConnection();
      StringBuffer selectSql = new StringBuffer(400);

      selectSql.append("SELECT CONTENT FROM FREEDOM.APPLICATIONS");
      // Both values are bound as parameters rather than concatenated into the SQL.
      selectSql.append(" WHERE ORG_ID=? AND NAME=?");

      stmt = conn.prepareStatement(selectSql.toString());
      stmt.setString(1, pOrganizationId);
      stmt.setString(2, pApplicationName);
      rs = stmt.executeQuery();

      // If several rows match, the last one read wins.
      while(rs.next())
      {
        application = rs.getString(1);
      }

      return application;
    }
    catch(SQLException e)
    {
      return application;
    }
    finally
    {
      // Closed in reverse order of opening; an error closing the connection is ignored.
      closeQuietly(rs);
      closeQuietly(stmt);
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException ce)
        {
          // ignore
        }
      }
    }
  }

  /**
   * Returns true when the generators report status 0 and on failure has already sent a 500; when
   * the preview folder cannot be cleared it returns false without sending any response.
   * pApplication is the text written to application.xml, and pApplicationId is the uid used for
   * the purge and the URL.
   */
  protected boolean generatePreviewApplication(IHttpHelper pHttpHelper,
                                               ApplicationSource pApplicationSource,
                                               String pApplicationLabel,
                                               String pOrganizationId,
                                               String pApplicationName,
                                               String pApplicationId,
                                               String pApplication,
                                               String pPublishMode,
                                               URI pNitroBaseURI,
                                               URI pBaseURI) throws IOException
  {
    String currentAuthenticatedUserId = pHttpHelper.getIUser().getUserId();
    // Drops this user's stored preview source for the uid before regenerating.
    getApplicationSourceService().purgePreviewAppSource(pOrganizationId, pApplicationId, currentAuthenticatedUserId);

    // The folder is per org, user and name, so users previewing the same app do not share output.
    String previewDir = getPreviewFolder(pOrganizationId, pApplicationName, currentAuthenticatedUserId);

    IStorageFile dir = StorageFileFactory.getInstance().createStorageFile(getApplicationBaseDir(), previewDir);
    // mkdirs first so a new folder exists, then its contents are cleared, including directories
    // named new, because clearDirectory is called with true.
    dir.mkdirs();
    if(!clearDirectory(dir, true))
      return false;

    // An empty desktop subfolder, named by RESTEnvironmentEnum.DESKTOP, is handed to the
    // generators together with the preview folder.
    IStorageFile desktopDir = StorageFileFactory.getInstance().createStorageFile(dir, RESTEnvironmentEnum.DESKTOP.getName());
    desktopDir.mkdir();

    IStorageFile file = StorageFileFactory.getInstance().createStorageFile(dir, "application.xml");
    // Written as UTF-8 regardless of the platform default.
    Writer writer = new OutputStreamWriter(StorageFileFactory.getInstance().createStorageFileOutputStream(file), "UTF8");

    writer.write(pApplication);
    writer.close();

    // A new generator instance per request, configured with the same shared services each time.
    TomcatDojoBasedApplications tomcatDojoBasedApplications = new TomcatDojoBasedApplications(mTemplateVariables,
                                                                                              mServiceManager,
                                                                                              mEndpointService,
                                                                                              mGeneratorManager,
                                                                                              mNitroConfig);
    tomcatDojoBasedApplications.setSecureJS(mCompilerService.getSecureJS());
    tomcatDojoBasedApplications.setFormulaService(mCompilerService.getFormulaService());
    tomcatDojoBasedApplications.setGenericWidgetCatalog(mGenericWidgetCatalog);
    tomcatDojoBasedApplications.setApplicationFileService(new LocalApplicationFilesService(mNitroConfig));
    tomcatDojoBasedApplications.setParser(mParser);

    if(getLog().isDebugEnabled())
    {
      getLog().debug(Messages.ApplicationPublisherService_CLFNI0026I_OnPutCompilingApp, pApplicationLabel);
    }

    // Preview copies are made per user, so set the previewUserId
    tomcatDojoBasedApplications.setPreviewUserId(currentAuthenticatedUserId);
    // Resolving against a base that ends in a slash appends the uid segment, so uid abc gives
    // .../secure/org/app/abc/.
    URI appBaseURI = pBaseURI.resolve(pApplicationId + "/");

    // The user handed to the generators comes from the thread-local NitroCurrentUser entry, while
    // the folder and purge use pHttpHelper's user id.
    IUser user = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);

    // Makes the parsed source available to code running later on this thread, registered with the
    // ON_REQUEST_COMPLETE option.
    ThreadLocalStorage.setThreadLocal("applicationSource", pApplicationSource, null,
                                      new Integer[] {ThreadLocalStorage.ON_REQUEST_COMPLETE});

    // Runs with the fixed preview mode, the current time as timestamp and mBundleVersion; the
    // false and null arguments are passed as given.
    int status = tomcatDojoBasedApplications.executeGenerators(file, pApplicationSource, dir, desktopDir,
                                                               pPublishMode, false, null, false, mBundleVersion, null,
                                                               new Timestamp((new Date()).getTime()),
                                                               pNitroBaseURI, appBaseURI, user);
    boolean success = status == 0;

    if(!success)
    {
      if(getLog().isDebugEnabled())
      {
        getLog().debug(Messages.ApplicationPublisherService_CLFNI0028I_OnPutFailedCompileApp, pApplicationLabel);
      }
      // The failure message is the localized text bound to the application label.
      pHttpHelper.sendError("generatePreviewApplication", LocalizedStringFormat.bind(
                            Messages.ApplicationPublisherService_CLFNI0025E_publishAppFailed, pApplicationLabel), null,
                            500);
    }
    else
    {
      // Send the client the preview URL, the path of the application's base the preview was
      // generated for: its org segment holds the org value that the secure paths read, not the
      // org id. For example, uid "abc" and lang "fr" give
      // "/secure/org/app/abc/preview_launch/index.html?nl=fr".
      StringBuilder sb = new StringBuilder(appBaseURI.getRawPath());
      sb.append("preview_launch/index.html");

      // Append language setting if set.
      String lang = pApplicationSource.getLang();
      // Without a language the URL has no query string.
      if (lang != null && !lang.isEmpty())
        sb.append("?nl=").append(lang);

      // The success response is the plain-text path, not a full URI.
      pHttpHelper.sendText(sb.toString());
    }

    return success;
  }

  public IStorageFile getApplicationBaseDir()
  {
    // Root against which the relative path from getPreviewFolder is resolved.
    return mFreedomConfig.getRepositoryRoot();
  }

  /**
   * Concatenates the publisher's application base, p plus the org id with dashes turned into
   * underscores, and user_name_preview; e.g. base apps/, org a-b, user u1 and name MyApp give
   * apps/pa_b/u1_MyApp_preview. The base is used as given, so it must carry its own trailing
   * separator.
   */
  public String getPreviewFolder(String pOrganizationId, String pApplicationName, String currentAuthenticatedUserId)
  {
    return mPublisherConfig.getApplicationBase() +
           "p" + pOrganizationId.replace('-', '_') + '/' +
           currentAuthenticatedUserId + '_' + pApplicationName + "_preview";
  }

  /**
   * @param pNitroConfig the mNitroConfig to set
   */
  public void setNitroConfig(NitroConfig pNitroConfig)
  {
    mNitroConfig = pNitroConfig;
  }

  /*
   * Dependency injection call.
   */
  public void setGenericWidgetCatalog(IGenericWidgetCatalog pGenericWidgetCatalog)
  {
    mGenericWidgetCatalog = pGenericWidgetCatalog;
  }

}
