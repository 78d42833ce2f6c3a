/*
 * Turns a request body into an ApplicationArchive, from either a raw archive body or a multipart
 * form. For multipart input it walks the parts in order and takes the first one whose file name
 * ends in .dleap, .leap, .nitro_s or .volt. It copies that part's body into a temp file, builds
 * the archive from a zip stream over the file and hands the file to the archive. A raw body is
 * read as a zip stream directly. The service manager must be set before any read, because it is
 * passed into every archive built.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.util.http.MultipartUtils;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import com.ibm.freedom.service.application.archive.ApplicationArchive;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;

@Consumes({ "application/x-nitro-archive", MediaType.MULTIPART_FORM_DATA })
public class ApplicationArchiveReader extends
		AbstractMessageBodyReader<ApplicationArchive>
{
	private IServiceManager mServiceManager;

	public void setServiceManager(IServiceManager pServiceManager)
	{
		mServiceManager = pServiceManager;
	}

	public ApplicationArchiveReader()
	{
		super(ApplicationArchive.class);
	}

	@Override
	public ApplicationArchive readFrom(Class<ApplicationArchive> pClazz,
			Type pType, Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, String> pHeaders, InputStream pStream)
			throws IOException, WebApplicationException
	{
		if (pMediaType.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE))
		{
			MultipartStream multipartStream = MultipartUtils.getMultipartStream(pMediaType, pStream);

			// False when the body holds no parts, which skips the loop and returns null.
			boolean nextPart = multipartStream.skipPreamble();

			while (nextPart)
			{
				String header = multipartStream.readHeaders();
				if (isHeadersApplicationArchive(header))
				{
					FileOutputStream fos = null;
					try
					{
						// read the archive from the multipart stream into a temp file that we can reference later
						File tempFile = File.createTempFile("importArchive", "zip");
						fos = new FileOutputStream(tempFile);
						// The whole part is copied to disk first, and the zip is then read from
						// the file rather than from the request.
						multipartStream.readBodyData(fos);

						ZipInputStream zipStream = new ZipInputStream(new FileInputStream(tempFile));
						ApplicationArchive applicationArchive =  new ApplicationArchive(zipStream, mServiceManager);
						
						// hand the temp file over to the archive
						applicationArchive.setManagedInputFile(tempFile);
						return applicationArchive;
					}
					finally
					{
						// Only the writer is closed here; the archive reads through its own
						// FileInputStream on the temp file.
						IOUtils.closeQuietly(fos);
					}
				}
				else
				{
					try
					{
						// skip the body of a part that is not an archive
						multipartStream.discardBodyData();
						// Returns false after the last part, which ends the loop.
						nextPart = multipartStream.readBoundary();
					}
					catch (MultipartStream.MalformedStreamException ex)
					{
						// could not find any application archives
						return null;
					}
				}
			}
			// No part carried an archive file name.
			return null;
		}
		else
		{
			// The archive reads entries straight from the request stream.
			ZipInputStream zipStream = new ZipInputStream(pStream);
			return new ApplicationArchive(zipStream, mServiceManager);
		}
	}

	private boolean isHeadersApplicationArchive(String pHeaders)
	{
		Map<String, String> partHeaders = MultipartUtils.parseHeaders(pHeaders);
		// A part with no file name is never treated as an archive.
		String filename = MultipartUtils.parseFileName(partHeaders);
		if (filename != null)
		{
			// The match is case-sensitive, so for example "app.LEAP" is not accepted.
			if (filename.endsWith(".dleap") || filename.endsWith(".leap") || filename.endsWith(".nitro_s")
					|| filename.endsWith(".volt"))
			{
				return true;
			}
		}
		return false;
	}
}
