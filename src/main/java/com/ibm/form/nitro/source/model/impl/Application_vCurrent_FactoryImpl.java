/*
 * Reads application documents into an ApplicationSource object tree and writes them back as XML
 * with JAXB, for the version set when the component is activated. One JAXBContext is built when
 * the class loads and is shared by every call, while each parse or serialize makes its own
 * unmarshaller or marshaller. activate must run before newInstance or getVersion, since both read
 * the version it stores. parse notes whether any validation event occurred and hands that flag to
 * the source together with this factory.
 */
package com.ibm.form.nitro.source.model.impl;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.source.ISource;
import com.ibm.form.nitro.service.source.ISourceParserFactory;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import org.osgi.framework.Version;

/**
 * Reads and writes application documents of the current version with JAXB. The version comes
 * from the component property "version".
 */
public class Application_vCurrent_FactoryImpl
    implements ISourceParserFactory<ApplicationSource> {

    /**
     * Built once. A failure makes class initialisation fail with ExceptionInInitializerError, so
     * no instance ever runs without a context.
     */
    private static final JAXBContext sContext;

    static {
        try {
            sContext = JAXBContext.newInstance(ApplicationSource.class);
        } catch (final JAXBException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The fields are volatile so that values stored by activate or setNitroConfig on one thread
     * are seen by the threads that later parse or create documents.
     */
    private volatile String mVersionString;

    private volatile Version mVersion;

    private volatile NitroConfig mNitroConfig;

    /**
     * Component activate method.
     *
     * @param pProperties the component properties, with "version"
     */
    public void activate(
        final Map<String, Object> pProperties) {
        // The raw string is kept for newInstance to stamp on new documents, next to the parsed
        // Version that getVersion returns.
        mVersionString = (String) pProperties.get("version");
        mVersion = new Version(mVersionString);
    }

    public void setNitroConfig(
        final NitroConfig pNitroConfig) {
        mNitroConfig = pNitroConfig;
    }

    public Version getVersion() {
        return mVersion;
    }

    public Class<? extends ISource> getSourceClass() {
        return ApplicationSource.class;
    }

    public String getLocalName() {
        return "application";
    }

    /**
     * Reads a document. Values that do not fit the model are left out, and the source then
     * reports itself as not schema valid.
     */
    public ApplicationSource parse(
        final XMLStreamReader pReader,
        final Map<String, Object> pProperties) {
        // A one-element array, because the anonymous handler can change its contents but cannot
        // assign a local variable.
        final boolean[] valid = { true };
        try {
            final Unmarshaller unmarshaller = sContext.createUnmarshaller();
            // The handler marks the read as invalid and returns true, so unmarshalling continues
            // past the problem instead of stopping. The document is still returned, minus whatever
            // did not fit the model.
            unmarshaller.setEventHandler(new ValidationEventHandler() {
                public boolean handleEvent(final ValidationEvent pEvent) {
                    valid[0] = false;
                    return true;
                }
            });
            // getValue takes the object out of the JAXBElement wrapper that this form of unmarshal
            // returns.
            final ApplicationSource source =
                unmarshaller.unmarshal(pReader, ApplicationSource.class).getValue();
            // This must come after unmarshalling, since the flag is settled only once every event
            // has been handled.
            source.setParserFactory(this, valid[0]);
            return source;
        } catch (final JAXBException ex) {
            // Read failures are rethrown unchecked, wrapped in ServicesPlatformException; the
            // serialize methods do the same for write failures.
            throw new ServicesPlatformException(ex);
        }
    }

    public void serialize(
        final ApplicationSource pSource,
        final OutputStream pOutputStream) {
        try {
            createMarshaller().marshal(pSource, pOutputStream);
        } catch (final JAXBException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public void serialize(
        final ApplicationSource pSource,
        final Writer pWriter) {
        try {
            createMarshaller().marshal(pSource, pWriter);
        } catch (final JAXBException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * A new marshaller is made per call because JAXB marshallers are not thread safe, while the
     * shared context is. The encoding property sets UTF-8 for the output of both the stream and
     * writer variants.
     */
    private Marshaller createMarshaller() throws JAXBException {
        final Marshaller marshaller = sContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        return marshaller;
    }

    /**
     * Creates an empty application of the current version.
     */
    public ApplicationSource newInstance(
        final Map<String, Object> pProperties) {
        // New documents carry the version string from activate and count as valid, since nothing
        // was parsed.
        final ApplicationSource source = new ApplicationSource();
        source.setVersion(mVersionString);
        source.setParserFactory(this, true);
        return source;
    }

    /**
     * @return null: the model is bound without a schema
     */
    public Schema getSchema() {
        return null;
    }
}
