/*
 * Turns a JAX-RS request body into an Apache POI Workbook. It picks the binary .xls reader
 * (HSSFWorkbook) or the XML .xlsx reader (XSSFWorkbook) from the content type, or from the
 * uploaded file name when the body is multipart/form-data. For multipart bodies it walks the parts
 * in order, keeps a non-empty "jsonData" field and the spreadsheet's file name in instance fields,
 * and stops at the first spreadsheet part. getFileName and getJSON read that kept state after
 * readFrom has run. Input that cannot be read or has an unsupported type yields null instead of an
 * exception.
 */
package com.ibm.freedom.service;

import com.ibm.form.nitro.util.http.MultipartUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyReader;
import com.ibm.freedom.util.FileUtilities;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.POIXMLException;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Each type listed here has a matching branch in readFrom; a type added here without a branch
 * there would only be logged as unsupported and yield null.
 */
@Consumes({ "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/x-msexcel",  "multipart/form-data" })
public class ExcelBodyReader extends AbstractMessageBodyReader<Workbook> {
	private static final MediaType EXCEL_MEDIA_TYPE_OLD = new MediaType("application", "vnd.ms-excel");
	private static final MediaType EXCEL_MEDIA_TYPE_XML = new MediaType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	private static final MediaType EXCEL_MEDIA_TYPE_XML_ALT = new MediaType("application", "x-msexcel");
	protected static final Log sLog = LogFactory.getLog(ExcelBodyReader.class);
	// Set only by readMultipart when a spreadsheet part is read, so a direct Excel upload leaves
	// whatever value an earlier read stored.
	private String mFileName;
	// Holds the body of the last non-empty "jsonData" part; it starts as "" so getJSON does not
	// return null when no such part was seen.
	private String mJSONString = "";
	

	public ExcelBodyReader() {
		super(Workbook.class);
	}

	@Override
	public Workbook readFrom(Class<Workbook> pClass, Type pType, Annotation[] pAnnotation, MediaType pMediaType, MultivaluedMap<String, String> pHeaders, InputStream pInputStream)
			throws IOException, WebApplicationException {
		// Stays null on every path that builds no workbook: a null stream, a null media type, an
		// unsupported type, or one of the four POI format errors caught below, while an
		// IOException still propagates to the caller.
		Workbook workbook = null;
		try {
			if(pInputStream == null){
				if(sLog.isDebugEnabled()) {
					sLog.debug("InpuStream is null");
				}
			} else if(pMediaType == null){
				if(sLog.isDebugEnabled()) {
					sLog.debug("MediaType is null");
				}
			} else if (pMediaType.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE)) {
				workbook = readMultipart(pMediaType, pInputStream);
			} else if (pMediaType.isCompatible(EXCEL_MEDIA_TYPE_OLD)) {
				workbook = new HSSFWorkbook(pInputStream);
			} else if (pMediaType.isCompatible(EXCEL_MEDIA_TYPE_XML) || pMediaType.isCompatible(EXCEL_MEDIA_TYPE_XML_ALT)) {
					workbook = new XSSFWorkbook(pInputStream);
			} else if(  sLog.isDebugEnabled()){
				sLog.debug(pMediaType + " is not supported");
			}
		}
		catch (POIXMLException e) {
			if(sLog.isDebugEnabled()) {
				sLog.debug("Error reading Excel file: ", e);
			}
		}
		catch (NotOLE2FileException e) {
			if(sLog.isDebugEnabled()) {
				sLog.debug("Error reading Excel file: ", e);
			}
		}
		catch (OldExcelFormatException e) {
			if(sLog.isDebugEnabled()) {
				sLog.debug("Error reading Excel file: ", e);
			}
		}
		catch (NotOfficeXmlFileException e) {
			if(sLog.isDebugEnabled()) {
				sLog.debug("Error reading Excel file: ", e);
			}
		}

		return workbook;
	}

	private Workbook readMultipart(MediaType pMediaType, InputStream pStream) {
		Workbook workbook = null;
		try {
			MultipartStream multipartStream = MultipartUtils.getMultipartStream(pMediaType, pStream);
			// skipPreamble returns false when no boundary is found, so the loop never runs and
			// null is returned.
			boolean nextPart = multipartStream.skipPreamble();
			while (nextPart) {
				String header = multipartStream.readHeaders();
				Map<String, String> headers = MultipartUtils.parseHeaders(header);
				if (sLog.isTraceEnabled()) {
					sLog.trace("Mulitpart headers: " + header);
				}

				String fileName = MultipartUtils.parseFileName(headers);
				String fieldName = MultipartUtils.parseFieldName(headers);
				if (!StringUtils.isBlank(fileName)) {
						// Lowercasing lets "Report.XLS" match; a name like "book.xlsx" ends in
						// "lsx", not "xls", so the two tests never both match.
						if (fileName.toLowerCase().endsWith("xls")) {
							// The part is buffered into memory first, so POI reads only this
							// part's bytes and not the boundary or the parts after it.
							InputStream inputStream = getInputstream(multipartStream);
							workbook = new HSSFWorkbook(inputStream);
							mFileName = fileName;
							// Return once a workbook has been created; no
							// additional processing is needed
							return workbook;
						} else if (fileName.toLowerCase().endsWith("xlsx")) {
							InputStream inputStream = getInputstream(multipartStream);
							workbook = new XSSFWorkbook(inputStream);
							mFileName = fileName;
							
							// Return once a workbook has been created; no
							// additional processing is needed
							return workbook;
						}
				} else if (fieldName.equals("jsonData")) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					multipartStream.readBodyData(output);
					// The no-argument toString decodes the bytes with the platform default
					// charset.
					String jsonData = output.toString();
					// The boundary has to be read here because continue skips the discard step
					// below; without it the loop would not advance to the next part.
					nextPart = multipartStream.readBoundary();
					if (!jsonData.isEmpty() ) {
						mJSONString = jsonData;
						if (sLog.isTraceEnabled()) {
							sLog.trace("Read jsonData");
						}
					}
					continue;
				}

				// Skipping parts we don't need
				try {
					multipartStream.discardBodyData();
					nextPart = multipartStream.readBoundary();
					if (sLog.isTraceEnabled()) {
						sLog.trace("Skipping part");
					}
				} catch (MultipartStream.MalformedStreamException e) {
						nextPart = false;
						if (sLog.isTraceEnabled()) {
							sLog.trace("Error reading boundary", e);
						}
				}
			}
		} catch (IOException ex) {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Error processing multipart data", ex);
			}
		}
		return workbook;
	}

	private InputStream getInputstream(MultipartStream pStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pStream.readBodyData(baos);
		IOUtils.closeQuietly(baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	// Uses the name of the last spreadsheet read from a multipart body; if none was read,
	// mFileName is still null when passed to FileUtilities.
	public String getFileName(){
		String fileNameNoSlash =  FileUtilities.removeSlashesFromFileName(mFileName);
		return FileUtilities.removeExtensionFromFileName(fileNameNoSlash);
	}
	public String getJSON(){
		return mJSONString;
	}
}
