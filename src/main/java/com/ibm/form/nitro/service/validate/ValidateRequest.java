/*
 * Collects key and value pairs for a validation request from a character stream, in one of four
 * named formats. The static readFrom methods create an empty request, choose a parser by format
 * name and return the filled request. The simple XML parser turns each element that holds text
 * into an entry through addEntry. Entries sit in one map from key to a list of values, so a key
 * sent twice keeps both values in arrival order.
 */
package com.ibm.form.nitro.service.validate;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.NotImplementedException;

/**
 * A request to the validate service consisting of sets of key:value pairs.
 */
public class ValidateRequest {
	
	 /* Data format types */
    public static final String FORMAT_SIMPLE_XML = "xml";
    public static final String FORMAT_ATOM_XML = "atom+xml";
    public static final String FORMAT_SIMPLE_JSON = "json";
    public static final String FORMAT_ATOM_JSON = "atom+json";
    
    /**
     * Maps each key to its values in insertion order; the order of keys follows HashMap iteration,
     * not the input.
     */
    private Map<String, List<String>> mEntries = new HashMap<String, List<String>>();
    
    /**
     * Creates the list the first time a key is used and appends after that, so addEntry("a","1")
     * then addEntry("a","2") leaves a mapped to [1, 2].
     */
    public void addEntry(String pKey, String pValue) {
    	List<String> valueList = mEntries.get(pKey);
    	if (valueList == null) {
    		valueList = new ArrayList<String>();
    		mEntries.put(pKey, valueList);
    	}
    	valueList.add(pValue);
    }
    
    public Iterator<String> getKeys() {
    	Set<String> keys = mEntries.keySet();
    	return keys.iterator();
    }
    
    /**
     * Returns null, not an empty iterator, for a key that was never added.
     */
    public Iterator<String> getValues(String pKey) {
    	List<String> valueList = mEntries.get(pKey);
    	if (valueList != null) {
    		return valueList.iterator();
    	}
    	return null;
    }
    
    public static ValidateRequest readFrom(InputStream pStream, String pFormat, String pEncoding) throws UnsupportedEncodingException {
    	// An unknown charset name throws UnsupportedEncodingException before any parsing.
    	InputStreamReader reader = new InputStreamReader(pStream, pEncoding);
    	return readFrom(reader, pFormat);
    }
    
    public static ValidateRequest readFrom(Reader pReader, String pFormat) throws ServicesPlatformException {
    	
    	ValidateRequest request = new ValidateRequest();
    	
    	// Format names match case-insensitively, so "XML" picks the simple XML parser; a null or
    	// unknown name reaches the exception below.
    	if (FORMAT_SIMPLE_XML.equalsIgnoreCase(pFormat)) {
    		request.readAsSimpleXML(pReader);
    	} else if (FORMAT_ATOM_XML.equalsIgnoreCase(pFormat)) {
    		request.readAsAtomXML(pReader);
    	} else if (FORMAT_SIMPLE_JSON.equalsIgnoreCase(pFormat)) {
    		request.readAsSimpleJSON(pReader);
    	} else if (FORMAT_ATOM_JSON.equalsIgnoreCase(pFormat)) {
    		request.readAsAtomJSON(pReader);
    	} else {
    		throw new ServicesPlatformException(Messages.ValidateRequest_CLFNI0023E_UnsupportedFormat, pFormat);
    	}
    	
    	return request;
    }
    
    private void readAsSimpleXML(Reader pReader) throws ServicesPlatformException {
    	
    	XMLStreamReader reader;
    	try {
    		XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
    		xmlFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
    		xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    		xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    		reader = xmlFactory.createXMLStreamReader(pReader);
    	
			// name holds the local name of the latest start tag and value holds the text gathered
			// since; both are cleared at every end tag.
			String name     = null;
			String value    = null;
			int    eventType = -1;
			int    previousType;

			while (reader.hasNext()) {
				
				previousType = eventType;
				eventType = reader.next();

				if (eventType == XMLStreamConstants.START_ELEMENT) {
					if (reader.hasName()) {
						name = reader.getLocalName();
					}
				}

				if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
					// One text run can arrive as several CHARACTERS or CDATA events, so
					// "ab<![CDATA[cd]]>" comes in pieces and is joined here into "abcd".
					if (previousType == XMLStreamConstants.CHARACTERS || previousType == XMLStreamConstants.CDATA) {
						value = value + reader.getText();
					} else {
						// Text that follows any other event replaces value, so whitespace between
						// elements is dropped once the next element's text begins.
						value = reader.getText();
					}
				}

				if (eventType == XMLStreamConstants.END_ELEMENT) {

					// Empty elements such as <a/> carry no text and add nothing. For
					// <outer>x<a>1</a></outer>, the start of a replaces name, "1" replaces "x",
					// the end of a adds a=1, and the end of outer finds both cleared.
					if (name != null && value != null) {
						addEntry(name, value);
					}

					name    = null;
					value   = null;
				}
			}
			// Closing the stream reader does not close the Reader that was passed in.
			reader.close();
			
    	} catch (XMLStreamException ex) {
    		// Malformed XML surfaces as a ServicesPlatformException that wraps the parser error.
    		throw new ServicesPlatformException(ex);
    	}
    }
    
    private void readAsAtomXML(Reader pReader) {
    	throw new NotImplementedException();
    }
    
    private void readAsSimpleJSON(Reader pReader) {
    	throw new NotImplementedException();
    }
    
    private void readAsAtomJSON(Reader pReader) {
    	throw new NotImplementedException();
    }   
}
