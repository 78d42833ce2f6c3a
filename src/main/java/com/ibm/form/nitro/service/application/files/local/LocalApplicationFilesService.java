package com.ibm.form.nitro.service.application.files.local;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.ILocalStorage;
import com.ibm.form.nitro.datastore.model.ILocalStorageData;
import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.files.IOutputFileHandler;
import com.ibm.form.nitro.service.common.HttpServiceUtils;
import com.ibm.form.nitro.service.common.SvgSecurityUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.FileType;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;

public class LocalApplicationFilesService extends ApplicationFilesService {
	private static Log sLog = LogFactory.getLog(LocalApplicationFilesService.class);
	private IRootModel mRootModel;

	private static final List<String> sSourcesByReference = new ArrayList<String>();


	public LocalApplicationFilesService(NitroConfig pConfig) {
		setNitroConfig(pConfig);
	}
	
	public LocalApplicationFilesService() {
		
	}

	public void setRootModel(IRootModel pRootModel) {
		mRootModel = pRootModel;
	}

	@Override
	protected void listApplicationFiles(IHttpHelper helper,
			String appUID) throws IOException {

		Iterator<ILocalStorage> iterator = RootModelImpl.sDataStoreFactory.getLocalStorage().listReducedByAppID(String.valueOf(helper.getOrganizationId()),
				appUID);

		/**
		 * Add the files to the atom feed response
		 */
		Feed result = AtomUtilities.getNewFactory().newFeed();
		while(iterator.hasNext()) {
			ILocalStorage storage = iterator.next();
			Entry feedEntry = AtomUtilities.getNewFactory().newEntry();
			feedEntry.setId("file" + storage.getId(), false); //$NON-NLS-1$
			feedEntry.setTitle(storage.getFileName());
			feedEntry.setPublished(storage.getCreationTime());
			feedEntry.addAuthor(storage.getAuthorName());
			IRI contentIRI = new IRI("http://example.org"); //$NON-NLS-1$
			feedEntry.setContent(contentIRI, storage.getContentType());
			result.addEntry(feedEntry);
		}
		helper.sendDocument(result.getDocument());
	}

	@Override
	public List<FileType> listLatestSourceApplicationFiles(IOrg pOrg, String pAppUID) throws IOException {

		IApplication<?> application = mRootModel.getApplicationModel().getApplicationById(pOrg, pAppUID);
		if (application == null) {
			return null;
		}
		ApplicationSource applicationModel = mRootModel.getSourceParser().parse(application.getContent(), ApplicationSource.class, ISourceParser.sREADONLY_REPEATEDACCESS);
		return applicationModel.getFiles().getFile();
	}

	@Override
	public InputStream getApplicationFileContent(String pOrgId, String appUID, String fileUid) {
		ILocalStorage storage = RootModelImpl.sDataStoreFactory.getLocalStorage().getByFileId(pOrgId, appUID, fileUid);
		return new ByteArrayInputStream(storage.getContent());
	}

	@Override
	public void getApplicationFile(IOutputFileHandler outputFile, IUser pUser, String pOrgId, String appUID,
			String fileUid, boolean isAttachment, IHttpHelper pHelper) throws IOException {

		ILocalStorage storage = RootModelImpl.sDataStoreFactory.getLocalStorage().getByFileId(pOrgId, appUID, fileUid);

		if (null == storage) {
			outputFile.notFound();

		} else {

			// Check that the current user can access this file
			String ownerID = storage.getAuthorName();

			if (isAccessAllowed(pUser, appUID, ownerID)) {
				String fileName = storage.getFileName();
				String contentType = storage.getContentType();
				Timestamp creation_time = storage.getCreationTime();

				String eTag = creation_time.toString() +
						fileUid;
				if (pHelper != null) {

					// Check if there is an If-None-Match header in the request
					String info = pHelper.getHeader("If-None-Match"); //$NON-NLS-1$
					if (info != null){
						// The header may hold a list of ETags, split them and match any of them
						String[] hasNones = info.split("\"|\",\\s*\""); //$NON-NLS-1$
						for (String hasNone : hasNones){
							if (eTag.equals(hasNone)){
								// Tell the requester I have not modified, no more data will be send.
								pHelper.setStatus(304);
								return;
							}
						}
					}

					pHelper.setHeader("ETag", eTag); //$NON-NLS-1$
					pHelper.setHeader("X-Content-Type-Options", "nosniff"); //* protection against MIME sniffing attack
				}

				byte[] content = storage.getContent();

				outputFile.write(new ByteArrayInputStream(content), content.length, fileName, contentType, isAttachment);

			} else {
				outputFile.notFound();
			}
		}
	}

	@Override
	public FileInfo getApplicationFile(String pOrgId, String appUID, String fileUid) {
		com.ibm.form.nitro.datastore.model.ILocalStorage storage = 
				RootModelImpl.sDataStoreFactory.getLocalStorage().getByFileId(pOrgId, appUID, fileUid);
		FileInfo fileInfo = new FileInfo();

		fileInfo.setName(storage.getFileName());
		fileInfo.setClientName(storage.getFileName());
		fileInfo.setContentType(storage.getContentType());
		fileInfo.setUuid(storage.getFileId());
		fileInfo.setAuthorName(storage.getAuthorName());

		return fileInfo;
	}

	private void checkApplicationFile(IHttpHelper pHelper, String pAppUID, FileInfo fileInfo, byte[] data, long pLength) {

	}

	@Override
	public boolean isAccessAllowed(IUser pUser, String pAppUID, String pFileAuthor) {
		if (pUser == null) {
			return true;
		}
		// fetches the information if the file is attached to an application
		IApp application = RootModelImpl.sDataStoreFactory.getApplicationData().getReducedAppById(pAppUID);

		if (application==null){
			// A file that is not persisted or orphan can only be accessed by the person who made the request
			return pFileAuthor.equals(pUser.getLoginId());
		}
		return pUser.isOwnerOfApplication(pAppUID);

	}

	public void addApplicationFile(String pAppUID, FileInfo fileInfo, byte[] content) throws IOException {
		String fileUid = fileInfo.getUuid();
		ILocalStorage storage = RootModelImpl.sDataStoreFactory.createLocalStorage();
		storage.setApplicationId(pAppUID);
		storage.setCreationTime(new Timestamp(new Date().getTime()));
		storage.setAuthorName(fileInfo.getAuthorName());
		storage.setFileId(fileUid);
		storage.setFileName(fileInfo.getName());
		storage.setContentType(fileInfo.getContentType());
		storage.setContent(content);
		
		RootModelImpl.sDataStoreFactory.getLocalStorage().createLocalStorage(storage);
	}

	@Override
	protected void addApplicationFile(IHttpHelper pHelper, String pAppUID, FileInfo fileInfo, IHttpHelper.IFileValidator pFileValidator) throws IOException {
		String url = fileInfo.getUrl();
		
		if(url != null && url.length() > 0) {
			//importing a file or linking a file from other url
			if(!mNitroConfig.getAllowImportFromInternet()){
				if (StringUtils.isBlank(fileInfo.getContentType())){
					String fileName = fileInfo.getName();
					String mimeType = mMimeTypeRegistry.lookupMimeType(fileName != null ? fileName.toLowerCase() : null);
					fileInfo.setContentType(StringUtils.isNotBlank(mimeType) ? mimeType : "application/octet-stream"); //$NON-NLS-1$
				}
				return;
			}
			
			// resolve a relative url against the current request
			String fetchUrl = url;
			if (!fetchUrl.toLowerCase().startsWith("http")) { //$NON-NLS-1$
				if (fetchUrl.startsWith("/")) //$NON-NLS-1$
					fetchUrl = pHelper.getProtocol() + "://" + pHelper.getHost() + fetchUrl; //$NON-NLS-1$
				else
					fetchUrl = pHelper.getBaseURL() + url;
			}

			CloseableHttpClient httpclient = null;
			CloseableHttpResponse response = null;
			HttpGet httpGet = null;
			
			try {
				// a url given in full may name any host; one resolved against this server stays on it
				httpclient = fetchUrl.equals(url) ? HttpServiceUtils.getPublicHttpClient() : HttpServiceUtils.getHttpClient();
				
				//get the contents from the external file
				httpGet = new HttpGet(fetchUrl);
				response = httpclient.execute(httpGet);
	
				boolean isReference = referencedByUrl(fileInfo);
				boolean isImport =  importedFromUrl(fileInfo);
							
				//handle the HTTP response
				int code = response.getStatusLine().getStatusCode();
	
				//handle error
				if ((code < 200) || (code >= 300)) {
					EditUserException e = new EditUserException(Messages.CLFNI0152E_FileReferenceError);
	
					if (isReference) {
						throw new IOException("File not found at " + fetchUrl); //$NON-NLS-1$
					} else {
						throw e;
					}
				}
	
				//get mime type
				String contentType = null;
				if (response.getEntity() != null && response.getEntity().getContentType() != null)
					contentType = response.getEntity().getContentType().getValue();
	
				//create extension
				String extension = (fileInfo.getName().indexOf('.') == -1) ? null : fileInfo.getName().substring(fileInfo.getName().lastIndexOf('.') + 1);
				if ((pFileValidator != null) && !pFileValidator.isValidType(extension)) {
					pFileValidator.handleInvalidType(fileInfo.getName(), extension);
				}
	
				//test file size
				int fileLength = 0;
				byte[] responseBody = null;
				if (response.getEntity() != null)
				{
					responseBody = IOUtils.toByteArray(response.getEntity().getContent());
				}
				if (responseBody != null)
					fileLength = responseBody.length;
	
				fileInfo.setSize(fileLength);
				fileInfo.setContentType(contentType);
	
				if (isReference) {
					checkApplicationFile(pHelper, pAppUID, fileInfo, responseBody, fileLength);
				} else if (isImport) {
					if ((pFileValidator != null) && !pFileValidator.isValidSize(extension, fileLength)) {
						pFileValidator.handleInvalidSize(fileInfo.getName(), extension, fileLength);
					}
					addApplicationFile(pAppUID, fileInfo, responseBody);
				}

	
			} finally {
				if (httpGet != null)
					httpGet.releaseConnection();
				HttpClientUtils.closeQuietly(httpclient);
				HttpClientUtils.closeQuietly(response);
			}


		} else {	//end url name != null

			File uploadedFile = fileInfo.getStoreLocation();
			
			FileInputStream is = null;
			try {
				is =  new FileInputStream(uploadedFile);
				String contentType = mMimeTypeRegistry.lookupMimeType(fileInfo.getName() != null ? fileInfo.getName().toLowerCase() : null);
				if(StringUtils.isEmpty(contentType)) {
					contentType = "application/octet-stream"; //$NON-NLS-1$
				}
				byte[] data = null;
				//sanitize any svg file
				if (contentType.equalsIgnoreCase("image/svg+xml"))  //$NON-NLS-1$
				{
					//Convert the data to a string and pass it to the sanitizeSVG method,
					//then convert the result back to bytes.
					String svgContent = IOUtils.toString(is, "UTF-8"); //$NON-NLS-1$
					String safeSVG = SvgSecurityUtils.sanitizeSVG(svgContent);
					data = safeSVG.getBytes("UTF-8"); //$NON-NLS-1$
				}
				else
				{
					data = IOUtils.toByteArray(is);
				}
	
				addApplicationFile(pAppUID, fileInfo, data);
				is.close();
				is = null;

				if(false == uploadedFile.delete()){
					if(sLog.isWarnEnabled()) {
						sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, uploadedFile.getAbsolutePath());
					}
				}
			} finally {
				if(null != is) {
					is.close();
				}
			}
		}
	}


	private void duplicateApplicationFile(String pOrgId, String appUid, String newAppUid, String oldUid, String newUid) {
		ILocalStorage storage = RootModelImpl.sDataStoreFactory.getLocalStorage().getByFileId(pOrgId, appUid, oldUid);
		if (storage != null) {
			storage.setFileId(newUid);
			storage.setApplicationId(newAppUid);

			RootModelImpl.sDataStoreFactory.getLocalStorage().createLocalStorage(storage);
		}
	}

	@Override
	protected void copyApplicationFile(IHttpHelper helper, String appUID,
			String filesInfo) throws IOException {
		// split the file ids from old file with the new ids in the new application copy
		String[] parts = filesInfo.split("/"); //$NON-NLS-1$
		String newAppUid = null;

		// first part owns the new application UID
		int beginIndex = 0;
		if ((beginIndex = parts[0].indexOf("=")) > 0) //$NON-NLS-1$
			newAppUid = parts[0].substring(beginIndex+1).trim();

		// other parts own the file information id with format oldFileID,newFileID
		for (int i = 1; i < parts.length;i++) {
			String idPair = parts[i];
			if (idPair != null && idPair.length() > 0) {
				String[] idParts = idPair.split(",");				 //$NON-NLS-1$
				// delegate to the atomic operation: copy a file
				duplicateApplicationFile(String.valueOf(helper.getOrganizationId()), appUID, newAppUid, idParts[0], idParts[1]);
			}

		}
	}

	@Override
	public void hardCopyApplicationFile(String orgId, String appUID,
			String filesInfo) throws IOException {
		// split the file ids from old file with the new ids in the new application copy
		String[] parts = filesInfo.split("/"); //$NON-NLS-1$
		String newAppUid = null;

		// first part owns the new application UID
		int beginIndex = 0;
		if ((beginIndex = parts[0].indexOf("=")) > 0) //$NON-NLS-1$
			newAppUid = parts[0].substring(beginIndex+1).trim();

		// other parts own the file information id with format oldFileID,newFileID
		for (int i = 1; i < parts.length;i++) {
			String idPair = parts[i];
			if (idPair != null && idPair.length() > 0) {
				String[] idParts = idPair.split(","); //$NON-NLS-1$
				// delegate to the atomic operation: copy a file
				duplicateApplicationFile(String.valueOf(orgId), appUID, newAppUid, idParts[0], idParts[1]);
			}

		}

	}

	@Override
	protected boolean copyAllApplicationFiles(IUser user, String appUid,
			String newAppUid) {
		// check the destination application doesn't exist
		com.ibm.form.nitro.datastore.model.IApp app = RootModelImpl.sDataStoreFactory.getApplicationData()
				.getApplicationById(user.getOrg().getOrgId(), newAppUid);

		// if the new application exists then the operation cant be done
		if (app != null)
			return false;

		ILocalStorageData localStorageData = RootModelImpl.sDataStoreFactory.getLocalStorage();
		localStorageData.copyStorage(user.getOrg().getOrgId(), appUid, newAppUid, user.getDisplayName());
		return true;
	}

	@Override
	protected void deleteApplicationFile(IHttpHelper pHelper, String pAppUID,
			String pFileID) throws IOException {

		RootModelImpl.sDataStoreFactory.getLocalStorage().deleteById(String.valueOf(pHelper.getOrganizationId()),pAppUID,pFileID);
		pHelper.sendText("FileDeletedSucceeded"); //$NON-NLS-1$

	}

	@Override
	protected void updateApplicationFile(IHttpHelper pHelper, String pAppUID,
			String pFileID) throws IOException {
		// the uploaded file replaces the content (and the name, when one is sent) of the file
		FileInfo fileInfo = pHelper.getFileUploaded((pItem, pFileInfo) -> {
			if ("name".equals(pItem.getFieldName())) //$NON-NLS-1$
				pFileInfo.setName(pItem.getString("utf8")); //$NON-NLS-1$
		}, mMimeTypeRegistry, mFileValidator);
		if (fileInfo != null) {
			fileInfo.setUuid(pFileID);
			RootModelImpl.sDataStoreFactory.getLocalStorage().deleteById(String.valueOf(pHelper.getOrganizationId()), pAppUID, pFileID);
			addApplicationFile(pHelper, pAppUID, fileInfo, mFileValidator);
		}
	}


/**
 * A file is referenced by a file upload when it has a urlType ending in *reference or if its source is in the list of sources referenced by URL
 * @param fileInfo
 */
	private boolean referencedByUrl (FileInfo fileInfo) {		
		String urlType = fileInfo.getUrlType();
		if ((urlType != null && urlType.endsWith("reference")) || sSourcesByReference.contains(fileInfo.getSource())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

/**
 * A file is imported from a URL if it has a urlType ending in *import 
* @param fileInfo
 */
	private boolean importedFromUrl(FileInfo fileInfo) {
		String urlType = fileInfo.getUrlType();

		if (urlType != null && urlType.endsWith("import")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}


}
