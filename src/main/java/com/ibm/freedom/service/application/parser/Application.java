package com.ibm.freedom.service.application.parser;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.form.FormFieldState;
import com.ibm.freedom.service.application.parser.form.FormSection;
import com.ibm.freedom.service.application.parser.form.FormSurvey;
import com.ibm.freedom.service.application.parser.form.FormSurveyQuestion;
import com.ibm.freedom.service.application.parser.form.FormTab;
import com.ibm.freedom.service.application.parser.form.FormTabFolder;
import com.ibm.freedom.service.application.parser.form.FormTable;
import com.ibm.freedom.service.application.parser.form.FormTableField;
import com.ibm.freedom.service.application.parser.form.FormWorkflowElement;
import com.ibm.freedom.service.application.parser.form.IFormAggregationFieldHandler;
import com.ibm.freedom.service.application.parser.security.Role;
import com.ibm.freedom.service.application.parser.security.StageSecurity;
import com.ibm.freedom.service.application.parser.type.ITypeBoundTypeHandler;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeString;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed model of one application XML document, covering types, services, security, service
 * mappings, forms, app pages, bindings, events and files. Lists and name maps are filled together
 * during parse, and the getters hand out the live collections.
 */
public class Application
{
    /**
     * Mode flags combine by OR. The low two bits choose the parse type and bit 0x4 chooses the
     * action. Example: PARSE_MODE_FULL | PARSE_MODE_ACTION_PREVIEW is 0x5, and 0x5 &
     * PARSE_MODE_TYPE_MASK is 0x1, so it still counts as a full parse.
     */
    public static final int PARSE_MODE_FULL = 0x1;

    public static final int PARSE_MODE_DS_ONLY = 0x2;

    public static final int PARSE_MODE_TYPE_MASK = 0x3;

    /**
     * The standard action is the absence of the preview bit. Because mode & 0 is always 0, test it
     * by comparing (mode & PARSE_MODE_ACTION_MASK) with this value, not by masking with it.
     */
    public static final int PARSE_MODE_ACTION_STANDARD = 0x0;
    
    public static final int PARSE_MODE_ACTION_PREVIEW = 0x4;
    
    public static final int PARSE_MODE_ACTION_MASK = 0x4;

    public static final int PAGE_SIZE = 20;
    
    /**
     * Largest declared length allowed for a string type bound to a text field; enforced in
     * checkApplicationFields.
     */
    public static final int MAX_TEXT_FIELD_LENGTH = 256;

    private static final String FOLDER_GENERAL = "files";

    private static final String FOLDER_STYLES = "styles";

    private static final String FOLDER_IMAGE = "image";

    /**
     * Static and shared by every instance. getFileFolders returns this same set, so a change made
     * through it is seen everywhere.
     */
    private static final Set<String> FILE_FOLDERS = new HashSet<String>();
    static
    {
        FILE_FOLDERS.add(FOLDER_GENERAL);
        FILE_FOLDERS.add(FOLDER_STYLES);
        FILE_FOLDERS.add(FOLDER_IMAGE);
    }

    /**
     * Constructs an Application from a file with application xml data
     * 
     * @param pFile
     *            file with application xml data
     * @param pServiceManager
     *            service manager (for input validator setup)
     * @return new Application instance
     * @throws ServicesPlatformException
     */
    public static Application read(IStorageFile pFile, int pMode, IServiceManager pServiceManager, NitroConfig pNitroConfig, ISourceParser pSourceParser)
    {
        Application result = null;
        try
        {
            // The storage file is opened through StorageFileFactory and buffered before the stream
            // overload reads it whole.
            InputStream fis = StorageFileFactory.getInstance().createStorageFileInputStream(pFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try
            {
                result = read(bis, pFile.getPath(), pMode, pServiceManager, pNitroConfig, pSourceParser);
            }
            finally
            {
                IOUtils.closeQuietly(bis);
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged as a missing file before being rethrown, including one already
            // wrapped by the stream overload.
            if (sLog.isFatalEnabled())
            {
                sLog.fatal(Messages.Application_CLFNI0007E_ParseFileMissing, new String[]
                { pFile.getPath() }, ex);
            }

            // EditUserException is rebuilt from its message only, so the cause is dropped.
            // Everything else is wrapped once more.
            if (ex instanceof EditUserException)
            {
                throw new EditUserException(ex.getMessage());
            }
            else
            {
                throw new ServicesPlatformException(ex);
            }
        }
        return result;
    }

    /**
     * Constructs an Application from a InputStream with application xml data
     * 
     * @param pInputStream
     *            InputStream with application xml data
     * @param pFileName
     *            the originating file of the stream (only needed for logging)
     * @param pServiceManager
     *            service manager (for input validator setup and Transaction service)
     * @return new Application instance
     * @throws ServicesPlatformException
     */
    public static Application read(InputStream pInputStream, String pFileName, int pMode, IServiceManager pServiceManager, NitroConfig pNitroConfig, ISourceParser pSourceParser)
    {
        long startTime = System.currentTimeMillis();
        Application result = null;
        String appXml = null;
        try
        {
            // The whole stream is read into memory as UTF-8, so the text can be validated and, if
            // needed, replaced before DOM parsing.
            appXml = IOUtils.toString(pInputStream, "UTF-8");
            BufferedReader br = new BufferedReader(new StringReader(appXml));
            // When the source is not valid for the latest ApplicationSource form, it is parsed and
            // written back through the source parser. That rewritten text is what gets parsed
            // below.
            if (!pSourceParser.validateLatest(br, ApplicationSource.class))
            {
                // validate found incompatibility or invalidity, parse and serialize to attempt a fix
                StringWriter sw = new StringWriter();
                ApplicationSource source = pSourceParser.parse(br, ApplicationSource.class, null);
                pSourceParser.serialize(source, sw);
                appXml = sw.toString();
            }
        }
        catch (IOException e)
        {
            throw new ServicesPlatformException(e);
        }

        try
        {
            // open the XML document
            Document document = XMLUtils.parseDocument(appXml);

            // Create an XPath object to aid with the parsing
            XPath xpath = XPathFactory.newInstance().newXPath();

            // Find the canonical node of the XML document
            Node applicationNode = (Node) xpath.evaluate("/application", document, XPathConstants.NODE);
            // A document without an /application root yields null after logging, not an exception.
            // So does a parse that returns false, so callers must check for null.
            if (null != applicationNode)
            {
                result = new Application();
                
                result.setNitroConfig(pNitroConfig);

                // Parse out the application contents
                if (!result.parse(xpath, applicationNode, pFileName, pMode, pServiceManager))
                {
                    result = null;
                }
            }
            else
            {
                if (sLog.isFatalEnabled())
                {
                    sLog.fatal(Messages.CLFNI0155E_ParseApplMissing, pFileName);
                }
            }
        }
        catch (Exception ex)
        {
            // EditUserException keeps its type so its message reaches the user. It is rebuilt from
            // the message alone, so the original cause is not carried. Every other failure is
            // wrapped with the file name.
            if (ex instanceof EditUserException)
            {
                throw new EditUserException(ex.getMessage());
            }
            else
            {
                throw new ServicesPlatformException(Messages.CLFNI0163E_ParseFileFailure, new String[]
                { pFileName }, ex);
            }
        }
        // log total time to parse app XML
        if (sLog.isDebugEnabled())
        {
            // Example: 1234 ms elapsed is logged as 1.234 seconds.
            double publishTimeSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
            sLog.fine("time to parse app xml of " + pFileName + ": " + publishTimeSeconds + " seconds.");
        } 
        return result;
    }

    private static Log sLog = LogFactory.getLog(Application.class);

    /**
     * Empty rather than null. In PARSE_MODE_DS_ONLY the banner attributes are never read, so
     * getBannerFile then finds no file.
     */
    private String mBannerUrl = "";

    private String mBannerFile = "";

    private String mDescription;

    private String mLabel;

    private String mVersion;

    private String mName;

    private String mLanguage;

    private String mOrganizationId;

    private String mPublishedName;

    private String mStatus;

    private String mTheme;

    private String mThemeCustomFileName;

    private String mThemeCustomUrl;

    private String mCustomTheme;

    private String mCustomCssCode;

    private String mUid;

    /**
     * Not read from the XML here; only setSecureJS changes it.
     */
    private boolean mSecureJS = true;

    private boolean mFtIndex = true;

    /**
     * Filled on the first getSurveyForQuestion call and never rebuilt.
     */
    private HashMap<FormSurveyQuestion, FormSurvey> mSurveyMap;

    private NitroConfig mNitroConfig;

    private final ArrayList<Role> mRoles = new ArrayList<Role>();

    private final Map<String, Role> mRoleByRoleId = new HashMap<String, Role>();

    private final ArrayList<StageSecurity> mStageSecurities = new ArrayList<StageSecurity>();

    private final Map<String, StageSecurity> mStageSecurityByStageId = new HashMap<String, StageSecurity>();

    private final ArrayList<Event> mEvents = new ArrayList<Event>();

    private final ArrayList<Form> mForms = new ArrayList<Form>();

    private final HashMap<String, Form> mFormNameMap = new HashMap<String, Form>();

    private final ArrayList<AppPage> mAppPages = new ArrayList<AppPage>();

    private final HashMap<String, AppPage> mAppPageNameMap = new HashMap<String, AppPage>();

    private final ArrayList<Service> mServices = new ArrayList<Service>();

    private final HashMap<String, Service> mServiceNameMap = new HashMap<String, Service>();

    private final List<ServiceMapping> mServiceMappings = new ArrayList<ServiceMapping>();

    private final Map<String, ServiceMapping> mServiceMappingNameMap = new HashMap<String, ServiceMapping>();

    private final Map<String, List<ServiceMapping>> mServiceMappingByContainerUidMap = new HashMap<String, List<ServiceMapping>>();

    private final ArrayList<Type> mTypes = new ArrayList<Type>();

    private final HashMap<String, Type> mTypeNameMap = new HashMap<String, Type>();

    private final ArrayList<String> mDependencies = new ArrayList<String>();

    private final ArrayList<ApplicationFile> mFiles = new ArrayList<ApplicationFile>();

    /**
     * Default constructor
     */
    public Application()
    {
    }

    /**
     * Binds form to the type
     * 
     * @param pForm
     *            the form
     * @param pType
     *            the bound type
     * @param pService
     *            the bound service - can be <code>null</code> if no binding to service
     * @param pFieldNodes
     *            form<->type fields mapping nodes
     * @param pXpath
     *            xpath for parsing
     * @param pFileName
     *            parsed file name (for logging)
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean bindFormToType(Form pForm, Type pType, Service pService, NodeList pFieldNodes, XPath pXpath, String pFileName) throws XPathExpressionException
    {
        // The form is bound to the type before any field is checked, so it keeps that binding even
        // when this returns false. Every binding field is processed so that each bad one is
        // logged, and a single bad entry makes the result false.
        boolean result = true;

        // start binding mapping
        pForm.setBoundType(pType);
        if (0 != pFieldNodes.getLength())
        {
            for (int i = 0; i < pFieldNodes.getLength(); i++)
            {
                String formFieldName = Utils.getAttributeValue("uiField", pFieldNodes.item(i));
                String typeFieldName = Utils.getAttributeValue("typeField", pFieldNodes.item(i));
                // Both uiField and typeField must be non-empty; an entry missing either is
                // reported as an element error.
                if (0 != formFieldName.length() && 0 != typeFieldName.length())
                {
                    // Now attempt to bind the form.field to a type.field
                    FormField formField = pForm.getFieldByName(formFieldName);
                    if (null != formField)
                    {
                        TypeField typeField = pType.getFieldByName(typeFieldName);
                        if (null != typeField)
                        {
                            // The link is kept on both sides: the form field points at its type
                            // field, and the type field collects every form field bound to it.
                            formField.setBoundType(typeField);
                            typeField.addBoundFormField(formField);
                        }
                        else
                        {
                            if (sLog.isFatalEnabled())
                            {
                                String[] logParms =
                                {
                                        pFileName, Messages.ApplicationParser_NON_CLF_TypeField.toString(), typeFieldName };
                                sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                            }
                            result = false;
                        }
                    }
                    else
                    {
                        if (sLog.isFatalEnabled())
                        {
                            String[] logParms =
                            {
                                    pFileName, Messages.Application_Parser_CLFNI0138I_FormField.toString(), formFieldName };
                            sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                        }
                        result = false;
                    }
                }
                else
                {
                    if (sLog.isFatalEnabled())
                    {
                        String[] logParms =
                        { pFileName, "bindingField" };
                        sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Binds app page to the type
     * 
     * @param pAppPage
     *            the app page
     * @param pType
     *            the bound type
     * @param pFieldNodes
     *            form<->type fields mapping nodes
     * @param pXpath
     *            xpath for parsing
     * @param pFileName
     *            parsed file name (for logging)
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean bindAppPageToType(AppPage pAppPage, Type pType, NodeList pFieldNodes, XPath pXpath, String pFileName) throws XPathExpressionException
    {
        // Same rules as bindFormToType, but fields are looked up on the app page and no service is
        // involved.
        boolean result = true;

        // start binding mapping
        pAppPage.setBoundType(pType);
        if (0 != pFieldNodes.getLength())
        {
            for (int i = 0; i < pFieldNodes.getLength(); i++)
            {
                String formFieldName = Utils.getAttributeValue("uiField", pFieldNodes.item(i));
                String typeFieldName = Utils.getAttributeValue("typeField", pFieldNodes.item(i));
                if (0 != formFieldName.length() && 0 != typeFieldName.length())
                {
                    // Now attempt to bind the form.field to a type.field
                    FormField formField = pAppPage.getFieldByName(formFieldName);
                    if (null != formField)
                    {
                        TypeField typeField = pType.getFieldByName(typeFieldName);
                        if (null != typeField)
                        {
                            formField.setBoundType(typeField);
                            typeField.addBoundFormField(formField);
                        }
                        else
                        {
                            if (sLog.isFatalEnabled())
                            {
                                String[] logParms =
                                {
                                        pFileName, Messages.ApplicationParser_NON_CLF_TypeField.toString(), typeFieldName };
                                sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                            }
                            result = false;
                        }
                    }
                    else
                    {
                        if (sLog.isFatalEnabled())
                        {
                            String[] logParms =
                            {
                                    pFileName, Messages.Application_Parser_CLFNI0138I_FormField.toString(), formFieldName };
                            sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                        }
                        result = false;
                    }
                }
                else
                {
                    if (sLog.isFatalEnabled())
                    {
                        String[] logParms =
                        { pFileName, "bindingField" };
                        sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Checks consistency of the application. This is mainly checking reference integrity
     * 
     * @param pFileName
     *            for which all is done
     * @return <code>true</code> if verification is all good
     */
    private boolean checkApplication(String pFileName)
    {
        // The type pass does not stop at an error, so every unique-but-optional field and every
        // dangling type reference is logged. The form and app page passes stop at the first
        // container that fails.
        boolean result = true;

        for (Type type : mTypes)
        {
            for (TypeField field : type.getFields())
            {
                // A unique field has to be required as well.
                if (field.isUnique() && !field.isRequired())
                {
                    result = false;
                    if (sLog.isFatalEnabled())
                    {
                        String[] logParms =
                        { pFileName, field.getType() };
                        sLog.fatal(Messages.Application_CLFNI0012E_ParseUniqueFieldError, logParms);
                    }
                }
                // This is where fields implementing ITypeBoundTypeHandler get their bound Type;
                // without it they keep only the type name.
                if (field instanceof ITypeBoundTypeHandler)
                {
                    // this field refers to another type
                    String typeReferedName = ((ITypeBoundTypeHandler) field).getBoundTypeName();
                    Type referedType = getTypeByName(typeReferedName);
                    if (null != referedType)
                    {
                        // set up the referred type
                        ((ITypeBoundTypeHandler) field).setBoundType(referedType);
                    }
                    else
                    {
                        result = false;
                        if (sLog.isFatalEnabled())
                        {
                            String[] logParms =
                            { pFileName, field.getType(), typeReferedName };
                            sLog.fatal(Messages.Application_CLFNI0011E_ParseReferMissing, logParms);
                        }
                    }
                }
            }
        }

        for (Form form : mForms)
        {
            if (!checkApplicationFields(form.getFields(), pFileName))
            {
                result = false;
                break;
            }
        }

        for (AppPage appPage : mAppPages)
        {
            if (!checkApplicationFields(appPage.getFields(), pFileName))
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Checks consistency of form field collection. This is mainly checking reference integrity
     * 
     * @param pFields
     *            collection of fields
     * @param pFileName
     *            for which all is done
     * @return <code>true</code> if verification is all good
     */
    private boolean checkApplicationFields(ArrayList<FormField> pFields, String pFileName)
    {
        // Errors in fields at this level are collected and the walk goes on. A failing nested
        // section, tab folder or survey returns false at once and skips the remaining siblings.
        boolean result = true;
        for (FormField field : pFields)
        {
            if (field instanceof IFormAggregationFieldHandler)
            {
                IFormAggregationFieldHandler aggregationField = (IFormAggregationFieldHandler) field;
                // resolve the form the aggregation field refers to
                String formReferedName = aggregationField.getFormName();
                Form referedForm = getFormByName(formReferedName);
                if (null != referedForm)
                {
                    // The form link is kept even if some inner fields below cannot be resolved.
                    aggregationField.setForm(referedForm);
                    // aggregation table; need to resolve its inner fields
                    if (field.isAggregationTable())
                    {
                        for (FormTableField innerField : ((FormTable) field).getInnerFields())
                        {
                            // Inner table fields are matched by uid in the referred form, not by
                            // name.
                            FormField refField = referedForm.getFieldByUid(innerField.getFieldUid());
                            if (refField != null)
                            {
                                innerField.setField(refField);
                            }
                            else
                            {
                                result = false;
                                if (sLog.isFatalEnabled())
                                {
                                    String[] logParms =
                                    { pFileName, field.getType(), formReferedName, innerField.getFieldUid() };
                                    sLog.fatal(Messages.Application_CLFNI0011E_ParseReferMissing, logParms);
                                }
                            }
                        }
                    }
                }
                else
                {
                    result = false;
                    if (sLog.isFatalEnabled())
                    {
                        String[] logParms =
                        { pFileName, field.getType(), formReferedName };
                        sLog.fatal(Messages.Application_CLFNI0011E_ParseReferMissing, logParms);
                    }
                }
            }
            if (field.isSection() && !checkApplicationFields(((FormSection) field).getFields(), pFileName))
            {
                return false;
            }
            if (field.isTabFolder())
            {
                for (FormTab tab : ((FormTabFolder) field).getTabs())
                {
                    if (!checkApplicationFields(tab.getFields(), pFileName))
                    {
                        return false;
                    }
                }
            }
            if (field.isSurvey() && !checkApplicationFields(((FormSurvey) field).getQuestions(), pFileName))
            {
                return false;
            }

            // Verify that the length of the field is not to big for a text field
            TypeField boundType = field.getBoundType();
            // Only string types with a non-empty length are checked, and only text fields are
            // limited. Example: length "300" on a text field fails against 256, "256" passes, and
            // "300" on another field kind is accepted.
            if (boundType != null && boundType.isString())
            {

                String lengthString = ((TypeString) boundType).getLength();
                if (lengthString != null && lengthString.length() != 0)
                {
                    try
                    {
                        int length = Integer.parseInt(lengthString);

                        if (field.isTextField() && length > MAX_TEXT_FIELD_LENGTH)
                        {
                            if (sLog.isFatalEnabled())
                            {
                                String[] logParms =
                                {pFileName, field.getName(), lengthString + "",
                                        MAX_TEXT_FIELD_LENGTH + "", };
                                sLog.fatal(Messages.Application_CLFNI0146E_ParseStringLengthError, logParms);
                            }
                            result = false;
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        // A non-numeric length aborts parsing with an exception instead of
                        // returning false.
                        String[] logParms =
                        { pFileName, field.getName(), lengthString + "" };
                        throw new ServicesPlatformException(Messages.Application_CLFNI0147E_ParseStringLengthParseError, logParms, nfe);
                    }

                }
            }

        }
        return result;
    }

    public String getBannerUrl()
    {
        return mBannerUrl;
    }

    public boolean isSecureJS()
    {
        return mSecureJS;
    }

    public void setSecureJS(boolean pSecureJS)
    {
        this.mSecureJS = pSecureJS;
    }    

    /**
     * set NitroConfig
     * 
     * @param pNitroConfig
     *            config for the application service
     */
    public void setNitroConfig(NitroConfig pNitroConfig)
    {
        mNitroConfig = pNitroConfig;
    }

    /**
     * get banner file
     * 
     * @return ApplicationFile for banner image file
     */
    public ApplicationFile getBannerFile()
    {
        // With no bannerFile attribute the name is empty, and this returns null.
        return getFileByName(mBannerFile);
    }
    
    /**
     * Retrieves dependencies of this application.
     * 
     * @return the list of dependencies for this application
     */
    public ArrayList<String> getDependencies()
    {
        return mDependencies;
    }

    /**
     * Retrieves the description of this application.
     * 
     * @return the description of this application
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Retrieves an event in this application.
     * 
     * @param pName
     *            the name of the event
     * @return the event with the specified name
     */
    public Event getEventByName(String pName)
    {
        Iterator<Event> iter = mEvents.iterator();
        while (iter.hasNext())
        {
            Event event = iter.next();
            if (event.getName().equals(pName))
            {
                return event;
            }
        }

        return null;
    }

    /**
     * Retrieves the events in this application.
     * 
     * @return the list of events in this application
     */
    public ArrayList<Event> getEvents()
    {
        return mEvents;
    }

    /**
     * Retrieves the role information in this application.
     * 
     * @return the list of roles in this application
     */
    public ArrayList<Role> getRoles()
    {
        return mRoles;
    }

    /**
     * Retrieves role in this application by given roleId.
     * 
     * @return the role
     */
    public Role getRoleByRoleId(String pRoleId)
    {
        return mRoleByRoleId.get(pRoleId);
    }

    /**
     * Retrieves the stage security info in this application.
     * 
     * @return the security information in this application
     */
    public ArrayList<StageSecurity> getStageSecurities()
    {
        return mStageSecurities;
    }

    /**
     * Retrieves the stage security info in this application by given stage id.
     * 
     * @return the stage's security
     */
    public StageSecurity getStageSecurityByStageId(String pStageId)
    {
        return mStageSecurityByStageId.get(pStageId);
    }

    /**
     * Retrieves a form in this application.
     * 
     * @param pName
     *            the name of the form to retrieve
     * @return the form with the specified name
     */
    public Form getFormByName(String pName)
    {
        return mFormNameMap.get(pName);
    }

    /**
     * Retrieves app page in this application.
     * 
     * @param pName
     *            the name of the app page to retrieve
     * @return the app page with the specified name
     */
    public AppPage getAppPageByName(String pName)
    {
        return mAppPageNameMap.get(pName);
    }

    /**
     * Retrieves the forms in this application.
     * 
     * @return the list of forms in this application
     */
    public ArrayList<Form> getForms()
    {
        return mForms;
    }

    /**
     * Retrieves app pages in this application.
     * 
     * @return the list of app page in this application
     */
    public List<AppPage> getAppPages()
    {
        return mAppPages;
    }

    /**
     * Retrieves the label of this application.
     * 
     * @return the label of this application
     */
    public String getLabel()
    {
        return mLabel;
    }

    /**
     * Retrieves the version of this application.
     * 
     * @return the version of this application
     */
    public String getVersion()
    {
        return mVersion;
    }

    /**
     * Retrieves the name of this application.
     * 
     * @return the the name of this application
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Retrieves the ISO639 language of this application.
     * 
     * @return the language of this application in ISO639 form
     */
    public String getLanguageISO639()
    {
        // Keeps the part before the first hyphen: "en-US" gives "en", and "fr" is returned whole.
        int idx = mLanguage.indexOf('-');
        if (idx >= 0)
        {
        	return mLanguage.substring(0, idx);
        }

        return mLanguage;
    }

    /**
     * Retrieves the language of this application.
     * 
     * @return the full language, including country, of this application
     */
    public String getLanguage()
    {
        return mLanguage;
    }

    /**
     * Get the organization ID.
     * 
     * @return the organization id or <code>null</code> if it was not set.
     */
    public String getOrganizationId()
    {
        return mOrganizationId;
    }

    /**
     * Retrieves the page size for this application.
     * 
     * @return the page size for this application
     */
    public int getPageSize()
    {
        return PAGE_SIZE;
    }

    /**
     * Retrieves the published name of this application.
     * 
     * @return the published name of this application
     */
    public String getPublishedName()
    {
        return mPublishedName;
    }

    /**
     * Retrieves a service in this application.
     * 
     * @param pName
     *            the name of the service
     * @return the service with the specified name
     */
    public Service getServiceByName(String pName)
    {
        return mServiceNameMap.get(pName);
    }

    /**
     * Retrieves the services in this application.
     * 
     * @return the list of services in this application
     */
    public ArrayList<Service> getServices()
    {
        return mServices;
    }

    /**
     * Retrieves the service mapping in this application.
     * 
     * @return the list of service mapping in this application
     */
    public List getServiceMappings()
    {
        return mServiceMappings;
    }
    
    /**
     * Retrieves the service mapping by container uid in this application.
     * 
     * @return the list of service mapping
     */
    public List<ServiceMapping> getServiceMappingsByContainerUid(String pUid)
    {
        // A container uid with no mappings has no entry, so this returns null rather than an empty
        // list.
        return mServiceMappingByContainerUidMap.get(pUid);
    }

    /**
     * Retrieves the service mapping by name in this application.
     * 
     * @return the service mapping
     */
    public ServiceMapping getServiceMappingByName(String pName)
    {
        return mServiceMappingNameMap.get(pName);
    }

    /**
     * Retrieves the service mapping by UID in this application.
     * 
     * @return the service mapping
     */
    public ServiceMapping getServiceMappingByUid(String uid)
    {
        for (ServiceMapping mapping : mServiceMappings)
        {
            if (mapping.getUid().equals(uid))
            {
              return mapping;
            }
        }
        return null;
    }

    /**
     * Retrieves the form's survey for a question. Note that this may return a survey even if the question is in a line table or
     * tab folder that is not in the survey.
     * 
     */
    public FormSurvey getSurveyForQuestion(FormSurveyQuestion pQuestion)
    {
        buildSurveyMappings();
        return mSurveyMap.get(pQuestion);
    }

    /**
     * Retrieves the files in this application.
     * 
     * @return the list of files in this application
     */
    public List<ApplicationFile> getFiles()
    {
        return mFiles;
    }

    /**
     * Retrieves a file from this application's file collection.
     * 
     * @param pName
     *            the name of the file
     * @return the associated file; null if not found
     */
    public ApplicationFile getFileByName(String pName)
    {
        // Null or empty names match nothing. The first file with an equal name wins.
        if (pName != null && pName.length() > 0)
        {
            for (ApplicationFile file : mFiles)
            {
                String fileName = file.getName();
                if (fileName != null && fileName.equals(pName))
                {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves a file url from this application's file collection.
     * 
     * @param pName
     *            the name of the file
     * @return the associated file url; null if not found
     */
    public String getFileURLByFileName(String pName, String pAppPath)
    {
        
    	String fileURL = null;
    	
        if (pName != null && pName.length() > 0)
        {
            for (ApplicationFile file : mFiles)
            {
                String fileName = file.getName();
                if (fileName != null && fileName.equals(pName))
                {
                	// The loop does not stop at a match, so when several files share the name the
                	// last one decides the URL. A null, empty or unknown name gives null.
                	if (file.isLocal())
                	{
                		String folder = getFileFolder(file);
                        fileURL = file.getName();             
                        try {
                            // URLEncoder form-encodes and turns a space into '+'. A literal '+' in
                            // the name is already encoded as %2B, so the replace only touches
                            // spaces and yields path encoding. Example: "my logo.png" becomes
                            // "my%20logo.png".
                            fileURL = URLEncoder.encode(fileURL, "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException ex) {
                            throw new ServicesPlatformException(ex);
                        }
                        // With pAppPath "/app" and an image file the result is
                        // "/app/image/my%20logo.png" before HTML escaping. Remote files return
                        // their stored URL without encoding or escaping.
                        fileURL = WebEncoding.escapeHtmlBasicRetainVariables(pAppPath + "/" + folder + "/" + fileURL);
                    }
                    else
                    {
                        fileURL = file.getUrl();
                    }
                }
            }
        }
        
        return fileURL;
    }
    
    /**
     * given an ApplicationFile object and the application path
     * get the ApplicationFile's file url relative to the current application
     * 
     * @param file the ApplicationFile
     * @param pAppPath web app context path
     * @return HTML-escaped relative url for local files, otherwise the file's url
     */
    public String getFileURL(ApplicationFile file, String pAppPath)
    {
    	String fileURL = null;
    	
        // A null file gives a null URL. Local files are encoded as in getFileURLByFileName, with
        // spaces as %20 rather than '+'.
        if (file != null)
        {
        	if (file.isLocal())
        	{
        		String folder = getFileFolder(file);
                fileURL = file.getName();             
                try {
                    fileURL = URLEncoder.encode(fileURL, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException ex) {
                    throw new ServicesPlatformException(ex);
                }
                fileURL = WebEncoding.escapeHtmlBasicRetainVariables(pAppPath + "/" + folder + "/" + fileURL);
            }
            else
            {
                fileURL = file.getUrl();
            }
        }
        
        return fileURL;
    }

    /**
     * Retrieves a file from this application's file collection.
     * 
     * @param pUid
     *            the uid of the file
     * @return the associated file;
     */
    public ApplicationFile getFileByUid(String pUid)
    {
        // Null or empty uids match nothing. The first file with an equal uid wins.
        if (pUid != null && pUid.length() > 0)
        {
            for (ApplicationFile file : mFiles)
            {
                String fileUid = file.getUid();
                if (fileUid != null && fileUid.equals(pUid))
                {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the valid file folder names.
     * 
     * @return the set of file folder names
     */
    public Set<String> getFileFolders()
    {
        return FILE_FOLDERS;
    }

    /**
     * Retrieves the folder where the specified file should be stored.
     * 
     * @param file
     *            the file to store
     * @return the folder name
     */
    public String getFileFolder(ApplicationFile file)
    {
        // Image is tested before style, so a file that is both goes to the image folder.
        if (file.isImage())
        {
            return FOLDER_IMAGE;
        }
        else if (file.isStyle())
        {
            return FOLDER_STYLES;
        }
        else
        {
            return FOLDER_GENERAL;
        }
    }

    /**
     * Get the publish status.
     * 
     * @return Returns the published.
     */
    public String getStatus()
    {
        return mStatus;
    }

    /**
     * Retrieves the theme of this application.
     * 
     * @return the theme of this application
     */
    public String getTheme()
    {
        return mTheme;
    }

    /**
     * Retrieves the theme custom file name of this application.
     * 
     * @return the theme custom file name of this application
     */
    public String getThemeCustomFileName()
    {
        return mThemeCustomFileName;
    }

    /**
     * Retrieves the theme custom url of this application.
     * 
     * @return the theme custom url of this application
     */
    public String getThemeCustomUrl()
    {
        return mThemeCustomUrl;
    }

    /**
     * Retrieves the theme custom content of this application.
     * 
     * @return the theme custom content of this application
     */
    public String getCustomTheme()
    {
        return mCustomTheme;
    }

    /**
     * Retrieves the customer CSS content of this application.
     * 
     * @return the customer CSS content of this application
     */
    public String getCustomCssCode()
    {
        return mCustomCssCode;
    }

    /**
     * Retrieves a type in this application.
     * 
     * @param pName
     *            the name of the type to retrieve
     * @return the type with the specified name
     */
    public Type getTypeByName(String pName)
    {
        return mTypeNameMap.get(pName);
    }

    /**
     * Retrieves the types in this application.
     * 
     * @return the list of types in this application
     */
    public ArrayList<Type> getTypes()
    {
        return mTypes;
    }

    /**
     * Retrieves the UID of this application.
     * 
     * @return the UID of this application
     */
    public String getUid()
    {
        return mUid;
    }

    /**
     * Determines whether this application has pages.
     * 
     * @return <code>true</code> if this application has pages; <code>false</code> otherwise
     */
    public boolean hasPages()
    {
        // PAGE_SIZE is a fixed 20, so this is always true.
        return getPageSize() > 0;
    }

    /**
     * Determines whether full text index is enabled.
     * 
     * @return <code>true</code> if full text index is enabled; <code>false</code> otherwise
     */
    public boolean ftIndexEnabled()
    {
        return mFtIndex;
    }

    /**
     * parse Application xml node into an Application object
     * 
     * @param pXpath
     *            xml path accessor
     * @param pApplicationNode
     *            xml ApplicationNode of Nitro Form application.xsd schema
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @param pServiceManager
     *            service manager
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    boolean parse(XPath pXpath, Node pApplicationNode, String pFileName, int pMode, IServiceManager pServiceManager) throws XPathExpressionException
    {
        boolean result = true;

        // get required attributes of Application xml node
        mVersion = Utils.getAttributeValue("version", pApplicationNode);
        mName = Utils.getAttributeValue("name", pApplicationNode);
        // A name must be 1 to 37 characters long and pass Utils.isAlphaNumeric. On failure nothing
        // else is read, and the caller gets no Application.
        if (0 == mName.length() || mName.length() > 37 || !Utils.isAlphaNumeric(mName))
        {
            if (sLog.isFatalEnabled())
            {
                String[] logParms =
                { pFileName, mName };
                sLog.fatal(Messages.CLFNI0156E_ParseApplNameError, logParms);
            }
            return false;
        }
        mLanguage = Utils.getAttributeValue("lang", pApplicationNode);
        // set default language if none specified
        if (null == mLanguage)
        {
            mLanguage = "en-US";
        }

        // get optional attribute
        String value = Utils.getAttributeValue("orgId", pApplicationNode);
        if (null != value && 0 != value.length())
        {
            try
            {
                mOrganizationId = value;
            }
            catch (NumberFormatException nfe)
            {
                String[] logParms =
                { pFileName, value };
                throw new ServicesPlatformException(Messages.Application_CLFNI0008E_ParseOrgIdError, logParms, nfe);
            }
        }

        // get optional attribute
        mPublishedName = Utils.getAttributeValue("publishedName", pApplicationNode);
        if (null == mPublishedName || 0 == mPublishedName.length())
        {
            // The published name falls back to the already validated name, so it is never empty
            // after this point.
            mPublishedName = mName;
        }

        // get label child node
        mLabel = Utils.getFirstChildTextValue("label", pApplicationNode);
        mUid = Utils.getAttributeValue("uid", pApplicationNode);

        // Label, uid, at least one service and at least one type are required. Roles, stage
        // securities, service mappings, files, forms and the rest may be absent.
        NodeList serviceNodes = Utils.getDescendentNodes("services/service", pApplicationNode);
        NodeList fileNodes = Utils.getDescendentNodes("files/file", pApplicationNode);
        NodeList typeNodes = Utils.getDescendentNodes("types/type", pApplicationNode);
        NodeList roleNodes = Utils.getDescendentNodes("security/roles/role", pApplicationNode);
        NodeList stageSecurityNodes = Utils.getDescendentNodes("security/stateSecurity", pApplicationNode);

        // mandatory label and services and types
        if (0 == mLabel.length() || 0 == mUid.length() || null == serviceNodes || 0 == serviceNodes.getLength() || null == typeNodes || 0 == typeNodes.getLength())
        {
            if (sLog.isFatalEnabled())
            {
                String[] logParms =
                { pFileName, "application" };
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
            }
            return false;
        }

        // parse types/type nodes.
        for (int i = 0; i < typeNodes.getLength() && result; ++i)
        {
            Type type = new Type();
            result = type.parse(pXpath, typeNodes.item(i), pFileName, pMode);
            if (result)
            {
                // add type to collection
                mTypes.add(type);
                // A later type with the same name replaces the earlier one in the map, while
                // mTypes keeps both.
                mTypeNameMap.put(type.getName(), type);
            }
        }

        if (result)
        {
            // parse the services/service nodes
            result = parseServices(pXpath, serviceNodes, pFileName, pMode);
        }

        if (result)
        {
            // parse the security/roles and security/stageSecurity
            result = parseSecurity(pXpath, roleNodes, stageSecurityNodes, pFileName, pMode);
        }

        if (result)
        {
            // parse the serviceMappings/serviceMapping
            NodeList serviceMappingNodes = Utils.getDescendentNodes("serviceMappings/serviceMapping", pApplicationNode);
            result = parseServiceMappings(pXpath, serviceMappingNodes, pFileName, pMode, pServiceManager);
        }

        if (result)
        {
            mDescription = Utils.getFirstChildTextValue("description", pApplicationNode);
            mStatus = Utils.getAttributeValue("status", pApplicationNode);
            mCustomTheme  = Utils.getFirstChildTextValue("customTheme", pApplicationNode);
            mCustomCssCode  = Utils.getFirstChildTextValue("customCssCode", pApplicationNode);

            // get optional theme attribute of design surface nodes
            if ((pMode & Application.PARSE_MODE_TYPE_MASK) == Application.PARSE_MODE_FULL)
            {
                // Theme, banner, full-text flag, forms and dependencies are read only when the
                // type bits equal PARSE_MODE_FULL. With PARSE_MODE_DS_ONLY these fields keep their
                // defaults and mForms stays empty.
                mTheme = Utils.getAttributeValue("theme", pApplicationNode);
                mThemeCustomFileName = Utils.getAttributeValue("themeCustomFileName", pApplicationNode);
                mThemeCustomUrl = Utils.getAttributeValue("themeCustomUrl", pApplicationNode);
                mBannerUrl = Utils.getAttributeValue("bannerURL", pApplicationNode);
                mBannerFile = Utils.getAttributeValue("bannerFile", pApplicationNode);

                String ftIndex = Utils.getAttributeValue("ftIndex", pApplicationNode);
                // Boolean.parseBoolean yields true only for "true" in any letter case. In full
                // mode a missing or different ftIndex value therefore turns the index off, and the
                // field's initial true survives only in PARSE_MODE_DS_ONLY.
                mFtIndex = Boolean.parseBoolean(ftIndex);

                result = parseForms(pXpath, pApplicationNode, pFileName);
                // Dependencies are parsed only if every form parsed.
                result = result && parseDependencies(pXpath, pApplicationNode, pFileName);
            }

            if (result)
            {
                // App pages are parsed in both modes, but in PARSE_MODE_DS_ONLY parseBindings
                // never looks them up, so they get no bound type there.
                result = parseAppPages(pXpath, pApplicationNode, pFileName);
            }

            // Bindings must follow forms, app pages and services, because they are looked up by
            // name here. checkApplication must in turn follow bindings, since its string length
            // check reads the bound type each field gets here.
            if (result)
            {
                // get bindings parsing current set of data
                result = parseBindings(pXpath, pApplicationNode, pFileName, pMode);

                if (result)
                {
                    // parse the events/event nodes
                    result = Utils.parseEvents(mEvents, pXpath, pApplicationNode, pFileName);

                    if (result)
                    {
                        if ((pMode & Application.PARSE_MODE_TYPE_MASK) == Application.PARSE_MODE_FULL)
                        {
                            // Type references between fields, aggregation form links and table
                            // inner fields are resolved only here, so in PARSE_MODE_DS_ONLY they
                            // stay unresolved.
                            result = checkApplication(pFileName);

                            if (result)
                            {
                                // setup fields with inherited hidden states based on their containers
                                for (Form form : mForms)
                                {
                                	// Runs only in full mode and only after checking passed. Each
                                	// page's own states are the starting set for its top-level
                                	// fields.
                                	for (Page page : form.getPages())
                                	{
	                                    setInheritedHiddenFieldStatesContainer(page.getFields(), page.getStates());
                                	}
                                }
                            }
                        }
                    }
                }
            }
        }

        // Files are parsed last and in both modes. The files element is optional, so a null list
        // only skips this step. A failure here still makes the whole parse fail, even though
        // everything else was built.
        if (result && fileNodes != null)
        {
            // parse the files/file nodes
            result = parseFiles(pXpath, fileNodes, pFileName, pMode);
        }

        return result;
    }

    /**
     * Parses the bindings/binding nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pApplicationNode
     *            xml ApplicationNode of Nitro Form application.xsd schema
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @param pFileName
     *            parsed file name
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseBindings(XPath pXpath, Node pApplicationNode, String pFileName, int pMode) throws XPathExpressionException
    {
        boolean result = true;
        // Stops at the first binding that fails. Bindings are optional, so an empty list succeeds.
        NodeList bindingNodes = Utils.getDescendentNodes("bindings/binding", pApplicationNode);

        for (int i = 0; i < bindingNodes.getLength() && result; ++i)
        {
            String typeName = Utils.getAttributeValue("type", bindingNodes.item(i));
            if (0 != typeName.length())
            {
                Type type = getTypeByName(typeName);
                if (null != type)
                {
                    // load the ui binding nodes from type
                    boolean bTypeIsAppPage = StringUtils.equals(type.getKind(), "appPage");

                    // The type's kind decides where uiElement is looked up: kind "appPage"
                    // searches app pages, and any other kind searches forms.
                    Form form = null;
                    AppPage appPage = null;
                    // Forms and app pages are resolved only in full mode. In PARSE_MODE_DS_ONLY
                    // both stay null and the binding only ties a service to the type. An empty
                    // uiElement has the same effect in either mode.
                    if ((pMode & Application.PARSE_MODE_TYPE_MASK) == Application.PARSE_MODE_FULL)
                    {
                        String formName = Utils.getAttributeValue("uiElement", bindingNodes.item(i));
                        if (0 != formName.length())
                        {
                            if (bTypeIsAppPage)
                            {
                                appPage = getAppPageByName(formName);
                            }
                            else
                            {
                                form = getFormByName(formName);
                            }

                            // && binds tighter than ||, so this reads: a form was wanted and not
                            // found, or an app page was wanted and not found. Both cases are
                            // logged with the form label.
                            if (!bTypeIsAppPage && null == form || bTypeIsAppPage && null == appPage)
                            {
                                if (sLog.isFatalEnabled())
                                {
                                    String[] logParms =
                                    { pFileName, Messages.CLFNI0136I_Form.toString(), formName };
                                    sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                                }
                                result = false;
                            }
                        }

                    }

                    // The service is bound even when the ui element lookup above failed; field
                    // binding below is then skipped. For app pages and in PARSE_MODE_DS_ONLY the
                    // service's form is set to null.
                    Service service = null;
                    String serviceName = Utils.getAttributeValue("service", bindingNodes.item(i));
                    if (0 != serviceName.length())
                    {
                        service = getServiceByName(serviceName);
                        if (null != service)
                        {
                            service.setType(type);
                            service.setForm(form);
                        }
                        else
                        {
                            if (sLog.isFatalEnabled())
                            {
                                String[] logParms =
                                { pFileName, Messages.NON_CLF_Service.toString(), serviceName };
                                sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                            }
                            result = false;
                        }
                    }

                    if (result)
                    {
                        // get the binding fields mapping ui fields to type fields
                        NodeList fieldNodes = Utils.getDescendentNodes("bindingFields/bindingField", bindingNodes.item(i));

                        if (null != form)
                        {
                            result = bindFormToType(form, type, service, fieldNodes, pXpath, pFileName);
                            // The service is attached to the form only after every field binding
                            // succeeded.
                            if (result && null != service)
                            {
                                form.setBoundService(service);
                            }
                        }
                        else if (null != appPage)
                        {
                            result = bindAppPageToType(appPage, type, fieldNodes, pXpath, pFileName);
                        }
                    }
                }
                else
                {
                    if (sLog.isFatalEnabled())
                    {
                        String[] logParms =
                        { pFileName, Messages.ApplicationParser_NON_CLF_Type.toString(), typeName };
                        sLog.fatal(Messages.CLFNI0157E_ParseBindMissing, logParms);
                    }
                    result = false;
                }
            }
            else
            {
                if (sLog.isFatalEnabled())
                {
                    String[] logParms =
                    { pFileName, "binding" };
                    sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
                }
                result = false;
            }
        }

        return result;
    }

    /**
     * Parses the dependencies/dependency nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pApplicationNode
     *            xml ApplicationNode of Nitro Form application.xsd schema
     * @param pFileName
     *            parsed file name
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseDependencies(XPath pXpath, Node pApplicationNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;

        NodeList dependencies = Utils.getDescendentNodes("dependencies/dependency", pApplicationNode);
        for (int i = 0; i < dependencies.getLength() && result; ++i)
        {
            // The "." path reads the dependency element's own text. Blank entries are dropped, and
            // this method never reports failure.
            String dependency = Utils.getFirstChildTextValue(".", dependencies.item(i));
            if (null != dependency && 0 != dependency.length())
            {
                mDependencies.add(dependency);
            }

        }

        return result;
    }

    /**
     * Parses the ui/form nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pApplicationNode
     *            xml ApplicationNode of Nitro Form application.xsd schema
     * @param pFileName
     *            parsed file name
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseForms(XPath pXpath, Node pApplicationNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;
        NodeList formNodes = Utils.getDescendentNodes("ui/form", pApplicationNode);

        // parse the form nodes
        for (int i = 0; i < formNodes.getLength() && result; ++i)
        {
            // Each form gets this application as owner. Parsing stops at the first form that fails
            // and keeps the forms parsed before it.
            Form form = new Form(this);
            result = form.parse(pXpath, formNodes.item(i), pFileName);
            if (result)
            {
                // add form to collection
                mForms.add(form);
                // A later form with the same name replaces the earlier one in the map, while
                // mForms keeps both.
                mFormNameMap.put(form.getName(), form);
            }
        }

        return result;
    }

    /**
     * parse application page all together
     * 
     * @param pXpath
     *            xml path accessor
     * @param pApplicationNode
     *            xml ApplicationNode of Nitro Form application.xsd schema
     * @param pFileName
     *            parsed file name
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    public boolean parseAppPages(XPath pXpath, Node pApplicationNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;
        NodeList appPageNodes = Utils.getDescendentNodes("ui/appPage", pApplicationNode);

        // parse the appPage nodes
        for (int i = 0; i < appPageNodes.getLength() && result; ++i)
        {
            AppPage page = new AppPage(this);
            if (null != page)
            {
                result = page.parse(pXpath, appPageNodes.item(i), pFileName);
                if (result)
                {
                    // add page to collection
                    mAppPages.add(page);
                    // A later app page with the same name replaces the earlier one in the map,
                    // while mAppPages keeps both.
                    mAppPageNameMap.put(page.getName(), page);
                }
            }
        }
        return result;

    }

    /**
     * Parses the services/service nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pServiceNodes
     *            service xml nodes
     * @param pFileName
     *            parsed file name
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseServices(XPath pXpath, NodeList pServiceNodes, String pFileName, int pMode) throws XPathExpressionException
    {
        boolean result = true;

        // Services are parsed before security, mappings and bindings; parseBindings finds them by
        // name through mServiceNameMap.
        for (int i = 0; i < pServiceNodes.getLength() && result; ++i)
        {
            Service service = new Service(this);
            result = service.parse(pXpath, pServiceNodes.item(i), pFileName, pMode);
            if (result)
            {
                // add service to collection
                mServices.add(service);
                mServiceNameMap.put(service.getName(), service);
            }
        }

        return result;
    }

    /**
     * Parses the roles/role and stageSecurities/stageSecurity nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pRoleNodes
     *            role xml nodes
     * @param pStageSecurityNodes
     *            stage security xml nodes
     * @param pFileName
     *            parsed file name
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseSecurity(XPath pXpath, NodeList pRoleNodes, NodeList pStageSecurityNodes, String pFileName, int pMode) throws XPathExpressionException
    {
        boolean result = true;

        for (int i = 0; i < pRoleNodes.getLength() && result; ++i)
        {
            Role role = new Role();
            result = role.parse(pXpath, pRoleNodes.item(i), pFileName, pMode);
            if (result)
            {
                // add role to collection
                mRoles.add(role);
                // Roles are keyed by uid, which is what getRoleByRoleId looks up.
                mRoleByRoleId.put(role.getUid(), role);
            }
        }

        // Stage securities are read only if every role parsed. They come from
        // security/stateSecurity nodes and are keyed by getStateId.
        if (result)
        {
            for (int i = 0; i < pStageSecurityNodes.getLength() && result; ++i)
            {
                StageSecurity stageSecurity = new StageSecurity();
                result = stageSecurity.parse(pXpath, pStageSecurityNodes.item(i), pFileName, pMode);
                if (result)
                {
                    // add stage security to collection
                    mStageSecurities.add(stageSecurity);
                    mStageSecurityByStageId.put(stageSecurity.getStateId(), stageSecurity);
                }
            }
        }

        return result;
    }

    /**
     * Parses the serviceMapping nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pServiceMappingNodes
     *            service mapping xml nodes
     * @param pFileName
     *            parsed file name
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseServiceMappings(XPath pXpath, NodeList pServiceMappingNodes, String pFileName, int pMode, IServiceManager pServiceManager) throws XPathExpressionException
    {
        boolean result = true;
        for (int i = 0; i < pServiceMappingNodes.getLength() && result; ++i)
        {
            ServiceMapping mapping = new ServiceMapping();            
            result = mapping.parse(pXpath, pServiceMappingNodes.item(i), pFileName, pMode, pServiceManager);
            if (result)
            {
                // add service mapping to collections
                mServiceMappings.add(mapping);
                // Mappings are keyed by label, not uid. A later mapping with the same label
                // replaces the earlier one here, but both stay in mServiceMappings and in the
                // per-container lists.
                mServiceMappingNameMap.put(mapping.getLabel(), mapping);
                List<ServiceMapping> mappingsByUid = mServiceMappingByContainerUidMap.get(mapping.getFormUid());
                if(mappingsByUid == null)
                {
                    mappingsByUid = new ArrayList<ServiceMapping>();
                    mServiceMappingByContainerUidMap.put(mapping.getFormUid(), mappingsByUid);
                }
                mappingsByUid.add(mapping);
            }
        }

        return result;
    }

    /**
     * Parses the files/file nodes.
     * 
     * @param pXpath
     *            xml path accessor
     * @param pFilesNodes
     *            xml node containing file nodes
     * @param pFileName
     *            parsed file name
     * @param pMode
     *            PARSE_MODE_FULL or PARSE_MODE_DS_ONLY
     * @return <code>true</code> if success
     * @throws XPathExpressionException
     */
    private boolean parseFiles(XPath pXpath, NodeList pFilesNodes, String pFileName, int pMode) throws XPathExpressionException
    {
        boolean result = true;

        for (int i = 0; i < pFilesNodes.getLength() && result; ++i)
        {
            ApplicationFile file = new ApplicationFile();

            // pass the nitro config on to the file before parsing
            file.setNitroConfig(mNitroConfig);
            // The config must be set on each file before parse, which is why read sets it on the
            // Application before calling parse.
            result = file.parse(pXpath, pFilesNodes.item(i), pFileName, pMode);
            if (result)
            {
                mFiles.add(file);
            }
        }

        return result;
    }

    /**
     * Recursively passes the hidden states of container fields on to their nested fields
     * 
     * @param pFields
     *            fields to process
     */
    private void setInheritedHiddenFieldStates(ArrayList<FormField> pFields)
    {
        for (FormField field : pFields)
        {
            // set the hidden state of nested fields
            if (field.isSection())
            {
                setInheritedHiddenFieldStatesContainer(((FormSection) field).getFields(), field.getStates());
            }
            else if (field.isSurvey())
            {
                setInheritedHiddenFieldStatesContainer(((FormSurvey) field).getQuestions(), field.getStates());
            }
            else if (field.isTabFolder())
            {
                for (FormTab tab : ((FormTabFolder) field).getTabs())
                {
                    setInheritedHiddenFieldStatesContainer(tab.getFields(), field.getStates());
                }
            }
            else if (field.isAggregationTable())
            {
                // Inner fields of an aggregation table get the table's hiding states but are not
                // walked further.
                setInheritedHiddenFieldStates(((FormTable) field).getInnerFields(), field.getStates());
            }
        }
    }

    /**
     * Marks the given fields with every hiding state of their container
     * 
     * @param pFields
     *            contained fields
     * @param pStates
     *            states of the container
     */
    private void setInheritedHiddenFieldStates(ArrayList<? extends FormWorkflowElement> pFields, ArrayList<FormFieldState> pStates)
    {
        // Only states that do not show the container are passed down; a shown state adds nothing
        // to the children.
        for (FormFieldState state : pStates)
        {
            if (!state.isShown())
            {
                // state is hiding, so all contained fields inherit it
                for (FormWorkflowElement field : pFields)
                {
                    field.setInheritedState(state);
                }
            }
        }
    }

    /**
     * ensures child fields of container are marked with inherited hidden states and then recursively processes any further children of children
     * 
     * @param pFields
     * @param pStates
     * 
     */
    private void setInheritedHiddenFieldStatesContainer(ArrayList<FormField> pFields, ArrayList<FormFieldState> pStates)
    {
        // Children first receive the container's hiding states. Then each child container passes
        // its own states one level further down.
        setInheritedHiddenFieldStates(pFields, pStates);
        setInheritedHiddenFieldStates(pFields);
    }

    /**
     * Initializes the mapping between questions and surveys
     * 
     */
    private void buildSurveyMappings()
    {
        // Built lazily and only once, so later changes to mForms are not reflected.
        if (mSurveyMap != null)
        {
            return;
        }
        mSurveyMap = new HashMap<FormSurveyQuestion, FormSurvey>();
        
        // Only forms are searched, so questions on app pages have no entry and map to null.
        for (Form form : mForms)
        {
            buildSurveyMappingsHelper(form.getFields());
        }
    }

    /**
     * Recursively maps the survey questions found in the given fields to their surveys
     * 
     * @param pFields
     *            fields to search
     */
    private void buildSurveyMappingsHelper(List<FormField> pFields)
    {
        for (FormField field : pFields)
        {
            if (field.isSurvey())
            {
                FormSurvey survey = (FormSurvey) field;
                for (FormField question : survey.getQuestions())
                {
                    // Questions that are not FormSurveyQuestion instances are not mapped.
                    if (question instanceof FormSurveyQuestion)
                    {
                        mSurveyMap.put((FormSurveyQuestion) question, survey);
                    }
                }
            }
            else if (field.isSection())
            {
                buildSurveyMappingsHelper(((FormSection) field).getFields());
            }
            else if (field.isTabFolder())
            {
                for (FormTab tab : ((FormTabFolder) field).getTabs())
                {
                    buildSurveyMappingsHelper(tab.getFields());
                }
            }
            else if (field.isAggregationTable())
            {
                for (FormTableField tableField : ((FormTable) field).getInnerFields())
                {
                    // Each inner table field is wrapped in a one-element list to reuse this walk
                    // on the form field it points to. That field is set by checkApplicationFields,
                    // which runs only in full mode.
                    buildSurveyMappingsHelper(Arrays.asList(new FormField[] { tableField.getField() }));
                }                
            }
        }    
    }
    
    
    /**
     * Builds a readable representation of this application
     * 
     * @return string representation of application
     */
    @Override
    public String toString()
    {
        // 5000 is only an initial capacity. Nested elements are indented by 8 spaces.
        StringBuffer buf = new StringBuffer(5000);

        buf.append(mLabel).append("\n{\n");
        buf.append("    name=\"").append(mName).append("\"\n");
        buf.append("    lang=\"").append(mLanguage).append("\"\n");
        buf.append("    publishedName=\"").append(mPublishedName).append("\"\n");
        buf.append("    organizationId=\"").append(mOrganizationId).append("\"\n");
        buf.append("    status=\"").append(mStatus).append("\"\n");
        buf.append("    uid=\"").append(mUid).append("\"\n");
        buf.append("    description=\"").append(mDescription).append("\"\n");
        buf.append("    theme=\"").append(mTheme).append("\"\n");
        buf.append("    themeCustomFileName=\"").append(mThemeCustomFileName).append("\"\n");
        buf.append("    themeCustomUrl=\"").append(mThemeCustomUrl).append("\"\n");
        buf.append("    customTheme=\"").append(mCustomTheme).append("\"\n");
        buf.append("    customCssCode=\"").append(mCustomCssCode).append("\"\n");
        buf.append("    bannerUrl=\"").append(mBannerUrl).append("\"\n");
        buf.append("    bannerFile=\"").append(mBannerFile).append("\"\n");

        buf.append("    Services\n    {\n");
        for (int i = 0; i < mServices.size(); ++i)
        {
            if (0 != i)
            {
                buf.append('\n');
            }
            buf.append(mServices.get(i).toString(8));
        }
        buf.append("    }\n");

        buf.append("    Types\n    {\n");
        for (int i = 0; i < mTypes.size(); ++i)
        {
            if (0 != i)
            {
                buf.append('\n');
            }
            buf.append(mTypes.get(i).toString(8));
        }
        buf.append("    }\n");

        buf.append("    Forms\n    {\n");
        for (int i = 0; i < mForms.size(); ++i)
        {
            if (0 != i)
            {
                buf.append('\n');
            }
            buf.append(mForms.get(i).toString(8));
        }
        buf.append("    }\n");
        
        buf.append("    Files\n    {\n");
        for (int i = 0; i < mFiles.size(); ++i)
        {
            if (0 != i)
            {
                buf.append('\n');
            }
            buf.append(mFiles.get(i).toString(8));
        }
        buf.append("    }\n");

        buf.append("    Dependencies\n    {\n");
        for (int i = 0; i < mDependencies.size(); ++i)
        {
            buf.append("        ");
            buf.append(mDependencies.get(i)).append('\n');
        }
        buf.append("    }\n");

        buf.append("    Events\n    {\n");
        for (int i = 0; i < mEvents.size(); ++i)
        {
            if (0 != i)
            {
                buf.append('\n');
            }
            buf.append(mEvents.get(i).toString(8));
        }
        buf.append("    }\n");

        buf.append("}\n");
        return buf.toString();
    }
}
