/*
 * Parses a string field's options element. It records whether several options may be chosen and
 * whether a service supplies them, then reads each option into a value and text pair in document
 * order. Display texts must be distinct: the first repeat stops parsing with a fatal log and a
 * false result.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The options element of a string field: its option children, or a service that supplies the
 * options.
 */
public class TypeOptions
{
	private static Log sLog = LogFactory.getLog( TypeOptions.class );
	private final ArrayList<TypeOption> mOptions = new ArrayList<TypeOption>();
	private boolean mKindMultiple;
	private boolean mExternalSource;

	public ArrayList<TypeOption> getOptions()
	{
		return mOptions;
	}

	/**
	 * @return true for kind "multiple"
	 */
	public boolean isKindMultiple()
	{
		return mKindMultiple;
	}

	/**
	 * @return true when a service supplies the options (useService "true")
	 */
	public boolean hasExternalSource()
	{
		return mExternalSource;
	}

	/**
	 * Reads the options. Two options with the same display text are refused.
	 */
	@SuppressWarnings("nls")
	boolean parse( Node pOptionsNode, String pFieldName, String pFileName )
	{
		mKindMultiple = "multiple".equals( Utils.getAttributeValue( "kind", pOptionsNode ));
		mExternalSource = "true".equals( Utils.getAttributeValue( "useService", pOptionsNode ));
		// Holds the display texts seen so far; Set.add returns false on a repeat. For example,
		// options 'A'/'Yes' then 'B'/'Yes' fail on the second one.
		Set<String> labels = new HashSet<String>();
		// Option children are still read when useService is true; having a service and listing
		// options are not exclusive here.
		NodeList optionNodes = Utils.getDescendentNodes( "option", pOptionsNode );
		for ( int i=0; null != optionNodes && i<optionNodes.getLength(); i++ )
		{
			TypeOption option = new TypeOption(
				Utils.getAttributeValue( "optionValue", optionNodes.item(i) ),
				Utils.getFirstChildTextValue( ".", optionNodes.item(i) ));
			if ( !labels.add( option.getDisplayValue() ))
			{
				if ( sLog.isFatalEnabled() )
				{
					sLog.fatal( Messages.TypeString_CLFNI0150E_ParseOptionsWithSameLabel,
						new String[] { pFileName, pFieldName, option.getDisplayValue() } );
				}
				// Returns without clearing mOptions, so the options read before the duplicate stay
				// in the list.
				return false;
			}
			mOptions.add( option );
		}
		return true;
	}
}
