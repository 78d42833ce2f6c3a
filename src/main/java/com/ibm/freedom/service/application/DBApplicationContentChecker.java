/*
 * Checks an incoming application XML document against the stored copy of the same application and
 * repairs form uids that clash with forms of other applications. checkAndRewriteAppContent reads
 * the root uid and orgId and loads the stored application. If the first form uid of the stored
 * content is absent from the incoming forms, the stored document is returned in place of the
 * incoming one. Otherwise, if any form uid belongs to another application, resetUidsIn gives the
 * document new uids, the document is serialized back into the stored application and updateForms
 * syncs the form records. With no clash, insertForms creates form records only when the
 * application has none; a thread-local flag skips all checks.
 */
package com.ibm.freedom.service.application;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationData;
import com.ibm.form.nitro.datastore.model.IForm;
import com.ibm.form.nitro.datastore.model.IFormData;
import com.ibm.form.nitro.service.common.ApplicationContentChecker;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * check duplicate uids in application content
 */
public class DBApplicationContentChecker implements ApplicationContentChecker {
	private static Log sLog = LogFactory.getLog(DBApplicationContentChecker.class);
	
	/**
	 * Names looked up in the application XML. form, type and service act both as element tags and
	 * as attributes of a binding element, while the rest are either tags or attributes.
	 */
	private static final String TEXT_FORM = "form";
	private static final String TEXT_TYPE = "type";
	private static final String TEXT_BINDING = "binding";
	private static final String TEXT_SERVICE = "service";
	private static final String TEXT_UID = "uid";
	private static final String TEXT_ORGID = "orgId";
	private static final String TEXT_NAME = "name";
	private static final String TEXT_LABEL = "label";
	private static final String TEXT_REFERENCE = "reference";
	private static final String TEXT_SERVICEMAPPING = "serviceMapping";
	private static final String TEXT_FORMUID = "formUid";
	private static final String TEXT_INNERFORM = "innerForm";
	
	/**
	 * Key read from ThreadLocalStorage for the current thread; only a Boolean TRUE under this key
	 * makes checkAndRewriteAppContent return the document without any check or store access.
	 */
	public static final String IGNORE_CHECK_DUPLICATE_UIDS = "ignoreCheckDuplicateUids";
	
	public DBApplicationContentChecker() {
	}
	
	/**
	 * Synchronized, so calls on one instance run one at a time. A null document with the flag
	 * unset is returned as null with no store access. Every path returns either pDocument,
	 * possibly with rewritten uids, or the document parsed from stored content.
	 */
	public synchronized Document checkAndRewriteAppContent(Document pDocument) {
		//If true, then omit UID uniqueness check 
		Boolean ignoreCheckDuplicateUids = ThreadLocalStorage.getThreadLocal(IGNORE_CHECK_DUPLICATE_UIDS, Boolean.class);
		
		if(ignoreCheckDuplicateUids != null && ignoreCheckDuplicateUids) {
			if (sLog.isDebugEnabled()) {
				// The two slots receive the application label and uid as arguments for the debug
				// message; lookForAppLabelAndUid leaves them empty when the document is null.
				String [] appLabelAndUid = new String [] {"", ""};
				lookForAppLabelAndUid(pDocument, appLabelAndUid);
				sLog.debug(Messages.DBApplicationContentChecker_NON_CLF_IgnoreFlagFound, appLabelAndUid);
			}
			return pDocument;
		}
		else if (pDocument != null) {
			// getAttribute yields an empty string, not null, when the root lacks the attribute, so
			// the lookup below runs with empty ids.
			String appId = pDocument.getDocumentElement().getAttribute(TEXT_UID);
			String orgId = pDocument.getDocumentElement().getAttribute(TEXT_ORGID);
			
			IApplicationData appData = RootModelImpl.sDataStoreFactory.getApplicationData();
			// An application not yet in the store has nothing to compare against, so the document
			// passes through unchanged and nothing is written.
			IApp app = appData.getApplicationByIdWithUR(orgId, appId);
			if (app == null)
				return pDocument;
			Document dbDocument = getDBDocument(app.getContent());
			// When the stored content no longer matches, the stored document wins and the incoming
			// edits are dropped without any store write.
			if (isDocumentChanged(pDocument, dbDocument))
				return dbDocument;
			else {
				if (isFormUidDuplicate(pDocument, appId)) {
					// Uids are rewritten in place on pDocument, so the caller's document, the
					// saved content and the form records below all carry the new values.
					resetUidsIn(pDocument);
					
					StringWriter writer = new StringWriter();
					try {
						// An identity transform with default output settings turns the rewritten
						// DOM into the string stored as the application content; any transform
						// failure is rethrown as ServicesPlatformException before anything is
						// saved.
						Transformer ts = TransformerFactory.newInstance().newTransformer();
						ts.transform(new DOMSource(pDocument), new StreamResult(writer));
					} catch (TransformerConfigurationException ex) {
						throw new ServicesPlatformException(ex);
					} catch (TransformerException ex) {
						throw new ServicesPlatformException(ex);
					} catch (TransformerFactoryConfigurationError ex) {
						throw new ServicesPlatformException(ex);
					}
					// The content is saved before updateForms runs, so both the content and the
					// form records end up with the same new form uids.
					app.setContent(writer.toString());
					appData.updateApplication(app);
					
					updateForms(pDocument, orgId, appId);
				} else {
					// On the no-clash path existing records are left as they are; records are only
					// created when the application has zero of them.
					List<IForm> forms = getFormsByApp(appId);
					if (forms.size() == 0)
						insertForms(pDocument, orgId, appId);
				}
			}
		}
		return pDocument;
	}

	/**
	 * The content string is encoded as UTF-8 bytes and parsed. The features turn off external
	 * entity expansion and external DTD loading, so parsing reads only the stored string. Parser,
	 * SAX and IO failures are all wrapped in ServicesPlatformException.
	 */
	private Document getDBDocument(String pContent) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
			InputSource isContent = new InputSource(new ByteArrayInputStream (pContent.getBytes("utf-8")));
			return dbBuilder.parse(isContent);
		} catch (ParserConfigurationException ex) {
			throw new ServicesPlatformException(ex);
		} catch (SAXException ex) {
			throw new ServicesPlatformException(ex);
		} catch (IOException ex) {
			throw new ServicesPlatformException(ex);
		}
	}

	/**
	 * Only the first form of the stored document is compared. For example, with stored first form
	 * uid A, incoming form uids B and A give false, while B and C give true. A stored document
	 * without forms always gives false.
	 */
	private boolean isDocumentChanged(Document pDocument, Document pDBDocument) {
		NodeList dbFormList = pDBDocument.getElementsByTagName(TEXT_FORM);
		NodeList formList = pDocument.getElementsByTagName(TEXT_FORM);
		if (dbFormList.getLength() > 0) {
			Element dbElement = (Element) dbFormList.item(0);
			for (int j = 0; j < formList.getLength(); ++j) {
				Element element = (Element) formList.item(j);
				if (element.getAttribute(TEXT_UID).equals(dbElement.getAttribute(TEXT_UID)))
					return false;
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * check all forms in the app. If find one form uid is duplicate with ones of other app, return true
	 */
	private boolean isFormUidDuplicate(Document pDocument, String pAppId) {
		NodeList formList = pDocument.getElementsByTagName(TEXT_FORM);
		for (int i = 0; i < formList.getLength(); ++i) {
			String formUid = ((Element)formList.item(i)).getAttribute(TEXT_UID);
			
			// The store is queried once per form element. Records belonging to pAppId are skipped,
			// and the first record of any other application ends the scan with true.
			IFormData formData = RootModelImpl.sDataStoreFactory.getFormData();
			Iterator<IForm> formIt = formData.getExistFormsByFormIdWithUR(formUid);
			while (formIt.hasNext()) {
				IForm form = formIt.next();
				if (!pAppId.equals(form.getAppId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Gives every type a new uid. The form and service bound to a type get the same uid as the type,
	 * its references get new uids and service mappings pointing to the old type uid are updated.
	 */
	private void resetUidsIn(Document pDocument) {
		// The five slots hold the application label, application uid, type name, old type uid and
		// new type uid as debug message arguments. Only the first two are filled here; the others
		// are set per type.
		String [] appLabelAndUid = new String [] {"", "", "", "", ""};
		if (sLog.isDebugEnabled()) {
			lookForAppLabelAndUid(pDocument, appLabelAndUid);
		}

		// Both lists are live, but the loop only changes attributes and never adds or removes
		// nodes, so their lengths stay fixed while iterating.
		NodeList typeList = pDocument.getElementsByTagName(TEXT_TYPE);
		NodeList serviceMappingList = pDocument.getElementsByTagName(TEXT_SERVICEMAPPING);
		for (int i = 0; i < typeList.getLength(); i++) {
			Element typeElement = (Element) typeList.item(i);
			
			String uuid = UuidUtilities.getUuid();
			// The old uid is captured before it is overwritten, because service mappings are
			// matched against it below.
			String oldTypeUid = typeElement.getAttribute(TEXT_UID);
			typeElement.setAttribute(TEXT_UID, uuid);
			
			if (sLog.isDebugEnabled()) {
				String typeName = typeElement.getAttribute(TEXT_NAME);
				appLabelAndUid[2] = typeName;
				appLabelAndUid[3] = oldTypeUid;
				appLabelAndUid[4] = uuid;
				sLog.debug(Messages.DBApplicationContentChecker_NON_CLF_ResetUidOnType, appLabelAndUid);
			}

			// The binding is found by type name. A type without a binding only gets its new uid;
			// its form, service, references and mappings are left untouched.
			Element bindingElement = getBindingElement(pDocument, typeElement.getAttribute(TEXT_NAME));
			if (bindingElement != null) {
				String bindingForm = bindingElement.getAttribute(TEXT_FORM);
				String bindingService = bindingElement.getAttribute(TEXT_SERVICE);
				// The bound form and service receive the very same uuid as the type, so the three
				// keep sharing one uid after the reset.
				if (bindingForm != null) {
					Element formElement = getFormElement(pDocument, bindingForm);
					if (formElement != null)
						formElement.setAttribute(TEXT_UID, uuid);
				}
				if (bindingService != null) {
					Element serviceElement = getServiceElement(pDocument, bindingService);
					if (serviceElement != null)
						serviceElement.setAttribute(TEXT_UID, uuid);
				}
				
				//reset the uid of type's reference
				NodeList referenceList = typeElement.getElementsByTagName(TEXT_REFERENCE);
				// Each reference nested anywhere under the type gets its own fresh uid, unrelated
				// to the type uid.
				for (int k = 0; k < referenceList.getLength(); ++k) {
					Element referenceElement = (Element) referenceList.item(k);
					referenceElement.setAttribute(TEXT_UID, UuidUtilities.getUuid());
				}
				
				// reset the uid of type mapping
				for (int j = 0; j < serviceMappingList.getLength(); j++) {
					Element serviceMapping = (Element) serviceMappingList.item(j);
					if (oldTypeUid.equals(serviceMapping.getAttribute(TEXT_FORMUID))) {
						serviceMapping.setAttribute(TEXT_FORMUID, uuid);
					}
				}
			}
		}
	}

	/**
	 * Linear scan over every binding element in the document, returning the first whose type
	 * attribute equals pTypeName, or null when none matches.
	 */
	private Element getBindingElement(Document pDocument, String pTypeName) {
		NodeList bindingList = pDocument.getElementsByTagName(TEXT_BINDING);
		for (int i = 0; i < bindingList.getLength(); i++) {
			Element bindingElment = (Element) bindingList.item(i);
			if (bindingElment.getAttribute(TEXT_TYPE).equals(pTypeName))
				return bindingElment;
		}
		return null;
	}

	/**
	 * Returns the first form element, at any depth, whose name attribute equals pFormName, or
	 * null.
	 */
	private Element getFormElement(Document pDocument, String pFormName) {
		NodeList formList = pDocument.getElementsByTagName(TEXT_FORM);
		for (int i = 0; i < formList.getLength(); i++) {
			Element formElment = (Element) formList.item(i);
			if (formElment.getAttribute(TEXT_NAME).equals(pFormName))
				return formElment;
		}
		return null;
	}

	/**
	 * Returns the first service element whose name attribute equals pServiceName, or null.
	 */
	private Element getServiceElement(Document pDocument, String pServiceName) {
		NodeList serviceList = pDocument.getElementsByTagName(TEXT_SERVICE);
		for (int i = 0; i < serviceList.getLength(); i++) {
			Element serviceElment = (Element) serviceList.item(i);
			if (serviceElment.getAttribute(TEXT_NAME).equals(pServiceName))
				return serviceElment;
		}
		return null;
	}

	/**
	 * The iterator is copied into a mutable list so that updateForms can remove matched records
	 * and delete whatever is left over.
	 */
	private List<IForm> getFormsByApp(String pAppId) {
		IFormData formData = RootModelImpl.sDataStoreFactory.getFormData();
		Iterator<IForm> formIt = formData.getFormsByAppWithUR(pAppId);
		List<IForm> forms = new ArrayList<IForm>();
		while (formIt.hasNext()) {
			forms.add(formIt.next());
		}
		 
		return forms;
	}

	private void insertForms(Document pDocument, String pOrgId, String pAppId) {
		NodeList formList = pDocument.getElementsByTagName(TEXT_FORM);
		for (int formIndex = 0; formIndex < formList.getLength(); formIndex++) {
			Element formElement = (Element) formList.item(formIndex);
			String innerForm = formElement.getAttribute(TEXT_INNERFORM);
			// new Boolean yields true only for the text "true" in any case. A missing innerForm
			// attribute gives an empty string and therefore false, so such a form is stored.
			if (!new Boolean(innerForm)) {
				String formId = formElement.getAttribute(TEXT_UID);
				String alias = formElement.getAttribute(TEXT_NAME);
				NodeList labelList = formElement.getElementsByTagName(TEXT_LABEL);
				// The label is the text content of the first label descendant of the form element,
				// or null when there is none.
				String label = labelList.getLength() > 0 ? labelList.item(0).getTextContent() : null;
				IForm form = RootModelImpl.sDataStoreFactory.createForm();
				form.setAlias(alias);
				form.setAppId(pAppId);
				form.setFormId(formId);
				// The order is the position among all form elements, inner forms included. For
				// example, with forms outer, inner, outer the stored orders are 0 and 2.
				form.setFormOrder(formIndex);
				form.setIsDefault(false);
				form.setLabel(label);
				form.setOrgId(pOrgId);
				RootModelImpl.sDataStoreFactory.getFormData().createForm(form);
			}
		}
	}

	/**
	 * Reconciles the stored form records with the document. Records matched by formId are updated,
	 * document forms without a record are created, and records not matched by any non-inner form
	 * are deleted at the end.
	 */
	private void updateForms(Document pDocument, String pOrgId, String pAppId) {
		List<IForm> forms = getFormsByApp(pAppId);
		IFormData formData = RootModelImpl.sDataStoreFactory.getFormData();
		NodeList formList = pDocument.getElementsByTagName(TEXT_FORM);
		for (int formIndex = 0; formIndex < formList.getLength(); formIndex++) {
			Element formElement = (Element) formList.item(formIndex);
			String innerForm = formElement.getAttribute(TEXT_INNERFORM);
			if (!new Boolean(innerForm)) {
				String formId = formElement.getAttribute(TEXT_UID);
				String alias = formElement.getAttribute(TEXT_NAME);
				NodeList labelList = formElement.getElementsByTagName(TEXT_LABEL);
				String label = labelList.getLength() > 0 ? labelList.item(0).getTextContent() : null;
				boolean foundMatch = false;
				Iterator<IForm> formIt = forms.iterator();
				while (formIt.hasNext()) {
					IForm f = formIt.next();
					if (!f.getFormId().equals(formId))
						continue;
					f.setAlias(alias);
					f.setLabel(label);
					f.setIsDefault(false);
					f.setFormOrder(formIndex);
					formData.updateForm(f);
					// Removing the matched record means that, after the loop, the list holds only
					// records with no counterpart in the document, and it keeps a second form with
					// the same uid from updating that record again.
					formIt.remove();
					foundMatch = true;
					break;
				}
				if (!foundMatch) {
					IForm form = RootModelImpl.sDataStoreFactory.createForm();
					form.setAlias(alias);
					form.setAppId(pAppId);
					form.setFormId(formId);
					form.setFormOrder(formIndex);
					form.setIsDefault(false);
					form.setLabel(label);
					form.setOrgId(pOrgId);
					formData.createForm(form);
				}
			}
		}
		// Deletion happens last, after all updates and creations.
		for (IForm form : forms) {
			formData.deleteForm(form);
		}
	}

	/**
	 * Fills slot 0 with the label and slot 1 with the root uid. It returns without touching the
	 * array when the document is null or the array has fewer than two slots, so the caller's
	 * defaults remain.
	 */
	private static void lookForAppLabelAndUid(Document pDocument, String[] appLabelAndUid) {
		if (pDocument == null || appLabelAndUid.length < 2) {
			return;
		}

		Element docElem = pDocument.getDocumentElement();
		String uid = docElem.getAttribute("uid"); //$NON-NLS-1$
		String label = ""; //$NON-NLS-1$
		// Only direct children of the root are searched, and the first element whose local name is
		// label is taken.
		Node child = docElem.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& "label".equals(child.getLocalName())) { //$NON-NLS-1$
				break;
			}
			child = child.getNextSibling();
		}
		if (child != null) {
			StringBuilder sb = new StringBuilder();
			Node textChild = child.getFirstChild();
			// Text and CDATA children are joined in order; nested elements and other node types
			// inside the label are ignored.
			while (textChild != null) {
				if (textChild.getNodeType() == Node.TEXT_NODE) {
					sb.append(((Text)textChild).getData());
				} else 	if (textChild.getNodeType() == Node.CDATA_SECTION_NODE) {
					sb.append(((CDATASection)textChild).getData());
				}
				textChild = textChild.getNextSibling();
			}
			label = sb.toString();
		}

		if (appLabelAndUid.length >= 2) {
			appLabelAndUid[0] = label;
			appLabelAndUid[1] = uid;
		}
	}
}
