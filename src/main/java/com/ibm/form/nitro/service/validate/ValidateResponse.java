/*
 * Holds validation results split into a valid group and an invalid group and writes them out as a
 * response body. Callers add results one at a time with putResult, which files each value under
 * its key in one of two maps. writeTo then picks a serialiser by format name, with simple XML in
 * UTF-8 as the default. Several results under one key are kept, and each is written as its own
 * element.
 */
package com.ibm.form.nitro.service.validate;

import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.NotImplementedException;

public class ValidateResponse {
	
	/* Data format types */
    public static final String FORMAT_SIMPLE_XML = "xml";
    public static final String FORMAT_ATOM_XML = "atom+xml";
    public static final String FORMAT_SIMPLE_JSON = "json";
    public static final String FORMAT_ATOM_JSON = "atom+json";
	
    private static final String ROOT_ELEMENT_TAG = "result";
    private static final String ELEMENT_TAG_VALID = "valid";
    private static final String ELEMENT_TAG_INVALID = "invalid";
    
	/**
	 * Maps each key to its results in insertion order; key order when writing follows HashMap
	 * iteration, not insertion.
	 */
	private Map<String, List<Object>> mValid = new HashMap<String, List<Object>>();
	private Map<String, List<Object>> mInvalid = new HashMap<String, List<Object>>();
	
	/**
	 * Creates the list the first time a key is used and appends after that, so two values under
	 * one key give a list of two items.
	 */
	public void insertValueAtKey(Map<String, List<Object>> theMap, String pKey, Object pValue) {
		List<Object> list = theMap.get(pKey);
		if (list == null) {
			list = new ArrayList<Object>();
			theMap.put(pKey, list);
		}
		list.add(pValue);
	}
	
	/**
	 * pIsValid chooses the group, and the same key may appear in both groups.
	 */
	public void putResult(String pKey, Object pValue, boolean pIsValid) {
		if (pIsValid) {
			insertValueAtKey(mValid, pKey, pValue);
		} else {
			insertValueAtKey(mInvalid, pKey, pValue);
		}
	}
	
	public void writeTo(OutputStream pStream) throws UnsupportedEncodingException, ServicesPlatformException {
		writeTo(pStream, FORMAT_SIMPLE_XML, "UTF-8");
	}
	
	public void writeTo(OutputStream pStream, String pFormat, String pEncoding) throws UnsupportedEncodingException, ServicesPlatformException {
		
		// An unknown charset name throws UnsupportedEncodingException before anything is written.
		OutputStreamWriter writer = new OutputStreamWriter(pStream, pEncoding);
    	writeTo(writer, pFormat);
	}
	
	public void writeTo(Writer pWriter) {
		writeTo(pWriter, FORMAT_SIMPLE_XML);
	}
	
	public void writeTo(Writer pWriter, String pFormat) throws ServicesPlatformException {
		// Format names match case-insensitively; a null or unknown name falls through to the
		// exception.
		if (FORMAT_SIMPLE_XML.equalsIgnoreCase(pFormat)) {
    		writeAsSimpleXML(pWriter);
    	} else if (FORMAT_ATOM_XML.equalsIgnoreCase(pFormat)) {
    		writeAsAtomXML(pWriter);
    	} else if (FORMAT_SIMPLE_JSON.equalsIgnoreCase(pFormat)) {
    		writeAsSimpleJSON(pWriter);
    	} else if (FORMAT_ATOM_JSON.equalsIgnoreCase(pFormat)) {
    		writeAsAtomJSON(pWriter);
    	} else {
    		throw new ServicesPlatformException(Messages.ValidateRequest_CLFNI0023E_UnsupportedFormat, pFormat);
    	}
	}
	
	private void writeAsSimpleXML(Writer pWriter) throws ServicesPlatformException {
		
		try {
			// No XML declaration is written. The output takes the shape
			// <result><valid>…</valid><invalid>…</invalid></result>, and both group elements
			// appear even when empty.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(pWriter);
			writer.writeStartElement(ROOT_ELEMENT_TAG);
			
			writer.writeStartElement(ELEMENT_TAG_VALID);
			for (String key : mValid.keySet()) {
				List<Object> vals = mValid.get(key);
				for (Object val : vals) {
					// Each key becomes an element name, repeated once per value, so keys must be
					// usable as XML element names.
					writer.writeStartElement(key);
					// A member is written with one attribute per available property and its id
					// property as the element text.
					if (val instanceof IExternalMember) {
						IExternalMember member = (IExternalMember)val;
						for (IExternalMemberProperty memberProp : member.getAvailableProperties()) {
							writer.writeAttribute(memberProp.name(), member.getProperty(memberProp));
						}
						writer.writeCharacters(member.getProperty(IExternalMemberProperty.id));
					} else {
						// Any other value is written as its toString text, so a null value fails
						// here.
						writer.writeCharacters(val.toString());
					}
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
			
			writer.writeStartElement(ELEMENT_TAG_INVALID);
			for (String key : mInvalid.keySet()) {
				List<Object> vals = mInvalid.get(key);
				for (Object val : vals) {
					writer.writeStartElement(key);
					// Invalid results are always written as plain toString text, members included.
					writer.writeCharacters(val.toString());
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
			
			writer.writeEndElement();
			// Closing the stream writer does not close the underlying Writer.
			writer.close();
		} catch (XMLStreamException ex) {
			// Stream errors and a missing or broken StAX factory are both wrapped in
			// ServicesPlatformException.
			throw new ServicesPlatformException(ex);
		} catch (FactoryConfigurationError ex) {
			throw new ServicesPlatformException(ex);
		}
	}
	
	private void writeAsAtomXML(Writer pWriter) {
		throw new NotImplementedException();
	}
	
	private void writeAsSimpleJSON(Writer pWriter) {
		throw new NotImplementedException();
	}
	
	private void writeAsAtomJSON(Writer pWriter) {
		throw new NotImplementedException();
	}
}
