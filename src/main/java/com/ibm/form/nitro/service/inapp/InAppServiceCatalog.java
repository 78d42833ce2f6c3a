/*
 * Resolves an in-app service description id to a parsed service description by loading the owning
 * application's source document, finding the entry whose uid equals the id, unescaping that
 * entry's XML and passing it to a new description builder. A thread-local caller mode picks the
 * document's source. The modes "full", "runtime" and "stage_action" read application.xml from the
 * deployed application directory, "preview" reads it from the user's preview folder under the
 * publisher's base directory, and an absent or empty mode uses a thread-local "applicationSource"
 * or else the user's editable application content. The setters supply the collaborators that
 * getServiceDescription reads, so they must be set before it is called, and listing returns
 * nothing.
 */
package com.ibm.form.nitro.service.inapp;

import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.AbstractServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilderFactory;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ServiceDescriptionType;
import com.ibm.form.nitro.util.services.InAppServiceUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.publisher.ApplicationPublisherConfig;
import com.ibm.freedom.service.publisher.ApplicationPublisherService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InAppServiceCatalog extends AbstractServiceCatalog {

	private static final Log sLog = LogFactory.getLog(InAppServiceCatalog.class);

	private static String sAPP_XML = "application.xml"; //$NON-NLS-1$

	private IRootModel mRootModel;

	private IServiceDescriptionBuilderFactory mServiceDescriptionBuilderFactory;

	private ApplicationDeployerConfig mDeployerConfig;

	private ApplicationPublisherConfig mApplicationPublisherConfig;

	private ApplicationPublisherService mAppPublisherService;

	public InAppServiceCatalog() throws ServiceException {
		super();
	}

	@Override
	public IServiceDescription getServiceDescription(IServiceManager pManager, IOrg pOrg, IUser pUser, String pServiceDescriptionId) {
		IServiceDescription serviceDescription = null;

		// An id that does not parse into an in-app id skips all lookup, and the method returns
		// null without throwing.
		InAppServiceUtils.InAppServiceId idObj = InAppServiceUtils.parseInAppServiceId(pServiceDescriptionId);
		if (idObj != null) {
			InputStream is = null;
			try {
				String appUid = idObj.mAppUid;

				ApplicationSource appDoc = null;

				// The caller mode is read per call from the current thread, so the same catalog
				// can serve different modes on different threads.
				String nitroServiceCallerInfo = ThreadLocalStorage.getThreadLocal("nitroServiceCallerInfo", String.class); //$NON-NLS-1$
				if (nitroServiceCallerInfo != null && nitroServiceCallerInfo.length() > 0) {
					IStorageFile appXMLFile = null;
					// These three modes all resolve the running application the user may use, not
					// the editable draft.
					if (nitroServiceCallerInfo.equals("full") || nitroServiceCallerInfo.equals("runtime") || nitroServiceCallerInfo.equals("stage_action")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						IRunningApplication usableApp = pUser.getUsableApplication(appUid);
						if (usableApp == null) {
							throw new ServiceException(Messages.InAppServiceCatalog_CLFNI0305E_MissingApplication, new String[] { appUid, pServiceDescriptionId, pUser.getLoginId() });
						}

						IStorageFile deployedAppDir = mDeployerConfig.getApplicationBase((IApplication) usableApp);
						appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, sAPP_XML);

					} else if (nitroServiceCallerInfo.equals("preview")) { //$NON-NLS-1$
						String currentAuthenticatedUserId = ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class).getUserId(); //$NON-NLS-1$
						// Hyphens become underscores behind a leading underscore, so an app uid
						// "a-b-c" becomes the name "_a_b_c" used to locate the preview folder.
						String applicationName = "_" + appUid.replaceAll("-", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						String pOrganizationId = pOrg.getOrgId();

						String previewDir = mAppPublisherService.getPreviewFolder(pOrganizationId, applicationName, currentAuthenticatedUserId);
						IStorageFile deployedAppDir = StorageFileFactory.getInstance().createStorageFile(mAppPublisherService.getApplicationBaseDir(), previewDir);

						appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, sAPP_XML);
					}

					// A non-empty mode other than the four handled ones leaves appXMLFile null and
					// lands here too, reported as a missing application XML.
					if (appXMLFile == null || (!appXMLFile.exists())) {
						throw new ServiceException(Messages.InAppServiceCatalog_CLFNI0306E_MissingApplicationXML,
								new String[] { appUid, pServiceDescriptionId, pUser.getLoginId() });
					}

					is = StorageFileFactory.getInstance().createStorageFileInputStream(appXMLFile);
					// The stream opened just above is closed in the finally block, not here.
					appDoc = mRootModel.getSourceParser().parse(is, ApplicationSource.class, null);

				} else {
					// With no caller mode, a source document already placed on the thread takes
					// priority over loading the user's editable application.
					appDoc = (ApplicationSource) ThreadLocalStorage.getThreadLocal("applicationSource"); //$NON-NLS-1$
					if (appDoc == null) {
						IApplication application = pUser.getEditableApplication(appUid);
						if (application == null) {
							throw new ServiceException(Messages.InAppServiceCatalog_CLFNI0307E_MissingEditableApplication,
									new String[] { appUid, pServiceDescriptionId, pUser.getLoginId() });
						}

						appDoc = mRootModel.getSourceParser().parse(application.getContent(), ApplicationSource.class,
								ISourceParser.sREADONLY_REPEATEDACCESS);
					} else {
						// The uid taken from the thread-local document replaces the parsed one so
						// that later error messages name the document actually searched.
						appUid = appDoc.getUid();
					}
				}

				// Only the editable-application parse can leave appDoc null without throwing
				// earlier; this turns that case into an error.
				if (appDoc == null) {
					throw new ServiceException(Messages.InAppServiceCatalog_CLFNI0309E_MissingApplicationXml2,
							new String[] { appUid, pServiceDescriptionId, pUser.getLoginId() });
				}

				if (appDoc.getServiceDescriptions() != null) {
					List<ServiceDescriptionType> appServiceDescriptions = appDoc.getServiceDescriptions().getServiceDescription();
					for (ServiceDescriptionType appServiceDescription : appServiceDescriptions) {
						String sdUid = appServiceDescription.getUid();
						// The match is against the whole service description id, not the app uid,
						// and the break keeps the first matching entry if uids repeat.
						if (sdUid != null && sdUid.equals(pServiceDescriptionId)) {
							String serviceDescriptionXML = appServiceDescription.getContent();
							// Need to unescape the xml document before we attempt to parse it
							serviceDescriptionXML = serviceDescriptionXML.replaceAll("&lt;", "<"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							serviceDescriptionXML = serviceDescriptionXML.replaceAll("&gt;", ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							serviceDescriptionXML = serviceDescriptionXML.replaceAll("&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							// &amp; is replaced last so that a stored "&amp;lt;" becomes the
							// literal text "&lt;" rather than "<".
							serviceDescriptionXML = serviceDescriptionXML.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

							// Parse the stored service description document
							serviceDescription = santizeServiceDescription(serviceDescriptionXML);

							break;
						}
					}
				}

				// Also reached when the document has no service descriptions section at all.
				if (serviceDescription == null) {
					throw new ServiceException(Messages.InAppServiceCatalog_CLFNI0308E_MissingServiceDescription,
							new String[] { appUid, pServiceDescriptionId, pUser.getLoginId() });
				}

			} catch (FileNotFoundException ex) {
				throw new ServicesPlatformException(ex);
			} catch (ServiceException ex) {
				throw new ServicesPlatformException(ex);
			} finally {
				// The stream exists only in the file-based modes, and a close failure is logged
				// rather than replacing the result or the exception in flight.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						sLog.error(ex.getLocalizedMessage(), ex);
					}
				}
			}
		}

		return serviceDescription;
	}

	/**
	 * A new builder is obtained per call and parses from an in-memory reader over the already
	 * unescaped XML.
	 */
	private IServiceDescription santizeServiceDescription(String pServiceDescriptionXML) throws ServiceException {
		Reader r = new StringReader(pServiceDescriptionXML);
		return mServiceDescriptionBuilderFactory.newDescriptionBuilder().parse(r);
	}

	/**
	 * All filter arguments are ignored, so this catalog contributes nothing to service listings
	 * and is reachable only by direct id lookup.
	 */
	@Override
	public Collection<IServiceDescription> getServiceDescriptions(IServiceManager pManager, IOrg pOrg, IUser pUser,
			String pFilterCatalog, String pFilterStatus, String pFilterText, boolean pFilterIncludesDesc,
			Locale pFilterLocale) {
		// Intentionally return an empty list
		return Collections.emptyList();
	}

	public void setDeployerConfig(final ApplicationDeployerConfig pDeployerConfig) {
		mDeployerConfig = pDeployerConfig;
	}

	public void setApplicationPublisherConfig(final ApplicationPublisherConfig pApplicationPublisherConfig) {
		mApplicationPublisherConfig = pApplicationPublisherConfig;
	}

	public void setApplicationPublisherService(final ApplicationPublisherService pAppPublisherService) {
		mAppPublisherService = pAppPublisherService;
	}

	public void setRootModel(final IRootModel pRootModel) {
		mRootModel = pRootModel;
	}

	public void setServiceDescriptionBuilderFactory(final IServiceDescriptionBuilderFactory pServiceDescriptionBuilderFactory) {
		mServiceDescriptionBuilderFactory = pServiceDescriptionBuilderFactory;
	}
}
