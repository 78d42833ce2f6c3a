/*
 * Holds a failure code and an optional action code, each with an array of message values, and
 * turns them into XML for the client. The list constructor converts the lists to arrays and hands
 * them to the array constructor.
 */
package com.ibm.freedom;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A failure reported to the client: a failure code with the values of its message, and the code
 * of the action the user should take with the values of its message.
 */
public class ApplicationFailure
{
	private final String mCode;

	private final String[] mMessageValues;

	private final String mAction;

	private final String[] mActionValues;

	public ApplicationFailure(String pCode, String[] pMessageValues, String pAction, String[] pActionValues)
	{
		mCode = pCode;
		mMessageValues = pMessageValues;
		mAction = pAction;
		mActionValues = pActionValues;
	}

	public ApplicationFailure(String pCode, List<String> pMessageValues, String pAction, List<String> pActionValues)
	{
		this(pCode, toArray(pMessageValues), pAction, toArray(pActionValues));
	}

	private static String[] toArray(List<String> pValues)
	{
		// A null list stays null, and toXml writes that as an element with no values.
		return pValues == null ? null : pValues.toArray(new String[pValues.size()]);
	}

	public String[] getMessageValues()
	{
		return mMessageValues;
	}

	/**
	 * @return the failure as the XML document sent to the client, for example
	 *         {@code <failure code="ERR_X"><message><value>v</value></message><action code="ACT_Y"/></failure>}
	 */
	public String toXml()
	{
		StringBuilder xml = new StringBuilder("<failure code=\"").append(escape(mCode)).append("\">");
		// The message element is written even without values, as an empty <message></message>.
		appendValues(xml, "message", null, mMessageValues);
		// Without an action code no action element is written, and the action values are ignored.
		if (mAction != null)
		{
			appendValues(xml, "action", mAction, mActionValues);
		}
		return xml.append("</failure>").toString();
	}

	private static void appendValues(StringBuilder pXml, String pElement, String pCode, String[] pValues)
	{
		pXml.append('<').append(pElement);
		if (pCode != null)
		{
			pXml.append(" code=\"").append(escape(pCode)).append('"');
		}
		pXml.append('>');
		if (pValues != null)
		{
			for (String value : pValues)
			{
				pXml.append("<value>").append(escape(value)).append("</value>");
			}
		}
		pXml.append("</").append(pElement).append('>');
	}

	private static String escape(String pText)
	{
		// A null value is written as empty text rather than the word null; escapeXml escapes the
		// XML special characters.
		return pText == null ? "" : StringEscapeUtils.escapeXml(pText);
	}
}
