package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Event;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Base class for formfield metadata including elements of every formfield.
 */
public abstract class FormField extends FormWorkflowElement
{
    /**
     * One logger shared by all fields, used here only for fatal parse errors.
     */
    private static Log sLog = LogFactory.getLog(FormField.class);
    
    /**
     * Kept exactly as passed in; the flags below compare against it ignoring case.
     */
    private final String mType;
    
    // Explicit type values
    
    public static final String TYPE_ADDRESS = "address";
    public static final String TYPE_ATTACHMENT = "attachment";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_CALCULATED = "calculated";
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_CHOICE_SLIDER = "choiceSlider";
    public static final String TYPE_CURRENCY = "currency";
    public static final String TYPE_DATA_GRID = "dataGrid";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_DROPDOWN = "dropdown";
    public static final String TYPE_EMAIL_ADDRESS = "emailAddress";
    public static final String TYPE_GENERIC = "generic";
    public static final String TYPE_HORIZONTAL_LINE = "horizontalLine";
    public static final String TYPE_HTML_AREA = "htmlArea";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_MEDIA = "media";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_NUMERIC_SLIDER = "numericSlider";
    public static final String TYPE_OPTIONBUTTON = "optionButton";
    public static final String TYPE_PAGE_NAVIGATOR = "navigator";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_NAME_PICKER = "namePicker";
    public static final String TYPE_PROCESSING_INSTRUCTION = "processingInstruction";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_SELECT_MANY = "selectMany";
    public static final String TYPE_SELECT_ONE = "selectOne";
    public static final String TYPE_STATIC_WEB_LINK = "staticWebLink";
    public static final String TYPE_SURVEY = "survey";
    public static final String TYPE_SURVEY_QUESTION = "question";
    public static final String TYPE_TAB_FOLDER = "tabFolder";
    public static final String TYPE_TABLE = "table";
    public static final String TYPE_TEXTAREA = "textArea";
    public static final String TYPE_TEXTFIELD = "textField";
    public static final String TYPE_TIME = "time";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_WEBLINK = "webLink";
    public static final String TYPE_RICHTEXTAREA = "richTextArea";
    public static final String TYPE_CUSTOM = "custom";

    // Quick lookups for well knowns
    
    private final boolean mIsAddress;
    private final boolean mIsAttachment;
    private final boolean mIsBoolean;
    private final boolean mIsCalculated;
    private final boolean mIsCurrency;
    private final boolean mIsDataGrid;
    private final boolean mIsDate;
    private final boolean mIsDropdown;
    private final boolean mIsEmailAddress;
    private final boolean mIsHtmlArea;
    private final boolean mIsImage;
    private final boolean mIsMedia;
    private final boolean mIsNumber;
    private final boolean mIsPageNavigator;
    private final boolean mIsPassword;
    private final boolean mIsNamePicker;
    private final boolean mProcessingInstruction;
    private final boolean mIsSection;
    private final boolean mIsSelectMany;
    private final boolean mIsSelectOne;
    private final boolean mIsSurvey;
    private final boolean mIsSurveyQuestion;
    private final boolean mIsTabFolder;
    private final boolean mIsTable;
    private final boolean mIsTextArea;
    private final boolean mIsTextField;
    private final boolean mIsTime;
    private final boolean mIsWebLink;
    private final boolean mIsStaticWebLink;
    private final boolean mIsTimestamp;
    private final boolean mIsButton;
    
    // Quick lookups for derivations

    private final boolean mIsCLOB;
    private final boolean mIsRichTextArea;

    /**
     * Protected and not final, unlike the flags above, so a subclass can change it after
     * construction.
     */
    protected boolean mIsGeneric;
    
    protected boolean mIsCustom;

    // Data members everyone can have
    
    private String mName;
    private String mUid;
    
    private TypeField mTypeField;
    
    /**
     * Protected so subclasses can mark the field as seen.
     */
    protected boolean mSeenInOverview;
    
    /**
     * When false, parse() skips the name attribute and its check, and getName() stays null because
     * mName is set nowhere else.
     */
    protected boolean mParseName = true;
    
    /**
     * Created once per field and filled by parse(); getEvents() hands out this same list.
     */
    private final ArrayList<Event> mEvents = new ArrayList<Event>();
    
    private String mCustomAttr;
    
    /**
     * Constructor
     * 
     * @param pType
     */
    FormField(String pType)
    {
        super();
        
        // pType must not be null, since every flag below calls equalsIgnoreCase on it.
        mType = pType;
        
        // Each flag is computed once and ignores case, so "TextArea" sets mIsTextArea just as
        // "textArea" does. choiceSlider, numericSlider, optionButton and horizontalLine have no
        // flag of their own.
        mIsAddress             = mType.equalsIgnoreCase(FormField.TYPE_ADDRESS);
        mIsAttachment          = mType.equalsIgnoreCase(FormField.TYPE_ATTACHMENT);
        // A checkbox is the only type reported as boolean.
        mIsBoolean             = mType.equalsIgnoreCase(FormField.TYPE_CHECKBOX);
        mIsCalculated          = mType.equalsIgnoreCase(FormField.TYPE_CALCULATED);
        mIsCurrency            = mType.equalsIgnoreCase(FormField.TYPE_CURRENCY);
        mIsDataGrid            = mType.equalsIgnoreCase(FormField.TYPE_DATA_GRID);
        mIsDate                = mType.equalsIgnoreCase(FormField.TYPE_DATE);
        mIsDropdown            = mType.equalsIgnoreCase(FormField.TYPE_DROPDOWN);
        mIsEmailAddress        = mType.equalsIgnoreCase(FormField.TYPE_EMAIL_ADDRESS);
        mIsHtmlArea            = mType.equalsIgnoreCase(FormField.TYPE_HTML_AREA);
        mIsImage               = mType.equalsIgnoreCase(FormField.TYPE_IMAGE);
        mIsMedia               = mType.equalsIgnoreCase(FormField.TYPE_MEDIA);
        mIsNumber              = mType.equalsIgnoreCase(FormField.TYPE_NUMBER);
        mIsPageNavigator       = mType.equalsIgnoreCase(FormField.TYPE_PAGE_NAVIGATOR);
        mIsPassword            = mType.equalsIgnoreCase(FormField.TYPE_PASSWORD);
        mProcessingInstruction = mType.equalsIgnoreCase(FormField.TYPE_PROCESSING_INSTRUCTION);
        mIsSection             = mType.equalsIgnoreCase(FormField.TYPE_SECTION);
        mIsSelectMany          = mType.equalsIgnoreCase(FormField.TYPE_SELECT_MANY);
        mIsSelectOne           = mType.equalsIgnoreCase(FormField.TYPE_SELECT_ONE);
        mIsSurvey              = mType.equalsIgnoreCase(FormField.TYPE_SURVEY);
        mIsSurveyQuestion      = mType.equalsIgnoreCase(FormField.TYPE_SURVEY_QUESTION);
        mIsTabFolder           = mType.equalsIgnoreCase(FormField.TYPE_TAB_FOLDER); 
        mIsTable               = mType.equalsIgnoreCase(FormField.TYPE_TABLE);
        mIsTextArea            = mType.equalsIgnoreCase(FormField.TYPE_TEXTAREA);
        mIsTextField           = mType.equalsIgnoreCase(FormField.TYPE_TEXTFIELD);
        mIsTime                = mType.equalsIgnoreCase(FormField.TYPE_TIME);
        mIsWebLink             = mType.equalsIgnoreCase(FormField.TYPE_WEBLINK);
        mIsStaticWebLink       = mType.equalsIgnoreCase(FormField.TYPE_STATIC_WEB_LINK);
        mIsTimestamp           = mType.equalsIgnoreCase(FormField.TYPE_TIMESTAMP);
        mIsButton              = mType.equalsIgnoreCase(FormField.TYPE_BUTTON);
        
        // Every field starts unseen in the overview.
        mSeenInOverview        = false;
        
        // Built from the flags above, so it must stay after them. Only textArea, webLink,
        // selectMany and attachment count as CLOB; richTextArea does not.
        mIsCLOB                = mIsTextArea || mIsWebLink || mIsSelectMany || mIsAttachment;
        
        mIsGeneric             = mType.equalsIgnoreCase(FormField.TYPE_GENERIC);
        
        mIsNamePicker          = mType.equalsIgnoreCase(FormField.TYPE_NAME_PICKER);
        
        mIsRichTextArea        = mType.equalsIgnoreCase(FormField.TYPE_RICHTEXTAREA);
        
        mIsCustom              = mType.equalsIgnoreCase(FormField.TYPE_CUSTOM);
    }
    
    /*
     * Methods to support derived classes
     */

    /**
     * Parse the elements that are peculiar to this sub-class of FormField
     * 
     * @param pXpath
     * @param pFieldNode
     * @param pFieldNameMap
     * @param pFieldUidMap
     * @param pFileName
     * @throws XPathExpressionException
     */
    protected abstract boolean finishParse(XPath pXpath,
                                           Node pFieldNode,
                                           HashMap<String, FormField> pFieldNameMap,
                                           HashMap<String, FormField> pFieldUidMap,
                                           String pFileName)
                               throws XPathExpressionException;
    
    /**
     * Generate string output for this sub-class of the FormField
     * 
     * @param pBuf
     * @param pPadding
     */
    protected abstract void finishToString(StringBuffer pBuf, StringBuffer pPadding);

    /*
     * External access methods
     */

    /**
     * Return the field's bound type
     * 
     * @return TypeField
     */
    public TypeField getBoundType()
    {
        // Null until setBoundType is called; parse() never sets it.
        return mTypeField;
    }

    /**
     * Return events query result
     * 
     * @return ArrayList<Event> the events in this container if they exist 
     */
    public ArrayList<Event> getEvents()
    {
        // Returns the live list, so changes made by the caller change this field's events.
        return mEvents;
    }

    /**
     * Return the field's name
     * 
     * @return String the name
     */
    public String getName()
    {
        return mName;
    }
    
    /**
     * Return the field's type
     * 
     * @return String the type
     */
    public String getType()
    {
        return mType;
    }
    
    /**
     * Return the field's UID
     * 
     * @return String the UID
     */
    public String getUid()
    {
        return mUid;
    }
    
    /**
     * Return the custom attr
     * 
     * @return String the custom attr
     */
    public String getCustomAttr()
    {
        return mCustomAttr;
    }
    
    /**
     * Returns if the field is a address field
     * 
     * @return the address boolean
     */
    public boolean isAddress()
    {
        return mIsAddress;
    }
    
    /**
     * Returns if the field is a attachment field
     * 
     * @return the attachment boolean
     */
    public boolean isAttachment()
    {
        return mIsAttachment;
    }
    
    /**
     * Returns if the field is a boolean field
     * 
     * @return the boolean boolean
     */
    public boolean isBoolean()
    {
        return mIsBoolean;
    }
    
    /**
     * Returns if the field is a calculated field
     * @return the calculated boolean
     */
    public boolean isCalculated()
    {
        return mIsCalculated;
    }
    
    /**
     * Returns if the field is a currency field
     * @return the currency boolean
     */
    public boolean isCurrency()
    {
        return mIsCurrency;
    }
    
    /**
     * Returns if the field is a data grid field
     * @return the dataGrid boolean
     */
    public boolean isDataGrid()
    {
        return mIsDataGrid;
    }
    
    /**
     * Returns if the field is a date field
     * 
     * @return the date boolean
     */
    public boolean isDate()
    {
        return mIsDate;
    }
    
    /**
     * Returns if the field is a dropdown field
     * 
     * @return the dropdown boolean
     */
    public boolean isDropdown()
    {
        return mIsDropdown;
    }
    
    /**
     * Returns if the field is a emailAddress field
     * 
     * @return the emailAddress boolean
     */
    public boolean isEmailAddress()
    {
        return mIsEmailAddress;
    }
    
    /**
     * Returns if the field is a htmlArea field
     * 
     * @return the htmlArea boolean
     */
    public boolean isHtmlArea()
    {
        return mIsHtmlArea;
    }
    
    /**
     * Returns if the field is a image field
     * 
     * @return the image boolean
     */
    public boolean isImage()
    {
        return mIsImage;
    }

    /**
     * Returns if the field is a media field
     * 
     * @return the media boolean
     */
    public boolean isMedia()
    {
        return mIsMedia;
    }
    
    /**
     * Returns if the field is a number field
     * 
     * @return true/false
     */
    public boolean isNumber()
    {
        return mIsNumber;
    }
    
    /**
     * Returns if the field is a navigator field
     * 
     * @return the navigator boolean
     */
    public boolean isPageNavigator()
    {
        return mIsPageNavigator;
    }

    /**
     * Returns if the field is a password field
     * 
     * @return the password boolean
     */
    public boolean isPassword()
    {
        return mIsPassword;
    }
    
    /**
     * Returns if the field is a processingInstruction field
     * 
     * @return the processingInstruction boolean
     */
    public boolean isProcessingInstruction()
    {
        return mProcessingInstruction;
    }
    
    /**
     * Returns if the field is a richTextArea field
     * 
     * @return the richTextArea boolean
     */
    public boolean isRichTextArea()
    {
        return mIsRichTextArea;
    }
    
    /**
     * Returns if the field is a section field
     * 
     * @return the section boolean
     */
    public boolean isSection()
    {
        return mIsSection;
    }
    
    /**
     * Return if the field has been seen in the overview box for this form
     * 
     * @return true or false
     */
    public boolean isSeenInOverview()
    {
        return mSeenInOverview;
    }

    /**
     * Returns if the field is a selectMany field
     * 
     * @return the selectMany boolean
     */
    public boolean isSelectMany()
    {
        return mIsSelectMany;
    }
    
    /**
     * Returns if the field is a selectOne field
     * 
     * @return the selectOne boolean
     */
    public boolean isSelectOne()
    {
        return mIsSelectOne;
    }
    
    /**
     * Returns if the field is a StaticWebLink field
     * 
     * @return the StaticWebLink boolean
     */
    public boolean isStaticWebLink()
    {
        return mIsStaticWebLink;
    }
    
    /**
     * Returns if the field is a survey field
     * 
     * @return the survey boolean
     */
    public boolean isSurvey()
    {
        return mIsSurvey;
    }
    
    /**
     * Returns if the field is a survey question field
     * 
     * @return the surveyQuestion boolean
     */
    public boolean isSurveyQuestion()
    {
        return mIsSurveyQuestion;
    }
    
    /**
     * Returns if the field is a tabFolder field
     * 
     * @return the tabFolder boolean
     */
    public boolean isTabFolder()
    {
        return mIsTabFolder;
    }
    
    /**
     * Returns if the field is a aggregation table field
     * 
     * @return the table boolean
     */
    public boolean isAggregationTable()
    {
        return mIsTable;
    }
    
    /**
     * Returns if the field is a textArea field
     * 
     * @return the textArea boolean
     */
    public boolean isTextArea()
    {
        return mIsTextArea;
    }
    
    /**
     * Returns if the field is a textField field
     * 
     * @return the textField boolean
     */
    public boolean isTextField()
    {
        return mIsTextField;
    }

    /**
     * Returns if the field is a time field
     * 
     * @return the time boolean
     */
    public boolean isTime()
    {
        return mIsTime;
    }
    
    /**
     * Returns if the field is a timestamp field
     * 
     * @return the timestamp boolean
     */
    public boolean isTimestamp()
    {
        return mIsTimestamp;
    }
    
    /**
     * Returns if the field is a webLink field
     * 
     * @return the webLink boolean
     */
    public boolean isWebLink()
    {
        return mIsWebLink;
    }
    
    /**
     * Returns if the field is a button field
     * 
     * @return the button boolean
     */
    public boolean isButton()
    {
        return mIsButton;
    }
    
    /**
     * Returns if the field is a CLOB field
     * 
     * @return the CLOB boolean
     */
    public boolean isClob()
    {
        return mIsCLOB;
    }
    
    /**
     * Returns if the field is a generic field
     * 
     * @return the generic boolean
     */
    public boolean isGeneric()
    {
        return mIsGeneric;
    }
    
    /**
     * Returns if the field is a custom field
     * 
     * @return the custom boolean
     */
    public boolean isCustom()
    {
        return mIsCustom;
    }
    
    /**
     * Returns if the field is a name picker field
     * 
     * @return the isNamePicker boolean
     */
    public boolean isNamePicker()
    {
        return mIsNamePicker;
    }
    
    /**
     * Parse out the basic formField elements and then the derived element specifics.
     * 
     * @param pXpath
     * @param pFieldNode
     * @param pFieldNameMap
     * @param pFieldUidMap
     * @param pFileName
     */
    public boolean parse(XPath pXpath,
                         Node pFieldNode,
                         HashMap<String, FormField> pFieldNameMap,
                         HashMap<String, FormField> pFieldUidMap,
                         String pFileName)
           throws XPathExpressionException
    {
        boolean result = true;
        
        // The name is checked first. A bad name returns false at once, before uid, states, events
        // or the custom attribute are read, and without the general field error logged below.
        if (mParseName)
        {
            // For example, "1field" is rejected because its first character cannot start a Java
            // identifier. charAt(0) is evaluated only after validateID has accepted the name.
            mName = Utils.getAttributeValue("name", pFieldNode);
            
            // Name must be valid java identifier
            if (! Utils.validateID(mName) || ! Character.isJavaIdentifierStart(mName.charAt(0)))
            {
                if (sLog.isFatalEnabled())
                {
                    // The log parameters are built only when fatal logging is enabled.
                    String[] logParms = new String[] {pFileName,
                                                      mName,
                                                      Messages.Application_Parser_CLFNI0138I_FormField.toString()};
                    sLog.fatal(Messages.CLFNI0164E_ParseNameError, logParms);
                }
                
                return false;
            }
        }

        // An empty uid fails the field without parsing states, subclass elements or events.
        // length() expects Utils to return a string, not null.
        mUid = Utils.getAttributeValue("uid", pFieldNode);
        
        if (0 != mUid.length())
        {        
            // The order is states, then subclass elements, then events. && stops at the first
            // false, so the later parts stay unparsed, and subclasses already see mStates filled.
            result = Utils.parseStates(mStates,
                                       pXpath,
                                       pFieldNode,
                                       pFileName)
                     && finishParse(pXpath,
                                    pFieldNode,
                                    pFieldNameMap,
                                    pFieldUidMap,
                                    pFileName)
                     && Utils.parseEvents(mEvents,
                                          pXpath,
                                          pFieldNode,
                                          pFileName);
        }
        else // missing uid
            result = false;
        
        // Remember the custom attribute if there is one
        mCustomAttr = Utils.getAttributeValue("customAttribute", pFieldNode);
        
        // Logged for any failure after the name check, including a missing uid. The third
        // parameter is left empty.
        if (!result && sLog.isFatalEnabled())
        {
            String[] logParms = new String[] {pFileName,
                                              Messages.CLFNI0136I_Form.toString(),
                                              ""};
            sLog.fatal(Messages.CLFNI0161E_ParseFieldElemError, logParms);
        }
            
        return result;
    }
    
    /**
     * Set the bound type on the field
     * @param pTypeField -- type for the field
     */
    public void setBoundType(TypeField pTypeField)
    {
        // Replaces any earlier binding.
        mTypeField = pTypeField;
    }
    
    /**
     * Accept an inherited state and add to this fields list of states, replacing any state with the same UID
     * 
     * @param pState
     */
    @Override
    public void setInheritedState(FormFieldState pState)
    {
        // Only the first state with the same UID is replaced, in place, so its position is kept;
        // with no match the state is appended. pState.getUID() must not be null.
        for (int i = 0; i < mStates.size(); i++)
        {
            FormFieldState state = mStates.get(i);
            if (pState.getUID().equals(state.getUID()))
            {
                mStates.set(i, pState);
                return;
            }
        }
        
        mStates.add(pState);
    }
    
    /**
     * Set whether or not to parse the field name -- some derivations don't have names
     * for their definition
     * 
     * @param pParseName
     */
    protected void setParseName(boolean pParseName)
    {
        // Takes effect only if called before parse().
        mParseName = pParseName;
    }
    
    /**
     * Readable String representation of the field. - Not guaranteed to be stable and should not
     * be relied upon for anything but debug
     */
    @Override
    public String toString()
    {
        // Starts with no indentation.
        return toString(0);
    }
    
    /**
     * Readable String representation of the field. - Not guaranteed to be stable and should not
     * be relied upon for anything but debug
     */
    public String toString(int pPadding)
    {
        // 500 is only the starting capacity; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(500);
        // The int sets capacity, not content, so the loop below adds the spaces. A negative
        // pPadding throws NegativeArraySizeException here.
        StringBuffer padding = new StringBuffer(pPadding);
        
        for (int i = 0; i < pPadding; i++)
            padding.append(' ');
        
        // For example, toString(4) puts the type and braces at 4 spaces, name and uid at 8, and
        // passes 12 to each state.
        buf.append(padding).append(mType).append("\n");
        buf.append(padding).append("{\n");
        
        buf.append(padding).append("    name=\"").append(mName).append("\"\n");
        buf.append(padding).append("    uid=\"").append(mUid).append("\"\n");
        
        // Subclass lines go between uid and the states block, at the same indentation as name.
        finishToString(buf, padding);
        
        // The states block is left out entirely when there are no states.
        if (0 != mStates.size())
        {
            buf.append(padding).append("    states\n");
            buf.append(padding).append("    {\n");
            
            // pPadding + 8 places each state inside the states braces, which sit at pPadding + 4.
            for (int i = 0; i < mStates.size(); i++)
                buf.append(mStates.get(i).toString(pPadding + 8));
            
            buf.append(padding).append("    }\n");
        }
        
        buf.append(padding).append("}\n");
        
        return buf.toString();
    }
}
