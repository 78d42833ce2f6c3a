/*
 * Accepts uploaded files over HTTP and copies each one into an upload folder under the repository
 * root. A separate background daemon thread periodically deletes files in that folder that are
 * older than a configured age. onPOST and the cleanup thread share only the folder location, which
 * each resolves from the repository root and TemporaryStorageServiceConfig.getUploadFolder(). The
 * constructor does not start cleanup; initCleanupThread must be called separately for it to run.
 */
package com.ibm.freedom.service.storage;

import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The service of saving a temporary uploaded file.
 */
public class TemporaryStorageService extends BasicService {
	/**
	 * Holds the most recently started cleanup thread; each initCleanupThread call starts a new
	 * thread and replaces this reference without stopping the earlier one.
	 */
	private static StorageCleanupThread sCleanupThread = null;

	private static Log sLog = LogFactory.getLog(TemporaryStorageService.class);

	private TemporaryStorageServiceConfig mConfiguration;

	private IStorageFile mRepositoryRoot;

	private MimeTypeRegistry mMimeTypeRegistry;

	public TemporaryStorageService(IStorageFile pRepositoryRoot,
			TemporaryStorageServiceConfig pConfiguration, MimeTypeRegistry pMimeTypeRegistry) {
		mRepositoryRoot = pRepositoryRoot;
		mConfiguration = pConfiguration;
		mMimeTypeRegistry = pMimeTypeRegistry;
	}

	@Override
	public Log getLog() {
		return sLog;
	}

	/**
	 * Deal with upload file request.
	 */
	public void onPOST(IHttpHelper pHttpHelper) {
		logEntered(pHttpHelper, "onPOST");
		List<FileInfo> fileList = pHttpHelper.getFilesUploaded(mMimeTypeRegistry, null);
		// Set when any copy fails; the remaining files are still processed, and the final reply
		// reports failure if at least one copy failed. An empty file list yields the success
		// reply.
		boolean copyFailed = false;

		for (FileInfo file : fileList) {

			File uploadedFile = file.getStoreLocation();

			IStorageFile uploadFolder = StorageFileFactory.getInstance().createStorageFile(
					mRepositoryRoot, mConfiguration.getUploadFolder());
			// Called on every iteration so the folder exists before the destination file is opened
			// for writing.
			uploadFolder.mkdirs();

			// keep only the last path segment so the client name cannot leave the upload folder
			String clientName = file.getClientName();
			// Taking the later of the last '/' or '\' keeps the final segment, for example
			// C:\docs\a.txt gives a.txt; with neither separator the index is -1 + 1 = 0 and the
			// whole name is kept.
			String destName = clientName == null ? null : clientName.substring(
					Math.max(clientName.lastIndexOf('/'), clientName.lastIndexOf('\\')) + 1);
			IStorageFile destFile = StorageFileFactory.getInstance().createStorageFile(uploadFolder,
					destName);

			// An existing file of the same name is removed first so the copy replaces it; if that
			// delete fails it is only logged and the copy is still attempted.
			if (destFile.exists()) {
				if (!destFile.delete() && sLog.isFatalEnabled())
					sLog.fatal(Messages.TemporaryStorageService_CLFNI0167E_OldFileCannotDelete, destFile.getPath());
			}

			// The uploaded file is copied, then its temporary copy is deleted; a failed delete is
			// only logged.
			try (InputStream in = new FileInputStream(uploadedFile);
					OutputStream out = StorageFileFactory.getInstance().createStorageFileOutputStream(destFile)) {
				IOUtils.copy(in, out);
				if (sLog.isDebugEnabled()) {
					sLog.debug(Messages.TemporaryStorageService_NON_CLF_FileMovedTo, uploadedFile.getPath(),
							destFile.getPath());
				}
			} catch (IOException e) {
				// A failed copy is logged, and the reply below reports the failure.
				copyFailed = true;
				if (sLog.isFatalEnabled()) {
					sLog.fatal(Messages.TemporaryStorageService_NON_CLF_CannotMovefile, uploadedFile.getPath(),
							destFile.getPath());
				}
			}
			if (!uploadedFile.delete() && sLog.isWarnEnabled())
				sLog.warn(Messages.CLFNI0090E_DeleteFileFailure, uploadedFile.getAbsolutePath());
		}

		if (copyFailed) {
			pHttpHelper.sendText("<html><body><textarea>File upload failed</textarea></body></html>");
			return;
		}
		pHttpHelper.sendText("<html><body><textarea>File uploaded</textarea></body></html>");
	}

	/**
	 * This should be called to initialize and start a thread to cleanup old files after a specific amount of
	 * time
	 * 
	 * @param pStorageServiceConfig
	 * @param pRepositoryRoot
	 */
	public static void initCleanupThread(TemporaryStorageServiceConfig pStorageServiceConfig,
			IStorageFile pRepositoryRoot) {
		String title = Messages.TemporaryStorageService_NON_CLF_TempUploadSrvCleanup.toString();
		sCleanupThread = new StorageCleanupThread(title, pRepositoryRoot, pStorageServiceConfig);
		sCleanupThread.start();
	}

	private static class StorageCleanupThread extends Thread {
		private IStorageFile mRepositoryRoot;

		private TemporaryStorageServiceConfig mConfiguration;

		public StorageCleanupThread(String pTitle, IStorageFile pRepositoryRoot,
				TemporaryStorageServiceConfig pConfiguration) {
			super(pTitle);
			mRepositoryRoot = pRepositoryRoot;
			mConfiguration = pConfiguration;
			// As a daemon, this thread does not keep the JVM running at shutdown.
			setDaemon(true);
		}

		public void run() {
			IStorageFile uploadFolder = StorageFileFactory.getInstance().createStorageFile(
					mRepositoryRoot, mConfiguration.getUploadFolder());
			// The timeout is configured in seconds and used here in milliseconds, both as the
			// sleep interval and as the maximum file age; the default 172800 seconds gives
			// 172,800,000 ms.
			int timeout = mConfiguration.getTimeout() * 1000;
			// noinspection InfiniteLoopStatement
			while (true) {
				// Every Throwable, including an InterruptedException from the sleep, is swallowed,
				// so neither a failing scan nor an interrupt ends the loop.
				try {
					// Sleeping before scanning means the first scan happens one full timeout after
					// the thread starts.
					Thread.sleep(timeout);
					if (uploadFolder.isDirectory()) {
						long now = System.currentTimeMillis();
						String[] fileNames = uploadFolder.list();
						for (String fileName : fileNames) {
							if (fileName.equals(".cvsignore"))
								continue;

							IStorageFile file = StorageFileFactory.getInstance()
									.createStorageFile(uploadFolder, fileName);

							// Only regular files are considered, so subdirectories are left in
							// place. The short-circuit order means delete is attempted only for
							// files older than the timeout, and the debug message is written only
							// after a successful delete.
							if (file.isFile() && (now - file.lastModified() > timeout)
									&& file.delete() && sLog.isDebugEnabled()) {
								sLog.debug(Messages.TemporaryStorageService_NON_CLF_DeleteFile, new String[] { fileName,
										new Long(now).toString(),
										new Long(file.lastModified()).toString() });
							}
						}
					}
				} catch (Throwable t) {
					// Do nothing
				}
			}
		}
	}
}
