/*
 * Parses service description XML into small read-only description objects. Each builder reads the
 * whole document from a Reader with a DOM parser and takes the id from the root element. It takes
 * the credentials from the first credentials element found anywhere below the root. Any parse or
 * read failure is wrapped in ServiceException. A Credentials object keeps its DOM element and
 * reads the attributes on each call.
 */
package com.ibm.form.nitro.service.services.factory;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.ibm.form.nitro.service.services.IServiceCredentialsConfiguration;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilder;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilderFactory;
import com.ibm.form.nitro.service.services.ServiceException;

/**
 * Makes readers of the service description documents that ServiceDescriptionWriter writes: a root
 * element with the id, and an optional credentials element whose attributes are the provider id
 * and the provider's properties.
 */
public class ServiceDescriptionBuilderFactory implements IServiceDescriptionBuilderFactory
{
    public IServiceDescriptionBuilder newDescriptionBuilder()
    {
        // A new stateless builder on each call; each parse also makes its own parser factory, so
        // builders share nothing.
        return new IServiceDescriptionBuilder() {
            public IServiceDescription parse(Reader pReader) throws ServiceException
            {
                try
                {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // External entities and external DTDs are turned off, so the parser reads only
                    // the text of pReader; a parser that lacks one of these features throws
                    // ParserConfigurationException, which is wrapped below.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    Element root = factory.newDocumentBuilder().parse(new InputSource(pReader)).getDocumentElement();
                    // Searches all descendants in document order; with several credentials
                    // elements only the first is used, and with none the description has no
                    // credentials.
                    NodeList credentials = root.getElementsByTagName("credentials");
                    return new Description(root.getAttribute("id"),
                            credentials.getLength() == 0 ? null : new Credentials((Element)credentials.item(0)));
                }
                catch (ParserConfigurationException | SAXException | IOException ex)
                {
                    // Keeps the failure as the cause, so the message then comes from it.
                    throw new ServiceException(ex);
                }
            }
        };
    }

    private static final class Description implements IServiceDescription
    {
        private final String mId;
        private final IServiceCredentialsConfiguration mCredentials;

        Description(String pId, IServiceCredentialsConfiguration pCredentials)
        {
            mId = pId;
            mCredentials = pCredentials;
        }

        public String getId()
        {
            return mId;
        }

        public IServiceCredentialsConfiguration getServiceCredentialsConfiguration()
        {
            return mCredentials;
        }
    }

    private static final class Credentials implements IServiceCredentialsConfiguration
    {
        /**
         * Kept rather than copied, so the provider id and properties are read from the parsed
         * element each time; getProperty("providerId") also returns the provider id.
         */
        private final Element mElement;

        Credentials(Element pElement)
        {
            mElement = pElement;
        }

        public String getProviderId()
        {
            return mElement.getAttribute("providerId");
        }

        /** null when the element has no such attribute. */
        public String getProperty(String pName)
        {
            // hasAttribute tells a missing attribute from one that has an empty value.
            return mElement.hasAttribute(pName) ? mElement.getAttribute(pName) : null;
        }
    }
}
