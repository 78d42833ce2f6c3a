/*
 * Holds an application's runtime settings (activation dates, start and stop notification mail, a
 * reset-submission flag, an inactive message, deploy status and compiler service names) and
 * converts them to and from a deploySettings XML element. Reading goes through fromApplication,
 * which parses the application's access document and takes its first deploySettings element, or
 * through fromAtomEntry, which parses entry content; both end in the private Node constructor,
 * which hands each child element to the matching Element-taking setter. Writing goes through
 * updateAccessDocument, which rebuilds the whole element from the fields. saveToApplication
 * splices that element into the access document, and saveToEntry serializes it alone. Each
 * instance has one GMT date formatter that both reading and writing use, so dates it writes can be
 * parsed back.
 */
package com.ibm.form.nitro.service.deployer;

import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.FileUtilities;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runtime settings for application
 */
public class DeploySettings implements IDeploySettings
{
    // XML stuff
    public static final String KEY_DEPLOY_SETTINGS = "deploySettings";
    /**
     * Child element names inside deploySettings. The Node constructor and the Element setters
     * match children by these exact names, so renaming one stops documents already stored from
     * being read.
     */
    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_END_DATE = "endDate";
    public static final String KEY_NOTIFY_ENABLED = "notifyEnabled";
    public static final String KEY_NOTIFY_ON_START = "notifyOnStart";
    public static final String KEY_NOTIFY_ON_STOP = "notifyOnStop";
    /**
     * The Node constructor reads this element, but updateAccessDocument writes no element for this
     * key.
     */
    public static final String KEY_RESET_SUBMISSION = "resetSubmission";
    /**
     * These three names appear only as children of notifyOnStart or notifyOnStop, so the same
     * names serve both notifications.
     */
    public static final String KEY_MAIL_TO = "mailTo";
    public static final String KEY_MAIL_SUBJECT = "mailSubject";
    public static final String KEY_MAIL_CONTENT = "mailContent";
    public static final String KEY_INACTIVE_MESSAGE = "inactiveMessage";
    public static final String KEY_DEPLOY_STATUS = "deployStatus";

    /**
     * The compilerServices element wraps one compilerService element per name, in list order.
     */
    public static final String KEY_COMPILER_SERVICE_LIST = "compilerServices";
    public static final String KEY_COMPILER_SERVICE = "compilerService";

    /**
     * Attribute on notifyOnStart and notifyOnStop that holds "true" or "false". Unlike
     * notifyEnabled and resetSubmission, these two flags are kept in an attribute rather than in
     * element text.
     */
    public static final String KEY_ATTR_ENABLED = "enabled";

    // runtime stuff
    private Date startDate;
    /**
     * Called stop in code but read from and written to the endDate element.
     */
    private Date stopDate;
    /**
     * Written as the text "true" or "false" of notifyEnabled, and read back as true only for the
     * exact text "true".
     */
    private boolean notfiyEnabled;
    private boolean notifyOnStart;
    /**
     * The start mail fields are written only while notifyOnStart is true. When it is false only
     * the attribute is saved, so these values are not kept across a save and reload.
     */
    private String onStartMailTo;
    private String onStartMailSubject;
    private String onStartMailContent;
    private boolean notifyOnStop;
    private String onStopMailTo;
    private String onStopMailSubject;
    private String onStopMailContent;
    private boolean resetSubmission;
    private String inactiveMessage;

    // deploy stuff
    private DeployStatus deployStatus;

    // Utility stuff    
    private DateFormat dateFormat;
    
    // the list of compiler service components available to this application
    private List<String> compilerServiceNameList;
    
    /**
     * Default deploy settings
     */
    public DeploySettings()
    {
        // Fresh settings start with the same deploy status as parsed settings that have no
        // deployStatus element.
        deployStatus = new DeployStatus(true, true, true);
        
        // The quoted 'Z' is literal text, not a zone pattern, so the GMT zone set next decides the
        // meaning: formatting and parsing both happen in GMT, and a string with any other suffix
        // fails to parse.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));  
        // Starts empty; addCompilerService and the compilerServices reader only ever append to it.
        compilerServiceNameList = new ArrayList<String>();
    }
    
    /**
     * Settings record for AccessDoc
     * @param pNode
     */
    private DeploySettings(Node pNode)
    {
        // As in the default constructor, the settings count as deployed, started and in sync unless
        // a deployStatus child says otherwise.
        deployStatus = new DeployStatus(true, true, true);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        compilerServiceNameList = new ArrayList<String>();
        // A null or differently named node gives empty settings: notify flags false, dates null, no
        // compiler services.
        if (pNode == null || !KEY_DEPLOY_SETTINGS.equals(pNode.getNodeName()))
            return;

        // Only element children are examined; text, comments and unknown element names are
        // skipped. If a name repeats, a later element overwrites an earlier one, except
        // compilerServices, where every such element adds its names to the list, so two of them
        // concatenate.
        for (Node node = pNode.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
                if (KEY_START_DATE.equals(node.getNodeName()))
                    setStartDate((Element)node);
                else if (KEY_END_DATE.equals(node.getNodeName()))
                    setStopDate((Element)node);
                else if (KEY_NOTIFY_ENABLED.equals(node.getNodeName()))
                    setNotifyEnabled((Element)node);
                else if (KEY_NOTIFY_ON_START.equals(node.getNodeName()))
                    setNotifyOnStart((Element)node);
                else if (KEY_NOTIFY_ON_STOP.equals(node.getNodeName()))
                    setNotifyOnStop((Element)node);
                else if (KEY_RESET_SUBMISSION.equals(node.getNodeName()))
                    setResetSubmission((Element)node);
                else if (KEY_INACTIVE_MESSAGE.equals(node.getNodeName()))
                    setInactiveMessage((Element)node);
                else if (KEY_COMPILER_SERVICE_LIST.equals(node.getNodeName()))
                    setCompilerServiceNameList((Element)node);
                else if (KEY_DEPLOY_STATUS.equals(node.getNodeName()))
                {
                    // DeployStatus reads the element itself, and the default status built above is
                    // replaced entirely.
                    DeployStatus status = new DeployStatus(node);
                    deployStatus = status;
                }    
    }

    @Override
    public void saveToApplication(IApplication pApp)
    {
        // Reads the stored access document, replaces or adds its deploySettings element, and
        // writes the whole document back to the same access object.
        IApplicationAccess access = pApp.getApplicationAccess();
        String oldSource = access.getSourceAccessDocument();

        // A null or empty source is treated as an empty _ApplicationAccess root, so the first save
        // creates the document.
        if (oldSource == null || oldSource.length() == 0)
            oldSource = "<_ApplicationAccess></_ApplicationAccess>";

        Document accessDoc;
        try
        {
            accessDoc = FileUtilities.getDocumentFromString(oldSource);
        }
        catch( IOException ex )
        {
            // Checked parse failures are rethrown unchecked, wrapped in ServicesPlatformException.
            // Nothing has been written yet, so the application keeps its old document.
            throw new ServicesPlatformException(ex);
        }
        catch( ParserConfigurationException ex )
        {
            throw new ServicesPlatformException(ex);
        }
        catch( SAXException ex )
        {
            throw new ServicesPlatformException(ex);
        }


        // Changes accessDoc in place. The returned element is not needed here because the whole
        // root is serialized next.
        updateAccessDocument(accessDoc);

        String contentString;
        try
        {
            contentString = FileUtilities.getStringFromDOMNode(accessDoc.getDocumentElement());
        }
        catch( TransformerException ex )
        {
            throw new ServicesPlatformException(ex);
        }
        // An empty serialization leaves the stored document as it was.
        if ( contentString != null && contentString.length() > 0 )
            access.setSourceAccessDocument(contentString);        
        
    }

    /**
     * Builds a complete deploySettings element from the current fields on every call, without
     * merging the old element, so any child it does not write is dropped on replace. Returns the
     * new element so that saveToEntry can serialize it alone.
     */
    private Element updateAccessDocument(Document pDoc)
    {
        Element rootNode = pDoc.getDocumentElement();

        // find old deploySettings
        Node oldSettingsNode = null;
        // getElementsByTagName searches all descendants in document order, so the first
        // deploySettings is found wherever it sits. Only that one is replaced; any later ones
        // stay.
        NodeList nodeList = pDoc.getElementsByTagName(KEY_DEPLOY_SETTINGS);
        if(nodeList != null && nodeList.getLength() > 0)
            oldSettingsNode = nodeList.item(0);

        // generate new deploySettings XML
        Element newSettingsNode = pDoc.createElement(KEY_DEPLOY_SETTINGS);

        // create start date node
        Element startDateNode = pDoc.createElement(KEY_START_DATE);
        // A null date still produces an empty startDate element. Reading that back fails to parse
        // and gives null again, so null survives a round trip.
        if(startDate != null)
        {
            String startDateString = dateFormat.format(startDate);
            startDateNode.setTextContent(startDateString);
        }
        newSettingsNode.appendChild(startDateNode);

        // create stop date node
        Element stopDateNode = pDoc.createElement(KEY_END_DATE);
        if(stopDate != null)
        {
            String stopDateString = dateFormat.format(stopDate);
            stopDateNode.setTextContent(stopDateString);
        }
        newSettingsNode.appendChild(stopDateNode);

        // create notifyEnabled
        Element notifyEnabledNode = pDoc.createElement(KEY_NOTIFY_ENABLED);
        if(notfiyEnabled)
            notifyEnabledNode.setTextContent(Boolean.TRUE.toString());
        else
            notifyEnabledNode.setTextContent(Boolean.FALSE.toString());
        newSettingsNode.appendChild(notifyEnabledNode);

        // create notifyOnStart
        Element notifyOnStartNode = pDoc.createElement(KEY_NOTIFY_ON_START);
        // The enabled attribute is always written, true or false. Mail children are added only for
        // fields that are not null.
        if(notifyOnStart)
        {
            notifyOnStartNode.setAttribute(KEY_ATTR_ENABLED, Boolean.TRUE.toString());
            if(onStartMailTo != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_TO);
                e.setTextContent(onStartMailTo);
                notifyOnStartNode.appendChild(e);
            }
            if(onStartMailSubject != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_SUBJECT);
                e.setTextContent(onStartMailSubject);
                notifyOnStartNode.appendChild(e);
            }
            if(onStartMailContent != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_CONTENT);
                e.setTextContent(onStartMailContent);
                notifyOnStartNode.appendChild(e);
            }
        }
        else
            notifyOnStartNode.setAttribute(KEY_ATTR_ENABLED, Boolean.FALSE.toString());
        newSettingsNode.appendChild(notifyOnStartNode);

        // create notifyOnStop
        Element notifyOnStopNode = pDoc.createElement(KEY_NOTIFY_ON_STOP);
        if(notifyOnStop)
        {
            notifyOnStopNode.setAttribute(KEY_ATTR_ENABLED, Boolean.TRUE.toString());
            if(onStopMailTo != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_TO);
                e.setTextContent(onStopMailTo);
                notifyOnStopNode.appendChild(e);
            }
            if(onStopMailSubject != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_SUBJECT);
                e.setTextContent(onStopMailSubject);
                notifyOnStopNode.appendChild(e);
            }
            if(onStopMailContent != null)
            {
                Element e = pDoc.createElement(KEY_MAIL_CONTENT);
                e.setTextContent(onStopMailContent);
                notifyOnStopNode.appendChild(e);
            }
        }
        else
            notifyOnStopNode.setAttribute(KEY_ATTR_ENABLED, Boolean.FALSE.toString());
        newSettingsNode.appendChild(notifyOnStopNode);

        // create inactiveMessage
        Element inactiveMessageNode = pDoc.createElement(KEY_INACTIVE_MESSAGE);
        // A null message writes an empty element, which reads back as an empty string rather than
        // null.
        if(inactiveMessage != null)
            inactiveMessageNode.setTextContent(inactiveMessage);
        newSettingsNode.appendChild(inactiveMessageNode);

        // create deployStatus
        Node statusNode = pDoc.createElement(KEY_DEPLOY_STATUS);
        // DeployStatus fills in the empty element it is given.
        deployStatus.updateNode(statusNode);
        newSettingsNode.appendChild(statusNode);


        // create compilerServices

        Element compilerServicesNode = pDoc.createElement(KEY_COMPILER_SERVICE_LIST);
        // An empty list still writes an empty compilerServices element.
        for(String compilerServiceName : compilerServiceNameList)
        {
            Element compilerServiceNode = pDoc.createElement(KEY_COMPILER_SERVICE); 
            compilerServiceNode.setTextContent(compilerServiceName);
            compilerServicesNode.appendChild(compilerServiceNode);
        }
        newSettingsNode.appendChild(compilerServicesNode);
        
        // replace or append 
        if(oldSettingsNode != null)
        {
            // Replacing through the old node's own parent keeps the new element at the old
            // position, even when it is nested below the root.
            Node parent = oldSettingsNode.getParentNode();
            if (parent != null)
                parent.replaceChild(newSettingsNode, oldSettingsNode);
        }
        else
            rootNode.appendChild(newSettingsNode);

        return newSettingsNode;        

    }    


    @Override
    public Date getStartDate()
    {
        // Returns a copy, so a caller changing the Date does not change these settings; the
        // setters copy their input the same way.
        return startDate == null ? null : new Date(startDate.getTime());
    }

    public void setStartDate(Date pStartDate)
    {
        startDate = pStartDate == null ? null : new Date(pStartDate.getTime());
    }

    /**
     * Does nothing unless the element is named startDate. Missing or unparsable text sets the date
     * to null, clearing any earlier value rather than keeping it.
     */
    public void setStartDate(Element pElement)
    {
        if (!KEY_START_DATE.equals(pElement.getNodeName()))
            return;

        String dateString = pElement.getTextContent();
        Date date=null;
        try
        {        
            date = dateFormat.parse(dateString);
        }
        catch( ParseException ex )
        {
           //ignore
        }   
        setStartDate(date);
    }

    @Override
    public Date getStopDate()
    {
        return stopDate == null ? null : new Date(stopDate.getTime());
    }

    public void setStopDate(Date pStopDate)
    {
        stopDate = pStopDate == null ? null : new Date(pStopDate.getTime());
    }

    /**
     * Same rules as the startDate reader, applied to the endDate element.
     */
    public void setStopDate(Element pElement)
    {
        if(! KEY_END_DATE.equals(pElement.getNodeName()))
            return;

        String dateString = pElement.getTextContent();
        Date date=null;
        try
        {        
            date = dateFormat.parse(dateString);
        }
        catch( ParseException ex )
        {
           //ignore
        }   
        setStopDate(date);
    }

    @Override
    public boolean isNotifyEnabled()
    {
        return notfiyEnabled;
    }

    public void setNotifyEnabled(boolean pNotfiyEnabled)
    {
        this.notfiyEnabled = pNotfiyEnabled;
    }

    /**
     * Only the exact text "true" enables it; "TRUE", " true" or an empty element all give false.
     */
    public void setNotifyEnabled(Element pElement)
    {
        if(! KEY_NOTIFY_ENABLED.equals(pElement.getNodeName()))
            return;

        String enabled = pElement.getTextContent();
        setNotifyEnabled("true".equals(enabled));
    }

    @Override
    public boolean isNotifyOnStart()
    {
        return notifyOnStart;
    }

    public void setNotifyOnStart(boolean pNotifyOnStart)
    {
        this.notifyOnStart = pNotifyOnStart;
    }

    public void setNotifyOnStart(Element pElement)
    {
        if(! KEY_NOTIFY_ON_START.equals(pElement.getNodeName()))
            return;

        // getAttribute returns an empty string when the attribute is absent, so a missing
        // attribute means false.
        String enabled = pElement.getAttribute(KEY_ATTR_ENABLED);
        setNotifyOnStart("true".equals(enabled));
        
        // Mail children are read even when enabled is false, so the mail fields can be set while
        // the flag is off.
        for (Node node = pElement.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)node;
                if (KEY_MAIL_TO.equals(element.getNodeName()))
                    setOnStartMailTo(element.getTextContent());
                else if (KEY_MAIL_SUBJECT.equals(element.getNodeName()))
                    setOnStartMailSubject(element.getTextContent());
                else if (KEY_MAIL_CONTENT.equals(element.getNodeName()))
                    setOnStartMailContent(element.getTextContent());
            }
    }

    @Override
    public String getOnStartMailTo()
    {
        return onStartMailTo;
    }

    public void setOnStartMailTo(String pOnStartMailTo)
    {
        this.onStartMailTo = pOnStartMailTo;
    }

    @Override
    public String getOnStartMailSubject()
    {
        return onStartMailSubject;
    }

    public void setOnStartMailSubject(String pOnStartMailSubject)
    {
        this.onStartMailSubject = pOnStartMailSubject;
    }

    @Override
    public String getOnStartMailContent()
    {
        return onStartMailContent;
    }

    public void setOnStartMailContent(String pOnStartMailContent)
    {
        // Content is sanitized on every set, including values read from XML, so the stored and
        // returned content is the sanitized form, not the caller's input.
        this.onStartMailContent = RichTextSecurityUtils.sanitize(pOnStartMailContent);
    }

    @Override
    public boolean isNotifyOnStop()
    {
        return notifyOnStop;
    }

    public void setNotifyOnStop(boolean pNotifyOnStop)
    {
        this.notifyOnStop = pNotifyOnStop;
    }

    public void setNotifyOnStop(Element pElement)
    {
        if(! KEY_NOTIFY_ON_STOP.equals(pElement.getNodeName()))
            return;

        String enabled = pElement.getAttribute(KEY_ATTR_ENABLED);
        setNotifyOnStop("true".equals(enabled));
        
        for (Node node = pElement.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)node;
                if (KEY_MAIL_TO.equals(element.getNodeName()))
                    setOnStopMailTo(element.getTextContent());
                else if (KEY_MAIL_SUBJECT.equals(element.getNodeName()))
                    setOnStopMailSubject(element.getTextContent());
                else if (KEY_MAIL_CONTENT.equals(element.getNodeName()))
                    setOnStopMailContent(element.getTextContent());
            }
    }

    @Override
    public String getOnStopMailTo()
    {
        return onStopMailTo;
    }

    public void setOnStopMailTo(String pOnStopMailTo)
    {
        this.onStopMailTo = pOnStopMailTo;
    }

    @Override
    public String getOnStopMailSubject()
    {
        return onStopMailSubject;
    }

    public void setOnStopMailSubject(String pOnStopMailSubject)
    {
        this.onStopMailSubject = pOnStopMailSubject;
    }

    @Override
    public String getOnStopMailContent()
    {
        return onStopMailContent;
    }

    public void setOnStopMailContent(String pOnStopMailContent)
    {
        // Sanitized on every set, in the same way as the start mail content.
        this.onStopMailContent = RichTextSecurityUtils.sanitize(pOnStopMailContent);
    }

    @Override
    public boolean isResetSubmission()
    {
        return resetSubmission;
    }

    public void setResetSubmission(boolean pResetSubmission)
    {
        this.resetSubmission = pResetSubmission;
    }

    public void setResetSubmission(Element pElement)
    {
        if(! KEY_RESET_SUBMISSION.equals(pElement.getNodeName()))
            return;

        // The same exact "true" rule as notifyEnabled applies here.
        String reset = pElement.getTextContent();
        setResetSubmission("true".equals(reset));
    }

    @Override
    public String getInactiveMessage()
    {
        return inactiveMessage;
    }

    public void setInactiveMessage(String pInactiveMessage)
    {
        this.inactiveMessage = pInactiveMessage;
    }

    public void setInactiveMessage(Element pElement)
    {
        if(! KEY_INACTIVE_MESSAGE.equals(pElement.getNodeName()))
            return;

        // An empty element gives an empty string, not null.
        String message = pElement.getTextContent();
        setInactiveMessage(message);
    }

    private DeployStatus getDeployStatus()
    {
        return deployStatus;
    }

    @Override
    public void saveToEntry(Entry pEntry)
    {
        try
        {
            // Builds the element inside a throwaway empty document so updateAccessDocument has a
            // document to create nodes in. Only the new deploySettings element is then serialized
            // and set as the entry's XML content.
            String emptyDocument = "<_ApplicationAccess></_ApplicationAccess>";
            Document accessDoc = FileUtilities.getDocumentFromString(emptyDocument);
            Element settingsNode = updateAccessDocument(accessDoc);
            String settingsStr = FileUtilities.getStringFromDOMNode(settingsNode);
            pEntry.setContent(settingsStr, Content.Type.XML);
        }
        catch( IOException ex )
        {
            throw new ServicesPlatformException(ex);
        }
        catch( ParserConfigurationException ex )
        {
            throw new ServicesPlatformException(ex);
        }
        catch( SAXException ex )
        {
            throw new ServicesPlatformException(ex);
        }
        catch( TransformerException ex )
        {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Create settings from entry
     * @param pEntry
     * @return
     */
    public static IDeploySettings fromAtomEntry(Entry pEntry)
    {
        String content = pEntry.getContent();
        Document contentDoc = XMLUtils.parseDocument(content);
        // If the root is not deploySettings, this yields empty settings with the default deploy status.
        return new DeploySettings(contentDoc.getDocumentElement());
    }

    /**
     * Create settings from AccessDoc
     * @param pDoc
     * @return
     */
    private static DeploySettings fromAccessDocument(Document pDoc)
    {
        if(pDoc != null)
        {
            // try to read SettingsNode
            NodeList nodeList = pDoc.getElementsByTagName(KEY_DEPLOY_SETTINGS);
            // Takes the first deploySettings in document order, the same element that
            // updateAccessDocument replaces on save.
            if(nodeList != null && nodeList.getLength() >= 1)
                return new DeploySettings(nodeList.item(0));
        }
        // With no stored settings the application reads as not deployed and not started, while new
        // DeploySettings() on its own counts as deployed; sync keeps the constructor's value.
        DeploySettings settings = new DeploySettings();
        settings.setDeployed(false);
        settings.setStarted(false);
        return settings;    
    }

    /**
     * Create settings from application
     * @param pApp
     * @return
     */
    public static IDeploySettings fromApplication(IApplication pApp)
    {
        // A null application gives null rather than default settings.
        if(pApp != null)
        {
            IApplicationAccess access = pApp.getApplicationAccess();
            String oldSource = access.getSourceAccessDocument();

            // Same empty-document substitution as saveToApplication, so an application without an
            // access document gets the not-deployed defaults from fromAccessDocument.
            if (oldSource == null || oldSource.length() == 0)
                    oldSource = "<_ApplicationAccess></_ApplicationAccess>";

            Document accessDoc;
            try
            {
                accessDoc = FileUtilities.getDocumentFromString(oldSource);
            }
            catch( IOException ex )
            {
                throw new ServicesPlatformException(ex);
            }
            catch( ParserConfigurationException ex )
            {
                throw new ServicesPlatformException(ex);
            }
            catch( SAXException ex )
            {
                throw new ServicesPlatformException(ex);
            }

            return DeploySettings.fromAccessDocument(accessDoc);
        }
        return null;
    }
    
    /**
     * The deploy status accessors all delegate to the single DeployStatus held here, which the
     * Node constructor may have replaced.
     */
    @Override
    public boolean isDeployed()
    {
        return getDeployStatus().isDeployed();
    }

    @Override
    public boolean isStarted()
    {
        return getDeployStatus().isStarted();
    }

    public boolean isSync()
    {
        return getDeployStatus().isSync();
    }

    @Override
    public void setDeployed(boolean pDeployed)
    {
        getDeployStatus().setDeployed(pDeployed);
    }

    @Override
    public void setStarted(boolean pStarted)
    {
        getDeployStatus().setStarted(pStarted);
    }

    @Override
    public void setSync(boolean pSync)
    {
        getDeployStatus().setSync(pSync);
    }

    @Override
    public List<String> getCompilerServiceNameList()
    {
        // Returns the list itself, not a copy, so a caller adding to it changes what the next save
        // writes.
        return compilerServiceNameList;
    }

    /**
     * Appends to the existing list rather than replacing it. Only compilerService children are
     * taken, each element's text becomes a name, and duplicates are kept.
     */
    public void setCompilerServiceNameList(Element pElement)
    {
        if(! KEY_COMPILER_SERVICE_LIST.equals(pElement.getNodeName()))
            return;

        for (Node node = pElement.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)node;
                if (KEY_COMPILER_SERVICE.equals(element.getNodeName()))
                    addCompilerService(element.getTextContent());
            }
    }

    /**
     * Does no null or duplicate check. Each call adds one more compilerService element to the next
     * save.
     */
    public void addCompilerService(String pCompilerService)
    {
        this.compilerServiceNameList.add(pCompilerService);
    }
}
