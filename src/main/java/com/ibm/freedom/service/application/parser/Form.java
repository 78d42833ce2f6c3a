package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.form.FormState;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Form class defines properties associated with a parsed Form element.
 */
public class Form {
    // Form labels placement string
    public static final String FORM_LABELS_TOP = "top"; //$NON-NLS-1$
    public static final String FORM_LABELS_LEFT = "left"; //$NON-NLS-1$
    public static final String FORM_LABELS_RIGHT = "right"; //$NON-NLS-1$

    // String values that map to form widths. The parsed string values can be compared
    // in a service layer to determine the specific form width.
    public static final String FORM_WIDTH_NARROW = "narrow"; //$NON-NLS-1$
    /**
     * Pixel widths are strings paired by name: narrow 350, intermediate 700, wide 1000. dynamic
     * has no pixel value.
     */
    public static final String FORM_WIDTH_NARROW_PIXELS = "350"; //$NON-NLS-1$

    public static final String FORM_WIDTH_INTERMEDIATE = "intermediate"; //$NON-NLS-1$
    public static final String FORM_WIDTH_INTERMEDIATE_PIXELS = "700"; //$NON-NLS-1$

    public static final String FORM_WIDTH_WIDE = "wide"; //$NON-NLS-1$
    public static final String FORM_WIDTH_WIDE_PIXELS = "1000"; //$NON-NLS-1$

    public static final String FORM_WIDTH_DYNAMIC = "dynamic"; //$NON-NLS-1$

    private static Log sLog = LogFactory.getLog(Form.class);

    private Application mApplication;
    private Service mBoundService;
    private Type mBoundType;
    private String mDescription;
    /**
     * Stays false until parse runs, while parse itself defaults an empty innerForm attribute to
     * true.
     */
    private boolean mInnerForm;
    private String mLabel;
    /**
     * This default holds until parse reads labelsPlacement; parse also resets unknown values to
     * it.
     */
    private String mLabelsPlacement = FORM_LABELS_TOP;
    private String mName;
    private String mPostSubmitActivity;
    private String mUid;
    /**
     * Holds the raw width attribute. It is not checked against the FORM_WIDTH_* names, so any
     * string passes through.
     */
    private String mWidth;
    /**
     * These initial values match the defaults parse applies when the attribute is empty.
     */
    private boolean mWfShowPhase = true;
    private boolean mShowId = true;
    private boolean mShowAuthor = false;
    private boolean mShowLastUpdate = false;
    private boolean mShowFormToolbar = true;
    private boolean mUseService = false;
    private String mServiceOnLoadId;
    private String mServiceOnNewId;
    private final ArrayList<Event> mEvents = new ArrayList<Event>();
    private final ArrayList<Page> mPages = new ArrayList<Page>();
    private final HashMap<String, Page> mPageNameMap = new HashMap<String, Page>();
    private final ArrayList<FormState> mStates = new ArrayList<FormState>();

    /**
     * Constructor
     */
    public Form(Application pApplication) {
        mApplication = pApplication;
    }

    /**
     * Return the application
     */
    public Application getApplication() {
        return mApplication;
    }

    /**
     * Return the useService property
     */
    public boolean isUseService() {
        return mUseService;
    }

    /**
     * Return the id of the service run when the form is loaded
     */
    public String getServiceOnLoadId() {
        return mServiceOnLoadId;
    }

    /**
     * Return the id of the service run when a new form is created
     */
    public String getServiceOnNewId() {
        return mServiceOnNewId;
    }

    /**
     * Return the service that is associated with the form
     */
    public Service getBoundService() {
        return mBoundService;
    }

    /**
     * Return the bound Type that is associated with the form
     */
    public Type getBoundType() {
        return mBoundType;
    }

    /**
     * Return the description property
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Return the ArrayList of events for the form
     * 
     * @return ArrayList of events
     */
    public ArrayList<Event> getEvents() {
        // Returns the internal list itself, so changes made by the caller change this form. The
        // same holds for getPages and getStates.
        return mEvents;
    }

    /**
     * Return the pages for this form
     * 
     * @return ArrayList pages for this form
     */
    public ArrayList<Page> getPages() {
        return mPages;
    }

    /**
     * This method returns a field with the requested name
     * 
     * @param pName Name of the field to find
     * 
     * @return the field with the requested name
     */
    public FormField getFieldByName(String pName) {
        // Pages are searched in order and the first match wins, so a name repeated on a later page
        // is never returned. Returns null when no page has the name or there are no pages.
        FormField field = null;
        for (Page p : mPages) {
            field = p.getFieldByName(pName);
            if (field != null)
                break;
        }
        return field;
    }

    /**
     * This method returns a field with the requested uid
     * 
     * @param pUid Uid of the field to find
     * 
     * @return the field with the requested uid
     */
    public FormField getFieldByUid(String pUid) {
        // Same first-match rule as getFieldByName, keyed by uid.
        FormField field = null;
        for (Page p : mPages) {
            field = p.getFieldByUid(pUid);
            if (field != null)
                break;
        }
        return field;
    }

    /**
     * Return the ArrayList of Fields for the form
     * 
     * @return ArrayList of Fields
     */
    public ArrayList<FormField> getFields() {
        // Builds a new list on each call, in page order. Adding to or removing from it leaves the
        // pages unchanged, but the FormField objects are shared.
        ArrayList<FormField> fields = new ArrayList<FormField>();
        for (Page p : mPages) {
            fields.addAll(p.getFields());
        }
        return fields;
    }

    /**
     * Return the ArrayList of Non-Layout Fields for the form
     * 
     * @return ArrayList of Non-Layout Fields
     */
    public ArrayList<FormField> getNonLayoutFields() {
        // Only page order is fixed; order within a page comes from Page.getNonLayoutFields, which
        // reads a HashMap.
        ArrayList<FormField> fields = new ArrayList<FormField>();
        for (Page p : mPages) {
            fields.addAll(p.getNonLayoutFields());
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
     * Return the form name property
     */
    public String getName() {
        return mName;
    }

    /**
     * Return the postSubmitActivity property
     */
    public String getPostSubmitActivity() {
        return mPostSubmitActivity;
    }

    /**
     * Return the FormState list for the form
     */
    public ArrayList<FormState> getStates() {
        return mStates;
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

    /**
     * Boolean flag identifying if this form is an inner form
     */
    public boolean isInnerForm() {
        return mInnerForm;
    }

    /**
     * Return the showWfPhase property
     * 
     * @return boolean indicating if the work flow phase of the form should be shown
     */
    public boolean isWfShowPhase() {
        return mWfShowPhase;
    }

    /**
     * Return the showFormToolbar property
     * 
     * @return boolean indicating if the form toolbar should be shown
     */
    public boolean isShowFormToolbar() {
        return mShowFormToolbar;
    }

    /**
     * Return the showId property
     * 
     * @return boolean indicating if the form id should be shown
     */
    public boolean isShowId() {
        return mShowId;
    }

    /**
     * Return the showAuthor property
     * 
     * @return boolean indicating if the form author should be shown
     */
    public boolean isShowAuthor() {
        return mShowAuthor;
    }

    /**
     * Return the showLastUpdate property
     * 
     * @return boolean indicating if the form last update time should be shown
     */
    public boolean isShowLastUpdate() {
        return mShowLastUpdate;
    }

    /**
     * Return the mappings defined on this Form's service
     * 
     * @return List of mappings for this form
     */
    public List<ServiceMapping> getServiceMappings() {
        // Looked up by uid on every call; before a successful parse mUid is null.
        return mApplication.getServiceMappingsByContainerUid(mUid);
    }

    /**
     * Parse the specified XPath expression and node and store the values in this object.
     * 
     * @param pXpath parser object.
     * @param pFormNode XML dom node for form section beginning with form tag.
     * @param pFileName name of the file being parsed.
     */
    boolean parse(XPath pXpath, Node pFormNode, String pFileName) throws XPathExpressionException {
        // Generate working objects
        boolean result = true;
        NodeList pageNodes;
        String value;

        // Retrieve and validate attributes and elements
        mName = Utils.getAttributeValue("name", pFormNode); //$NON-NLS-1$
        // The name is checked before anything else is read. On failure the method returns at once,
        // so label, uid, pages and every flag keep their initial values while mName holds the
        // rejected value.
        if (!Utils.validateID(mName)) {
            // The level check avoids building the argument array when fatal logging is off.
            if (sLog.isFatalEnabled())
                sLog.fatal(
                        Messages.CLFNI0164E_ParseNameError,
                        new String[] { pFileName, mName, Messages.CLFNI0136I_Form.toString() });
            return false;
        }

        // The length checks below rely on these getters returning non-null strings.
        mLabel = Utils.getFirstChildTextValue("label", pFormNode); //$NON-NLS-1$
        mUid = Utils.getAttributeValue("uid", pFormNode); //$NON-NLS-1$

        // An absent or empty pages/page list fails the form, just as an empty label or uid does.
        pageNodes = Utils.getDescendentNodes("pages/page", pFormNode); //$NON-NLS-1$

        // Validate required attributes and elements
        if ((0 == mLabel.length()) || (0 == mUid.length()) || (null == pageNodes)
                || (0 == pageNodes.getLength())) {
            if (sLog.isFatalEnabled())
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, new String[] { pFileName, "form" }); //$NON-NLS-1$
            result = false;
        } else {
            // Parse optional description element
            mDescription = Utils.getFirstChildTextValue("description", pFormNode); //$NON-NLS-1$

            // Retrieve innerForm if not empty, otherwise set to default value
            value = Utils.getAttributeValue("innerForm", pFormNode); //$NON-NLS-1$
            // Boolean attributes follow one rule: empty means the default, and any other value is
            // true only when it is exactly "true". So "TRUE" or "yes" give false. innerForm
            // defaults to true here.
            mInnerForm = (0 != value.length()) ? value.equals("true") : true; //$NON-NLS-1$

            // Retrieve labels placement if not null, otherwise set to default value
            value = Utils.getAttributeValue("labelsPlacement", pFormNode); //$NON-NLS-1$
            // Anything other than the three known placements falls back to top, including a
            // different case such as "Left".
            mLabelsPlacement = ((null == value) || (0 == value.length())) ? FORM_LABELS_TOP : value;
            if (!mLabelsPlacement.equals(FORM_LABELS_TOP)
                    && !mLabelsPlacement.equals(FORM_LABELS_LEFT)
                    && !mLabelsPlacement.equals(FORM_LABELS_RIGHT)) {
                mLabelsPlacement = FORM_LABELS_TOP;
            }

            // Retrieve postSubmitActivity
            mPostSubmitActivity = Utils.getAttributeValue(
                                                          "postSubmitActivity", //$NON-NLS-1$
                                                          pFormNode);

            // Retrieve wfShowPhase if not empty, otherwise set to default value
            value = Utils.getAttributeValue("wfShowPhase", pFormNode); //$NON-NLS-1$
            // Same rule as innerForm; the default is true here and for showFormToolbar and showId.
            mWfShowPhase = (0 != value.length()) ? value.equals("true") : true; //$NON-NLS-1$

            // Retrieve showFormToolbar if not empty, otherwise set to default value
            value = Utils.getAttributeValue("showFormToolbar", pFormNode); //$NON-NLS-1$
            mShowFormToolbar = (0 != value.length()) ? value.equals("true") : true; //$NON-NLS-1$

            // Retrieve showId if not empty, otherwise set to default value
            value = Utils.getAttributeValue("showId", pFormNode); //$NON-NLS-1$
            mShowId = (0 != value.length()) ? value.equals("true") : true; //$NON-NLS-1$

            // Retrieve showAuthor if not empty, otherwise set to default value
            value = Utils.getAttributeValue("author", pFormNode); //$NON-NLS-1$
            // The XML attribute is "author", not "showAuthor"; an empty value gives false.
            mShowAuthor = (0 != value.length()) ? value.equals("true") : false; //$NON-NLS-1$

            // Retrieve showLastUpdate if not empty, otherwise set to default value
            value = Utils.getAttributeValue("lastUpdate", pFormNode); //$NON-NLS-1$
            // The XML attribute is "lastUpdate", not "showLastUpdate"; an empty value gives false.
            mShowLastUpdate = (0 != value.length()) ? value.equals("true") : false; //$NON-NLS-1$

            // Retrieve width
            mWidth = Utils.getAttributeValue("width", pFormNode); //$NON-NLS-1$

            // Retrieve useService if not empty, otherwise set to default value
            value = Utils.getAttributeValue("useService", pFormNode); //$NON-NLS-1$
            mUseService = (0 != value.length()) ? value.equals("true") : false; //$NON-NLS-1$

            // The service ids are read only when useService is true; otherwise they stay null.
            // toString prints them under the same condition.
            if (mUseService) {
                // Retrieve serviceOnLoadId
                mServiceOnLoadId = Utils.getAttributeValue("serviceOnLoadId", //$NON-NLS-1$
                                                           pFormNode);
                // Retrieve serviceOnNewId
                mServiceOnNewId = Utils.getAttributeValue("serviceOnNewId", pFormNode); //$NON-NLS-1$
            }

            // Parse pages
            result = Utils.parsePages(mPages, mPageNameMap, pXpath, pageNodes, pFileName);

            // Parse events and states
            if (result) {
                // Events and states are parsed only after every page succeeded. Because of &&,
                // states are skipped when events fail. Whatever was added to the lists before a
                // failure stays there.
                result = Utils.parseEvents(mEvents, pXpath, pFormNode, pFileName) &&
                        parseStateInformation(pXpath, pFormNode, pFileName);
            }
        }
        return result;
    }

    /**
     * Parses each states/state node in document order into mStates. No state nodes is not an error
     * and returns true. Parsing stops at the first state that fails; states before it stay in
     * mStates and the failing one is not added.
     */
    private boolean parseStateInformation(XPath pXpath, Node pFormNode, String pFileName)
            throws XPathExpressionException {
        boolean result = true;
        // Retrieve state information nodes
        NodeList stateNodes = Utils.getDescendentNodes("states/state", pFormNode); //$NON-NLS-1$

        // Load state information if available
        if (null != stateNodes && 0 != stateNodes.getLength()) {
            for (int i = 0; result && i < stateNodes.getLength(); i++) {
                FormState state = new FormState();
                result = state.parse(pXpath, stateNodes.item(i), pFileName);
                if (result) {
                    mStates.add(state);
                }
            }
        }
        return result;
    }

    /**
     * Set the bound service for this form.
     */
    public void setBoundService(Service pBoundService) {
        mBoundService = pBoundService;
    }

    /**
     * Set the bound type for this form.
     */
    public void setBoundType(Type pBoundType) {
        mBoundType = pBoundType;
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
        // Fields are indented by pPadding plus four spaces, and nested pages, events and states by
        // pPadding plus 8. For example, pPadding 4 puts page names at 12 spaces. Null values print
        // as "null". showId, showAuthor and showLastUpdate are not printed.
        StringBuffer buf = new StringBuffer(500);

        // Generate string padding
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }

        buf.append(padding).append(mName).append("\n"); //$NON-NLS-1$
        buf.append(padding).append("{\n"); //$NON-NLS-1$
        buf.append(padding).append("    description=\"").append(mDescription).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    innerForm=\"").append(mInnerForm).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    label=\"").append(mLabel).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    LabelsPlacement=\"").append(mLabelsPlacement).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    postSubmitActivity=\"").append(mPostSubmitActivity).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    uid=\"").append(mUid).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    wfShowPhase=\"").append(mWfShowPhase).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    showFormToolbar=\"").append(mShowFormToolbar).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    width=\"").append(mWidth).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    useService=\"").append(mUseService).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        if (mUseService) {
            buf.append(padding).append("    serviceOnLoadId=\"").append(mServiceOnLoadId).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(padding).append("    serviceOnNewId=\"").append(mServiceOnNewId).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        buf.append(padding).append("    pages\n"); //$NON-NLS-1$
        buf.append(padding).append("    {\n"); //$NON-NLS-1$
        for (int i = 0; i < mPages.size(); i++) {
            buf.append(mPages.get(i).toString(pPadding + 8));
        }
        buf.append(padding).append("    }\n"); //$NON-NLS-1$

        // The events and states blocks are left out when empty, whereas the pages block is always
        // printed.
        if (0 != mEvents.size()) {
            buf.append(padding).append("    events\n"); //$NON-NLS-1$
            buf.append(padding).append("    {\n"); //$NON-NLS-1$
            for (int j = 0; j < mEvents.size(); j++) {
                buf.append(mEvents.get(j).toString(pPadding + 8));
            }
            buf.append(padding).append("    }\n"); //$NON-NLS-1$
        }

        if (0 != mStates.size()) {
            buf.append(padding).append("    states\n");
            buf.append(padding).append("    {\n");
            for (int j = 0; j < mStates.size(); j++) {
                buf.append(mStates.get(j).toString(pPadding + 8));
            }
            buf.append(padding).append("    }\n");
        }

        buf.append(padding).append("}\n"); //$NON-NLS-1$
        return (new String(buf));
    }
}
