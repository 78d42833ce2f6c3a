package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.form.FormFieldState;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Page class defines properties associated with a parsed Page element.
 */
public class Page {
    // Page labels placement string
    public static final String FORM_LABELS_TOP = "top"; //$NON-NLS-1$
    public static final String FORM_LABELS_LEFT = "left"; //$NON-NLS-1$
    public static final String FORM_LABELS_RIGHT = "right"; //$NON-NLS-1$

    // String values that map to page widths. The parsed string values can be compared
    // in a service layer to determine the specific page width.
    public static final String FORM_WIDTH_NARROW = "narrow"; //$NON-NLS-1$
    /**
     * Same names as the Form constants but with no pixel equivalents. parse does not compare width
     * against them.
     */
    public static final String FORM_WIDTH_INTERMEDIATE = "intermediate"; //$NON-NLS-1$
    public static final String FORM_WIDTH_WIDE = "wide"; //$NON-NLS-1$

    private static Log sLog = LogFactory.getLog(Page.class);

    private String mDescription;
    private String mLabel;
    private String mLabelsPlacement = FORM_LABELS_TOP;
    private String mName;
    /**
     * Protected, so subclasses and classes in this package can set the uid without going through
     * parse.
     */
    protected String mUid;
    private String mWidth;
    private String mMaxWidth;
    private String mMinWidth;
    private String mSmallWidthMode;
    private String mSmallWidthSize;    
    /**
     * Stays false until parse runs, while parse defaults an absent allowSubmission to true.
     */
    private boolean mAllowSubmission;
    private final ArrayList<Event> mEvents = new ArrayList<Event>();
    private String mAriaRole;
    private final ArrayList<FormField> mFields = new ArrayList<FormField>();
    private final HashMap<String, FormField> mFieldNameMap = new HashMap<String, FormField>();
    private final HashMap<String, FormField> mFieldUidMap = new HashMap<String, FormField>();
    private final ArrayList<FormFieldState> mStates = new ArrayList<FormFieldState>();

    /**
     * Default constructor
     */
    public Page() {

    }

    /**
     * @return the allowSubmission
     */
    public boolean getAllowSubmission() {
        return mAllowSubmission;
    }

    /**
     * Return the description property
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Return the ArrayList of events for the page
     * 
     * @return ArrayList of events
     */
    public ArrayList<Event> getEvents() {
        return mEvents;
    }

    /**
     * @return Array state information for the page
     */
    public ArrayList<FormFieldState> getStates() {
        return mStates;
    }

    /**
     * This method returns a field with the requested name
     * 
     * @param pName Name of the field to find
     * 
     * @return the field with the requested name
     */
    public FormField getFieldByName(String pName) {
        // Exact-key lookup; returns null when no field with that name was parsed on this page.
        return mFieldNameMap.get(pName);
    }

    /**
     * This method returns a field with the requested uid
     * 
     * @param pUid Uid of the field to find
     * 
     * @return the field with the requested uid
     */
    public FormField getFieldByUid(String pUid) {
        return mFieldUidMap.get(pUid);
    }

    /**
     * Return the ArrayList of Fields for the page
     * 
     * @return ArrayList of Fields
     */
    public ArrayList<FormField> getFields() {
        // Returns the internal list in parse order, so changes made by the caller change this
        // page.
        return mFields;
    }

    /**
     * Return the ArrayList of Non-Layout Fields for the page
     * 
     * @return ArrayList of Non-Layout Fields
     */
    public ArrayList<FormField> getNonLayoutFields() {
        ArrayList<FormField> fields = new ArrayList<FormField>();
        // Built from the name map rather than mFields. Order therefore follows HashMap iteration,
        // not layout order, and only fields present in that map are returned. Sections and tab
        // folders are excluded.
        Collection<FormField> fieldMapEntries = mFieldNameMap.values();
        for (FormField f : fieldMapEntries) {
            if (f.isSection() == false && f.isTabFolder() == false) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * Return the label property
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Return the labelsPlacement property
     */
    public String getLabelsPlacement() {
        return mLabelsPlacement;
    }

    /**
     * Return the page name property
     */
    public String getName() {
        return mName;
    }

    /**
     * Return the uid property
     */
    public String getUid() {
        return mUid;
    }

    /**
     * Return the width property
     */
    public String getWidth() {
        return mWidth;
    }

    public String getMaxWidth() {
        return mMaxWidth;
    }

    public String getMinWidth() {
        return mMinWidth;
    }
    
    public String getSmallWidthMode() { 
        return mSmallWidthMode; 
    }
    
    public String getSmallWidthSize() { 
        return mSmallWidthSize; 
    }

    public String getAriaRole() {
        return mAriaRole;
    }

    /**
     * Parse the specified XPath expression and node and store the values in this object.
     * 
     * @param pXpath parser object.
     * @param pPageNode XML dom node for form section beginning with page tag.
     * @param pFileName name of the file being parsed.
     */
    boolean parse(XPath pXpath, Node pPageNode, String pFileName) throws XPathExpressionException {
        // Generate working objects
        String value;
        NodeList fieldNodes;

        // Retrieve and validate attributes and elements
        mName = Utils.getAttributeValue("name", pPageNode); //$NON-NLS-1$
        // The name is checked first; on failure the method returns before label, uid or any other
        // value is read.
        if (!Utils.validateID(mName)) {
            if (sLog.isFatalEnabled())
                sLog.fatal(
                        Messages.CLFNI0164E_ParseNameError,
                        new String[] { pFileName, mName, Messages.ApplicationParser_NON_CLF_Page.toString() });
            return false;
        }
        mLabel = Utils.getFirstChildTextValue("label", pPageNode); //$NON-NLS-1$
        // Label and uid must both be non-empty. The length calls rely on these getters returning
        // non-null strings.
        mUid = Utils.getAttributeValue("uid", pPageNode); //$NON-NLS-1$

        // Validate required attributes and elements
        if ((0 == mLabel.length()) || (0 == mUid.length())) {
            if (sLog.isFatalEnabled())
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, new String[] { pFileName, "form" }); //$NON-NLS-1$
            return false;
        } else {
            // Parse optional description element
            mDescription = Utils.getFirstChildTextValue("description", pPageNode); //$NON-NLS-1$

            // Retrieve labels placement if not null, otherwise set to default value
            value = Utils.getAttributeValue("labelsPlacement", pPageNode); //$NON-NLS-1$
            // Unknown or differently cased placements fall back to top, as in Form.
            mLabelsPlacement = ((null == value) || (0 == value.length())) ? FORM_LABELS_TOP : value;
            if (!mLabelsPlacement.equals(FORM_LABELS_TOP)
                    && !mLabelsPlacement.equals(FORM_LABELS_LEFT)
                    && !mLabelsPlacement.equals(FORM_LABELS_RIGHT)) {
                mLabelsPlacement = FORM_LABELS_TOP;
            }

            // Retrieve width settings
            mWidth = Utils.getAttributeValue("width", pPageNode); //$NON-NLS-1$
            // width, maxWidth, minWidth, smallWidthMode and smallWidthSize are stored as given.
            // They are not checked against the width constants or parsed as numbers.
            mMaxWidth = Utils.getAttributeValue("maxWidth", pPageNode); //$NON-NLS-1$
            mMinWidth = Utils.getAttributeValue("minWidth", pPageNode); //$NON-NLS-1$
            
            // Retrieve smallWidthMode
            mSmallWidthMode = Utils.getAttributeValue("smallWidthMode", pPageNode); //$NON-NLS-1$
            
            // Retrieve smallWidthSize
            value = Utils.getAttributeValue("smallWidthSize", pPageNode); //$NON-NLS-1$
            
            mSmallWidthSize = value; 
            
            
            // Retrieve allowSubmission if not blank, otherwise set to default value
            value = Utils.getAttributeValue("allowSubmission", pPageNode); //$NON-NLS-1$
            // isNotBlank treats null and whitespace-only values such as "  " as absent, giving
            // true. Form uses length checks instead, where whitespace would count as a value. Any
            // other text is true only when it is exactly "true".
            mAllowSubmission = StringUtils.isNotBlank(value) ? value
                    .equals("true") : true; //$NON-NLS-1$

            // ariaRole is read from child element text, not from an attribute.
            mAriaRole = Utils.getFirstChildTextValue("ariaRole", pPageNode); //$NON-NLS-1$

            // Parse state information
            if (!Utils.parseStates(mStates, pXpath, pPageNode, pFileName)) {
                // States are parsed before fields. A failure here returns before fields and events
                // are read, leaving them empty.
                return false;
            }

            // Parse fields
            fieldNodes = Utils.getDescendentNodes("gridLayout/rows/row/cell/*", pPageNode); //$NON-NLS-1$
            // Every element directly inside a grid cell is treated as a field. A page with no
            // cells parses successfully with no fields.
            if (null != fieldNodes && 0 != fieldNodes.getLength()) {
                if (!Utils.parseFields(mFields, mFieldNameMap, mFieldUidMap, pXpath, fieldNodes,
                                       pFileName)) {
                    return false;
                }
            }

            // Parse events
            if (!Utils.parseEvents(mEvents, pXpath, pPageNode, pFileName)) {
                // Events are parsed last; a failure leaves the fields and states already added in
                // place.
                return false;
            }
        }

        // Return if all parameters validated
        return true;
    }

    /**
     * Return a string displaying the object contents.
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Return a string displaying the object contents with additional padding.
     */
    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);

        // Generate string padding
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }

        // smallWidthMode, smallWidthSize, allowSubmission and states are not printed. The fields
        // block is always printed, even when empty.
        buf.append(padding).append(mName).append("\n"); //$NON-NLS-1$
        buf.append(padding).append("{\n"); //$NON-NLS-1$
        buf.append(padding).append("    description=\"").append(mDescription).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    label=\"").append(mLabel).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    LabelsPlacement=\"").append(mLabelsPlacement).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    uid=\"").append(mUid).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    width=\"").append(mWidth).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    max-width=\"").append(mMaxWidth).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    min-width=\"").append(mMinWidth).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    ariaRole=\"").append(mAriaRole).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$


        buf.append(padding).append("    fields\n"); //$NON-NLS-1$
        buf.append(padding).append("    {\n"); //$NON-NLS-1$
        for (int i = 0; i < mFields.size(); i++) {
            buf.append(mFields.get(i).toString(pPadding + 8));
        }
        buf.append(padding).append("    }\n"); //$NON-NLS-1$

        if (0 != mEvents.size()) {
            buf.append(padding).append("    events\n"); //$NON-NLS-1$
            buf.append(padding).append("    {\n"); //$NON-NLS-1$
            for (int j = 0; j < mEvents.size(); j++) {
                buf.append(mEvents.get(j).toString(pPadding + 8));
            }
            buf.append(padding).append("    }\n"); //$NON-NLS-1$
        }

        buf.append(padding).append("}\n"); //$NON-NLS-1$
        return (new String(buf));
    }
}
