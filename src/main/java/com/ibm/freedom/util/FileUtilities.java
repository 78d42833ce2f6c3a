package com.ibm.freedom.util;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.xml.DOMBuilderCache;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An FileUtilities is a utility class used to manipulate files
 */
public class FileUtilities {
	
	private static Log sLog = LogFactory.getLog(FileUtilities.class);
	
	/**
	 * Separator used when splitting zip entry names.
	 */
	public static String FOLDER_SEPERATOR  = "/";

	/*
	 * Move files from the given source directory to the given target directory.
	 * @param source Source directory
	 * @param target Target directory
	 * @param recurse If true, the whole hierarchy from the source folder will
	 *                be moved to the target folder.
	 * @return True if successful.
	 */
	public static boolean moveFiles(IStorageFile source, IStorageFile target, boolean recurse) {
			
		try {
				
			// A source that cannot be listed counts as moved.
			IStorageFile[] files = source.listStorageFiles();
			if (files == null) {
				return true;
			}
				
			for (IStorageFile file : files) {
				IStorageFile targetFile = StorageFileFactory.getInstance().createStorageFile(target, file.getName());
				if (file.isDirectory()) {
					// Skips the target when it lies inside the source, so the move does not
					// descend into its own output.
					if (recurse && !file.equals(target)) {
						targetFile.mkdirs();
						// Stops at the first failing subdirectory. Files already moved stay in the
						// target.
						if (!moveFiles(file, targetFile, recurse)) {
							return false;
						}
						// The source directory is removed only after its contents have moved. A
						// failed delete is logged and not treated as an error.
						if (!file.delete()) {
							if (sLog.isDebugEnabled()) {
								sLog.debug(Messages.FileUtilities_NON_CLF_FailedToReomoveFile,
										file.getPath());
							}
						}
					}
				} else {
					// A rename is tried first. If it fails, the file is copied and the source
					// deleted. write closes the input stream, and the output is closed here.
					if (!file.renameTo(targetFile)) {
						if (sLog.isDebugEnabled()) {
							sLog.debug(Messages.FileUtilities_NON_CLF_FailedToRenameFile,
									file.getPath(), targetFile.getPath());
						}
						InputStream in = StorageFileFactory.getInstance().createStorageFileInputStream(file);
						OutputStream out = StorageFileFactory.getInstance().createStorageFileOutputStream(targetFile);
						write(in, out);
						out.close();
						if (!file.delete()) {
							if (sLog.isDebugEnabled()) {
								sLog.debug(Messages.FileUtilities_NON_CLF_FailedToReomoveFile,
										file.getPath());
							}
						}
					}
				}
			}
			
		} catch (IOException e) {
			// An IOException leaves a partial move in place.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Recursively copy files. Target directories are created if needed
	 * and target files are overwritten.
	 * @param source Source file or directory
	 * @param target Target file or directory
	 * @param filter Filter for children of source folder, hence filter only
	 *               affects children of source file / directory.
	 * @param copiedFiles If supplied, any files actually copied will be added to this list
	 * @param pDeleteNonSourceFiles If set to true then files that are NOT in the source directory will be deleted
	 *                              from the target.
	 */
	public static void copyFiles(IStorageFile source, IStorageFile target,
			FilenameFilter filter, List<IStorageFile> copiedFiles,  boolean pDeleteNonSourceFiles) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists()) {
				target.mkdirs();
			}
			String[] sourceNames;
			// The filter is applied again at every level, because it is passed down with each
			// recursive call.
			sourceNames = filter == null ? source.list() : source.list(filter);
			// Target names are read before copying, so only entries that already existed are
			// candidates for deletion.
			String[] targetNames = pDeleteNonSourceFiles ? target.list() : null;  // only compute the target names if we need them
			for (String childName : sourceNames) {
				IStorageFile child = StorageFileFactory.getInstance().createStorageFile(source, childName);
				IStorageFile childTarget = StorageFileFactory.getInstance().createStorageFile(target, childName);
				copyFiles(child, childTarget, filter, copiedFiles, pDeleteNonSourceFiles);
			}
			// Target entries missing from the filtered source names are deleted with all versions.
			// This includes entries the filter excluded.
			if (pDeleteNonSourceFiles && targetNames!=null) {
				for (String targetName : targetNames) {
					boolean foundMatch = false;
					for (String sourceName : sourceNames) {
						if (targetName.equals(sourceName)) {
							foundMatch = true;
							break;
						}
					}
					if (!foundMatch) {
						IStorageFile deleteFile = StorageFileFactory.getInstance().createStorageFile(target, targetName);
						removeRecursive(deleteFile, true, true);
					}
				}
			}
		} else {
			// Existing target files are overwritten.
			InputStream in = StorageFileFactory.getInstance().createStorageFileInputStream(source);
			OutputStream out = StorageFileFactory.getInstance().createStorageFileOutputStream(target);
			IOUtils.copy(in, out);
			in.close();
			out.close();
			if (copiedFiles != null) {
				copiedFiles.add(target);
			}
		}
	}
	
	/**
	 * Removes a file. If pFile is a directory, it will empty the dir, and then
	 * remove the directory itself unless pOnlyFiles is set.
	 * @param pFile The file to remove.
     * @param pAllVersions Specify whether to delete only the selected version or all versions
	 * @param pOnlyFiles Specify whether to delete only files and keep the directories
	 * @return True if all the files were removed, false if not all were removed.
	 */
	public static boolean removeRecursive(IStorageFile pFile, boolean pAllVersions, boolean pOnlyFiles){
		if (pFile.isDirectory()){
			// deleteTree is used only when whole directories with all versions go. Its result is
			// not checked.
			if (pAllVersions && !pOnlyFiles) {
				pFile.deleteTree();
				return true;
			} else {
				IStorageFile childFiles[] = pFile.listStorageFiles();
				// A failed child is only logged. The return value reflects just the directory's
				// own delete.
				for (IStorageFile childFile : childFiles){
					if (!removeRecursive(childFile, pAllVersions, pOnlyFiles)){
						if (sLog.isDebugEnabled()) {
							sLog.debug(Messages.FileUtilities_NON_CLF_FailedToReomoveFile,
									childFile.getPath());
						}
					}
				}
				if (!pOnlyFiles) {
					return pFile.delete(pAllVersions);
				} else  {
					return true;
				}
			}
		}else{
			return pFile.delete(pAllVersions);
		}
	}
	
	/**
	 * Empty the given directory. If the contained file is a directory, it will be removed recursively.
	 * @param pFile The directory.
	 * @return True if pFile is a directory, false otherwise.
	 */
	public static boolean emptyDir(IStorageFile pFile) {
		if (pFile.isDirectory()) {
			IStorageFile childFiles[] = pFile.listStorageFiles();
			for (IStorageFile childFile : childFiles){
				// Every child is removed completely, including subdirectories and all versions.
				if (!removeRecursive(childFile, true, false)){
					if (sLog.isDebugEnabled()) {
						sLog.debug(Messages.FileUtilities_NON_CLF_FailedToReomoveFile,
								childFile.getPath());
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Reads the bytes from pIn and writes them out pOut. The input stream is closed after copy
	 */
	public static void write(InputStream pIn, OutputStream pOut)
			throws IOException {
		// pOut is left open, and the caller must close it.
		try {
			IOUtils.copy(pIn, pOut);
		} finally {
			pIn.close();
		}
	}
	
	/***
	 * Generates a Document object from a String with XML.
	 * @param pString The xml as a string.
	 * @return The Document.
	 */
	public static Document getDocumentFromString(String pString)throws IOException, ParserConfigurationException, SAXException{
		//get cached document builder
		DocumentBuilder builder = DOMBuilderCache.getInstance().getDocumentBuilder();
		InputSource input = new InputSource(new StringReader(pString));
		return builder.parse(input);
	}

	/**
	 * Gets a String of XML from a DOM node.
	 * @param pNode The node to get the string from.
	 * @return A String of xml.
	 */
	public static String getStringFromDOMNode(Node pNode) throws TransformerException{
		StringWriter output = new StringWriter();
		//get transformer factory
		TransformerFactory factory = DOMBuilderCache.getInstance().getTransformerFactory();
		Transformer trans = factory.newTransformer();
		// No XML declaration is written, so the string can be embedded in other markup.
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		trans.transform(new DOMSource(pNode), new StreamResult(output));
		return output.toString();
	}

	/*
	 * Retrieve the extension from a filename, returns null if the
	 * filename does not contain a dot.
	 * @param pFilename File name to get extension from
	 * @return The extension part as String
	*/
	public static String getExtension(String pFilename) {
		String extension = null;
		if (pFilename != null && pFilename.indexOf('.') != -1) {
			// Returns the text after the last dot, e.g. "a.tar.gz" gives "gz" and "name." gives
			// "".
			extension = pFilename.substring(pFilename.lastIndexOf('.') + 1);
		}
		return extension;
	}
	
	/**
	 * This method parses zip entry and splits it into strings for folders plus file
	 * @param pEntry The zip entry to process
	 */
	public static String[] getEntryPath(ZipEntry pEntry) {
		String entryName = pEntry.getName();
		entryName = entryName.replaceAll(Pattern.quote(File.separator), FOLDER_SEPERATOR);
		// A leading separator yields an empty first segment, e.g. "/a/b" gives ["", "a", "b"].
		String[] res = entryName.split(FOLDER_SEPERATOR);
		for (int i=0;i<res.length;i++) {
			// Each segment is split again on backslash and colon, and only its last part is kept,
			// e.g. "C:\dir\f.txt" becomes "f.txt".
			String poss = res[i].replace('\\', '/');
			poss = poss.replace(':', '/');
			String[] split = poss.split(FOLDER_SEPERATOR);
			if (split.length > 1){
				res[i] = split[split.length-1];
			}
		}
		return res;

	}

	/**
	* Returns the file name of the given path without its folders and without its extension.
	*/
	public static String removePathAndExtension(String pFilePath) {
		if (pFilePath == null) {
			return null;
		}
		// Forward slashes become backslashes so one split handles both, e.g. "docs/report.v2.pdf"
		// gives "report.v2".
		String fileName = removeSlashesFromFileName(pFilePath.replace('/', '\\'));
		return removeExtensionFromFileName(fileName);
	}
	
	/*
	 * Takes a file name and strips out the extension
	 * It returns the new file name without the extension.
	 * @param pFileNameOriginal
	 * @return the file name without extension
	 */
	public static String removeExtensionFromFileName(String pFileNameOriginal) {

		// pFileNameOriginal must not be null.
		String fileNameNoExtension = null;

		// Get the file name and extension
		if (pFileNameOriginal.contains(".")) {
			
			fileNameNoExtension = "";
			// Only the last dot-part is dropped, e.g. "report.v2.pdf" gives "report.v2".
			// String.split drops trailing empty parts, so "name." and ".hidden" both give "".
			String[] dotSplitParts = pFileNameOriginal.split("\\.");
			for (int i = 0; i < dotSplitParts.length - 1; i++) {
				fileNameNoExtension += dotSplitParts[i];
				if (i != (dotSplitParts.length - 2)) {
					fileNameNoExtension += ".";
				}

			}

			
		} else {
			fileNameNoExtension = pFileNameOriginal;
		}

		// if there was no extension, then pass back the original file name.
		return fileNameNoExtension;
	}
	
	public static String removeSlashesFromFileName(String fileNameNoExtension){
		String fileName="";
		// Only backslashes are treated as separators, and a trailing backslash is ignored, e.g.
		// "a\b\" gives "b".
		if (fileNameNoExtension.contains("\\")) {
			String[] slashSplitParts = fileNameNoExtension.split("\\\\");
			fileName = slashSplitParts[slashSplitParts.length - 1];
		} else {
			fileName = fileNameNoExtension;
		}
		return fileName;
	}
	
}
