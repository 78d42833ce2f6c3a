/*
 * Base of every type field parsed from a type definition. parse reads the common attributes and
 * checks the name and uid, then calls finishParse so that each subclass reads its own attributes
 * and may refuse the field. The type text passed by each subclass constructor drives the is-type
 * checks. Form fields bound to this field are collected in insertion order. toString(int) gives an
 * indented dump of the common attributes.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A field of a type. The element name of the field is its type, such as "string". Boolean
 * attributes are true only for the exact text "true".
 */
public abstract class TypeField
{
	private static Log sLog = LogFactory.getLog( TypeField.class );
	private final String mType;
	/**
	 * getBoundFormFields returns this list itself, so callers share it and can change it.
	 */
	private final ArrayList<FormField> mBoundFormFields = new ArrayList<FormField>();
	private String mName;
	private String mUid;
	private String mLabel;
	private String mDescription;
	private boolean mRequired;
	private boolean mUnique;

	protected TypeField( String pType )
	{
		mType = pType;
	}

	public String getType()
	{
		return mType;
	}

	public String getName()
	{
		return mName;
	}

	public String getUid()
	{
		return mUid;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public boolean isRequired()
	{
		return mRequired;
	}

	public boolean isUnique()
	{
		return mUnique;
	}

	public boolean isString()
	{
		return "string".equals( mType );
	}

	public boolean isNumber()
	{
		return "number".equals( mType );
	}

	public boolean isDate()
	{
		return "date".equals( mType );
	}

	public boolean isTime()
	{
		return "time".equals( mType );
	}

	public boolean isTimestamp()
	{
		return "timestamp".equals( mType );
	}

	public boolean isAttachment()
	{
		return "attachment".equals( mType );
	}

	public boolean isAggregation()
	{
		return "aggregation".equals( mType );
	}

	/**
	 * @return the form fields bound to this field, in binding order
	 */
	public ArrayList<FormField> getBoundFormFields()
	{
		return mBoundFormFields;
	}

	public void addBoundFormField( FormField pField )
	{
		mBoundFormFields.add( pField );
	}

	/**
	 * Reads the field. Returns false after a fatal log when the name is not a valid identifier or
	 * the uid is empty, or when the subclass rejects the field.
	 */
	@SuppressWarnings("nls")
	public boolean parse( XPath pXpath, Node pFieldNode, String pFileName, int pMode )
	throws XPathExpressionException
	{
		mName = Utils.getAttributeValue( "name", pFieldNode );
		mUid = Utils.getAttributeValue( "uid", pFieldNode );
		// A name must pass the shared ID check and must also begin with a character that can start
		// a Java identifier, so a name such as '1abc' is refused by the second test even if the ID
		// check lets it through.
		if ( !Utils.validateID( mName ) || !Character.isJavaIdentifierStart( mName.charAt( 0 )))
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { pFileName, mName, Messages.ApplicationParser_NON_CLF_TypeField.toString() };
				sLog.fatal( Messages.CLFNI0164E_ParseNameError, logParms );
			}
			return false;
		}
		// The uid is checked after the name, so a field with both faults reports only the name
		// error.
		if ( 0 == mUid.length() )
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { pFileName, mType };
				sLog.fatal( Messages.CLFNI0158E_ParseElemError, logParms );
			}
			return false;
		}
		// Label, description and the two flags are read only once both checks pass; a refused
		// field keeps the defaults of null and false.
		mLabel = Utils.getFirstChildTextValue( "label", pFieldNode );
		mDescription = Utils.getFirstChildTextValue( "description", pFieldNode );
		// Only the exact text 'true' sets the flag; 'TRUE', 'yes' or a missing attribute leave it
		// false.
		mRequired = "true".equals( Utils.getAttributeValue( "required", pFieldNode ));
		mUnique = "true".equals( Utils.getAttributeValue( "unique", pFieldNode ));
		// The subclass result becomes the result of parse; logging for a refusal made there is up
		// to the subclass.
		return finishParse( pFieldNode, pFileName );
	}

	/**
	 * Reads what the subclass adds; the default adds nothing.
	 */
	protected boolean finishParse( Node pFieldNode, String pFileName )
	{
		return true;
	}

	@Override
	public String toString()
	{
		return toString( 0 );
	}

	@SuppressWarnings("nls")
	public String toString( int pPadding )
	{
		// Builds pPadding spaces; a value of zero gives no indent.
		StringBuffer padding = new StringBuffer( pPadding );
		for ( int i=0; i<pPadding; i++ )
		{
			padding.append(' ');
		}
		StringBuffer buf = new StringBuffer( 200 );
		// The description and the bound form fields are not part of the dump.
		buf.append(padding).append(mName).append(" (").append(mType).append(")\n");
		buf.append(padding).append("{\n");
		buf.append(padding).append("    uid=\"").append(mUid).append( "\"\n" );
		buf.append(padding).append("    label=\"").append(mLabel).append( "\"\n" );
		buf.append(padding).append("    required=\"").append(mRequired).append( "\"\n" );
		buf.append(padding).append("    unique=\"").append(mUnique).append( "\"\n" );
		buf.append(padding).append("}\n");
		return buf.toString();
	}
}
