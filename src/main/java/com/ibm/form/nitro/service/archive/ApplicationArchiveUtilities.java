/*
 * Rebuilds an application from an exported archive. It reads the application XML for its label and
 * description, stores the archive's images, styles and other files after extension and size
 * checks, and replays each exported form's Atom feed into the database. Submitted data goes in
 * over two passes: first each entry's non-reference fields are inserted, along with its dynamic
 * role rows and re-uploaded attachments, and its content id is rewritten to the new record id.
 * Then the same Entry objects are replayed with references only, so references resolve to records
 * that now exist. The attachment helpers parse entry content as DOM, rewrite ids in place and
 * serialize it back into the entry through updateEntryContent.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IRecordGroupRole;
import com.ibm.form.nitro.datastore.model.IRecordUserRole;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.AccessContextBase;
import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.data.IApplicationACLChecker;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.UpdateOptions;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.xml.DOMBuilderCache;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.util.DummyHttpHelper;
import com.ibm.form.nitro.util.atom.AtomUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.storage.local.StorageService;
import com.ibm.freedom.servlet.ApplicationHandlerLocatorHelper;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Person;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationArchiveUtilities {

    /**
     * Used only for debug messages when an attachment is skipped.
     */
    private static Log sLog = LogFactory.getLog(ApplicationArchiveUtilities.class);
    
    /**
     * Returns the first element named application anywhere in the parsed application XML, or null
     * when the XML cannot be parsed or has no such element; parse errors are swallowed, not
     * reported.
     */
    public static Element getAppDOMNodeFromArchive(ApplicationArchive pArchive) {
    	
		String appXML = pArchive.getApplicationXMLAsString();

		Document appDoc = null;
		try {
    		appDoc = FileUtilities.getDocumentFromString(appXML);
    	} catch(Exception ex) {
    		//Consume Exception
    		return null;
    	}
    	
    	Element appNode = null;
        // getElementsByTagName searches all descendants in document order, so a nested application
        // element is found even when the root has another name.
        NodeList possibleAppNodes = appDoc.getElementsByTagName("application");
        if (possibleAppNodes != null && possibleAppNodes.getLength() > 0 && possibleAppNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
	    	appNode = (Element) possibleAppNodes.item(0);
        }
                
        if (appNode == null|| !"application".equals(appNode.getTagName())) {
        	return null;
        }
        
        return appNode;
    }
    
    /**
     * Returns the text of the first label element at any depth below the node, or null if there is
     * none; getTextContent joins the text of all its descendants.
     */
    public static String getLabelFromAppDOMNode(Element pAppNode) {
    	String appLabel = null;	
    	
    	NodeList possibleLabelNodes = pAppNode.getElementsByTagName("label");
        if (possibleLabelNodes != null && possibleLabelNodes.getLength() > 0 && possibleLabelNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
	    	Element labelNode = (Element) possibleLabelNodes.item(0);
	        appLabel = labelNode.getTextContent();
        }
        
        return appLabel;
    }
    
    /**
     * Same first-match, any-depth lookup as the label, for the description element.
     */
    public static String getDescriptionFromAppDOMNode(Element pAppNode) {
    	NodeList possibleDescNodes = pAppNode.getElementsByTagName("description");
        if (possibleDescNodes != null && possibleDescNodes.getLength() > 0 && possibleDescNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
	    	Element descNode = (Element) possibleDescNodes.item(0);
	        return descNode.getTextContent();
        }
        
        return null;
    }
    
    
    /**
     * Copies each listed file out of the archive into storage under the application's uid,
     * choosing the archive folder from the image or style flag. Files missing from the archive are
     * skipped silently, while a disallowed extension or an oversized file stops the loop with
     * EditUserException, leaving files already stored in place.
     */
    public static void importApplicationFiles(ApplicationArchive pAppArchive, IUser pUser, IApplication pApp, List<ApplicationFile> pFiles, StorageService pStorageService, NitroConfig pNitroConfig) {
    	// Iterate through each ApplicationFile entry and add the appropriate file to the database
    	for(ApplicationFile appFile : pFiles) {
    		File file = null;
    		if(appFile.isImage()) {
    			file = pAppArchive.getImage(appFile.getName());
    		} else if(appFile.isStyle()) {
    			file = pAppArchive.getStyle(appFile.getName());
    		} else {
    			file = pAppArchive.getFile(appFile.getName());
    		}
    		
    		if(file != null) {
				// Validate the file extension and size
				String extension = null;
				// The extension is the text after the last dot, with case kept: "logo.v2.PNG"
				// gives "PNG". A name without a dot passes null to the lookup handler.
				if(appFile.getName() != null && appFile.getName().indexOf('.') != -1) {
					extension = appFile.getName().substring(appFile.getName().lastIndexOf('.') + 1);
				}
				
				if(!pNitroConfig.getFileLookupHandler().isValidAppFileType(extension)) {
					throw new EditUserException(Messages.File_NON_CLF_FileAppTypeNotAllowed, new Object[] {appFile.getName(), appFile.getType()});
				}
				
				long maxSizeKB = pNitroConfig.getFileLookupHandler().getAppFileTypeMaxSize(extension);
				// The limit is in kilobytes and the file length in bytes: a limit of 512 allows
				// 524288 bytes, so a 524289-byte file is rejected and an equal size passes.
				if(maxSizeKB * 1024 < file.length()) {
					throw new EditUserException(Messages.File_NON_CLF_FileAppTooLarge, new Object[] {appFile.getName(), Long.valueOf(maxSizeKB)});
				}
    			
				// The method declares no checked exceptions, so storage failures are wrapped in
				// the unchecked ServicesPlatformException.
				try {
					pStorageService.insertFileIntoDb(pApp.getUid(), file, pUser.getDisplayName(), appFile.getUid(), appFile.getName(), appFile.getType());
				} catch(Exception ex) {
					throw new ServicesPlatformException(ex);
				}
    		}
    	}
    }


	/**
	 * Replays exported form data under a simulated request. One handler and one row filter are
	 * created up front and retargeted per entry to act as that entry's author. Any failure
	 * propagates, and rows inserted before it stay.
	 */
	public static void importSubmittedData(IUser pUser, IOrg pOrg,	IApplication pApp, ApplicationArchive pAppArchive, IApplicationAccess pAppAccess, IApplicationACLChecker pAppACLChecker, IAttachmentService pAttachmentService, MimeTypeRegistry pMimeTypeRegistry, NitroConfig pNitroConfig) throws Exception {
		
		// Set up the dummy http helper that will be used throughout the import operation		
		DummyHttpHelper dummyHttpHelper = new DummyHttpHelper(pUser.getDisplayName(), pUser, pOrg);		
		// The application is stored as a request attribute under its class name so the services
		// reached through the helper can find it.
		dummyHttpHelper.setAttribute(IApplication.class.getName(), pApp); // This is needed by the rest of the services


		// The handler keeps this same filter instance, so setting its user below changes which
		// user the handler's row checks apply to.
		IRowLevelFilter iRowLevelFilter = ApplicationHandlerLocatorHelper.getNewNullRowLevelFilter();
		IApplicationHandler handler = ApplicationHandlerLocatorHelper.handlerFor(pApp.getOrg().getOrgId(), pApp.getName(), dummyHttpHelper, iRowLevelFilter);
		String[] formsToImport = pAppArchive.getExportedFormNames();
		
		// First pass: no validation, sanitized input, non-reference fields only, and the archive's
		// creation and update dates kept because the server override is off.
		UpdateOptions updateOptions = new UpdateOptions();
		// We don't want to validate and we want to sanitize all the data while importing.
		// We don't expect anything but complete and valid references due to the nature of the import/export process.
		
		updateOptions.mValidateData = false;
		updateOptions.mSanitizeData = true;
		updateOptions.mDoReferences = false;
		updateOptions.mServerOverridesCreationAndUpdatedDates = false;
		// Keeps each form's parsed entries so the reference pass reuses the same objects, whose
		// content by then carries the new record ids.
		Map<String, List<Entry>> entryLists = new HashMap<String, List<Entry>>();
		
		// First we import just the non-reference data:
		for (String formName : formsToImport) {
			// Import dynamic role information (if it exists).
			ApplicationArchiveUtilities.importDynamicRoleInfo(pAppArchive, pApp, formName, RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(pApp.getUid(), formName).getFormId());
			
			// Import the data in ATOM format
			String formData = pAppArchive.getExportedFormAsString(formName);
			Feed formFeed = AtomUtil.parseFeedDoc(formData);
			List<Entry> entryList = formFeed.getEntries();
			entryLists.put(formName, entryList);
			
			for (Entry entry : entryList) {
				IUser insertingUser = pUser;
				
				// If the form does not have a <title> (it will come from the BO root element tag) element setted, then inject the form name
				if (StringUtils.isEmpty(entry.getTitle())) {
					// Entries without a title get the form name, so every entry inserted has a
					// non-empty title.
					entry.setTitle(formName);
				}
				
				// Set up an IAccessContext so that the currentUser gets propogated correctly and
				// doesn't fall back to the dummyUser.
				Person author = entry.getAuthor();
				if (author != null) {
					// The login comes from the login extension element, falling back to the author
					// name only when that lookup returns null.
					String login = author.getSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", "");
					
					if (login == null) {
						login = author.getName();
					}
				
					if (login != null) {
						// When a login is found, the entry is inserted as that user instead of the
						// importing user.
						insertingUser = pUser.getContainer().getUserModel().getUserByLoginId(pUser.getOrg().getOrgId(), login, true);
					}
				}
				
				// Helper, filter and access context must all be switched before the insert;
				// otherwise the entry is attributed to the previous entry's author.
				dummyHttpHelper.setDummyIUser(insertingUser);
				dummyHttpHelper.setDummyUser(insertingUser.getDisplayName());
				iRowLevelFilter.setIUser(insertingUser);
				iRowLevelFilter.setUser(insertingUser.getDisplayName());
				
				// Attachments are stored before the insert so the inserted content already holds
				// the new attachment ids and uuids; both calls rewrite the entry content.
				insertEntryRichTextAttachments(pAppArchive, entry, pApp.getUid(), pAttachmentService, pMimeTypeRegistry, formName);
				insertEntryAttachements(pAppArchive, entry, insertingUser.getDisplayName(), pApp.getUid(), pAttachmentService, pMimeTypeRegistry, pNitroConfig);
				
				String orgId = pApp.getOrg().getOrgId();
				IAccessContext ac = new AccessContextBase(orgId, pApp.getName(), formName, null, insertingUser, null);
				ac.setApplicationACLChecker(pAppACLChecker);
				ac.setIntent(IPermission.LIST);
				ac.setApplicationHandler(handler);
				dummyHttpHelper.setAttribute(IAccessContext.class.getName(), ac);

				dummyHttpHelper.setAttribute("OptionType", "import");
				
		        // Insert the entry into the database
				String newId = handler.insertFromATOMEntry(dummyHttpHelper, formName, entry, false, updateOptions, false);
				
				// The content's first child is cast to Element, so it must be the root element;
				// its id is replaced with the id returned by the insert so the reference pass
				// updates the record just created.
				Document oldContentDoc = XMLUtils.parseDocument(entry.getContent());
				//Overwrite old id with the new one.
		        ((Element)oldContentDoc.getFirstChild()).setAttribute("id", newId);
		        String newContent = XMLUtils.writeDocument(oldContentDoc);
		        
				entry.setContent(newContent);				
			}
		}
		// Next we import just the reference data (which should all exist now)
		updateOptions.mReturnUpdatedBO = false;
		updateOptions.mDoReferences = true;
		updateOptions.mDoNonReference = false;
		updateOptions.mSanitizeData = false;
		// HashMap order is unspecified, so forms are replayed in no set order; this is fine
		// because every record was created in the first pass.
		for(Map.Entry<String, List<Entry>> mapEntry : entryLists.entrySet()) {
			String formName = mapEntry.getKey();
			List<Entry> entryList = mapEntry.getValue();
			for(Entry entry : entryList) {
				IUser referencingUser = pUser;
	
				// Set up an IAccessContext so that the currentUser gets propogated correctly and
				// doesn't fall back to the dummyUser.
				Person author = entry.getAuthor();
				if(author != null) {
					String login = author.getSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", "");
					
					if (login == null) {
						login = author.getName();
					} else {
						referencingUser = pUser.getContainer().getUserModel().getUserByLoginId(pUser.getOrg().getOrgId(), login, true);				
					}		
				}
				
				// The same per-entry impersonation as the first pass, so references are written as
				// the resolved user.
				dummyHttpHelper.setDummyIUser(referencingUser);
				dummyHttpHelper.setDummyUser(referencingUser.getDisplayName());			
				iRowLevelFilter.setIUser(referencingUser);
				iRowLevelFilter.setUser(referencingUser.getDisplayName());
				
				// Built with the single-argument URI constructor, so an org id, application name
				// or form name with a space or reserved character throws URISyntaxException.
				URI uri = new URI("/resources/" + pApp.getOrg().getOrgId() + "/" + pApp.getName() + "/" + formName);
				
				// Maybe could throw an error if it could not resolve a user, but for now just try it.
				IAccessContext ac = new AccessContextBase(pApp.getOrg().getOrgId(), pApp.getName(), formName, null, referencingUser, null);
				ac.setApplicationACLChecker(pAppACLChecker);
				ac.setIntent(IPermission.LIST);
				ac.setApplicationHandler(handler);
				dummyHttpHelper.setAttribute(IAccessContext.class.getName(), ac);
				
				dummyHttpHelper.setAttribute("OptionType", "import");
				
				// Passes the resource URI both as a string and as a URI, with the reference-only
				// options set above.
				handler.insertFromATOMEntry(dummyHttpHelper, formName, entry, uri.toString(), uri, null, null, false, updateOptions, false);

			}
		}
		
		
	}
	/**
	 * Takes the roleData elements from the archived XML file that persisted the dynamic role information for
	 * all records of a respective form and imports it in to the database.
	 * @param pAppArchive - Archive containing persisted roleData to be imported
	 * @param pApp        - Application containing the form to insert the dynamic role information to
	 * @param pFormName   - Name of the form to add edit dynamic role information
	 * @param pFormID     - ID of the form to add edit dynamic role information
	 * @throws Exception
	 */
	private static void importDynamicRoleInfo(ApplicationArchive pAppArchive, IApplication pApp, String pFormName, String pFormID) throws Exception  {
		// A null stream means the archive holds no role data for this form, so nothing is
		// imported.
		InputStream roleData = pAppArchive.getRoleData(pFormName);
		if( roleData == null){
			//No role data for this form.
			return;
		}
		
		// The builder comes from a shared cache instead of a new factory on each call.
		DocumentBuilder builder = DOMBuilderCache.getInstance().getDocumentBuilder();
		Document roleDoc = builder.parse(roleData);
		// Example <roleData user="1VIRGWG00002" record="DYNAMICUSERTEST540" special="false" type="tfd" role="1" />

		NodeList roles = roleDoc.getElementsByTagName("roleData");
		// Each roleData element creates one new row; there is no existence check, so importing the
		// same data twice inserts duplicates.
		for (int i = 0; i < roles.getLength(); i++) {
			// A user attribute marks a user role and its absence a group role; record and role
			// attributes are copied unchanged.
			Element role = (Element) roles.item(i);
			//If the user= exists then record info is for a user role if not its for a group role
			if ( role.hasAttribute("user")){
				//User role
				IUser userByLoginId = pApp.getContainer().getUserModel().getUserByLoginId(pApp.getOrg().getOrgId(), role.getAttribute("user"),true);
				//todo identify existence call an update.
				IRecordUserRole roleRec = RootModelImpl.sDataStoreFactory.createRecordUserRole(pApp.getUid(), pFormID , 
						role.getAttribute("record"),userByLoginId.getUserId(),role.getAttribute("role"),pApp.getOrg().getOrgId());
				RootModelImpl.sDataStoreFactory.getRecordUserRoleData().createRecordUserRole(roleRec);				
			}else{
				//Group role
				//todo identify existence call an update.
				IGroup groupByExternalId = pApp.getContainer().getUserModel().getGroupByExternalIdOrName(pApp.getOrg().getOrgId(), role.getAttribute("group"), null, 0, true);
				IRecordGroupRole roleRec = RootModelImpl.sDataStoreFactory.createRecordGroupRole(pApp.getUid(), pFormID , 
						role.getAttribute("record"),groupByExternalId.getGroupId(),role.getAttribute("role"),pApp.getOrg().getOrgId());
				RootModelImpl.sDataStoreFactory.getRecordGroupRoleData().createRecordGroupRole(roleRec);
			}
		}//for all roles		
	}
		
	/**
	 * Finds elements whose text holds the in-app reference marker and parses that text as an HTML
	 * fragment. For each tagged link or image whose archived file exists, it re-uploads the file
	 * and rewrites the tracking attributes and URL to point at the new application. Each node's
	 * text is replaced only if a link changed, and the entry is serialized again only if some node
	 * changed.
	 */
	public static void insertEntryRichTextAttachments(ApplicationArchive pApplicationArchive, Entry pEntry, String pAppId, IAttachmentService pAttachmentService, MimeTypeRegistry pMimeTypeRegistry, String pFormName) throws Exception
	{
		boolean entryUpdated = false;
		
		String entryContent = pEntry.getContent();		
		Document entryDocument = FileUtilities.getDocumentFromString(entryContent);
		XPath xpath = XPathFactory.newInstance().newXPath();
		// In XPath 1.0 contains() on text() tests only the element's first text child, so a marker
		// in a later text node is not found.
		String expression = "//*[contains(text(),'data-nitro-isinappref')]";
		NodeList rtNodes =(NodeList) xpath.evaluate(expression, entryDocument, XPathConstants.NODESET);
		for (int i = 0; i < rtNodes.getLength(); i++) 
		{
			boolean changedContent = false;
			Node rtNode = rtNodes.item(i);
			String rtNodeContent = rtNode.getTextContent();
			
			org.jsoup.nodes.Document doc = null;
			Elements links = null;
			Iterator linksIterator = null;
			// Only a and img elements whose marker attribute equals '1' are rewritten.
			String selectString = "a[data-nitro-isinappref='1'],img[data-nitro-isinappref='1']";
			doc = Jsoup.parseBodyFragment(rtNodeContent);
			links = doc.select(selectString);
			linksIterator = links.iterator();
			while(linksIterator != null && linksIterator.hasNext())
			{
				org.jsoup.nodes.Element link = (org.jsoup.nodes.Element)linksIterator.next();
				String refAttrName = null;

				// Images hold their reference in src, anchors in href; the attribute name chosen
				// here is reused when the rewritten URL is written back.
				switch (link.tagName()) {
				case "img":
					refAttrName = "src";
					break;
				case "a":
					refAttrName = "href";
					break;
				default:
					continue;
				}
				
				String fileRefURI = link.attr(refAttrName);
				String fileRefAppId = link.attr("data-nitro-refappid");
				String fileName = link.attr("data-nitro-reffilename");
				String refFileUid = link.attr("data-nitro-refuuid");
				String refFileDbId = link.attr("data-nitro-refdbid");
				String refFileType = link.attr("data-nitro-reftype");
				
				// The archived file is found by the old database id recorded on the link.
				File attachmentFile = pApplicationArchive.getAttachment(refFileDbId);
				if ((attachmentFile == null) || !attachmentFile.exists())
				{
					if (sLog.isDebugEnabled())
					{
						sLog.debug("Skipping attachment because there was no matching file. id = " + refFileUid);
					}
					continue;
				}
				else 
				{
					String extension = FileUtilities.getExtension(fileName);

					String contentType = null;
					
					// Content type order: the recorded type, then a registry lookup by lowercased
					// dotted extension ("Photo.JPG" looks up ".jpg"), then
					// application/octet-stream.
					if (StringUtils.isNotEmpty(refFileType))
					{
						contentType = refFileType;
					}
					else if (StringUtils.isNotEmpty(extension))
					{
						contentType = pMimeTypeRegistry.lookupMimeTypeByExtension(("." + extension).toLowerCase());
					}

					if (contentType == null)
					{
						contentType = "application/octet-stream";
					}

					// The old uuid is passed in; the returned attachment's id and uuid are what
					// the rewritten link uses.
					IAttachment attachment = pAttachmentService.addAttachment(attachmentFile, fileName, contentType, pAppId, refFileUid);
					String newDBID = attachment.getId();
					if (StringUtils.isNotEmpty(newDBID) && newDBID != refFileDbId)
					{
						String newrefFileUid = refFileUid;
						if (newrefFileUid != attachment.getUuid())
						{
							newrefFileUid = attachment.getUuid();
						}

						// Update the rich text attachment tracking data
						
						String oldRefPathOnly = new URI(fileRefURI).getPath();
						int n = oldRefPathOnly.indexOf(fileRefAppId);
						// n > 0 needs the old application id inside the path after its first
						// character. For "/ctx/A1/F/attachment/U1/a.png" with old id "A1", "/ctx/"
						// is kept and the rest becomes new app id, form, "attachment", new uuid,
						// encoded name and "?dbid=" new id.
						if (n > 0) // Quick sanity check to make sure this is Nitro object reference and not an external url
						{
							link.attr("data-nitro-reffilename", fileName);
							link.attr("data-nitro-refappid", pAppId);
							link.attr("data-nitro-refdbid", newDBID);
							link.attr("data-nitro-refuuid", newrefFileUid);
							link.attr("data-nitro-reftype", refFileType); 
												
							// URLEncoder turns spaces into "+", which is then replaced with "%20",
							// so "my file.png" becomes "my%20file.png".
							String newRef = oldRefPathOnly.substring(0, n) + pAppId + "/" + pFormName + "/attachment/" + newrefFileUid + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20") + "?dbid=" + newDBID;							
							link.attr(refAttrName, newRef);
							changedContent = true;
						}
					}				
				}
			}
			if (changedContent)
			{
				// The parsed Jsoup document is serialized back and stored as the node's text,
				// replacing its original content.
				String updatedNodeContent = doc.toString();
				rtNode.setTextContent(updatedNodeContent);
				entryUpdated = true;
			}
		}
		if (entryUpdated)
		{
			updateEntryContent(pEntry, entryDocument);
		}
	}
	
	/**
	 * For each fileName element, its sibling id names the archived file. A missing id or file
	 * removes the fileName, id and contentType siblings. Otherwise the file is stored and the id
	 * and uid siblings receive the new values, and a uid element is appended if absent. The
	 * content is always serialized again, even with no fileName elements.
	 */
	private static void insertEntryAttachements(ApplicationArchive pApplicationArchive, Entry pEntry, String pUser, String pAppId, IAttachmentService pAttachmentService, MimeTypeRegistry pMimeTypeRegistry, NitroConfig pNitroConfig) throws Exception {

		String entryContent = pEntry.getContent();
		
		Document entryDocument = FileUtilities.getDocumentFromString(entryContent);
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		NodeList fileNodes =(NodeList) xpath.evaluate("//fileName", entryDocument, XPathConstants.NODESET);
		for (int i = 0; i < fileNodes.getLength(); i++) {
			Node fileNode = fileNodes.item(i);
			// Relative paths such as "../id" look up siblings under the same parent as the
			// fileName element.
			Node idNode = (Node) xpath.evaluate("../id", fileNode, XPathConstants.NODE);
			if (idNode == null) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("Skipping attachement because there was no valid id");
				}
				deleteAttachment(xpath, fileNode);
				continue;
			}
			File attachmentFile = pApplicationArchive.getAttachment(idNode.getTextContent());
			if ((attachmentFile == null) || !attachmentFile.exists()) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("Skipping attachment because there was no matching file. id = " + idNode.getTextContent());
				}
				deleteAttachment(xpath, fileNode);				
				continue;
			}
			
			String fileName = fileNode.getTextContent();

			String extension = FileUtilities.getExtension(fileName);

			Node contentNode = (Node) xpath.evaluate("../contentType", fileNode, XPathConstants.NODE);
			String contentType = null;
			if (contentNode != null) {
				contentType = contentNode.getTextContent();
			}
			
			// The extension lookup runs only when there is no contentType element; an empty
			// element yields "" and skips both the lookup and the fallback.
			if (contentType == null && extension != null && pMimeTypeRegistry != null) {
				contentType = pMimeTypeRegistry.lookupMimeTypeByExtension(("." + extension).toLowerCase());
			}
			
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			
			String uid = null;
			Node uidNode = (Node) xpath.evaluate("../uid", fileNode, XPathConstants.NODE);
			// Without a uid element one is appended and a null uid is passed to the attachment
			// service.
			if (uidNode == null) {				
				uidNode = entryDocument.createElement("uid");
				fileNode.getParentNode().appendChild(uidNode); 
			} else {
				uid = uidNode.getTextContent();				
			}
			
			IAttachment attachment = pAttachmentService.addAttachment(attachmentFile, fileName, contentType, pAppId, uid);
			// The new id and uuid overwrite the archive's values so the inserted record points at
			// the stored attachment.
			idNode.setTextContent(String.valueOf(attachment.getId()));
			uidNode.setTextContent(String.valueOf(attachment.getUuid()));		
		}	
		updateEntryContent(pEntry, entryDocument);
	}
	

	/**
	 * Removes the id and contentType siblings and the fileName element from their shared parent; a
	 * uid sibling and the parent itself are left in place.
	 */
	private static void deleteAttachment(XPath pXpath,	Node pFileNameNode) throws XPathExpressionException {
		Node parentNode = pFileNameNode.getParentNode();

		Node idNode = (Node) pXpath.evaluate("../id", pFileNameNode, XPathConstants.NODE);
		if (idNode != null) {
			parentNode.removeChild(idNode);
		}
		Node contentType = (Node) pXpath.evaluate("../contentType", pFileNameNode, XPathConstants.NODE);
		if (contentType != null) {
			parentNode.removeChild(contentType);
		}

		parentNode.removeChild(pFileNameNode);	
	}


	/**
	 * Serializes the DOM without an XML declaration or indentation and stores it as the entry's
	 * XML content.
	 */
	private static void updateEntryContent(Entry pEntry, Document pContent)
			throws Exception {
		
		TransformerFactory factory = DOMBuilderCache.getInstance().getTransformerFactory();
		Transformer trans = factory.newTransformer();
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter sw = new StringWriter();
        
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(pContent);
        trans.transform(source, result);
        pEntry.setContent(sw.toString(), Content.Type.XML);
	}


}
