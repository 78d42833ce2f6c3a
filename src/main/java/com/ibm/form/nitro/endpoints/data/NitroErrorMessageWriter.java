/*
 * A JAX-RS provider that writes a NitroErrorMessage as a small XML document whose only element is
 * the error root holding the message text. The body is first built as a DOM and then copied
 * unchanged to the response stream by an identity transform. Any transformer setup or output
 * failure is rethrown as a WebApplicationException.
 */
package com.ibm.form.nitro.endpoints.data;

import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Message body writer for {@link NitroErrorMessage}.
 * 
 */
@Provider
@Produces("text/xml")
public class NitroErrorMessageWriter extends AbstractMessageBodyWriter<NitroErrorMessage> {

	/*------------------------------
	 * Constructors
	 *------------------------------*/
	public NitroErrorMessageWriter() {
		// The class token tells the base writer which entity type this provider handles.
		super(NitroErrorMessage.class);
	}

	/*------------------------------
	 * Methods
	 *------------------------------*/
	@Override
	public void writeTo(NitroErrorMessage pErrorMessage, Class<?> pClazz, Type pType, Annotation[] pAnnotations, MediaType pMediaType, MultivaluedMap<String, Object> pHeaders, OutputStream pOutputStream) throws IOException, WebApplicationException {
		try {
			// The output is one root element holding the message as text. For example, "a < b" is
			// written as <error>a &lt; b</error>; the DOM serializer escapes markup characters.
			Document doc = XMLUtils.newDocument();
			Element errorElement = doc.createElement("error");
			// appendChild returns the node it appended, so the variable still refers to the same
			// element, now the document root.
			errorElement = (Element) doc.appendChild(errorElement);
			
			Text errorText = doc.createTextNode(pErrorMessage.getMessage());
			errorElement.appendChild(errorText);
			
			// A transformer created without a stylesheet copies the DOM as it is; a new factory
			// and transformer are built for each message.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(pOutputStream));
		}
		catch (TransformerConfigurationException ex) {
			// A WebApplicationException built from a cause alone carries status 500.
			throw new WebApplicationException(ex);
		}
		catch (TransformerException ex) {
			throw new WebApplicationException(ex);
		}
		catch (TransformerFactoryConfigurationError ex) {
			// This catch covers a factory that cannot be created at all, which is reported as an
			// Error and not as an Exception.
			throw new WebApplicationException(ex);
		}
	}
}
