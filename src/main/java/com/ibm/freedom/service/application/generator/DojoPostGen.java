/*
 * Finishes or undoes a regeneration of an application folder that holds two subfolders named after
 * the application with .BAK and .NEW suffixes. commit deletes both subfolders. rollback clears
 * .NEW, moves the folder into .NEW, then moves .BAK back into the folder and deletes .BAK.
 * Failures are logged at fatal level and reported as false rather than thrown.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

public class DojoPostGen {

	private static Log sLog = LogFactory.getLog(DojoPostGen.class);

	public static final String BAK_EXTENSION = ".BAK";

	public static final String NEW_EXTENSION = ".NEW";

	/**
	 * 
	 * @param pGroovyDir folder with artifacts
	 * @param pApplicationName application Name in specific format 
	 * @return true if the backup folder was removed
	 */
	public static boolean commit(IStorageFile pGroovyDir, String pApplicationName) {
		// Only the outcome of removing .BAK is returned; a failed removal of .NEW is logged by
		// delete but does not change the result.
		boolean result = remove(StorageFileFactory.getInstance().createStorageFile(pGroovyDir, pApplicationName
				+ BAK_EXTENSION));

		remove(StorageFileFactory.getInstance().createStorageFile(pGroovyDir, pApplicationName + NEW_EXTENSION));

		return result;
	}
	
	public static boolean commit(IStorageFile pGroovyBaseDir, String pOrganizationId, String pApplicationName)
	{
		// Example: organization id a-b-c and application App give generated/pa_b_c/App under the
		// base directory.
		IStorageFile dir = StorageFileFactory.getInstance().createStorageFile(pGroovyBaseDir, "generated/p" + pOrganizationId.replace('-', '_') + "/" + pApplicationName); 
		return commit(dir, pApplicationName);
	}

	private static boolean delete(IStorageFile pFile) {
		// A file that does not exist counts as deleted, so repeating a commit still succeeds.
		boolean result = !pFile.exists() || pFile.delete();
		if (!result && sLog.isFatalEnabled()) {
			sLog.fatal(Messages.CLFNI0090E_DeleteFileFailure, pFile.getPath());
		}
		return result;
	}

	protected static boolean move(IStorageFile pSource, IStorageFile pTarget, boolean pTargetMayExist) {
		// With pTargetMayExist false the target must be absent and is created; with true an
		// existing target is reused or a missing one is created. If this check fails, no files are
		// moved.
		boolean result = (!pTargetMayExist && !pTarget.exists() && pTarget.mkdir())
				|| (pTargetMayExist && (pTarget.exists() || pTarget.mkdir()));
		if (result) {
			result = FileUtilities.moveFiles(pSource,pTarget, false);
		}
		if (!result && sLog.isFatalEnabled()) {
			String[] logParms = { pSource.getPath(), pTarget.getPath() };
			sLog.fatal(Messages.CLFNI0154E_MoveDirFailure, logParms);
		}
		return result;
	}

	private static boolean remove(IStorageFile pFolder) {
		// Children are deleted one level deep without recursing, and the loop stops at the first
		// failure, leaving the folder itself in place.
		if (pFolder.exists() && pFolder.isDirectory()) {
			for (IStorageFile file : pFolder.listStorageFiles()) {
				if (!delete(file)) {
					return false;
				}
			}
		}
		return delete(pFolder);
	}
	
	public static boolean rollback(IStorageFile pGroovyBaseDir, String pOrganizationId, String pApplicationName)
	{
		boolean result = false;
		IStorageFile dir = StorageFileFactory.getInstance().createStorageFile(pGroovyBaseDir, "generated/p" + pOrganizationId.replace('-', '_') + "/" + pApplicationName); 
		IStorageFile newDir = StorageFileFactory.getInstance().createStorageFile(dir, pApplicationName + NEW_EXTENSION);
		IStorageFile bak = StorageFileFactory.getInstance().createStorageFile(dir, pApplicationName + BAK_EXTENSION);
		remove(newDir);
		// The outcome of this move is not checked; only restoring .BAK decides the return value.
		move(dir, newDir, false);
		// Assignment inside the condition: result takes the restore outcome, and .BAK is removed
		// only when the restore succeeded.
		if (result = move(bak, dir, true)) {
			remove(bak);
		}
		return result;
	}
}
