package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.TextBoundedValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This implements the handling of the richtext type of the field, which stores and processes the information in CLOB
 * columns of the DB.
 */
public class RichTextFieldHandler extends CLOBHandler implements IBO2Spreadsheet {

    private static Log sLog = LogFactory.getLog(RichTextFieldHandler.class);

    /**
     * Constructs an instance of the class.
     *
     * @param pAttributeName the name of the attribute whose content is handled by this handler
     * @param pIsMandatory   {@code true} if mandatory
     */
    public RichTextFieldHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName);

        mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
        mBOHelper.setBO2SpreadsheetClosure(this);
        // The default is one million characters, and setNumberOfChars can only raise it.
        mNumberOfChars = 1000000;

    }

    /**
     * Sets the size of the field.
     *
     * @param pNumberOfChars the number of characters for the column storing the content of the text area
     */
    public void setNumberOfChars(int pNumberOfChars) {
        // A smaller request is ignored, so the column never shrinks: with 1000000 current, a
        // request of 500 still gives CLOB(1000000).
        if (pNumberOfChars > mNumberOfChars) {
            mNumberOfChars = pNumberOfChars;
        }
        // The column type is rebuilt on every call, even when the size is unchanged.
        setDBFieldType("CLOB(" + mNumberOfChars + ')');
    }

    /**
     * Generates the WHERE fragment for doing a free text search.
     *
     * @param pValue     the actual value that we are searching for
     * @param pIsANumber reflects whether we search for a number or not
     * @param pDateValue not used here
     *
     * @return {@link com.ibm.form.nitro.service.data.IWhereClause} the where fragment for the
     *         search request
     */
    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber,
            String pDateValue) {
        return generateWhereFragment(mDBFieldName, pValue,
                FilterConditionsParser.OP_CLOSURES.get("contains"));
    }

    @Override
    protected IModelPropertyValidation getValidator() {
        return TextBoundedValidator.getInstance();
    }

    @Override
    public int maxLength() {
        // The length limit reported for validation is the CLOB size, not the visible text length.
        return this.mNumberOfChars;
    }
    /**
     * Refer to {@link IBO2Spreadsheet#setCellValue}
     */
    @Override
    public void setCellValue(HSSFCell pCell, Object pValue) {
        // Strip the HTML tags from the content
        String value = RichTextSecurityUtils.getTextFromHtmlFragment(getNonNullString(pValue));
        // Removing characters that could start a spreadsheet formula
        value = mBOHelper.removeFormulaInjectionChars(value);

        // A spreadsheet cell holds at most 32767 characters
        if (value.length() > 32767) {
            // Throw a user error specifying the column and row that is in trouble!
            int row = pCell.getRowIndex();
            // Row and column are zero-based cell indices, passed as the message parameters.
            int col = pCell.getColumnIndex();
            throw new UseUserException(Messages.ApplicationHandler_CLFNI000341E_ExcelExportError1,
                    new Object[]{row, col});
        }

        pCell.setCellValue(new HSSFRichTextString(value));
    }
    
    /**
     * Extracts a map of the internal file attachment ids from references within the
     * the richtext content
     * 
     * @param pBusinessObject : flatmap of the business data
     * @param pAppUid : the application uid
     * @param pFormId : the form containing the content where the file is attached
     * @return a map of internal attachment ids referenced in the contents of the body for the specific form
     */
    public Map<String, String> getInternalAttachmentIds(Map<String, Object> pBusinessObject,
            String pAppUid, String pFormId) {

        HashMap<String, String> info = new HashMap<String, String>();

        String appURLTmpl = "\\/" + pAppUid + "\\/" + pFormId + "\\/attachment\\/*";
        String selectRegEx = "a[href~=" + appURLTmpl + "],img[src~=" + appURLTmpl + "]";
        // This is the unescaped form of the same path, matched with indexOf against the parsed URI
        // path.
        String preface = "/" + pAppUid + "/" + pFormId + "/attachment/";

        // Null content returns an empty map and leaves the business object unchanged.
        String content = (String) pBusinessObject.get(this.mAttributeName);

        if (content != null) {
            Boolean updatedLinks = false;

            Document doc = null;
            Elements links = null;
            Iterator<Element> linksIterator = null;
            String ref = "";

            doc = Jsoup.parseBodyFragment(content);
            links = doc.select(selectRegEx);
            linksIterator = links.iterator();

            while ((linksIterator != null) && (linksIterator.hasNext())) {
                Element link = linksIterator.next();

                if ("a".equals(link.tagName())) {
                    ref = link.attr("href");
                } else {
                    ref = link.attr("src");
                }

                URI refURI = null;

                try {
                    // A malformed href or src stops the whole extraction with an exception instead
                    // of skipping that link.
                    refURI = new URI(ref);
                } catch (URISyntaxException e) {
                    throw new ServicesPlatformException(e);
                }

                String refPath = refURI.getPath();

                int n = refPath.indexOf(preface);

                if (n > -1) {
                    // After the prefix, the first segment is the uid and the last is the file
                    // name: "/A1/F/attachment/u42/pic.png" gives "u42" and "pic.png".
                    String[] fileData = refPath.substring(n + preface.length()).split("/");

                    String uid = fileData[0];
                    String fileName = fileData[fileData.length - 1];
                    // The dbid attribute wins. Otherwise the id is taken after "dbid=" in the
                    // reference, so "...?dbid=77&x=1" gives "77".
                    String id = link.attr("dbid");

                    if (StringUtils.isEmpty(id)) {
                        n = ref.toLowerCase().indexOf("dbid=");
                        id = n < 0 ? "" : ref.substring(n + "dbid=".length());
                        n = id.indexOf("&");

                        if (n > 1) {
                            id = id.substring(0, n);
                        }
                    }

                    // Check if attachment has to be tokenized

                    if (!StringUtils.isBlank(id) && !StringUtils.isBlank(uid)) {

                        // The lookup passes null as the first argument and the current app uid, so
                        // only attachments found under this app are recorded.
                        IDataStoreFactory dsFactory = RootModelImpl.sDataStoreFactory;

                        IAttachment verifiedAttachment = dsFactory.getAttachmentData()
                                .getAttachmentByUuid(null, pAppUid, uid);

                        if (verifiedAttachment != null) {

                            String fileContentType = verifiedAttachment.getContentType();
                            // The map is keyed by db id; two links with the same id keep the uid
                            // of the last one.
                            info.put(id, uid);
                            // These data-nitro-* attributes are what verifyRichTextInternalLinks
                            // later selects and reads; the names must match there.
                            link.attr("data-nitro-isinappref", "1");
                            link.attr("data-nitro-reffilename", fileName);
                            link.attr("data-nitro-refdbid", id);
                            link.attr("data-nitro-refuuid", uid);
                            link.attr("data-nitro-refappid", pAppUid);
                            link.attr("data-nitro-reftype", fileContentType);
                            updatedLinks = true;
                        }
                    }
                }
            }

            if (updatedLinks) {
                // parseBodyFragment adds an html and body wrapper, and toString serializes it, so
                // the stored content gains that wrapper.
                String updatedContent = doc.toString();
                // replace only acts on an existing key, which holds here since the content was
                // non-null.
                pBusinessObject.replace(this.mAttributeName, updatedContent);
            }
        }

        return info;
    }

    /**
     * Fill in the tokens used for internal file references in the richtext content.
     * 
     * @param pBusinessObject A map representing a single data record 
     * @param pBoHandler The form handler
     */
    public void tokenizeLocalAttachments(Map<String, Object> pBusinessObject, IBusinessObjectHandler pBoHandler) {
        // The returned map is dropped; the call is made only to mark the links inside the business
        // object.
        this.getInternalAttachmentIds(pBusinessObject, pBoHandler.getApplicationUID(), pBoHandler.getFormName());
    }
    
    /**
     * Replace the uid, appuid, dbid and the names
     * of the references to attached file that have outdated
     * or incorrect (e.g. have been copied in some way);
     * references are based on <a> ties around images
     * or actual attachments. Returns the new string if changed.
     * @param pOrgId String that has the id/name of organization
     * @param pContent String that contains the HTML content
     * @param pBoHandler IBusinessHandler for the form/paragraph of the RT field 
     * @return String with the updated HTML content
     */
    public String verifyRichTextInternalLinks(String pOrgId, String pContent, IBusinessObjectHandler pBoHandler) {
        String result = pContent;

        boolean changed = false;

        Document doc = null;
        Elements links = null;
        Iterator<Element> linksIterator = null;
      
        // If parsing fails, the iterator stays null, the loop is skipped and the original content
        // is returned.
        try {
            String selectString = "a[data-nitro-isinappref='1'],img[data-nitro-isinappref='1']";
            doc = Jsoup.parseBodyFragment(pContent);
            links = doc.select(selectString);
            linksIterator = links.iterator();
            
        } catch (Exception x) {
            sLog.debug("Cannot parse HTML from RTF " + this.mAttributeName + " on " + pBoHandler.getFormName()
                  + " in Volt App :"+pBoHandler.getApplicationUID());
        }

        while ((linksIterator!=null) && (linksIterator.hasNext())) {
            Element link = linksIterator.next();
            String ref = null;

            String fileName = link.attr("data-nitro-reffilename");
            String refAppUid = link.attr("data-nitro-refappid");
            String refFileUid = link.attr("data-nitro-refuuid");
            
            // A link is rewritten only when all three attributes are present and its stored app id
            // differs, ignoring case, from the current app.
            if ( (StringUtils.isNotEmpty(refAppUid)) &&   
                 (StringUtils.isNotEmpty(refFileUid)) &&  
                 (StringUtils.isNotEmpty(fileName)) &&
                 (!refAppUid.equalsIgnoreCase(pBoHandler.getApplicationUID())) ) {
                // App Uid stored in data-nitro-refappid doesn't match the appUid we are using.
                // Lets update the REF

                sLog.debug("Referenced RT attached file with outdated or incorrect AppId - Updating");
                
                // Need to find the attachment in the new environment and get its docid/uuid
                String attrName = "src";
                if ("a".equals(link.tagName())) {
                    attrName = "href";
                }

                ref = link.attr(attrName);
                
                IDataStoreFactory dsFactory = RootModelImpl.sDataStoreFactory;
                IAttachment verifiedAttachment = dsFactory.getAttachmentData().getAttachmentByUuid(pOrgId, 
                                                pBoHandler.getApplicationUID(), refFileUid);

                String fileDocDBID = null;
                String fileContentType = null;

                if (verifiedAttachment!= null) {
                    fileDocDBID = verifiedAttachment.getId();
                    fileContentType = verifiedAttachment.getContentType();
                }
                
                // If no attachment with that uuid exists in the current app, the link is left as
                // it was.
                if (StringUtils.isNotEmpty(fileDocDBID)) {
                     
                    // Update all internal references based on data- tags
                    link.attr("data-nitro-reffilename", fileName);
                    link.attr("data-nitro-refappid", pBoHandler.getApplicationUID());
                    link.attr("data-nitro-refdbid",  fileDocDBID);
                    link.attr("data-nitro-refuuid",  refFileUid);
                    link.attr("data-nitro-reftype", fileContentType);

                    // Update the <A> or <img> tag to store the new path
                    // .../AppUid/FormName/attachment/AttachUid/FileName?dbid=DocDBID
                    try {
                        // Build path from changes and introduce it in tag attribute

                        String oldRefPathOnly = new URI(ref).getPath();
                        // The path is kept up to the old app uid and the rest is rebuilt, dropping
                        // the old query. "/ctx/OLD/F/attachment/u1/a.png" with app NEW, form G and
                        // dbid 9 becomes "/ctx/NEW/G/attachment/u1/a.png?dbid=9". If the old uid
                        // is not in the path, substring fails and a ServicesPlatformException is
                        // thrown.
                        String newRef = oldRefPathOnly.substring(0, 
                                     		oldRefPathOnly.indexOf(refAppUid)) +  
                         		pBoHandler.getApplicationUID() + "/" +
                         		pBoHandler.getFormName() + "/attachment/" + 
                         		refFileUid + "/" + fileName+"?dbid="+fileDocDBID;
                        
                        link.attr(attrName, newRef);
                    
                        
                        changed = true;
                    } catch (Exception x) {
                        throw new ServicesPlatformException(x);
                    }
                }
            }
        }

        if (changed) {
            // As with the extraction, the serialized document includes the html and body wrapper
            // that the parser adds.
            result = doc.toString();
        }

        return result;
    }

}
