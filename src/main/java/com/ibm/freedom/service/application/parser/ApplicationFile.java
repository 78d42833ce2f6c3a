/*
 * Holds the description of one file attached to an application; parse fills it from a DOM node and
 * the getters read it afterwards. parse reads the name, uid, description, url and dates from
 * attributes and child elements, and derives the MIME type from the lower-cased name. For files
 * with a uid it checks the extension against the configured file-lookup handler, so setNitroConfig
 * must be called before parsing such a file. The is* methods classify the file by MIME type or
 * name, and toString renders an indented text block.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ApplicationFile
{
    private static Log               sLog  = LogFactory.getLog(ApplicationFile.class);

    private static String            STYLE_FILE_SUFFIX  = "css";
    private static String            IMAGE_FILE_PREFIX  = "image";
    private static String            JAVASCRIPT_FILE_SUFFIX = "javascript";
    private static String            JAVASCRIPT_FILE_EXTENSION = ".js";

    private String                   mName;
    private String                   mDescription;
    private String                   mURL;
    private String                   mType;
    private long                     mLength;
    private String                   mUpdated;
    private String                   mCreated;
    private String                   mUid;
    
    private NitroConfig mNitroConfig;

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }
    
    public String getType()
    {
    	return mType;
    }

    public boolean isImage()
    {
    	// Case-insensitive prefix test, so type "image/png" counts as an image.
    	return mType.toLowerCase().startsWith(IMAGE_FILE_PREFIX);
    }

    public boolean isStyle()
    {
    	// Suffix test on the type, so "text/css" counts as a style.
    	return mType.toLowerCase().endsWith(STYLE_FILE_SUFFIX);
    }

    public boolean isJavascript()
    {
    	// Either test is enough: the MIME type ends with "javascript", or the name ends with ".js"
    	// in any case, such as "lib.JS".
    	return mType.toLowerCase().endsWith(JAVASCRIPT_FILE_SUFFIX) || mName.toLowerCase().endsWith(JAVASCRIPT_FILE_EXTENSION);
    }

    public boolean isLocal()
    {
    	// A file counts as local only when it has a nonempty uid; a file known only by url is not
    	// local.
    	return mUid != null && mUid.length() > 0;
    }

    public long getLength()
    {
        return mLength;
    }

    public String getUpdated()
    {
        return mUpdated;
    }

    public String getCreated()
    {
        return mCreated;
    }

    public String getUid()
    {
        return mUid;
    }

    public String getUrl()
    {
        return mURL;
    }

    /**
     * Returns true when the node parsed, false when the name or type is missing, and throws
     * EditUserException when a local file has an extension that is not allowed.
     */
    public boolean parse(XPath pXpath, Node pFileNode, String pFileName, int pMode) throws XPathExpressionException
    {
        boolean result = true;

        mName = Utils.getAttributeValue("name", pFileNode);
        mType = RootModelImpl.sMimeTypeRegistry.lookupMimeType(mName != null ? mName.toLowerCase() : null);
        // The extension is the text after the last dot, so "a.b.js" gives "js"; a name without a
        // dot gives null.
        String extension = mName.indexOf('.') == -1 ? null : mName.substring(mName.lastIndexOf('.') + 1);
        mUid = Utils.getFirstChildTextValue("uid", pFileNode);
        mDescription = Utils.getFirstChildTextValue("description", pFileNode);
        mURL = Utils.getFirstChildTextValue("url", pFileNode);
        mCreated = Utils.getAttributeValue("created", pFileNode);
        mUpdated = Utils.getAttributeValue("updated", pFileNode);
        
		// Only local files are checked against the allowed application file types; other files
		// always pass.
		boolean isFileNameValid = 
			isLocal() ? 
				this.mNitroConfig.getFileLookupHandler().isValidAppFileType(extension) :
				true;
		
        // Nothing more to parse when neither a uid nor a type is known.
        if (0 == mUid.length() && 0 == mType.length())
            return result;

        // The length is read only when the file passed the type check and both name and type are
        // nonempty.
        if (isFileNameValid && 0 != mName.length() && 0 != mType.length())
        {
            String lengthValue = Utils.getAttributeValue("length", pFileNode);

            try
            {
                mLength = Long.parseLong(lengthValue);
            }
            catch (NumberFormatException e)
            {
                // A missing or non-numeric length attribute is stored as -1 instead of failing the
                // parse.
                mLength = -1;
            }
        }
        else
        {
			// A disallowed type is logged at fatal level and thrown, which stops the parse. A
			// missing name or type is only logged, and parse returns false.
			if (!isFileNameValid)
			{
				if (sLog.isFatalEnabled())
				{
					String[] logParms = { mName, extension };
					sLog.fatal(Messages.File_NON_CLF_FileAppTypeNotAllowed, logParms);
				}
	
				throw new EditUserException(Messages.File_NON_CLF_FileAppTypeNotAllowed, new Object[] { mName, extension });
			}
			else
			{
				if (sLog.isFatalEnabled())
				{
					String[] logParms = { pFileName, "file" };
					sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
				}

				result = false;
			}
        }

        return result;
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    public String toString(int pPadding)
    {
        // pPadding spaces start every line, so toString(4) indents the braces by 4 and the fields
        // by 8.
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);

        for (int i = 0; i < pPadding; i++)
            padding.append(' ');

        buf.append(padding).append(mName).append("\n"); //$NON-NLS-1$
        buf.append(padding).append("{\n"); //$NON-NLS-1$
        buf.append(padding).append("    updated=\"").append(mUpdated).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    created=\"").append(mCreated).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    description=\"").append(mDescription).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    url=\"").append(mURL).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    length=\"").append(mLength).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    type=\"").append(mType).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("    uid=\"").append(mUid).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(padding).append("}\n"); //$NON-NLS-1$

        return buf.toString();
    }

	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		this.mNitroConfig = pNitroConfig;
	}
}
