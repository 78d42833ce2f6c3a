/*
 * Serializes an IServiceDescription to a small XML string by hand, passing the id and the
 * credentials provider id through WebEncoding.escapeXML before they go inside attribute quotes.
 */
package com.ibm.form.nitro.service.services.factory;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.services.IServiceCredentialsConfiguration;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.ServiceException;

/**
 * Writes a service description as an XML document.
 */
public final class ServiceDescriptionWriter
{

    /**
     * Only static use, so there are no instances.
     */
    private ServiceDescriptionWriter()
    {
    }

    /**
     * The root element carries the id; a service that needs credentials gets a credentials
     * element naming the provider.
     */
    public static String getXML(IServiceDescription pDescription) throws ServiceException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<serviceDescription id=\"")
                .append(WebEncoding.escapeXML(pDescription.getId())).append('"');
        IServiceCredentialsConfiguration credentials = pDescription.getServiceCredentialsConfiguration();
        // Without credentials the root element closes itself, so id a gives <serviceDescription
        // id="a"/> after the XML declaration.
        if (credentials == null)
            return xml.append("/>\n").toString();
        // Otherwise the root gets one child carrying providerId and a closing tag.
        return xml.append(">\n  <credentials providerId=\"").append(WebEncoding.escapeXML(credentials.getProviderId()))
                .append("\"/>\n</serviceDescription>\n").toString();
    }
}
