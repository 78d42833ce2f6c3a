/*
 * Loads generator rules from an XML document whose root element is generatorRules and holds them
 * in lists for later generation. read parses the stream, then parseRules reads, in a fixed order,
 * six categories of file entries (per application, per application page, per service, per type,
 * per form, per page), then copy entries, then top-level extra bindings, each from the matching
 * child elements of the root. Every file entry names an output file and a template and may carry
 * its own nested extra bindings. Repeated calls to read add to the same lists and map, and the
 * getters hand out those live collections.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.xml.DOMBuilderCache;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GeneratorRules {
    /**
     * A source and target pair taken from a copy element's attributes; when built by parseCopyInfo
     * both are non-empty.
     */
    public static class CopyInfo {
        private String mSource;
        private String mTarget;

        /**
         * @param pSource
         * @param pTarget
         */
        public CopyInfo(String pSource, String pTarget) {
            mSource = pSource;
            mTarget = pTarget;
        }

        /**
         * @return the source file
         */
        public String getSource() {
            return mSource;
        }

        /**
         * @return the target file name.
         */
        public String getTarget() {
            return mTarget;
        }
    }

    /**
     * One generated file: the output name, its template and the extraBinding children of its
     * element; parseFileInfo always passes a map, possibly empty, never null.
     */
    public static class FileInfo {
        // The full name of the file
        private String mFileName;
        // The template used to build the file.
        private String mTemplateName;
        // A list of (variable, value) where the variable is used in the
        // template rules and the value is the value for the variable.
        private Map<String, String> mPerFileExtraBindings;

        /**
         * @param pFileName
         *            The file name
         * @param pTemplateName
         *            The template to use
         * @param pPerFileExtraBindings
         *            Any bindings to apply. May be null if no bindings required
         */
        public FileInfo(String pFileName, String pTemplateName,
                        Map<String, String> pPerFileExtraBindings) {
            mFileName = pFileName;
            mTemplateName = pTemplateName;
            mPerFileExtraBindings = pPerFileExtraBindings;
        }

        /**
         * @return The file name
         */
        public String getFileName() {
            return mFileName;
        }

        /**
         * @return The template to use
         */
        public String getTemplateName() {
            return mTemplateName;
        }

        /**
         * @return Map of extra binding information
         */
        public Map<String, String> getExtraBindings() {
            return mPerFileExtraBindings;
        }
    }

    /**
     * Shared by the static parse helpers to report entries with missing attributes.
     */
    private static Log sLog = LogFactory.getLog(GeneratorRules.class);

    /**
     * One list per file category, filled by parseRules in document order; duplicate entries are
     * kept.
     */
    private ArrayList<FileInfo> mPerApplicationList = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mPerAppPageList = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mPerServiceList = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mPerTypeList = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mPerFormList = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mPerPageList = new ArrayList<FileInfo>();
    /**
     * Filled from copy elements directly under the root.
     */
    private ArrayList<CopyInfo> mCopyInfoList = new ArrayList<CopyInfo>();
    /**
     * Top-level variable to value bindings; a repeated variable keeps the last value read,
     * including across several calls to read.
     */
    private Map<String, String> mExtraBindings = new HashMap<String, String>();

    /**
     * @return List of files to copy on form generation.
     */
    public List<CopyInfo> getCopyList() {
        // Like the other getters, this returns the internal collection itself, so changes made by
        // a caller show up in every later read of these rules.
        return mCopyInfoList;
    }

    /**
     * @return A map of extra bindings. The key is the name of the variable and the value is the value
     *         of the variable
     */
    public Map<String, String> getExtraBindings() {
        return mExtraBindings;
    }

    /**
     * @return A list of the files generated on a per application basis.
     */
    public List<FileInfo> getPerApplicationList() {
        return mPerApplicationList;
    }

    /**
     * @return A list of files generated on a per form basis
     */
    public List<FileInfo> getPerFormList() {
        return mPerFormList;
    }

    /**
     * @return A list of files generated on a per page basis
     */
    public List<FileInfo> getPerPageList() {
        return mPerPageList;
    }

    /**
     * @return A list of files generated on a per page within application basis
     */
    public List<FileInfo> getPerAppPageList() {
        return mPerAppPageList;
    }

    /**
     * @return A list of files generated on a per service basis
     */
    public List<FileInfo> getPerServiceList() {
        return mPerServiceList;
    }

    /**
     * @return A list of files generated on a per type basis
     */
    public List<FileInfo> getPerTypeList() {
        return mPerTypeList;
    }

    private boolean parseCopyInfo(XPath pXpath, Node pRulesNode,
                                  String pFileName) throws XPathExpressionException {
        boolean result = true;

        // The relative path selects only copy elements that are direct children of the root, not
        // nested ones.
        NodeList copyInfoNodes =
            (NodeList) pXpath.evaluate("copy", pRulesNode, XPathConstants.NODESET);

        if (null != copyInfoNodes && 0 != copyInfoNodes.getLength()) {
            // The loop stops at the first bad entry; entries read before it stay in mCopyInfoList.
            for (int i = 0; i < copyInfoNodes.getLength() && result; i++) {
                // XPath yields an empty string for a missing attribute, so the length checks below
                // catch both absent and empty attributes.
                String source = pXpath.evaluate("@source", copyInfoNodes.item(i));
                String target = pXpath.evaluate("@target", copyInfoNodes.item(i));

                if (null != source && 0 != source.length() && null != target && 0 != target.length()) {
                    mCopyInfoList.add(new CopyInfo(source, target));
                }
                else {
                    if (sLog.isFatalEnabled()) {
                        String[] logParms = new String[] {
                            pFileName,
                            "copy"
                        };
                        sLog.fatal(Messages.GeneratorRules_CLFNI0141E_PublishMissingAttributes,
                                   logParms);
                    }
                    // Returning false also makes parseRules skip the top-level extra bindings,
                    // which are read after the copies.
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Static so parseFileInfo can reuse it for bindings nested inside a file element as well as
     * for those under the root; it writes into whatever map it is given.
     */
    private static boolean parseExtraBindings(XPath pXpath, Node pRulesNode, String pFileName,
                                              Map<String, String> pExtraBindings) throws XPathExpressionException {
        boolean result = true;
        NodeList bindingNodes =
            (NodeList) pXpath.evaluate("extraBinding", pRulesNode, XPathConstants.NODESET);
        if (null != bindingNodes && 0 != bindingNodes.getLength()) {
            for (int i = 0; i < bindingNodes.getLength() && result; i++) {
                String variable = pXpath.evaluate("@variable", bindingNodes.item(i));
                String value = pXpath.evaluate("@value", bindingNodes.item(i));
                if (null != variable && 0 != variable.length() && null != value &&
                    0 != value.length()) {
                    // A repeated variable overwrites the earlier value.
                    pExtraBindings.put(variable, value);
                }
                else {
                    if (sLog.isFatalEnabled()) {
                        String[] logParms =
                            new String[] {
                                pFileName,
                                "extraBinding"
                            };
                        sLog.fatal(Messages.GeneratorRules_CLFNI0141E_PublishMissingAttributes,
                                   logParms);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    private static boolean parseFileInfo(XPath pXpath, Node pRulesNode, String pElement,
                                         ArrayList<FileInfo> pFileInfoList,
                                         String pFileName) throws XPathExpressionException {
        boolean result = true;
        NodeList fileInfoNodes =
            (NodeList) pXpath.evaluate(pElement, pRulesNode, XPathConstants.NODESET);
        if (null != fileInfoNodes && 0 != fileInfoNodes.getLength()) {
            for (int i = 0; i < fileInfoNodes.getLength() && result; i++) {
                // For example, a perForm element with non-empty file and template attributes and
                // one extraBinding child yields a FileInfo in the given list whose map holds that
                // single binding.
                String fileName = pXpath.evaluate("@file", fileInfoNodes.item(i));
                String templateName = pXpath.evaluate("@template", fileInfoNodes.item(i));
                Map<String, String> extraBindings = new HashMap<String, String>();
                // The nested result is not checked: a bad nested binding is logged, reading of
                // further nested bindings stops, and the entry is still added with the bindings
                // read before it.
                parseExtraBindings(pXpath, fileInfoNodes.item(i), pFileName, extraBindings);
                if (null != fileName && 0 != fileName.length() && null != templateName &&
                    0 != templateName.length()) {
                    pFileInfoList.add(new FileInfo(fileName, templateName, extraBindings));
                }
                else {
                    if (sLog.isFatalEnabled()) {
                        // The element name goes into the log so the message shows which category
                        // held the bad entry.
                        String[] logParms = new String[] {
                            pFileName,
                            pElement
                        };
                        sLog.fatal(Messages.GeneratorRules_CLFNI0141E_PublishMissingAttributes,
                                   logParms);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    private boolean parseRules(XPath pXpath, Node pRulesNode,
                               String pFileName) throws XPathExpressionException {
        boolean result = false;
        // The && chain stops at the first part that fails, so later categories, copies and root
        // bindings are left unread while anything added before the failure remains; this order
        // decides which parts survive a bad entry.
        if (parseFileInfo(pXpath, pRulesNode, "perApplication", mPerApplicationList, pFileName) &&
            parseFileInfo(pXpath, pRulesNode, "perAppPage", mPerAppPageList, pFileName) &&
            parseFileInfo(pXpath, pRulesNode, "perService", mPerServiceList, pFileName) &&
            parseFileInfo(pXpath, pRulesNode, "perType", mPerTypeList, pFileName) &&
            parseFileInfo(pXpath, pRulesNode, "perForm", mPerFormList, pFileName) &&
            parseFileInfo(pXpath, pRulesNode, "perPage", mPerPageList, pFileName) &&
            parseCopyInfo(pXpath, pRulesNode, pFileName) &&
            parseExtraBindings(pXpath, pRulesNode, pFileName, mExtraBindings)) {
            result = true;
        }

        return result;
    }

    /**
     * @param pInputStream
     *            Input stream to read.
     * @param pFileName
     *            Name of the input stream. This name is used for logging in case of an error.
     */
    public void read(InputStream pInputStream, String pFileName) {
        BufferedInputStream bis = null;
        try {
            // The parser comes from a shared cache rather than a new factory per call.
            DocumentBuilder builder = DOMBuilderCache.getInstance().getDocumentBuilder();

            bis = new BufferedInputStream(pInputStream);
            Document document = builder.parse(bis);
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node rulesNode =
                (Node) xpath.evaluate("/generatorRules", document, XPathConstants.NODE);
            // A document whose root element is not generatorRules is rejected with the file name
            // in the message.
            if (rulesNode == null) {
                throw new ServicesPlatformException(Messages.GeneratorRules_CLFNI0140E_PublishGenRulesMissing,
                                                    new Object[] {
                                                        pFileName
                                                    });
            }
            // The boolean from parseRules is not used here: a bad entry shows only in the fatal
            // log, and read returns normally with the rules read so far.
            parseRules(xpath, rulesNode, pFileName);
        }
        catch (SAXException ex) {
            throw new ServicesPlatformException(Messages.CLFNI0163E_ParseFileFailure,
                                                new Object[] {
                                                    pFileName
                                                },
                                                ex);
        }
        catch (IOException ex) {
            throw new ServicesPlatformException(Messages.CLFNI0163E_ParseFileFailure,
                                                new Object[] {
                                                    pFileName
                                                },
                                                ex);
        }
        catch (XPathExpressionException ex) {
            throw new ServicesPlatformException(Messages.CLFNI0163E_ParseFileFailure,
                                                new Object[] {
                                                    pFileName
                                                },
                                                ex);
        }
        finally {
            if (bis != null) {
                try {
                    // Closing the buffered wrapper also closes the caller's stream, so
                    // pInputStream cannot be read again after this method.
                    bis.close();
                }
                catch (IOException ex) {
                    // An exception thrown here from finally replaces any exception already leaving
                    // the try block.
                    throw new ServicesPlatformException(ex);
                }
            }
        }
    }
}
