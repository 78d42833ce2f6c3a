/*
 * Media form field that keeps, from child elements of its node, a media file with its file type
 * and options, a labelledBy reference and integer width and height. finishParse copies the text
 * values unchanged. It parses the two dimensions with a fallback of 0. It always returns true
 * without calling the parent's finishParse. finishToString appends the values as padded lines to
 * the caller's buffer.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormMedia extends FormField
{
    private String mMediaFile;
    private int mWidth;
    private int mHeight;
    /**
     * Options and file type are kept as raw text; nothing here splits or checks them.
     */
    private String mMediaOptions;
    private String mMediaFileType;
    private String mLabelledBy;

    public FormMedia()
    {
        super("media");
    }

    public String getMediaFile()
    {
        return mMediaFile;
    }

    public String getMediaFileType()
    {
        return mMediaFileType;
    }

    public String getMediaOptions()
    {
        return mMediaOptions;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public String getLabelledBy()
    {
        return mLabelledBy;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        mMediaFile = Utils.getFirstChildTextValue("mediaFile", pFieldNode);
        mMediaFileType = Utils.getFirstChildTextValue("mediaFileType", pFieldNode);
        mMediaOptions = Utils.getFirstChildTextValue("mediaOptions", pFieldNode);
        mLabelledBy = Utils.getFirstChildTextValue("labelledBy", pFieldNode);
        
        // Same rule as the image field: null, empty or non-integer text such as "640px" gives 0,
        // while "640" gives 640.
        String value = Utils.getFirstChildTextValue("width", pFieldNode);

        try
        {
            mWidth = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            mWidth = 0;
        }

        // Height is parsed on its own, so a bad height does not affect an already parsed width,
        // e.g. width "320" and height "auto" give 320 and 0.
        value = Utils.getFirstChildTextValue("height", pFieldNode);

        try
        {
            mHeight = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            mHeight = 0;
        }

        // Success is reported unconditionally; callers cannot tell a missing media file from a
        // present one by this result.
        return true;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Lines are written in a fixed order, with width and height after the text values and the
        // caller's padding plus four spaces before each.
        pBuf.append(pPadding).append("    mediaFile=\"").append(mMediaFile).append("\"\n");
        pBuf.append(pPadding).append("    mediaFileType=\"").append(mMediaFileType).append("\"\n");
        pBuf.append(pPadding).append("    mediaOptions=\"").append(mMediaOptions).append("\"\n");
        pBuf.append(pPadding).append("    width=\"").append(mWidth).append("\"\n");
        pBuf.append(pPadding).append("    height=\"").append(mHeight).append("\"\n");
        pBuf.append(pPadding).append("    labelledBy=\"").append(mLabelledBy).append("\"\n");
    }
}
