/*
 * Parses three extension lists once into maps from lower-case extension to an optional size limit.
 * Lookups normalize the extension asked for in the same way and treat "*" as matching every
 * extension. Size limits fall back from the extension's own limit to the limit of "*", and then to
 * the given default.
 */
package com.ibm.form.nitro.service.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells which file types may be attached to records, stored with applications and read
 * anonymously, and how large they may be. Each list is a comma-separated list of extensions, each
 * optionally followed by ":" and its maximum size in KB; "*" stands for every extension.
 */
public class FileListLookup
{
	/**
	 * A null value means the extension is listed without a limit of its own.
	 */
	private final Map<String, Long> mAttachmentTypes;

	private final long mAttachmentMaxSize;

	private final Map<String, Long> mAppTypes;

	private final long mAppMaxSize;

	private final Map<String, Long> mAnonAccessTypes;

	/**
	 * @param pAttachmentTypes the attachment types, for example "*" or "pdf:20480,png"
	 * @param pAttachmentMaxSize the maximum attachment size in KB of a type that names none
	 * @param pAppTypes the application file types
	 * @param pAppMaxSize the maximum application file size in KB of a type that names none
	 * @param pAnonAccessTypes the types anonymous users may read
	 */
	public FileListLookup(String pAttachmentTypes, long pAttachmentMaxSize, String pAppTypes, long pAppMaxSize,
			String pAnonAccessTypes)
	{
		mAttachmentTypes = parse(pAttachmentTypes);
		mAttachmentMaxSize = pAttachmentMaxSize;
		mAppTypes = parse(pAppTypes);
		mAppMaxSize = pAppMaxSize;
		mAnonAccessTypes = parse(pAnonAccessTypes);
	}

	private static Map<String, Long> parse(String pList)
	{
		Map<String, Long> types = new HashMap<String, Long>();
		if (pList == null)
		{
			return types;
		}
		for (String entry : pList.split(","))
		{
			// Example: "pdf:20480, PNG" gives pdf→20480 and png→null. A size that is not a number
			// makes Long.valueOf throw at construction, only the first two parts count, and an
			// entry such as ":5" is skipped because its name is empty.
			String[] parts = entry.trim().split(":");
			if (parts[0].isEmpty())
			{
				continue;
			}
			types.put(parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? Long.valueOf(parts[1].trim()) : null);
		}
		return types;
	}

	/** The extension as the lists hold it: lower case, without a leading dot. */
	private static String key(String pExtension)
	{
		// ".PDF" becomes "pdf"; only one leading dot is removed.
		return pExtension == null ? null : pExtension.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
	}

	private static boolean isListed(Map<String, Long> pTypes, String pExtension)
	{
		// A listed "*" accepts every extension, null included.
		return pTypes.containsKey("*") || (pExtension != null && pTypes.containsKey(key(pExtension)));
	}

	private static long getMaxSize(Map<String, Long> pTypes, String pExtension, long pDefault)
	{
		// Example with "*:100,pdf:20": pdf gives 20 and png gives 100. With only "pdf" and a
		// default of 50, png gives 50, even though png is not listed. A null extension goes
		// straight to the limit of "*".
		Long size = pExtension == null ? null : pTypes.get(key(pExtension));
		if (size == null)
		{
			size = pTypes.get("*");
		}
		return size == null ? pDefault : size;
	}

	public boolean isValidAttachmentFileType(String pExtension)
	{
		return isListed(mAttachmentTypes, pExtension);
	}

	/**
	 * @return the maximum size in KB
	 */
	public long getAttachmentFileTypeMaxSize(String pExtension)
	{
		return getMaxSize(mAttachmentTypes, pExtension, mAttachmentMaxSize);
	}

	public boolean isValidAppFileType(String pExtension)
	{
		return isListed(mAppTypes, pExtension);
	}

	/**
	 * @return the maximum size in KB
	 */
	public long getAppFileTypeMaxSize(String pExtension)
	{
		return getMaxSize(mAppTypes, pExtension, mAppMaxSize);
	}

	public boolean isAllowedAnonAccessType(String pExtension)
	{
		return isListed(mAnonAccessTypes, pExtension);
	}
}
