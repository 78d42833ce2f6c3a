package com.ibm.form.nitro.service.source.impl;

import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.source.ISource;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.source.ISourceParserFactory;
import com.ibm.form.nitro.service.source.ISourceUpgrade;
import com.ibm.form.nitro.util.PatchedXMLStreamReader;
import com.ibm.form.nitro.util.generics.GenericsUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;

/**
 * see {@link com.ibm.form.nitro.service.source.ISourceParser}
 */
public class SourceParserImpl
    implements ISourceParser {

    /**
     * Maps the registered upgrade service references by local name and start version.
     */
    private final ConcurrentMap<
        String, //Local name this upgrade is for
        ConcurrentMap<Version, //Version this upgrade is for
            Collection<ServiceReference>>> mUpgradeMap =
        new ConcurrentHashMap<
            String, //Local name this upgrade is for
            ConcurrentMap<Version, //Version this upgrade is for
                Collection<ServiceReference>>>();

    /**
     * Maps {@link ISourceParserFactory} with their latest version by local name.
     *
     */
    private final ConcurrentMap<
        String, //Local name this factory supports
        ISourceParserFactory<? extends ISource>> mFactoryLatestVersionByName =
    new ConcurrentHashMap<
        String, //Local name this factory supports
        ISourceParserFactory<? extends ISource>>();

    /**
     * Maps the version for each {@link ISourceParserFactory}.
     *
     */
    private final Map<
        ISourceParserFactory<? extends ISource>, //The factory for this version
        Version> mVersionByFactory =
    new HashMap<
        ISourceParserFactory<? extends ISource>, //The factory for this version
        Version>();

    /**
     * Maps {@link ISourceParserFactory} by their local name and version.
     *
     */
    private final ConcurrentMap<
        String, //Local name this factory supports
        ConcurrentMap<Version, ISourceParserFactory<? extends ISource>>> mFactoryByNameByVersion =
    new ConcurrentHashMap<
        String, //Local name this factory supports
        ConcurrentMap<Version, ISourceParserFactory<? extends ISource>>>();

    /**
     * Maps {@link ISourceParserFactory} by the class they support
     *
     */
    private final ConcurrentMap<
        Class<? extends ISource>, //Class this factory supports
        ISourceParserFactory<? extends ISource>> mFactoryByClass =
    new ConcurrentHashMap<
        Class<? extends ISource>, //Class this factory supports
        ISourceParserFactory<? extends ISource>>();

    /**
     * Bundle context so we can get to the service for each SourceUpgrade service reference
     */
    private volatile BundleContext mContext;
    
    private static final Log sLog = LogFactory.getLog(SourceParserImpl.class);

    /**
     * Component activate method.
     *
     * @param pContext is the component context for this OSGi component
     */
    public void activate(
        final ComponentContext pContext) {
        // The bundle context is needed by recurseLookForUpgradePath to turn upgrade references
        // into services. It is volatile so that a value set here is visible to threads that later
        // parse.
        mContext = pContext.getBundleContext();
    }

    /**
     * Work recursively to look for a path from one version to the next.
     *
     * @param pUpgradeMap is the map of possible upgrade paths
     * @param pActualVersion is the start version for this iteration
     * @param pCurrentVersion is the version that we are trying to get to
     * @return the path to get from pActualVersion to pCurrentVersion
     */
    private Collection<ISourceUpgrade<?, ?>> recurseLookForUpgradePath(
        final Map<
            Version, //Version this upgrade is for
            Collection<ServiceReference>> pUpgradeMap,
        final Version pActualVersion,
        final Version pCurrentVersion) {

        //Look through pActualVersion items for a path to pCurrentVersion
            //return list if we found it, else return null
        Collection<ISourceUpgrade<?, ?>> result = null;
        final Collection<ServiceReference> list = pUpgradeMap.get(pActualVersion);
        if (list != null) {
            for (final ServiceReference sourceUpgradeRef : list) {
                final String endVersionStr =
                    (String) sourceUpgradeRef.getProperty("endVersion");
                final Version endVersion = new Version(endVersionStr);
                // An exact hit returns at once with a single step, so a direct upgrade always wins
                // over any chain, whatever its place in the list. For example, with 1→2, 2→3 and
                // 1→3 registered and 3 as the target, starting from 1 gives [1→3] even if 1→2 was
                // found first.
                if (endVersion.compareTo(pCurrentVersion) == 0) {
                    //We have a terminating case
                    result = new ArrayList<ISourceUpgrade<?, ?>>();
                    result.add((ISourceUpgrade<?, ?>) mContext.getService(sourceUpgradeRef));
                    return result;
                }
                //Need to continue looking keeping N fewest steps only
                if (endVersion.compareTo(pCurrentVersion) < 0
                    && endVersion.compareTo(pActualVersion) > 0) {
                    final Collection<ISourceUpgrade<?, ?>> recurseResult =
                        recurseLookForUpgradePath(pUpgradeMap, endVersion, pCurrentVersion);
                    if (recurseResult != null) {
                        final Collection<ISourceUpgrade<?, ?>> possibleResult =
                            new ArrayList<ISourceUpgrade<?, ?>>();
                        // The service is fetched for every candidate chain that reaches the
                        // target, including chains that a shorter one later replaces.
                        possibleResult.add((ISourceUpgrade<?, ?>) mContext
                            .getService(sourceUpgradeRef));
                        possibleResult.addAll(recurseResult);
                        if (result == null) {
                            //Current item is successful, no other result yet
                            result = possibleResult;
                        } else if (result.size() > possibleResult.size()) {
                            //Current item is more successful than previous result.
                            result = possibleResult;
                        } //Else not a better result, skip it
                    } //Recursion didn't find anything so no path from endVersion
                }
            }
        }
        // Null means no chain from pActualVersion reaches pCurrentVersion.
        return result;
    }

    /**
     * Registers an ISourceUpgrade service reference.
     *
     * @param pReference ISourceUpgrade service reference
     */
    public void addSourceUpgrade(
        final ServiceReference pReference) {

        // The localName and startVersion properties place the upgrade in mUpgradeMap. The
        // endVersion property is read only when a path is searched.
        final String localName = (String) pReference.getProperty("localName");
        final String startVersionStr = (String) pReference.getProperty("startVersion");
        final Version startVersion = new Version(startVersionStr);

        //Synchronized because of the operating over 3 levels of maps
        synchronized (this) {

            //Get map of possible upgrade choices
            ConcurrentMap<
                Version, //Version this upgrade is for
                Collection<ServiceReference>> byType = mUpgradeMap.get(localName);
            if (byType == null) {
                byType = new ConcurrentHashMap<
                    Version, //Version this upgrade is for
                    Collection<ServiceReference>>();
                mUpgradeMap.put(localName, byType);
            }

            //Get all possible upgrades from this version
            Collection<ServiceReference> collection = byType.get(startVersion);
            if (collection == null) {
                // A copy-on-write list lets recurseLookForUpgradePath iterate it without locking
                // while references are added or removed.
                collection = new CopyOnWriteArrayList<ServiceReference>();
                byType.put(startVersion, collection);
            }
            collection.add(pReference);
        }
    }

    /**
     * Called by DS on removal
     *
     * @param pReference ISourceUpgrade service reference
     */
    public void removeSourceUpgrade(
        final ServiceReference pReference) {

        // The same properties as in addSourceUpgrade are read, so that the reference is looked up
        // under the same keys it was added with.
        final String localName = (String) pReference.getProperty("localName");
        final String startVersionStr = (String) pReference.getProperty("startVersion");
        final Version startVersion = new Version(startVersionStr);

        //See addSourceUpgrade
        //Synchronized because of the operating over 3 levels of maps
        synchronized (this) {

            //Get map of possible upgrade choices
            ConcurrentMap<
                Version, //Version this upgrade is for
                Collection<ServiceReference>> byType = mUpgradeMap.get(localName);
            if (byType == null) {
                //This service wasn't inserted and therefore no need to remove
                return;
            }

            //Get all possible upgrades from this version
            Collection<ServiceReference> collection = byType.get(startVersion);
            if (collection == null) {
                //This service wasn't inserted and therefore no need to remove
                return;
            }

            //Time to remove this service reference
            collection.remove(pReference);
            // Empty inner maps and lists are removed, so mUpgradeMap holds an entry for a local
            // name only while it has at least one upgrade.
            if (collection.size() == 0) {
                //We removed the last element, complete cleanup for this type
                byType.remove(startVersion);
            }
            if (byType.size() == 0) {
                //We removed the last element, complete cleanup for this type
                mUpgradeMap.remove(localName);
            }
        }
    }

    /**
     * Registers a source parser factory by version, local name and class.
     *
     * @param pSourceParserFactory the factory to register
     */
    public void addSourceParserFactory(
        final ISourceParserFactory<? extends ISource> pSourceParserFactory) {

        //Synchronized as multiple sub-component operations but mostly access synchronized components
        synchronized (this) {

            final Version version = pSourceParserFactory.getVersion();
            final Class<? extends ISource> sourceClass = pSourceParserFactory.getSourceClass();
            final String localName = pSourceParserFactory.getLocalName();

            //Store the factory by version
            mVersionByFactory.put(pSourceParserFactory, version);

            //Add factory by name by version
            ConcurrentMap<Version, ISourceParserFactory<? extends ISource>> byVersion =
                mFactoryByNameByVersion.get(localName);
            if (byVersion == null) {
                byVersion =
                    new ConcurrentHashMap<Version, ISourceParserFactory<? extends ISource>>();
                mFactoryByNameByVersion.put(localName, byVersion);
            }
            byVersion.put(version, pSourceParserFactory);

            //Add factory by class
            mFactoryByClass.put(sourceClass, pSourceParserFactory);

            //Factories latest version by name
            final ISourceParserFactory<? extends ISource> oldFactory =
                mFactoryLatestVersionByName.get(localName);
            if (oldFactory == null) {
                //If old factory doesn't exist, we are latest,
                //no need to go through version fetch
                mFactoryLatestVersionByName.put(localName, pSourceParserFactory);
            } else {
                // Every factory in mFactoryLatestVersionByName was first put into
                // mVersionByFactory above, so the old version is found here.
                final Version oldVersion = mVersionByFactory.get(oldFactory);
                if (oldVersion.compareTo(version) < 0) {
                    mFactoryLatestVersionByName.put(localName, pSourceParserFactory);
                } //Old version is higher or the same as new version,
                //no need to update latest
            }
        }
    }

    /**
     * Called on removal of a source parser factory; the factory stays registered.
     *
     * @param pSourceParserFactory the factory being removed
     * @param pProperties the service properties
     */
    public void removeSourceParserFactory(
        final ISourceParserFactory<? extends ISource> pSourceParserFactory,
        final Map<String, Object> pProperties) {
        // Nothing is removed
    }

    /**
     * see {@link ISourceParser#validateLatest(BufferedReader, Class)}
     */
    public <T extends ISource> boolean validateLatest(
        final BufferedReader pReader,
        final Class<T> pClass) {

        //Pre-populate other arguments with null before we read values
        String localName = null;
        String namespace = null;
        String version = null;

        XMLStreamReader reader;
        try {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            //Do not resolve external entities
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            //Get a first copy of bytes into a buffer to parse for local name and version
            pReader.mark(2048);
            final char[] buffer = new char[2048];
            // A single read may return fewer than 2048 characters. Only the characters actually
            // read are parsed.
            final int bytesRead = pReader.read(buffer);
            pReader.reset();
            final Reader charReader = new CharArrayReader(buffer, 0, bytesRead);
            reader = factory.createXMLStreamReader(charReader);
            while (reader.hasNext()) {
                final int type = reader.next();
                if (type == XMLStreamConstants.START_ELEMENT) {
                    localName = reader.getLocalName();
                    namespace = reader.getNamespaceURI();
                    version = reader.getAttributeValue(null, "version");
                    break;
                }
            }
            reader.close();

        } catch (final XMLStreamException ex) {
            throw new ServicesPlatformException(ex);
        } catch (final IOException ex) {
            throw new ServicesPlatformException(ex);
        }

        // The namespace is read but the check below uses only the local name, version and class.
        return validateLatest(localName, namespace, version, pClass);
    }

    /**
     * Checks whether the given version is the latest version of the factory for the class or local name.
     */
    public <T extends ISource> boolean validateLatest(
        final String pLocalName,
        final String pNamespaceURI, //TODO check namespace?
        String pVersion,
        final Class<T> pClass) {

        //Get the version being parsed
        if (pVersion == null) {
            // A missing version attribute counts as version "1", as in parse.
            pVersion = "1";
        }

        //Get the latest factory for this class or local name
        @SuppressWarnings("unchecked")
        final ISourceParserFactory<T> latestFactory =
            (ISourceParserFactory<T>) getSourceParserFactory(pLocalName, pClass);

        // Only an exact match with the factory's version gives true; older and newer documents
        // both give false.
        final Version latestVersion = mVersionByFactory.get(latestFactory);
        final Version version = new Version(pVersion);
        final int result = version.compareTo(latestVersion);
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * see {@link ISourceParser#parse(BufferedReader, Class, Map)}
     */
    public <T extends ISource> T parse(
        final BufferedReader pStream,
        final Class<T> pClass,
        final Map<String, Object> pProperties) {
        
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        //Do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        //Pre-populate other arguments with null before we read values
        String localName = null;
        String namespace = null;
        String version = null;

        XMLStreamReader reader;
        try {
            //Get a first copy of bytes into a buffer to parse for local name and version
            pStream.mark(2048);
            final char[] buffer = new char[2048];
            final int bytesRead = pStream.read(buffer);
            pStream.reset();
            final Reader charReader = new CharArrayReader(buffer, 0, bytesRead);
            reader = factory.createXMLStreamReader(charReader);
            while (reader.hasNext()) {
                final int type = reader.next();
                if (type == XMLStreamConstants.START_ELEMENT) {
                    localName = reader.getLocalName();
                    namespace = reader.getNamespaceURI();
                    version = reader.getAttributeValue(null, "version");
                    break;
                }
            }
            reader.close();

            //Create a stream reader for our overall reader
            reader = factory.createXMLStreamReader(pStream);

        } catch (final XMLStreamException ex) {
            throw new ServicesPlatformException(ex);
        } catch (final IOException ex) {
            throw new ServicesPlatformException(ex);
        }

        return parse(reader, localName, namespace, version, pClass, pProperties);
    }
    
    /**
     * see {@link ISourceParser#parse(InputStream, Class, Map)}
     */
    public <T extends ISource> T parse(
        final InputStream pStream,
        final Class<T> pClass,
        final Map<String, Object> pProperties) {

        final XMLInputFactory factory = XMLInputFactory.newInstance();
        //Do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        //Pre-populate other arguments with null before we read values
        String localName = null;
        String namespace = null;
        String version = null;
        
        // The buffer size, 2050, is at least the mark limit, 2048, so reset() still works after a
        // full 2048-byte read.
        final BufferedInputStream bis = new BufferedInputStream(pStream, 2050);
        bis.mark(2048);

        XMLStreamReader reader;
        try {
            //Get a first copy of bytes into a buffer to parse for local name and version
            final byte[] buffer = new byte[2048];
            final int bytesRead = bis.read(buffer);
            
            bis.reset();
            final InputStream testingStream = new ByteArrayInputStream(buffer, 0, bytesRead);
            // Both the peek and the full parse read the bytes as UTF-8, whatever the XML
            // declaration says.
            reader = factory.createXMLStreamReader(testingStream, "UTF-8");
            while (reader.hasNext()) {
                final int type = reader.next();
                if (type == XMLStreamConstants.START_ELEMENT) {
                    localName = reader.getLocalName();
                    namespace = reader.getNamespaceURI();
                    version = reader.getAttributeValue(null, "version");
                    break;
                }
            }
            reader.close();

            //Create a stream reader for our overall InputStream
            reader = factory.createXMLStreamReader(bis, "UTF-8");

        } catch (final XMLStreamException ex) {
            throw new ServicesPlatformException(ex);
        } catch (final IOException ex) {
            throw new ServicesPlatformException(ex);
        }

        return parse(reader, localName, namespace, version, pClass, pProperties);
    }

	/**
	 * see {@link ISourceParser#parse(XMLStreamReader, String, String, String, Class, Map)}
	 */
    public <T extends ISource> T parse(
        final XMLStreamReader pStreamReader,
        final String pLocalName,
        final String pNamespaceURI, //TODO check namespace?
        String pVersionStr,
        final Class<T> pClass,
        final Map<String, Object> pProperties) {

        //Get the version being parsed
        if (pVersionStr == null) {
            pVersionStr = "1";
        }

        //Get the latest factory for this class or local name
        @SuppressWarnings("unchecked")
        final ISourceParserFactory<T> latestFactory =
            (ISourceParserFactory<T>) getSourceParserFactory(pLocalName, pClass);

        // The document version is compared with the version of the factory chosen by class, or by
        // local name when pClass is null. When a class is given, that factory need not be the
        // newest one registered under the local name.
        final Version latestVersion = mVersionByFactory.get(latestFactory);
        final Version version = new Version(pVersionStr);
        final int result = version.compareTo(latestVersion);
        if (result == 0) {
            return latestFactory.parse(pStreamReader, pProperties);
        } else if (result < 0) {

            //Upgrading this document
            final Map<Version, Collection<ServiceReference>> upgradeMap =
                mUpgradeMap.get(pLocalName);
            final Collection<ISourceUpgrade<?, ?>> upgradePath = upgradeMap == null ? null
                : recurseLookForUpgradePath(upgradeMap, version, latestVersion);
            if (upgradePath == null) {
                throw new EditUserException(Messages.SourceParserImpl_CLFNI0005E_UnsupportedVersionOfDocument,
                    new Object[]{pLocalName, version.toString(), latestVersion.toString()});
            }

            XMLStreamReader currentReader = pStreamReader;
            Document currentDocument = null;

            //Loop through upgrades performing them
            for (final ISourceUpgrade<?, ?> upgradeRoutine : upgradePath) {

                // Each upgrade that runs is logged, in chain order.
                sLog.fine("Running upgrade : " + upgradeRoutine.toString());

                //Determine the input and output classes from each upgrade routine
                final boolean isXMLStreamReaderInput;
                final boolean isXMLStreamReaderOutput;
                // Index 0 is taken as the upgrade's input type and index 1 as its output type.
                // Only XMLStreamReader and Document are accepted; any other type stops the whole
                // parse with an exception.
                final Class<?>[] upgradeClasses =
                    GenericsUtil.findTypesFor(ISourceUpgrade.class, upgradeRoutine.getClass());
                if (XMLStreamReader.class.equals(upgradeClasses[0])) {
                    isXMLStreamReaderInput = true;
                } else if (Document.class.equals(upgradeClasses[0])) {
                    isXMLStreamReaderInput = false;
                } else {
                    throw new ServicesPlatformException(
                        Messages.SourceParserImpl_CLFNI0001E_NonSupportedClassForInput,
                        new Object[]{ upgradeRoutine.getClass().getName() });
                }
                if (XMLStreamReader.class.equals(upgradeClasses[1])) {
                    isXMLStreamReaderOutput = true;
                } else if (Document.class.equals(upgradeClasses[1])) {
                    isXMLStreamReaderOutput = false;
                } else {
                    throw new ServicesPlatformException(
                        Messages.SourceParserImpl_CLFNI0002E_NonSupportedClassForOutput,
                        new Object[]{ upgradeRoutine.getClass().getName() });
                }

                //TODO Consider making this a visitor pattern?

                //See which one we have as input types
                if (isXMLStreamReaderInput && isXMLStreamReaderOutput) {
                    final ISourceUpgrade<XMLStreamReader, XMLStreamReader> upgrade =
                        (ISourceUpgrade<XMLStreamReader, XMLStreamReader>) upgradeRoutine;
                    //Convert document to XMLStreamReader (because we have a document but we need a reader)
                    if (currentReader == null) {
                        // An earlier Document-output step left only a Document, so it is
                        // serialized and read back as a stream.
                        final StringWriter writer = new StringWriter();
                        try {
                            TransformerFactory.newInstance().newTransformer().transform(
                                new DOMSource(currentDocument), new StreamResult(writer));
                            currentReader = XMLInputFactory.newInstance().createXMLStreamReader(
                                new StringReader(writer.toString()));
                            currentDocument = null;
                        } catch (final TransformerException ex) {
                            throw new ServicesPlatformException(ex);
                        } catch (final XMLStreamException ex) {
                            throw new ServicesPlatformException(ex);
                        } catch (final FactoryConfigurationError ex) {
                            throw new ServicesPlatformException(ex);
                        }
                    }
                    currentReader = upgrade.performUpgrade(currentReader);
                    currentDocument = null;
                } else if (isXMLStreamReaderInput && (!isXMLStreamReaderOutput)) {
                    final ISourceUpgrade<XMLStreamReader, Document> upgrade =
                        (ISourceUpgrade<XMLStreamReader, Document>) upgradeRoutine;
                    //Convert document to XMLStreamReader (because we have a document but we need a reader)
                    if (currentReader == null) {
                        // An earlier Document-output step left only a Document, so it is
                        // serialized and read back as a stream.
                        final StringWriter writer = new StringWriter();
                        try {
                            TransformerFactory.newInstance().newTransformer().transform(
                                new DOMSource(currentDocument), new StreamResult(writer));
                            currentReader = XMLInputFactory.newInstance().createXMLStreamReader(
                                new StringReader(writer.toString()));
                            currentDocument = null;
                        } catch (final TransformerException ex) {
                            throw new ServicesPlatformException(ex);
                        } catch (final XMLStreamException ex) {
                            throw new ServicesPlatformException(ex);
                        } catch (final FactoryConfigurationError ex) {
                            throw new ServicesPlatformException(ex);
                        }
                    }
                    currentDocument = upgrade.performUpgrade(currentReader);
                    currentReader = null;
                } else if ((!isXMLStreamReaderInput) && isXMLStreamReaderOutput) {
                    final ISourceUpgrade<Document, XMLStreamReader> upgrade =
                        (ISourceUpgrade<Document, XMLStreamReader>) upgradeRoutine;
                    //Convert XMLStreamReader to document (because we have a reader but we need a document)
                    if (currentDocument == null) {
                        try {
                            final DOMResult domResult = new DOMResult();
                            final TransformerFactory tf = getStAXCapableTransformerFactory();
                            sLog.debug("L3DEBUG (in=false, out=true):" + tf.getClass().getCanonicalName());
                            // Outside the JDK's built-in XSLTC factory, every system property is
                            // written to the debug log so the factory that was picked can be
                            // traced.
                            if (!tf.getClass().getName().equals("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl")) {
                                Properties props = System.getProperties();
                                props.forEach((key, val) -> {
                                	sLog.debug("L3DEBUG: " + key + ":" + val);
                                });
                            }
                            sLog.debug("L3DEBUG: " + currentReader.getClass().getName());
                            // The StAX source is wrapped in PatchedXMLStreamReader before it is
                            // handed to the transformer. The resulting DOM node is cast to
                            // Document and becomes the input for this upgrade.
                            tf.newTransformer().transform(
                                new StAXSource(new PatchedXMLStreamReader(currentReader)), domResult);
                            currentDocument = (Document) domResult.getNode();
                            currentReader = null;
                        } catch (final TransformerException ex) {
                            throw new ServicesPlatformException(ex);
                        }
                    }
                    currentReader = upgrade.performUpgrade(currentDocument);
                    currentDocument = null;
                } else if ((!isXMLStreamReaderInput) && (!isXMLStreamReaderOutput)) {
                    final ISourceUpgrade<Document, Document> upgrade =
                        (ISourceUpgrade<Document, Document>) upgradeRoutine;
                    //Convert XMLStreamReader to document (because we have a reader but we need a document)
                    if (currentDocument == null) {
                        try {
                            final DOMResult domResult = new DOMResult();
                            final TransformerFactory tf = getStAXCapableTransformerFactory();
                            sLog.debug("L3DEBUG (in=false, out=true):" + tf.getClass().getCanonicalName());
                            if (!tf.getClass().getName().equals("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl")) {
                                Properties props = System.getProperties();
                                props.forEach((key, val) -> {
                                	sLog.debug("L3DEBUG: " + key + ":" + val);
                                });
                            }
                            sLog.debug("L3DEBUG: " + currentReader.getClass().getName());
                            tf.newTransformer().transform(
                                new StAXSource(new PatchedXMLStreamReader(currentReader)), domResult);
                            currentDocument = (Document) domResult.getNode();
                            currentReader = null;
                        } catch (final TransformerException ex) {
                            throw new ServicesPlatformException(ex);
                        }
                    }
                    currentDocument = upgrade.performUpgrade(currentDocument);
                    currentReader = null;
                }
            }

            //Convert document to XMLStreamReader for return for the latest
            if (currentReader == null) {
                final StringWriter writer = new StringWriter();
                try {
                    TransformerFactory.newInstance().newTransformer().transform(
                        new DOMSource(currentDocument), new StreamResult(writer));
                    currentReader = XMLInputFactory.newInstance().createXMLStreamReader(
                        new StringReader(writer.toString()));
                    currentDocument = null;
                } catch (final TransformerException ex) {
                    throw new ServicesPlatformException(ex);
                } catch (final XMLStreamException ex) {
                    throw new ServicesPlatformException(ex);
                } catch (final FactoryConfigurationError ex) {
                    throw new ServicesPlatformException(ex);
                }
            }
            return latestFactory.parse(currentReader, pProperties);
        } else {
            //result > 0
            //The document is newer than the latest factory version.  Unsupported!
            throw new EditUserException(Messages.SourceParserImpl_CLFNI0005E_UnsupportedVersionOfDocument,
                new Object[]{pLocalName, version.toString(), latestVersion.toString()});
        }
    }

    /**
     * The document is serialized with a default identity transformer; transformer failures are
     * rethrown as ServicesPlatformException.
     */
    private String getDocAsString(Document doc) {
        String out = null;
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(doc), new StreamResult(writer));
            out = writer.toString();
            return out;
        } catch (final TransformerException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * A new factory is returned on every call. The static lock only serializes the factory lookup.
     */
    private synchronized static TransformerFactory getStAXCapableTransformerFactory() {
    	return TransformerFactory.newInstance();
    }
    /**
     * Serializes the source to the output stream using the factory for its class.
     */
    public <T extends ISource> void serialize(
        final T pObj,
        final OutputStream pOutputStream) {

        // The factory is found by the object's runtime class. A subclass with no factory
        // registered for it fails here, even though its parser factory has a local name.
        @SuppressWarnings("unchecked")
        final ISourceParserFactory<T> factory = (ISourceParserFactory<T>)
            getSourceParserFactory(pObj.getParserFactory().getLocalName(), pObj.getClass());
        factory.serialize(pObj, pOutputStream);
    }

    /**
     * see {@link ISourceParser#serialize(ISource, Writer)}
     */
    public <T extends ISource> void serialize(
        final T pObj,
        final Writer pWriter) {

        // As above, the object's exact runtime class must have a registered factory.
        @SuppressWarnings("unchecked")
        final ISourceParserFactory<T> factory = (ISourceParserFactory<T>)
            getSourceParserFactory(pObj.getParserFactory().getLocalName(), pObj.getClass());
        factory.serialize(pObj, pWriter);
    }

    /**
     * see {@link ISourceParser#parse(String, Class, Map)}
     */
    public <T extends ISource> T parse(
        final String pContent,
        final Class<T> pClass,
        final Map<String, Object> pProperties) {

        final XMLInputFactory factory = XMLInputFactory.newInstance();
        //Do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        //Pre-populate other arguments with null before we read values
        String localName = null;
        String namespace = null;
        String version = null;

        XMLStreamReader reader;
        try {
            //First pass to parse for local name and version
            reader = factory.createXMLStreamReader(
                new StringReader(pContent));
            while (reader.hasNext()) {
                final int type = reader.next();
                if (type == XMLStreamConstants.START_ELEMENT) {
                    localName = reader.getLocalName();
                    namespace = reader.getNamespaceURI();
                    version = reader.getAttributeValue(null, "version");
                    break;
                }
            }
            reader.close();

            //Create a stream reader for the whole content
            reader = factory.createXMLStreamReader(new StringReader(pContent));

        } catch (final XMLStreamException ex) {
            throw new ServicesPlatformException(ex);
        }

        return parse(reader, localName, namespace, version, pClass, pProperties);
    }

    /**
     * Creates a new instance of the given source class using its factory.
     */
    public <T extends ISource> T newInstance(
        final Class<T> pClass,
        final Map<String, Object> pProperties) {

        @SuppressWarnings("unchecked")
        final ISourceParserFactory<T> factory =
            (ISourceParserFactory<T>) getSourceParserFactory(null, pClass);
        return factory.newInstance(pProperties);
    }

    /**
     * Returns the schema of the factory for the given source class.
     */
    public Schema getLatestSchema(
        final Class<? extends ISource> pClass) {

        final ISourceParserFactory<? extends ISource> factory =
            getSourceParserFactory(null, pClass);
        return factory.getSchema();
    }

    /**
     * Finds the factory for the given class, or the latest factory for the local name
     * when no class is given.
     *
     * @param localName is the local name used when pClass is null
     * @param pClass is the class that the factory should support
     * @return the factory for the class or local name
     */
    private ISourceParserFactory<? extends ISource> getSourceParserFactory(
        final String localName, final Class<? extends ISource> pClass) {
        final ISourceParserFactory<? extends ISource> latestSourceParserFactory;
        // A given class takes precedence, and localName is ignored in that case. localName is
        // consulted only when pClass is null.
        if (pClass != null) {
            //Get the factory that we'll use to get the latest version
            latestSourceParserFactory = mFactoryByClass.get(pClass);
            // An unknown class or name throws rather than returning null, so callers can use the
            // result directly.
            if (latestSourceParserFactory == null) {
                throw new ServicesPlatformException(Messages.SourceParserImpl_CLFNI0003E_NoParserForClass,
                    new Object[]{pClass.getName()});
            }
        } else {
            //Get the latest factory based on the local name alone
            latestSourceParserFactory = mFactoryLatestVersionByName.get(localName);
            if (latestSourceParserFactory == null) {
                throw new ServicesPlatformException(Messages.SourceParserImpl_CLFNI0004E_NoParserForType,
                    new Object[]{localName});
            }
        }
        return latestSourceParserFactory;
    }

    /**
     * Callback executed with a {@link ISourceParserFactory}
     *
     * @param <T> is the class that the callback may return
     */
    public interface ExecuteCallback<T extends ISource> {

        /**
         * Method that is called within the callback
         *
         * @param pFactory is the factory passed to the callback
         * @return the result of the callback
         */
        public T execute(
            final ISourceParserFactory<T> pFactory);
    }

}
