/*
 * Holds a button field's settings read from its XML node: a caption, a service flag and id, four
 * image file names, and an image width and height. finishParse first lets ExtendedFormField read
 * the label, description, hint and labelledBy children. It then reads the button's attributes and
 * child text into this object's fields. finishToString writes the same values after the parent's
 * lines, so debug output follows the parse order.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class representing a Form Button Field
 */
public class FormButton extends ExtendedFormField
{
    /**
     * The string fields start empty, and the flag and sizes start false and 0, until finishParse
     * assigns them.
     */
    private String mCaption = "";
    private boolean mUseService = false;
    private String mServiceId = "";

    private String mImageFile = "";
    private String mClickImageFile = "";
    private String mMouseOverImageFile = "";
    private String mDisabledImageFile = "";

    /**
     * Image width and height come from the "width" and "height" child elements. They stay 0 when
     * an element does not parse as an int.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Constructor
     */
    public FormButton()
    {
        super(FormField.TYPE_BUTTON);
    }

    /**
     * Return true if the useService attribute is set to "true".
     */
    public boolean isUseService()
    {
        return mUseService;
    }

    /**
     * Return value of caption.
     */
    public String getCaption()
    {
        return mCaption;
    }

    /**
     * Return value of serviceId.
     */
    public String getServiceId()
    {
        return mServiceId;
    }

    /**
     * Return the imageFile value.
     */
    public String getImageFile()
    {
        return mImageFile;
    }

    /**
     * Return the clickImageFile value.
     */
    public String getClickImageFile()
    {
        return mClickImageFile;
    }

    /**
     * Return the mouseOverImageFile value.
     */
    public String getMouseOverImageFile()
    {
        return mMouseOverImageFile;
    }

    /**
     * Return the disabledImageFile value.
     */
    public String getDisabledImageFile()
    {
        return mDisabledImageFile;
    }

    /**
     * Return the specified width of the image
     */
    public int getWidth()
    {
        return mWidth;
    }

    /**
     * Return the specified height of the image
     */
    public int getHeight()
    {
        return mHeight;
    }
    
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
    @Override
    protected boolean finishParse(XPath pXpath,
                                  Node pFieldNode,
                                  HashMap<String, FormField> pFieldNameMap,
                                  HashMap<String, FormField> pFieldUidMap,
                                  String pFileName)
                      throws XPathExpressionException
    {
        // The parent's result is returned unchanged at the end. The button's own values are read
        // whether that result is true or false.
        boolean result = super.finishParse(pXpath,
                                           pFieldNode,
                                           pFieldNameMap,
                                           pFieldUidMap,
                                           pFileName);

        mCaption = Utils.getAttributeValue("caption", pFieldNode);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes", "1" or a
        // null value all give false.
        mUseService = Boolean.parseBoolean(Utils.getAttributeValue("useService", pFieldNode));
        mServiceId = Utils.getAttributeValue("serviceId", pFieldNode);
        
        mImageFile = Utils.getFirstChildTextValue("imageFile", pFieldNode);
        mClickImageFile = Utils.getFirstChildTextValue("clickImageFile", pFieldNode);
        mMouseOverImageFile = Utils.getFirstChildTextValue("mouseOverImageFile", pFieldNode);
        mDisabledImageFile = Utils.getFirstChildTextValue("disabledImageFile", pFieldNode);

        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, which
        // the catch turns into 0. For example, "120" gives 120, while "120px" or "" gives 0.
        // Values outside the int range also fall to 0.
        String value = Utils.getFirstChildTextValue("width", pFieldNode);
        try
        {
            mWidth = Integer.parseInt(value);
        }
        catch(NumberFormatException nfe)
        {
            mWidth = 0;
        }

        // The same value variable is reused for height, with the same fallback to 0.
        value = Utils.getFirstChildTextValue("height", pFieldNode);
        try
        {
            mHeight = Integer.parseInt(value);
        }
        catch(NumberFormatException nfe)
        {
            mHeight = 0;
        }

        return result;
    }
    
    /**
     * Generate string output for this sub-class of the FormField
     * 
     * @param pBuf
     * @param pPadding
     */
    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // The parent's description, hint, label and labelledBy lines come first. The button's keys
        // are written in lower case, such as useservice, which differs from the attribute names
        // read in finishParse.
        super.finishToString(pBuf, pPadding);
        
        pBuf.append(pPadding).append("    caption=\"").append(mCaption).append("\"\n");
        pBuf.append(pPadding).append("    useservice=\"").append(mUseService).append("\"\n");
        pBuf.append(pPadding).append("    serviceid=\"").append(mServiceId).append("\"\n");
        
        pBuf.append(pPadding).append("    imagefile=\"").append(mImageFile).append("\"\n");
        pBuf.append(pPadding).append("    clickimagefile=\"").append(mClickImageFile).append("\"\n");
        pBuf.append(pPadding).append("    mouseoverimagefile=\"").append(mMouseOverImageFile).append("\"\n");
        pBuf.append(pPadding).append("    disabledimagefile=\"").append(mDisabledImageFile).append("\"\n");
        
        // The sizes print as the parsed ints, so a missing or bad size shows as "0" rather than
        // the text from the XML.
        pBuf.append(pPadding).append("    width=\"").append(mWidth).append("\"\n");
        pBuf.append(pPadding).append("    height=\"").append(mHeight).append("\"\n");
    }
    
}
