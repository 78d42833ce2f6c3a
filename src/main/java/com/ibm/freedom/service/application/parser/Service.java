/*
 * Holds one service definition read from a service XML node and prints it back as indented text.
 * parse fills the scalar fields from attributes and child elements and, depending on the mode
 * bits, builds the events list, the actions and the States object. The States object is created up
 * front with a back-reference to this service. Form, Type and the bound-services map are set from
 * outside through package-private setters, and toString needs the type set first because it reads
 * its name. The getters return the live event and action lists, so callers share them.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.service.ServiceAction;
import com.ibm.freedom.service.application.parser.service.States;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents service object
 */

public class Service
{
	private static Log sLog = LogFactory.getLog( Service.class );
	private Application mApplication;
	private String mDescription;
	private Form mForm;
	private String mKey;
	private String mLabel;
	private String mName;
	private String mSchema;
	private String mTable;
	private Type mType;
	private String mUid;
	private final ArrayList<Event> mEvents;
	private final States mStates;
	private final List<ServiceAction> mActions;
	private HashMap<String,Object> mBoundServices;

	public Service( Application pApplication )
	{
		mApplication = pApplication;
		mEvents = new ArrayList<Event>();
		// States receives this service as its owner before anything is parsed, so getStates never
		// returns null, even when parse skips the states element.
		mStates = new States( this );
		mActions = new ArrayList<ServiceAction>();
		mBoundServices = new HashMap<String,Object>();
	}

	public Application getApplication()
	{
		return mApplication;
	}

	public List<ServiceAction> getActions() 
	{
		return this.mActions;
	}

	/**
	 * Linear scan returning the first action whose name equals pActionName, or null when none
	 * does; pActionName must not be null because equals is called on it.
	 */
	public ServiceAction getActionByName( String pActionName )
	{
		for ( ServiceAction action: mActions )
		{
			if ( pActionName.equals(action.getName() ))
			{
				return action;
			}
		}
		return null;
	}

	public HashMap<String,Object> getBoundServices()
	{
		return mBoundServices;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public ArrayList<Event> getEvents()
	{
		return mEvents;
	}

	public Form getForm()
	{
		return mForm;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public String getName()
	{
		return mName;
	}

	public String getSchema()
	{
		return mSchema;
	}

	public States getStates()
	{
		return mStates;
	}

	public String getTable()
	{
		return mTable;
	}

	public Type getType()
	{
		return mType;
	}

	public String getUid()
	{
		return mUid;
	}

	/**
	 * Returns false as soon as a required value is missing or invalid, logging a fatal message
	 * when that level is enabled. Name, label, schema, table and uid are required, key has a
	 * default and description is optional. pMode only decides whether events, actions and states
	 * are read.
	 */
	@SuppressWarnings("nls")
	boolean parse( XPath pXpath, Node pServiceNode, String pFileName, int pMode ) 
	throws XPathExpressionException
	{
		boolean		result = true;
		NodeList	actionNodes;
		Node		childNode;
		ServiceAction	action;

		mName = Utils.getAttributeValue("name", pServiceNode );
		if ( !Utils.validateID( mName ))
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { 
						pFileName,
						mName,
						Messages.NON_CLF_Service.toString()
				};
				sLog.fatal( Messages.CLFNI0164E_ParseNameError, logParms );
			}
			return false;
		}
		mKey = Utils.getAttributeValue("key", pServiceNode );
		// An empty key attribute falls back to "ID".
		if ( 0 == mKey.length() )
		{
			mKey = "ID";
		}
		mLabel = Utils.getFirstChildTextValue( "label", pServiceNode );
		mSchema = Utils.getAttributeValue("schema", pServiceNode );
		mTable = Utils.getAttributeValue("table", pServiceNode );
		mUid = Utils.getAttributeValue("uid", pServiceNode );
		// All four of label, schema, table and uid must be non-empty; one message covers any of
		// them and names only the service element.
		if ( 0 == mLabel.length() || 0 == mSchema.length() || 0 == mTable.length() || 0 == mUid.length() )
		{
			if ( sLog.isFatalEnabled() )
			{
				String[] logParms = new String[] { 
						pFileName,
						"service" //$NON-NLS-1$
				};
				sLog.fatal( Messages.CLFNI0158E_ParseElemError, logParms );
			}
			return false;
		}
		mDescription = Utils.getFirstChildTextValue( "description", pServiceNode );
		// events, actions and states are only parsed when the low two mode bits are exactly 01
		if ( result && (( pMode & 3 ) == 1 ))
		{	
			// Reached for pMode 5 (101 & 011 = 01) but not for 3 or 2. Events are parsed first,
			// and a failure there skips actions and states.
			result = Utils.parseEvents( mEvents, pXpath, pServiceNode, pFileName );
			if ( result )
			{
				childNode = Utils.getChildNode("states", pServiceNode);
				// Actions are only read when a states element exists; without one, mActions stays
				// empty and mStates is not parsed.
				if ( null != childNode )
				{
					actionNodes = Utils.getDescendentNodes("actions/action", pServiceNode );
					if ( null != actionNodes )
					{
						// Stops at the first action that fails to parse; that action is not added,
						// and the false result also skips the states parse.
						for ( int i=0; i<actionNodes.getLength() && result; i++ )
						{
							action = new ServiceAction( this );
							result = action.parse( pXpath, actionNodes.item(i), pFileName );
							if ( result  )
							{
								mActions.add( action );
							}
						}
					}
					if ( result )
					{
						result = mStates.parse( childNode, pFileName );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the map created in the constructor rather than copying into it, so the caller's map
	 * becomes the one getBoundServices returns.
	 */
	void setBoundServices( HashMap<String,Object> pBoundServices )
	{
		mBoundServices = pBoundServices;
	}

	void setForm( Form pForm )
	{
		mForm = pForm;
	}

	void setType( Type pType )
	{
		mType = pType;
	}

	@Override
	public String toString()
	{
		return toString( 0 );
	}

	/**
	 * Builds a block with the name line, then braces around the properties at pPadding+4 spaces
	 * and the nested events, states and actions, each printed by its own toString at pPadding+8.
	 * For pPadding 2 the name sits at 2 spaces, key= at 6 and child entries start at 10. mType
	 * must be set, or getName throws NullPointerException.
	 */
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
		buf.append(padding).append("    key=\"").append(mKey).append( "\"\n" );
		buf.append(padding).append("    label=\"").append(mLabel).append( "\"\n" );
		buf.append(padding).append("    schema=\"").append(mSchema).append( "\"\n" );
		buf.append(padding).append("    table=\"").append(mTable).append( "\"\n" );
		buf.append(padding).append("    type=\"").append(mType.getName()).append( "\"\n" );
		buf.append(padding).append("    uid=\"").append(mUid).append( "\"\n" );
		buf.append(padding).append("    events\n"); 
		buf.append(padding).append("    {\n"); 
		for ( i=0; i<mEvents.size(); i++ )
		{
			buf.append( mEvents.get(i).toString(pPadding+8));
		}
		buf.append(padding).append("    }\n"); 	
		buf.append(padding).append("    states\n"); 
		buf.append(padding).append("    {\n"); 
		buf.append(mStates.toString(pPadding+8));
		buf.append(padding).append("    }\n"); 
		buf.append(padding).append("    actions\n"); 
		buf.append(padding).append("    {\n"); 
		for ( i=0; i<mActions.size(); i++ )
		{
			buf.append( mActions.get(i).toString(pPadding+8));
		}
		buf.append(padding).append("    }\n"); 
		buf.append(padding).append("}\n");

		return buf.toString();
	}
}
