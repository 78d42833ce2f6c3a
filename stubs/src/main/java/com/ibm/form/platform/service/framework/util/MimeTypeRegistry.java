/*
 * Stand-in for the outside platform's MIME type registry service (not served by any registry):
 * the content type of a file name or extension, from the JDK's table of file name types plus the
 * web font and icon types it lacks; null when the type is unknown.
 */
package com.ibm.form.platform.service.framework.util;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeRegistry
{
	private static final Map<String, String> sEXTRA_TYPES = new HashMap<String, String>();

	static
	{
		sEXTRA_TYPES.put("woff", "font/woff");
		sEXTRA_TYPES.put("woff2", "font/woff2");
		sEXTRA_TYPES.put("ttf", "font/ttf");
		sEXTRA_TYPES.put("otf", "font/otf");
		sEXTRA_TYPES.put("eot", "application/vnd.ms-fontobject");
		sEXTRA_TYPES.put("ico", "image/x-icon");
	}

	private final FileNameMap mFileNameMap = URLConnection.getFileNameMap();

	/** The type of a file name or path, by its extension. */
	public String lookupMimeType(String pFileName)
	{
		if (pFileName == null)
		{
			return null;
		}
		int dot = pFileName.lastIndexOf('.');
		return dot < 0 ? null : lookupMimeTypeByExtension(pFileName.substring(dot + 1));
	}

	/** The type of an extension, given with or without its leading dot. */
	public String lookupMimeTypeByExtension(String pExtension)
	{
		if (pExtension == null)
		{
			return null;
		}
		String extension = (pExtension.startsWith(".") ? pExtension.substring(1) : pExtension).toLowerCase();
		String type = sEXTRA_TYPES.get(extension);
		return type != null ? type : mFileNameMap.getContentTypeFor("file." + extension);
	}
}
