/*
 * Wraps another StAX XMLStreamReader and forwards every call to it unchanged, except getVersion,
 * which substitutes "1.0" when the wrapped reader reports no XML version. All parsing state lives
 * in the wrapped reader, and this class holds only the reference, so callers drive it exactly as
 * they would the wrapped one, advancing with next or nextTag and reading the current event through
 * the getters.
 */
package com.ibm.form.nitro.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Wrapper class for XMLStreamReader so
 * we can intercept and patch issues
 * If no issue, then just delegate to
 * underlying parser
 *
 */
public class PatchedXMLStreamReader implements XMLStreamReader {
	
	/**
	 * Set once in the constructor; every method reads it and none replaces it.
	 */
	private XMLStreamReader mWrappedReader;
	
	/**
	 * Constructor
	 * 
	 * @param pOriginalReader the original parser
	 */
	public PatchedXMLStreamReader (XMLStreamReader pOriginalReader)
	{
		// There is no null check, so a null reader is stored and fails only on the first delegated
		// call.
		mWrappedReader = pOriginalReader;
	}

	@Override
	public String getVersion() {
		String version= mWrappedReader.getVersion();
		// StAX readers return null when the document has no XML declaration; defaulting to 1.0
		// always gives callers a version string.
		if (version==null)
			version="1.0";
		return version;
	}
	

	@Override
	public void close() throws XMLStreamException {
			// Frees the wrapped reader's resources; per StAX, the underlying input source is not
			// closed.
			mWrappedReader.close();
	}

	@Override
	public int getAttributeCount() {
		return mWrappedReader.getAttributeCount();
	}

	@Override
	public String getAttributeLocalName(int pIndex) {
		return mWrappedReader.getAttributeLocalName(pIndex);
	}

	@Override
	public QName getAttributeName(int pIndex) {
		return mWrappedReader.getAttributeName(pIndex);
	}

	@Override
	public String getAttributeNamespace(int pIndex) {
		return mWrappedReader.getAttributeNamespace(pIndex);
	}

	@Override
	public String getAttributePrefix(int pIndex) {
		return mWrappedReader.getAttributePrefix(pIndex);
	}

	@Override
	public String getAttributeType(int pIndex) {
		return mWrappedReader.getAttributeType(pIndex);
	}

	@Override
	public String getAttributeValue(int pIndex) {
		return mWrappedReader.getAttributeValue(pIndex);
	}

	@Override
	public String getAttributeValue(String pNamespaceURI, String pLocalName) {
		return mWrappedReader.getAttributeValue(pNamespaceURI, pLocalName);
	}

	@Override
	public String getCharacterEncodingScheme() {
		// This is the encoding named in the XML declaration, as opposed to getEncoding, which
		// reports the input encoding.
		return mWrappedReader.getCharacterEncodingScheme();
	}

	@Override
	public String getElementText() throws XMLStreamException {
		return mWrappedReader.getElementText();
	}

	@Override
	public String getEncoding() {
		return mWrappedReader.getEncoding();
	}

	@Override
	public int getEventType() {
		return mWrappedReader.getEventType();
	}

	@Override
	public String getLocalName() {
		return mWrappedReader.getLocalName();
	}

	@Override
	public Location getLocation() {
		return mWrappedReader.getLocation();
	}

	@Override
	public QName getName() {
		return mWrappedReader.getName();
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return mWrappedReader.getNamespaceContext();
	}

	@Override
	public int getNamespaceCount() {
		return mWrappedReader.getNamespaceCount();
	}

	@Override
	public String getNamespacePrefix(int pIndex) {
		return mWrappedReader.getNamespacePrefix(pIndex);
	}

	@Override
	public String getNamespaceURI() {
		return mWrappedReader.getNamespaceURI();
	}

	@Override
	public String getNamespaceURI(String pPrefix) {
		return mWrappedReader.getNamespaceURI(pPrefix);
	}

	@Override
	public String getNamespaceURI(int pIndex) {
		return mWrappedReader.getNamespaceURI(pIndex);
	}

	@Override
	public String getPIData() {
		return mWrappedReader.getPIData();
	}

	@Override
	public String getPITarget() {
		return mWrappedReader.getPITarget();
	}

	@Override
	public String getPrefix() {
		return mWrappedReader.getPrefix();
	}

	@Override
	public Object getProperty(String pName) throws IllegalArgumentException {
		return mWrappedReader.getProperty(pName);
	}

	@Override
	public String getText() {
		return mWrappedReader.getText();
	}

	@Override
	public char[] getTextCharacters() {
		// Returns the wrapped reader's buffer as is; only the slice starting at getTextStart and
		// running for getTextLength characters is the current text.
		return mWrappedReader.getTextCharacters();
	}

	@Override
	public int getTextCharacters(int pSourceStart, char[] pTarget,
			int pTargetStart, int pLength) throws XMLStreamException {
		// Copies into pTarget and returns the number of characters actually copied, which can be
		// fewer than pLength near the end of the text.
		return mWrappedReader.getTextCharacters(pSourceStart, pTarget, pTargetStart, pLength);
	}

	@Override
	public int getTextLength() {
		return mWrappedReader.getTextLength();
	}

	@Override
	public int getTextStart() {
		return mWrappedReader.getTextStart();
	}

	@Override
	public boolean hasName() {
		return mWrappedReader.hasName();
	}

	@Override
	public boolean hasNext() throws XMLStreamException {
		return mWrappedReader.hasNext();
	}

	@Override
	public boolean hasText() {
		return mWrappedReader.hasText();
	}

	@Override
	public boolean isAttributeSpecified(int pIndex) {
		return mWrappedReader.isAttributeSpecified(pIndex);

	}

	@Override
	public boolean isCharacters() {
		return mWrappedReader.isCharacters();
	}

	@Override
	public boolean isEndElement() {
		return mWrappedReader.isEndElement();
	}

	@Override
	public boolean isStandalone() {
		return mWrappedReader.isStandalone();
	}

	@Override
	public boolean isStartElement() {
		return mWrappedReader.isStartElement();
	}

	@Override
	public boolean isWhiteSpace() {
		return mWrappedReader.isWhiteSpace();
	}

	@Override
	public int next() throws XMLStreamException {
		// Only the wrapped reader advances, so the event type and every getter above stay in step
		// with it.
		return mWrappedReader.next();
	}

	@Override
	public int nextTag() throws XMLStreamException {
		// Per StAX, this skips whitespace, comments and processing instructions and throws on any
		// other non-tag content.
		return mWrappedReader.nextTag();
	}

	@Override
	public void require(int pType, String pNamespaceURI, String pLocalName)
			throws XMLStreamException {
		// Throws XMLStreamException when the current event does not match; a null namespace or
		// local name is not checked.
		mWrappedReader.require(pType, pNamespaceURI, pLocalName);
	}

	@Override
	public boolean standaloneSet() {
			return mWrappedReader.standaloneSet();
	}

}
