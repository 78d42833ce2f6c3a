/*
 * Page navigator form field with back and next controls. finishParse reads the style attribute,
 * the two button labels and eight image files (plain, disabled, click and mouse-over for each
 * button). It also reads integer width and height from child elements. Style defaults to
 * "in-place" and the labels default to "". The image files have no default after parsing.
 * isOutOfLayout compares the parsed style against "in-place", so finishParse must run before it.
 * finishToString adds the image files and dimensions to the caller's dump.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormPageNavigator extends FormField
{
    /**
     * Default style and the single value that isOutOfLayout treats as laid out in place.
     */
    private static final String sIN_PLACE = "in-place";

    private String mStyle;

    private String mBackLabel;
    private String mNextLabel;
    /**
     * These "" initial values last only until finishParse, which replaces each with the lookup
     * result without any null check.
     */
    private String mBackImageFile = "";
    private String mNextImageFile = "";
    private String mBackDisabledImageFile = "";
    private String mBackClickImageFile = "";
    private String mBackMouseOverImageFile = "";
    private String mNextDisabledImageFile = "";
    private String mNextClickImageFile = "";
    private String mNextMouseOverImageFile = "";
    /**
     * Width and height default to 0 when their child text is missing or not an integer.
     */
    private int mWidth;
    private int mHeight;

    public FormPageNavigator()
    {
        super("navigator");
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        mStyle = Utils.getAttributeValue("style", pFieldNode);

        // A missing or empty style both become "in-place", so after parsing mStyle is never null
        // and isOutOfLayout cannot fail on it.
        if (null == mStyle || 0 == mStyle.length())
        {
            mStyle = sIN_PLACE;
        }

        mBackLabel = Utils.getFirstChildTextValue("backLabel", pFieldNode);
        
        // Labels, unlike image files, are normalised from null to "", so getBackLabel and
        // getNextLabel never return null after parsing.
        if (null == mBackLabel)
        {
            mBackLabel = "";
        }
        
        mNextLabel = Utils.getFirstChildTextValue("nextLabel", pFieldNode);
        
        if (null == mNextLabel)
        {
            mNextLabel = "";
        }

        // Image file values are copied as returned, so a missing element can leave these at null
        // rather than the "" they started with.
        mBackImageFile = Utils.getFirstChildTextValue("backImageFile", pFieldNode);
        mNextImageFile = Utils.getFirstChildTextValue("nextImageFile", pFieldNode);
        mBackDisabledImageFile = Utils.getFirstChildTextValue("backDisabledImageFile", pFieldNode);
        mBackClickImageFile = Utils.getFirstChildTextValue("backClickImageFile", pFieldNode);
        mBackMouseOverImageFile = Utils.getFirstChildTextValue("backMouseOverImageFile", pFieldNode);
        mNextDisabledImageFile = Utils.getFirstChildTextValue("nextDisabledImageFile", pFieldNode);
        mNextClickImageFile = Utils.getFirstChildTextValue("nextClickImageFile", pFieldNode);
        mNextMouseOverImageFile = Utils.getFirstChildTextValue("nextMouseOverImageFile", pFieldNode);

        // Parsed with Integer.parseInt: "80" gives 80, while null, "" or "80px" throw
        // NumberFormatException and give 0.
        String value = Utils.getFirstChildTextValue("width", pFieldNode);

        try
        {
            mWidth = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            mWidth = 0;
        }

        value = Utils.getFirstChildTextValue("height", pFieldNode);

        try
        {
            mHeight = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            mHeight = 0;
        }

        // Always succeeds and does not call super.finishParse.
        return true;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Only image files and dimensions are written here; style and the two labels do not appear
        // in the dump.
        pBuf.append(pPadding).append("    backimagefile=\"").append(mBackImageFile).append("\"\n");
        pBuf.append(pPadding).append("    nextimagefile=\"").append(mNextImageFile).append("\"\n");
        pBuf.append(pPadding).append("    backDisabledImagefile=\"").append(mBackDisabledImageFile).append("\"\n");
        pBuf.append(pPadding).append("    backClickImagefile=\"").append(mBackClickImageFile).append("\"\n");
        pBuf.append(pPadding).append("    backMouseOverImagefile=\"").append(mBackMouseOverImageFile).append("\"\n");
        pBuf.append(pPadding).append("    nextDisabledImagefile=\"").append(mNextDisabledImageFile).append("\"\n");
        pBuf.append(pPadding).append("    nextClickImagefile=\"").append(mNextClickImageFile).append("\"\n");
        pBuf.append(pPadding).append("    nextMouseOverImagefile=\"").append(mNextMouseOverImageFile).append("\"\n");
        pBuf.append(pPadding).append("    width=\"").append(mWidth).append("\"\n");
        pBuf.append(pPadding).append("    height=\"").append(mHeight).append("\"\n");
    }

    public int getWidth()
    {
        return mWidth;
    }
    
    public int getHeight()
    {
        return mHeight;
    }
    
    public String getBackLabel()
    {
        return mBackLabel;
    }
    
    public String getNextLabel()
    {
        return mNextLabel;
    }
    
    public String getStyle()
    {
        return mStyle;
    }
    
    public String getBackImageFile()
    {
        return mBackImageFile;
    }
    
    public String getNextImageFile()
    {
        return mNextImageFile;
    }
    
    public String getBackDisabledImageFile()
    {
        return mBackDisabledImageFile;
    }
    
    public String getBackClickImageFile()
    {
        return mBackClickImageFile;
    }
    
    public String getBackMouseOverImageFile()
    {
        return mBackMouseOverImageFile;
    }
    
    public String getNextDisabledImageFile()
    {
        return mNextDisabledImageFile;
    }
    
    public String getNextClickImageFile()
    {
        return mNextClickImageFile;
    }
    
    public String getNextMouseOverImageFile()
    {
        return mNextMouseOverImageFile;
    }

    /**
     * Case-sensitive: a style of "IN-PLACE" counts as out of layout. Before finishParse has run,
     * mStyle is null and this throws NullPointerException.
     */
    public boolean isOutOfLayout()
    {
        return (!mStyle.equals(sIN_PLACE));
    }
}
