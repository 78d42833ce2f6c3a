/*
 * Turns one directory member into an Atom entry whose content is a small XML element, and streams
 * that entry as Atom XML or as Abdera's JSON rendering. externalMemberToXML builds the element:
 * its name is the member type in lower case, with one child per available property holding that
 * property's value. externalMemberToAtomEntry wraps that string as XML content. The result-set
 * writer in this package reuses both static methods for each member.
 */
package com.ibm.form.nitro.service.members;

import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.freedom.common.utils.UuidUtilities;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.writer.Writer;

/**
 * A JAX-RS MessageBodyWriter used to stream an IExternalMember.
 */
@Produces({MediaType.APPLICATION_ATOM_XML, MediaType.APPLICATION_JSON})
public class MemberWriter extends AbstractMessageBodyWriter <IExternalMember>
{
    /**
     * Construct a new instance.
     */
	public MemberWriter()
	{
	    super(IExternalMember.class);
	}

    @Override
	public void writeTo(IExternalMember pMember, Class<?> pClazz, Type pType,
			Annotation[] pAnnotations, MediaType pMediaType,
			MultivaluedMap<String, Object> pHeaders,
			OutputStream pStream)
		throws IOException, WebApplicationException
	{		
        // Each entry gets a freshly generated uuid as its id, so the same member gets a different
        // entry id on every response.
        Entry entry = AtomUtilities.createEntry( UuidUtilities.getUuid() );
        externalMemberToAtomEntry(pMember, entry);
        // Compatibility, not equality, picks the format, so wildcard or parameterised Atom and
        // JSON types also match; any other media type writes nothing to the stream.
        if (pMediaType.isCompatible(MediaType.APPLICATION_ATOM_XML_TYPE)) {
        	entry.writeTo(pStream);
        } else if (pMediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
		    // The JSON form comes from Abdera's named "json" writer serialising the same Atom
		    // entry, not from a separate JSON model.
		    Writer writer = AtomUtilities.getNewWriterFactory().getWriter("json");
		    entry.writeTo(writer, pStream);
        }
	}
    
	/**
	 * Converts an external member object to XML
	 * 
	 * @param pMember external member object
	 * 
	 * @return XML
	 */
    public static String externalMemberToXML(IExternalMember pMember){
        
        StringWriter xmlWriter = new StringWriter();
        try{
                // Example: a member whose type prints as USER becomes a user element.
                String tagName = pMember.getType().toString().toLowerCase();
            
            if(tagName != null){
                
                // No start-document call is made, so the string has no XML declaration and can be
                // embedded as entry content or concatenated inside another element.
                XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(xmlWriter);
                streamWriter.writeStartElement(tagName);
                
                Collection<IExternalMemberProperty> availableProps = pMember.getAvailableProperties();
                Iterator<IExternalMemberProperty> propIt = availableProps.iterator();
                
                // Properties are written in the iteration order of getAvailableProperties, each as
                // an element named by the property's toString.
                while(propIt != null && propIt.hasNext()){
                
                    IExternalMemberProperty prop = propIt.next();
                
                    streamWriter.writeStartElement(prop.toString());
                    // writeCharacters escapes markup characters in the value, so property text
                    // cannot break the element structure.
                    streamWriter.writeCharacters(pMember.getProperty(prop));
                    streamWriter.writeEndElement();
                
                }
            
                streamWriter.writeEndElement();
                // Flushing pushes any buffered output into the StringWriter before toString reads
                // it.
                streamWriter.flush();
            }
            
        } catch (XMLStreamException e) {
            // Checked stream errors and factory configuration errors are rethrown wrapped in
            // ServicesPlatformException, which needs no throws clause.
            throw new ServicesPlatformException(e);
        } catch (FactoryConfigurationError e) {
            throw new ServicesPlatformException(e);
        }

        return xmlWriter.toString();
        
    }
    
    /**
     * Converts an external member to an atom entry
     * 
     * @param pMember external member object
     * @param pEntry atom entry to receive the converted object
     */
    public static void externalMemberToAtomEntry(IExternalMember pMember, Entry pEntry){
        
        String entryXML = MemberWriter.externalMemberToXML(pMember);

        // The element is set as XML content, so it is embedded as markup rather than as escaped
        // text.
        pEntry.setContent(entryXML, Content.Type.XML);

        
    }

}
