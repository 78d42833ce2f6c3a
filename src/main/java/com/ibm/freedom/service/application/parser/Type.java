/*
 * Holds one data type definition read from an XML node: its scalar attributes plus an ordered list
 * of typed fields. A static table maps each field element name, such as date or string, to a
 * TypeField subclass. parse creates that subclass by reflection and then lets it parse its own
 * node with the same mode. Parsed fields go into both a list, which keeps document order, and a
 * map keyed by field name. toString prints the type and delegates each field's text to the field
 * itself.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.type.TypeAggregation;
import com.ibm.freedom.service.application.parser.type.TypeAttachment;
import com.ibm.freedom.service.application.parser.type.TypeBoolean;
import com.ibm.freedom.service.application.parser.type.TypeCurrency;
import com.ibm.freedom.service.application.parser.type.TypeDate;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeName;
import com.ibm.freedom.service.application.parser.type.TypeNumber;
import com.ibm.freedom.service.application.parser.type.TypeString;
import com.ibm.freedom.service.application.parser.type.TypeTime;
import com.ibm.freedom.service.application.parser.type.TypeTimestamp;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents type object
 */
public class Type 
{
	private static Log sLog = LogFactory.getLog( Type.class );
	@SuppressWarnings("rawtypes")
	private static HashMap<String,Class> sFieldClasses;
	private final ArrayList<TypeField> mFields;
	/**
	 * Filled together with mFields; if two fields share a name, the map keeps the last one while
	 * the list keeps both.
	 */
	private final HashMap<String,TypeField> mFieldNameMap;
	private boolean mOneItemPerUser;
	private String mDescription;
	private String mLabel;
	private String mName;
	private String mUid;
	private String mKind;

	static
	{
		sFieldClasses = new HashMap<String,Class>();
		sFieldClasses.put( "aggregation", TypeAggregation.class );
		sFieldClasses.put( "attachment", TypeAttachment.class );
		sFieldClasses.put( "boolean", TypeBoolean.class );
		sFieldClasses.put( "currency", TypeCurrency.class );
		sFieldClasses.put( "date", TypeDate.class );
		sFieldClasses.put( "number", TypeNumber.class );
		sFieldClasses.put( "name", TypeName.class );
		sFieldClasses.put( "string", TypeString.class );
		sFieldClasses.put( "time", TypeTime.class );
		sFieldClasses.put( "timestamp", TypeTimestamp.class );
	}

	public Type()
	{
		mFields = new ArrayList<TypeField>();
		mFieldNameMap = new HashMap<String,TypeField>();
	}

	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Map lookup, so a duplicated name yields the last parsed field with that name; returns null
	 * for an unknown name.
	 */
	public TypeField getFieldByName( String pName )
	{
		return mFieldNameMap.get( pName );
	}

	public ArrayList<TypeField> getFields()
	{
		return mFields;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public String getName()
	{
		return mName;
	}

	public String getKind()
	{
		return mKind;
	}

	/**
	 * Linear scan in document order returning the first field whose uid equals pUid, or null.
	 * Unlike getFieldByName it does not use the map.
	 */
	public TypeField getFieldByUid( String pUid )
	{
		for ( TypeField f: mFields )
		{
			if ( f.getUid().equals( pUid ))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Creates a field object for the element name through its no-argument constructor.
	 * Instantiation errors are wrapped in the unchecked ServicesPlatformException and propagate
	 * out of parse. An unknown name is only logged and yields null, which the caller turns into a
	 * false result.
	 */
	@SuppressWarnings("nls")
	private TypeField getTypeField( Node pFieldNode, String pFileName )
	{
		@SuppressWarnings("rawtypes")
		Class fieldClass;
		TypeField field = null;
		String type;

		type = pFieldNode.getNodeName();
		fieldClass = sFieldClasses.get(type);
		if ( null != fieldClass )
		{
			try
			{
				field = (TypeField) fieldClass.newInstance();
			}
			catch ( Exception ex )
			{
				throw new ServicesPlatformException(
					Messages.CLFNI0160E_ParseFieldClassError,
					new String[] { "type", type, pFileName },
					ex );
			}
		}
		else
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { 
					pFileName,
					"type",
					type
				};
				sLog.fatal( Messages.CLFNI0162E_ParseFieldTypeUnknown, logParms );
			}
		}
		return field;
	}

	public String getUid()
	{
		return mUid;
	}

	public boolean isOneItemPerUser()
	{
		return mOneItemPerUser;
	}

	/**
	 * Name must pass Utils.validateID, and label and uid must be non-empty; otherwise a fatal
	 * message is logged and false is returned. Kind and description are optional.
	 */
	@SuppressWarnings("nls")
	boolean parse( XPath pXpath, Node pTypeNode, String pFileName, int pMode ) 
	throws XPathExpressionException
	{
		boolean result = true;
		TypeField field;
		String value;
		NodeList fieldNodes;

		mName = Utils.getAttributeValue("name", pTypeNode );
		if ( !Utils.validateID( mName ))
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { 
					pFileName,
					mName,
					Messages.ApplicationParser_NON_CLF_Type.toString()
				};
				sLog.fatal( Messages.CLFNI0164E_ParseNameError, logParms );
			}
			return false;
		}
		mLabel = Utils.getFirstChildTextValue( "label", pTypeNode );
		mUid = Utils.getAttributeValue("uid", pTypeNode );
		mKind = Utils.getAttributeValue("kind", pTypeNode );
		value = Utils.getAttributeValue("oneItemPerUser", pTypeNode );
		// mode bit 4 forces oneItemPerUser off
		if (( pMode & 4 ) == 4 ){
			value = "false";
		}
		// Only the exact text "true" enables the flag. An empty or any other value gives false, as
		// does any pMode with bit 4 set, for example 5.
		if ( 0 == value.length() )
		{
			mOneItemPerUser = false;
		}
		else
		{
			mOneItemPerUser = value.equals("true");
		}
		// Collects every element child of fields, whatever its name, before the label and uid
		// check, but these nodes are only used once that check passes.
		fieldNodes = Utils.getDescendentNodes( "fields/*", pTypeNode );
		if ( 0 == mLabel.length() || 0 == mUid.length() )
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { 
					pFileName,
					"type" //$NON-NLS-1$
				};
				sLog.fatal( Messages.CLFNI0158E_ParseElemError, logParms );
			}
			return false;
		}
		mDescription = Utils.getFirstChildTextValue( "description", pTypeNode );
		if ( null != fieldNodes && 0 != fieldNodes.getLength() )
		{
			// For a fields element holding date then string, this creates a TypeDate and then a
			// TypeString. The loop stops at the first unknown element or failing field parse,
			// keeping the fields already added and returning false.
			for ( int i=0; i<fieldNodes.getLength() && result; i++ )
			{
				field = getTypeField( fieldNodes.item(i), pFileName );
				if ( null != field )
				{
					result = field.parse(pXpath, fieldNodes.item(i), pFileName, pMode);
					if ( result )
					{
						mFields.add( field );
						mFieldNameMap.put( field.getName(), field );
					}
				}
				else
				{
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return toString( 0 );
	}

	@SuppressWarnings("nls")
	public String toString( int pPadding )
	{
		int i;
		StringBuffer buf = new StringBuffer( 500 );
		StringBuffer padding = new StringBuffer( pPadding );
		for ( i=0; i<pPadding; i++ )
		{
			padding.append(' ');
		}
		buf.append(padding).append(mName).append("\n");
		buf.append(padding).append("{\n");
		buf.append(padding).append("    description=\"").append(mDescription).append( "\"\n" );
		buf.append(padding).append("    oneItemPerUser=\"").append(mOneItemPerUser).append( "\"\n" );
		buf.append(padding).append("    label=\"").append(mLabel).append( "\"\n" );
		buf.append(padding).append("    uid=\"").append(mUid).append( "\"\n" );
		buf.append(padding).append("    fields\n"); 
		buf.append(padding).append("    {\n"); 
		for ( i=0; i<mFields.size(); i++ )
		{
			buf.append( mFields.get(i).toString(pPadding+8));
		}
		buf.append(padding).append("    }\n"); 
		buf.append(padding).append("}\n"); 

		return buf.toString();
	}
}
