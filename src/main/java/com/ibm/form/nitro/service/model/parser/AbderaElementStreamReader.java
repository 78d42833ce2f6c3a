/*
 * Presents an Abdera element subtree as a StAX XMLStreamReader by walking the in-memory element
 * tree instead of parsing text. hasNext works out one event of lookahead into mNextEvent and mNext
 * from the current event and element. next() makes that lookahead current and clears it, and the
 * constructor calls next() once so the reader starts at START_DOCUMENT. The walk produces
 * START_DOCUMENT, START_ELEMENT, CHARACTERS or SPACE, END_ELEMENT and END_DOCUMENT. The accessors
 * read mCurrent and check the event type first, throwing ServicesPlatformException with the
 * invalid-event message when it doesn't fit. Namespace declarations are parsed from the current
 * element's attributes on first use and cached until a new lookahead is computed.
 */
package com.ibm.form.nitro.service.model.parser;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.abdera.model.Element;
import org.apache.commons.lang.NotImplementedException;

/**
 * This class implements the XMLStreamReader from abstracts and underlying 
 * Abdera Element
 */
@SuppressWarnings("unchecked")
public class AbderaElementStreamReader implements XMLStreamReader{

	/**
	 * Root of the walk, set once in the constructor. Its END_ELEMENT is followed by END_DOCUMENT,
	 * and it supplies the document charset.
	 */
	private Element mElement;
	/**
	 * Event the reader is positioned on. 0 means not started, and the constructor's call to next()
	 * moves it off that value.
	 */
	private int mCurrentEvent = 0;
	/**
	 * Element the current event refers to: null at START_DOCUMENT, the element itself for
	 * START_ELEMENT and END_ELEMENT, and the element owning the text for CHARACTERS and SPACE.
	 */
	private Element mCurrent;
		
	/**
	 * Lookahead event computed by hasNext. 0 means none is cached, so the next hasNext call
	 * computes a fresh one and next() must call hasNext first.
	 */
	private int mNextEvent;
	/**
	 * Element paired with mNextEvent, copied into mCurrent by next().
	 */
	private Element mNext ;
	
	/**
	 * Namespace declarations of mCurrent, built on first use, each stored as {prefix, uri} with a
	 * null prefix for a default declaration. Null means not built yet.
	 */
	private ArrayList<String[]> mNamespaces ; 


	/**
	 * Wraps pElement and advances once, so a new reader reports START_DOCUMENT with no current
	 * element.
	 */
	public AbderaElementStreamReader(Element pElement){
		mElement = pElement;
		try {
			next();
		} catch (XMLStreamException ex) {
			// next() declares the checked XMLStreamException, so it is rethrown here wrapped in
			// the unchecked platform exception.
			throw new ServicesPlatformException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#close()
	 */
	public void close() throws XMLStreamException {
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeCount()
	 */
	public int getAttributeCount() {
		// Attribute access is allowed only at START_ELEMENT or ATTRIBUTE. Any other event,
		// including START_DOCUMENT where mCurrent is null, throws with the invalid-event message.
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// Counts mCurrent.getAttributes(), the same list the index-based accessors below read, so
		// indexes 0 to count-1 address the same attribute in each of them.
		return mCurrent.getAttributes().size();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeLocalName(int)
	 */
	public String getAttributeLocalName(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// Reads the QName at index pI of the attribute list and returns only its local part,
		// without the prefix.
		return mCurrent.getAttributes().get( pI ).getLocalPart();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeName(int)
	 */
	public QName getAttributeName(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		return mCurrent.getAttributes().get( pI );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeNamespace(int)
	 */
	public String getAttributeNamespace(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		return mCurrent.getAttributes().get( pI ).getNamespaceURI();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributePrefix(int)
	 */
	public String getAttributePrefix(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		return mCurrent.getAttributes().get( pI ).getPrefix();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeType(int)
	 */
	public String getAttributeType(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// TODO Attribute types
		return "CDATA"; 
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(int)
	 */
	public String getAttributeValue(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		
		// Looks the value up by the QName found at index pI, so index-based and name-based access
		// agree on which attribute is meant.
		return mCurrent.getAttributeValue( mCurrent.getAttributes().get( pI ) );
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(java.lang.String, java.lang.String)
	 */
	public String getAttributeValue(String pNamespaceUri, String pLocalName) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		
		// QName treats a null namespace URI as no namespace, so (null, "id") matches an
		// unqualified id attribute.
		return mCurrent.getAttributeValue(new QName(pNamespaceUri, pLocalName));
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getCharacterEncodingScheme()
	 */
	public String getCharacterEncodingScheme() {
		// Charset comes from the document owning the root element, not from mCurrent, so it is the
		// same at every event. getEncoding below returns the same value.
		return mElement.getDocument().getCharset();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getElementText()
	 */
	public String getElementText() throws XMLStreamException {
		throw new NotImplementedException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEncoding()
	 */
	public String getEncoding() {
		return mElement.getDocument().getCharset();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEventType()
	 */
	public int getEventType() {
		// Stays 0 only until the constructor's first next(), so callers see START_DOCUMENT first.
		return mCurrentEvent;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocalName()
	 */
	public String getLocalName() {
		// Only element events carry a name here. CHARACTERS, SPACE and the two document events
		// yield null.
		if (mCurrentEvent == START_ELEMENT || mCurrentEvent == END_ELEMENT){ 
			return mCurrent.getQName().getLocalPart();
		} else if (mCurrentEvent == PROCESSING_INSTRUCTION){
			throw new NotImplementedException();
		} else if (mCurrentEvent == ENTITY_REFERENCE){
			throw new NotImplementedException();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocation()
	 */
	public Location getLocation() {
		// Positions are not known for an in-memory tree, so every field reports -1 or null, the
		// StAX convention for unavailable location data.
		return new Location () {

			public int getCharacterOffset() {
				return -1;
			}

			public int getColumnNumber() {
				return -1;
			}

			public int getLineNumber() {
				return -1;
			}

			public String getPublicId() {
				return null;
			}

			public String getSystemId() {
				return null;
			}
			
		};
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getName()
	 */
	public QName getName() {
		// No event check here. For CHARACTERS and SPACE this returns the name of the element whose
		// text is being reported.
		return mCurrent.getQName();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceContext()
	 */
	public NamespaceContext getNamespaceContext() {
		// The map is read from the element that is current at call time, so the returned context
		// keeps answering for that element after the reader moves on.
		final Map<String, String> namespaceMap = mCurrent.getNamespaces();
		return new NamespaceContext() {

			/* (non-Javadoc)
			 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
			 */
			public Iterator getPrefixes(String pNamespaceURI) {
				// A null URI is rejected before any lookup.
				if (pNamespaceURI == null) throw new ServicesPlatformException();
				
				Collection<String> col = new ArrayList<String>(); 
				// The xml and xmlns URIs are bound to fixed prefixes by the XML namespaces rules,
				// so they are answered without consulting the element's map.
				if (pNamespaceURI.equals(XMLConstants.XML_NS_URI)) {
					col.add(XMLConstants.XML_NS_PREFIX);
				} else if (pNamespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
					col.add(XMLConstants.XMLNS_ATTRIBUTE);
				} else {
					// Collects every prefix bound to the URI. If none is bound, the returned
					// iterator is simply empty.
					for (Iterator i = namespaceMap.entrySet().iterator(); i.hasNext(); ){
						Map.Entry<String, String> pair = (Map.Entry<String, String>) i.next();
						if (pair.getValue().equals(pNamespaceURI)){
							col.add(pair.getKey());
						}
					}
				} 
				return col.iterator();
			}

			/* (non-Javadoc)
			 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
			 */
			public String getPrefix(String pNamespaceURI) {
				if (pNamespaceURI == null) throw new ServicesPlatformException();
				
				if (pNamespaceURI.equals(XMLConstants.XML_NS_URI)) {
					return XMLConstants.XML_NS_PREFIX;
				} else if (pNamespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
					return XMLConstants.XMLNS_ATTRIBUTE;
				} else {
					for (Iterator i = namespaceMap.entrySet().iterator(); i.hasNext(); ){
						Map.Entry<String, String> pair = (Map.Entry<String, String>) i.next();
						if (pair.getValue().equals(pNamespaceURI)){
							// Returns the first match in the map's iteration order, so with two
							// prefixes bound to one URI the choice follows that order.
							return pair.getKey();
						}
					}
				} 
				// No prefix is bound to this URI in the captured map.
				return null;
			}

			/* (non-Javadoc)
			 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
			 */
			public String getNamespaceURI(String pPrefix) {
				if (pPrefix == null) throw new ServicesPlatformException();
				
				if (pPrefix.equals(XMLConstants.XML_NS_PREFIX)) {
					return XMLConstants.XML_NS_URI;
				} else if (pPrefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
					return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
				} else {
					// An unbound prefix yields null from the map.
					return namespaceMap.get(pPrefix);
				} 
			}
			
		};
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceCount()
	 */
	public int getNamespaceCount() {
		// Namespace access is allowed at START_ELEMENT, END_ELEMENT or NAMESPACE. At END_ELEMENT,
		// mCurrent is the closing element, so the declarations reported are the ones on its start
		// tag.
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != END_ELEMENT && mCurrentEvent != NAMESPACE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// Built on first use and reused until hasNext computes a new lookahead and resets the
		// cache to null.
		if (mNamespaces == null) buildNamespaces();
			
		return mNamespaces.size();
	}

	/**
	 * Scans mCurrent's attributes for namespace declarations. An attribute in the xmlns namespace
	 * such as xmlns:a="urn:x" yields {"a","urn:x"}, and an unqualified attribute named xmlns
	 * yields {null, uri} for the default namespace. Other attributes are skipped, so the count can
	 * be smaller than getAttributeCount.
	 */
	private void buildNamespaces(){
		mNamespaces = new ArrayList<String[]>();
		for (QName name : mCurrent.getAttributes() ) {
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals( name.getNamespaceURI() )) {
				mNamespaces.add(new String[]{name.getLocalPart(), mCurrent.getAttributeValue( name )});
			} else if (XMLConstants.NULL_NS_URI.equals(name.getNamespaceURI()) && name.getLocalPart().equals(XMLConstants.XMLNS_ATTRIBUTE)) {
				mNamespaces.add(new String[]{null, mCurrent.getAttributeValue( name )});
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespacePrefix(int)
	 */
	public String getNamespacePrefix(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != END_ELEMENT && mCurrentEvent != NAMESPACE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		if (mNamespaces == null) buildNamespaces();
			
		// ArrayList.get throws IndexOutOfBoundsException for pI outside 0 to count-1.
		String[] pair = mNamespaces.get(pI);
		if (pair == null) return null;
		// Slot 0 holds the prefix. Null means this entry is the default namespace declaration.
		return pair[0];
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != END_ELEMENT && mCurrentEvent != NAMESPACE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// Returns the element's own namespace, which it may inherit rather than declare, so it
		// need not appear among the indexed declarations.
		return mCurrent.getQName().getNamespaceURI();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String pPrefix) {
		// Same lookup as the context from getNamespaceContext, but it reads mCurrent on each call,
		// so it follows the reader as it moves.
		if (pPrefix == null) throw new ServicesPlatformException();
		
		if (pPrefix.equals(XMLConstants.XML_NS_PREFIX)) {
			return XMLConstants.XML_NS_URI;
		} else if (pPrefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		} else {
			// An unbound prefix yields null from the map.
			return mCurrent.getNamespaces().get(pPrefix);
		} 
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(int)
	 */
	public String getNamespaceURI(int pI) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != END_ELEMENT && mCurrentEvent != NAMESPACE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		if (mNamespaces == null) buildNamespaces();
		
		String[] pair = mNamespaces.get(pI);
		if (pair == null) return null;
		// Slot 1 holds the declared URI.
		return pair[1];
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPIData()
	 */
	public String getPIData() {
		if (mCurrentEvent != PROCESSING_INSTRUCTION){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		throw new NotImplementedException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPITarget()
	 */
	public String getPITarget() {
		if (mCurrentEvent != PROCESSING_INSTRUCTION){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		throw new NotImplementedException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPrefix()
	 */
	public String getPrefix() {
		return mCurrent.getQName().getPrefix();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String pPropertyName) throws IllegalArgumentException {
		throw new NotImplementedException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getText()
	 */
	public String getText() {
		// Text is served for CHARACTERS and SPACE, the two text events hasNext produces. It is
		// returned as the whole getText of mCurrent in a single piece, never split into chunks.
		if (mCurrentEvent != CHARACTERS
				&& mCurrentEvent != COMMENT
				&& mCurrentEvent != ENTITY_REFERENCE
				&& mCurrentEvent != SPACE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		return mCurrent.getText();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters()
	 */
	public char[] getTextCharacters() {
		// Returns a new array holding the whole text on each call, which is why getTextStart is
		// always 0.
		return mCurrent.getText().toCharArray();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters(int, char[], int, int)
	 */
	public int getTextCharacters(int pSourceStart, char[] pTarget, int pTargetStart, int pLength) throws XMLStreamException {
		String text = mCurrent.getText();
		// A negative start is clamped to 0.
		if (pSourceStart < 0) pSourceStart = 0;
		// Length is clamped to the text that remains. For "hello" with start 3 and length 10, 3+10
		// > 5, so length becomes 2, "lo" is copied and 2 is returned. A start past the end makes
		// the length negative, and String.getChars then throws StringIndexOutOfBoundsException, as
		// it does for a target that is too small.
		if (pSourceStart + pLength > text.length()) pLength = text.length() - pSourceStart;
		text.getChars(pSourceStart, pSourceStart + pLength, pTarget, pTargetStart);
		return pLength;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextLength()
	 */
	public int getTextLength() {
		return mCurrent.getText().length();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextStart()
	 */
	public int getTextStart() {
		// Offset into the array from getTextCharacters(), which begins at the text's first
		// character.
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getVersion()
	 */
	public String getVersion() {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasName()
	 */
	public boolean hasName() {
		// hasNext never produces the last two events, so in practice only element events have a
		// name.
		return (mCurrentEvent == START_ELEMENT || mCurrentEvent == END_ELEMENT ||  
				mCurrentEvent == ENTITY_REFERENCE || mCurrentEvent == PROCESSING_INSTRUCTION);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasNext()
	 */
	public boolean hasNext() throws XMLStreamException {
		// A cached lookahead is reused, so repeated hasNext calls don't advance the walk.
		if (mNextEvent != 0) return true;
		
		// Drops the namespace cache before computing the next event, so a later namespace query
		// rebuilds it from whichever element is current then.
		mNamespaces = null; 
		switch (mCurrentEvent) {
			// Before the constructor's next(), the first event is START_DOCUMENT with no element.
			case 0:
				mNextEvent = XMLStreamReader.START_DOCUMENT;
				mNext = null;
				break;
			case XMLStreamReader.START_DOCUMENT:
				// After START_DOCUMENT, the root element itself opens.
				mNextEvent = XMLStreamReader.START_ELEMENT;
				mNext = mElement;
				break;
			case XMLStreamReader.START_ELEMENT:
				// Child elements come before any text: an element with a child steps into it here
				// rather than reporting its own text.
				Element element = mCurrent.getFirstChild();
				if (element != null) {
					mNextEvent = XMLStreamReader.START_ELEMENT;
					mNext = element;
				} else {
					// A leaf with non-empty text reports it as SPACE if every character is
					// whitespace, otherwise as CHARACTERS, and closes on the following step. With
					// null or empty text it closes straight away.
					String text = mCurrent.getText();
					if (text != null && text.length() > 0){
						if(isWhitespace(text)) {
							mNextEvent = XMLStreamReader.SPACE;
						} else {
    						mNextEvent = XMLStreamReader.CHARACTERS;
						}
						mNext = mCurrent;
					} else {
						mNext = mCurrent;
						mNextEvent = XMLStreamReader.END_ELEMENT;
					}
				}
				break;
			case XMLStreamReader.END_ELEMENT: 
				// Siblings of the root lie outside the walk, so the root's END_ELEMENT is never
				// followed by another START_ELEMENT.
				Element sibling = (mCurrent == mElement) ? null : mCurrent.getNextSibling();
				if (sibling != null){
					mNext = sibling;
					mNextEvent = XMLStreamReader.START_ELEMENT;
				} else {
					if (mCurrent == mElement) {
    					mNext = mElement;
    					mNextEvent = XMLStreamReader.END_DOCUMENT;
					} else {
    					// With no sibling left, the walk climbs to the parent, whose non-empty
    					// text is reported before its END_ELEMENT. For root a whose only child b
    					// holds "x", the events are START_ELEMENT a, START_ELEMENT b, CHARACTERS
    					// on b, END_ELEMENT b, then END_ELEMENT a if a's getText is empty, then
    					// END_DOCUMENT.
    					Element parentElement = (Element)mCurrent.getParentElement();
    					
    					// A null parent also ends the document. mNext is set to the root, so
    					// mCurrent is not null at END_DOCUMENT.
    					if (parentElement == null) {
    						mNext = mElement;
    						mNextEvent = XMLStreamReader.END_DOCUMENT;
    					} else {
    						String text = parentElement.getText();
    						if (text != null && text.length() > 0){
    							if(isWhitespace(text)) {
    	    						mNextEvent = XMLStreamReader.SPACE;
    							} else {
        							mNextEvent = XMLStreamReader.CHARACTERS;
    							}
    							mNext = parentElement;
    						} else {
							    mNext = parentElement;
							    mNextEvent = XMLStreamReader.END_ELEMENT;
    						}
    					}
					}
				}
				break;
			case XMLStreamReader.END_DOCUMENT:
				// The only case that returns false, which makes a later next() throw.
				return false;
			case XMLStreamReader.CHARACTERS:
				// After its text, the same element closes.
				mNext = mCurrent;
				mNextEvent = XMLStreamReader.END_ELEMENT;
				break;		
			case XMLStreamReader.SPACE:
				mNext = mCurrent;
				mNextEvent = XMLStreamReader.END_ELEMENT;
				break;		
		}
		return true;
	}

	/**
	 * Checks whether the string consists of whitespace only
	 * @param pText
	 * @return true if all characters in the text is whitespace
	 */
	private boolean isWhitespace(String pText) {
		// An empty string would return true, but hasNext only calls this with non-empty text.
		char[] chars = pText.toCharArray();
		for (int i = 0; i < chars.length; i++) {
    		if (! Character.isWhitespace(chars[i]) ){
    			return false;
    		}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#next()
	 */
	public int next() throws XMLStreamException {
		// Computes the lookahead only if none is cached. At END_DOCUMENT hasNext is false, so this
		// throws ServicesPlatformException.
		if (mNextEvent == 0 && !hasNext()) {
			throw new ServicesPlatformException();
		}
		mCurrentEvent = mNextEvent;
		mCurrent = mNext;
		
		// Clearing the lookahead makes the next hasNext compute from the new current event.
		mNextEvent = 0;
		mNext = null;
		return mCurrentEvent;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasText()
	 */
	public boolean hasText() {
		// SPACE is not counted here, so whitespace-only text answers false in this method and in
		// isCharacters, while isWhiteSpace answers true for it.
		return (mCurrentEvent == XMLStreamReader.CHARACTERS || 
				mCurrentEvent == XMLStreamReader.DTD || 
				mCurrentEvent == XMLStreamReader.ENTITY_REFERENCE || 
				mCurrentEvent == XMLStreamReader.COMMENT);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isAttributeSpecified(int)
	 */
	public boolean isAttributeSpecified(int pIndex) {
		if (mCurrentEvent != START_ELEMENT && mCurrentEvent != ATTRIBUTE ){
    		throw new ServicesPlatformException( Messages.AbderaElementStreamReader_CLFNI0029E_Invalid_Event_Type );
		}
		// Every attribute is reported as not specified, and pIndex is not read.
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isCharacters()
	 */
	public boolean isCharacters() {
		return hasText();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isEndElement()
	 */
	public boolean isEndElement() {
		return (mCurrentEvent == XMLStreamReader.END_ELEMENT);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStandalone()
	 */
	public boolean isStandalone() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStartElement()
	 */
	public boolean isStartElement() {
		return (mCurrentEvent == XMLStreamReader.START_ELEMENT);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isWhiteSpace()
	 */
	public boolean isWhiteSpace() {
		return (mCurrentEvent == XMLStreamReader.SPACE);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#nextTag()
	 */
	public int nextTag() throws XMLStreamException {
		int event;
		// Skips SPACE, START_DOCUMENT and other non-element events, but throws XMLStreamException
		// on CHARACTERS. For a START_ELEMENT b whose text is two spaces, next gives SPACE, which
		// is skipped, then END_ELEMENT b, which is returned.
		while ((event = next()) != XMLStreamReader.START_ELEMENT && event != XMLStreamReader.END_ELEMENT) {
			if (event == XMLStreamReader.CHARACTERS) throw new XMLStreamException();
		} 
		return event;
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#require(int, java.lang.String, java.lang.String)
	 */
	public void require(int pType, String pNamespaceURI, String pLocalName) throws XMLStreamException {
		throw new NotImplementedException();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#standaloneSet()
	 */
	public boolean standaloneSet() {
		throw new NotImplementedException();
	}
	
}
