/*
 * Image form field that keeps, from child elements of its node, an image file, a description, a
 * tabbable value, a labelledBy reference and integer width and height. finishParse copies the text
 * values as found. It turns width and height into ints, falling back to 0 on any value that does
 * not parse. It always reports success. finishToString adds these values as indented lines to a
 * dump begun by the caller.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormImage extends FormField
{
    private String mImageFile;
    /**
     * Width and height are 0 whenever their child text is missing or not a plain decimal integer.
     */
    private int mWidth;
    private int mHeight;
    private String mDescription;
    private String mTabbable;
    private String mLabelledBy;

    public FormImage()
    {
        super("image");
    }

    public String getImageFile()
    {
        return mImageFile;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getTabbable()
    {
        return mTabbable;
    }

    public String getLabelledBy()
    {
        return mLabelledBy;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        mImageFile = Utils.getFirstChildTextValue("imageFile", pFieldNode);
        mDescription = Utils.getFirstChildTextValue("description", pFieldNode);
        mTabbable = Utils.getFirstChildTextValue("tabbable", pFieldNode);
        mLabelledBy = Utils.getFirstChildTextValue("labelledBy", pFieldNode);

        // Integer.parseInt throws NumberFormatException for null, empty, "120px" or " 120" (no
        // trimming), so each of these yields 0; "120" gives 120 and "-5" gives -5 unchanged.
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

        // Never fails, even when both dimensions fell back to 0, and super.finishParse is not
        // called.
        return true;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Each line gets the caller's padding plus four spaces; the values are printed raw, with
        // null shown as "null".
        pBuf.append(pPadding).append("    imageFile=\"").append(mImageFile).append("\"\n");
        pBuf.append(pPadding).append("    width=\"").append(mWidth).append("\"\n");
        pBuf.append(pPadding).append("    height=\"").append(mHeight).append("\"\n");
        pBuf.append(pPadding).append("    description=\"").append(mDescription).append("\"\n");
        pBuf.append(pPadding).append("    tababble=\"").append(mTabbable).append("\"\n");
        pBuf.append(pPadding).append("    labelledBy=\"").append(mLabelledBy).append("\"\n");
    }
}
