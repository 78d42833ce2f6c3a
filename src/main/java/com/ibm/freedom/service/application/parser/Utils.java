/*
 * Turns the DOM elements of a form definition into parser objects and offers small DOM lookup
 * helpers. parseFields maps each element's tag name through a static table to a FormField
 * subclass, falling back to FormGeneric for unknown tags, then lets the field parse itself and
 * registers it in the list and in the name and uid maps. The events, states, inner fields, pages
 * and field-mapping parsers follow the same pattern and stop at the first failed parse. Node
 * lookup walks slash-separated tag paths over element children and collects matches into
 * SimpleNodeList. reorderInnerFormFields returns an inner form's fields in the column order of the
 * aggregation table that points back to that form.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.form.FormAddress;
import com.ibm.freedom.service.application.parser.form.FormAttachment;
import com.ibm.freedom.service.application.parser.form.FormButton;
import com.ibm.freedom.service.application.parser.form.FormCalculated;
import com.ibm.freedom.service.application.parser.form.FormCheckbox;
import com.ibm.freedom.service.application.parser.form.FormCurrency;
import com.ibm.freedom.service.application.parser.form.FormCustom;
import com.ibm.freedom.service.application.parser.form.FormDate;
import com.ibm.freedom.service.application.parser.form.FormEmailAddress;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.form.FormFieldState;
import com.ibm.freedom.service.application.parser.form.FormGeneric;
import com.ibm.freedom.service.application.parser.form.FormHtmlArea;
import com.ibm.freedom.service.application.parser.form.FormImage;
import com.ibm.freedom.service.application.parser.form.FormMedia;
import com.ibm.freedom.service.application.parser.form.FormNumber;
import com.ibm.freedom.service.application.parser.form.FormPageNavigator;
import com.ibm.freedom.service.application.parser.form.FormPassword;
import com.ibm.freedom.service.application.parser.form.FormProcessingInstruction;
import com.ibm.freedom.service.application.parser.form.FormSection;
import com.ibm.freedom.service.application.parser.form.FormSelectMany;
import com.ibm.freedom.service.application.parser.form.FormSelectOne;
import com.ibm.freedom.service.application.parser.form.FormStaticWebLink;
import com.ibm.freedom.service.application.parser.form.FormSurvey;
import com.ibm.freedom.service.application.parser.form.FormSurveyQuestion;
import com.ibm.freedom.service.application.parser.form.FormTabFolder;
import com.ibm.freedom.service.application.parser.form.FormTable;
import com.ibm.freedom.service.application.parser.form.FormTableField;
import com.ibm.freedom.service.application.parser.form.FormTextArea;
import com.ibm.freedom.service.application.parser.form.FormTextField;
import com.ibm.freedom.service.application.parser.form.FormTime;
import com.ibm.freedom.service.application.parser.form.FormTimestamp;
import com.ibm.freedom.service.application.parser.form.FormWebLink;
import com.ibm.freedom.service.application.parser.type.TypeMappingField;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Collection of static helper methods.
 */
public class Utils
{

	private static Log sLog = LogFactory.getLog(Utils.class);

	/**
	 * Upper bound used by validateID, so a valid ID has 1 to 24 characters.
	 */
	public static final int MAX_ID_LENGTH = 24;

	/**
	 * The only non letter-or-digit character isAlphaNumeric accepts.
	 */
	public static final char UNDER_SCORE = '_';

	/**
	 * Maps an element tag name, matched case-sensitively, to the FormField class to instantiate;
	 * filled once in the static block and only read by getFormField.
	 */
	private static HashMap<String, Class<?>> sFieldClasses = new HashMap<String, Class<?>>();

	static
	{
		sFieldClasses.put("address", FormAddress.class);
		sFieldClasses.put("attachment", FormAttachment.class);
		sFieldClasses.put("calculated", FormCalculated.class);
		sFieldClasses.put("checkbox", FormCheckbox.class);
		sFieldClasses.put("currency", FormCurrency.class);
		sFieldClasses.put("date", FormDate.class);
		sFieldClasses.put("emailAddress", FormEmailAddress.class);
		sFieldClasses.put("htmlArea", FormHtmlArea.class);
		sFieldClasses.put("image", FormImage.class);
		sFieldClasses.put("media", FormMedia.class);
		sFieldClasses.put("number", FormNumber.class);
		sFieldClasses.put("navigator", FormPageNavigator.class);
		sFieldClasses.put("password", FormPassword.class);
		sFieldClasses.put("processingInstruction", FormProcessingInstruction.class);
		sFieldClasses.put("section", FormSection.class);
		sFieldClasses.put("selectMany", FormSelectMany.class);
		sFieldClasses.put("selectOne", FormSelectOne.class);
		sFieldClasses.put("survey", FormSurvey.class);
		sFieldClasses.put("question", FormSurveyQuestion.class);
		sFieldClasses.put("tabFolder", FormTabFolder.class);
		sFieldClasses.put("table", FormTable.class);
		sFieldClasses.put("textArea", FormTextArea.class);
		sFieldClasses.put("textField", FormTextField.class);
		sFieldClasses.put("time", FormTime.class);
		sFieldClasses.put("webLink", FormWebLink.class);
		sFieldClasses.put("staticWebLink", FormStaticWebLink.class);
		sFieldClasses.put("timestamp", FormTimestamp.class);
		sFieldClasses.put("button", FormButton.class);
		sFieldClasses.put("custom", FormCustom.class);
	}

	/**
	 * Picks the field type from the node name, so "textField" yields a new FormTextField and an
	 * unmapped "slider" yields FormGeneric("slider"); a null or empty name yields null, which
	 * parseFields treats as failure. A non-element node is named "#text" or similar by DOM and
	 * would become a FormGeneric.
	 */
	private static FormField getFormField(Node pFieldNode, String pFileName)
	{
		FormField field = null;

		String type = pFieldNode.getNodeName();

		Class<?> fieldClass = sFieldClasses.get(type);

		if (null != fieldClass)
		{
			try
			{
				// Needs an accessible no-argument constructor; any failure, including the cast, is
				// rethrown with "form", the tag and the file name as message arguments.
				field = (FormField) fieldClass.newInstance();
			}
			catch (Exception ex)
			{
				throw new ServicesPlatformException(Messages.CLFNI0160E_ParseFieldClassError, new String[] { "form", type, pFileName }, ex);
			}
		}
		else if (type != null && type.length() > 0)
		{
			field = new FormGeneric(type);
		}

		return field;
	}

	/**
	 * Returns <code>true</code> if the given string consists only of letters,
	 * digits or underscores.
	 */
	public static final boolean isAlphaNumeric(String s)
	{
		// An empty string passes because the loop never runs; validateID rejects it through its
		// length check, and a null argument throws NullPointerException.
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != UNDER_SCORE)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects each event element found under an events child and parses it. On the first failed
	 * parse the loop stops and returns false, but events parsed before it stay in pEvents; with no
	 * matches the result is true.
	 */
	public static boolean parseEvents(ArrayList<Event> pEvents, XPath pXpath, Node pParentNode, String pFileName) throws XPathExpressionException
	{
		boolean result = true;

		NodeList eventNodes = getDescendentNodes("events/event", pParentNode);

		if (null != eventNodes)
		{
			for (int i = 0; i < eventNodes.getLength() && result; i++)
			{
				Event event = new Event();

				result = event.parse(pXpath, eventNodes.item(i), pFileName);
				if (result)
				{
					pEvents.add(event);
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern as parseEvents for innerFields/innerField elements, each parsed into a
	 * FormTableField.
	 */
	public static boolean parseInnerFields(ArrayList<FormTableField> pInnerFields, XPath pXpath, Node pParentNode, String pFileName)
			throws XPathExpressionException
	{
		boolean result = true;

		NodeList innerFieldNodes = getDescendentNodes("innerFields/innerField", pParentNode);

		if (null != innerFieldNodes)
		{
			for (int i = 0; result && i < innerFieldNodes.getLength(); i++)
			{

				FormTableField innerField = new FormTableField();

				result = innerField.parse(pXpath, innerFieldNodes.item(i), pFileName);
				if (result)
				{
					pInnerFields.add(innerField);
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern as parseEvents for states/state elements, each parsed into a FormFieldState.
	 */
	public static boolean parseStates(ArrayList<FormFieldState> pStates, XPath pXpath, Node pParentNode, String pFileName) throws XPathExpressionException
	{
		boolean result = true;

		NodeList stateNodes = getDescendentNodes("states/state", pParentNode);
		if (null != stateNodes)
		{
			for (int i = 0; result && i < stateNodes.getLength(); i++)
			{
				FormFieldState state = new FormFieldState();
				result = state.parse(pXpath, stateNodes.item(i), pFileName);
				if (result)
				{
					pStates.add(state);
				}
			}
		}
		return result;
	}

	/**
	 * Parses caller-supplied page nodes in order. A page whose name repeats an earlier one
	 * replaces it in pPageNameMap while both stay in pPages.
	 */
	public static boolean parsePages(ArrayList<Page> pPages, HashMap<String, Page> pPageNameMap, XPath pXpath, NodeList pPageNodes, String pFileName)
			throws XPathExpressionException
	{
		boolean result = true;

		for (int i = 0; i < pPageNodes.getLength() && result; i++)
		{
			Page page = new Page();

			if (null != page)
			{
				result = page.parse(pXpath, pPageNodes.item(i), pFileName);
				if (result)
				{
					pPages.add(page);
					pPageNameMap.put(page.getName(), page);
				}
			}
		}
		return result;
	}

	/**
	 * Each field's parse receives the maps filled so far, so it can see fields parsed before it
	 * but not later ones. A repeated name or uid overwrites the map entry while the list keeps
	 * both, and a node for which no field can be made ends the loop with false.
	 */
	public static boolean parseFields(ArrayList<FormField> pFields, HashMap<String, FormField> pFieldNameMap, HashMap<String, FormField> pFieldUidMap,
			XPath pXpath, NodeList pFieldNodes, String pFileName) throws XPathExpressionException
	{
		boolean result = true;

		for (int i = 0; i < pFieldNodes.getLength() && result; i++)
		{
			FormField field = getFormField(pFieldNodes.item(i), pFileName);
			if (null != field)
			{
				result = field.parse(pXpath, pFieldNodes.item(i), pFieldNameMap, pFieldUidMap, pFileName);

				if (result)
				{
					pFields.add(field);
					pFieldNameMap.put(field.getName(), field);
					pFieldUidMap.put(field.getUid(), field);
				}
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Same stop-at-first-failure pattern, without any lookup map.
	 */
	public static boolean parseFieldMappings(ArrayList<TypeMappingField> pFieldMapping, XPath pXpath, NodeList pFieldMappingNodes, String pFileName)
			throws XPathExpressionException
	{
		boolean result = true;

		for (int i = 0; i < pFieldMappingNodes.getLength() && result; i++)
		{
			TypeMappingField fieldMapping = new TypeMappingField();

			result = fieldMapping.parse(pXpath, pFieldMappingNodes.item(i), pFileName);
			if (result)
			{
				pFieldMapping.add(fieldMapping);
			}
		}

		return result;
	}

	/**
	 * For example "order_1" passes, while "a-b", "" and any 25-character string fail; null throws
	 * NullPointerException.
	 */
	public static final boolean validateID(String pID)
	{
		return pID.length() > 0 && pID.length() <= MAX_ID_LENGTH && isAlphaNumeric(pID);
	}

	/**
	 * A missing attribute and an empty one both give "", so callers cannot tell them apart. By DOM
	 * rules getAttributes is null for non-element nodes, so pNode must be an element.
	 */
	public static final String getAttributeValue(String pAttrName, Node pNode)
	{
		NamedNodeMap attrs = pNode.getAttributes();
		Node attrNode = attrs.getNamedItem(pAttrName);
		return (attrNode != null) ? attrNode.getNodeValue() : "";
	}

	/**
	 * Returns the value of the first child of the first matching element child, or "" when there
	 * is none. If that first child is itself an element, DOM gives null rather than text.
	 */
	public static String getFirstChildTextValue(String pChildName, Node pNode)
	{
		if (pChildName.equals("."))
		{
			// If the selector refers to current node ...
			return (pNode.getFirstChild() != null) ? pNode.getFirstChild().getNodeValue() : "";
		}

		String result = "";
		NodeList children = pNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			// Empty matching elements are skipped and the search continues, so for <a/><a>x</a>
			// the result is "x".
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE && pChildName.equals(((Element) children.item(i)).getTagName()))
			{
				if (children.item(i).getFirstChild() != null)
				{
					result = children.item(i).getFirstChild().getNodeValue();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Lookup all the nodes 0+ levels below the given node that match the given
	 * path expression.
	 * 
	 * @param pExpr
	 *            Path expression to match.
	 * @param pNode
	 *            Node at the top level of the search.
	 * @return A list of 0+ nodes that matches the given xpath expression.
	 */
	public static NodeList getDescendentNodes(String pExpr, Node pNode)
	{
		SimpleNodeList results = new SimpleNodeList();
		getDescendentNodesRecursive(pExpr, pNode, results);
		return results;
	}

	/**
	 * Splits the path at its first '/', matches that segment against direct element children and
	 * recurses on the rest. For "events/event" it takes every "events" child, then every "event"
	 * child of each, appending in that order. A segment of "*" matches any element, and an empty
	 * segment, as in "a//b", matches nothing.
	 */
	private static void getDescendentNodesRecursive(String pPathExpr, Node pNode, SimpleNodeList pResults)
	{
		int pathSepIndex = pPathExpr.indexOf('/');

		String pathSegment = (pathSepIndex == -1) ? pPathExpr : pPathExpr.substring(0, pathSepIndex);
		String remainingPath = (pathSepIndex == -1) ? null : pPathExpr.substring(pathSepIndex + 1);

		NodeList childrenNodes = getChildNodes(pathSegment, pNode);

		if (remainingPath == null)
		{
			// Already at the bottom of the path, add nodes to the results.
			pResults.addNodes(childrenNodes);
		}
		else
		{
			// Keep traversing down the path expression.
			for (int i = 0; i < childrenNodes.getLength(); i++)
			{
				Node childNode = childrenNodes.item(i);
				getDescendentNodesRecursive(remainingPath, childNode, pResults);
			}
		}
	}

	/**
	 * Looks at direct children only; text, comment and other non-element nodes are ignored.
	 */
	public static NodeList getChildNodes(String pChildName, Node pNode)
	{
		SimpleNodeList result = new SimpleNodeList();
		NodeList children = pNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && (pChildName.equals("*") || pChildName.equals(((Element) child).getTagName())))
			{
				result.addNode(child);
			}
		}
		return result;
	}

	/**
	 * Returns the first direct element child with the exact tag, or null; unlike getChildNodes,
	 * "*" is not treated as a wildcard.
	 */
	public static Node getChildNode(String pChildName, Node pNode)
	{
		Node result = null;
		NodeList children = pNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && pChildName.equals(((Element) child).getTagName()))
			{
				result = child;
				break;
			}
		}
		return result;
	}

	/**
	 * Growable NodeList backed by an ArrayList, used to return matches built up across several
	 * parents. item throws IndexOutOfBoundsException for an out-of-range index instead of
	 * returning null.
	 */
	public static class SimpleNodeList implements NodeList
	{
		private List<Node> mNodes = new ArrayList<Node>();

		@Override
		public Node item(int pIndex)
		{
			return mNodes.get(pIndex);
		}

		@Override
		public int getLength()
		{
			return mNodes.size();
		}

		public void addNode(Node pNode)
		{
			mNodes.add(pNode);
		}

		/**
		 * Copies the node references present at call time, so later changes to pNodeList are not
		 * reflected.
		 */
		public void addNodes(NodeList pNodeList)
		{
			for (int i = 0; i < pNodeList.getLength(); i++)
			{
				addNode(pNodeList.item(i));
			}
		}
	}

	/**
	 * Reorder inner element forms per the table definition. Makes an assumption
	 * about maximum one aggregating table.
	 * 
	 * @param pForm
	 *            Form to reorder fields.
	 * @return List of ReorderedInnerElement in FormField format.
	 */
	public static ArrayList<FormField> reorderInnerFormFields(Form pForm)
	{
		if (pForm.isInnerForm())
		{
			ArrayList<FormField> innerElementList = pForm.getFields();

			for (FormField field : innerElementList)
			{
				// Picks the first aggregation table whose nested form has this form's uid, and
				// returns as soon as one is found.
				if (field.isAggregationTable() && ((FormTable)field).getForm().getUid().equals(pForm.getUid()))
				{
					ArrayList<FormField> toReturn = new ArrayList<FormField>();
					for (FormTableField columnElement : ((FormTable) field).getInnerFields())
					{

						// Column uids that match no field are skipped, and fields not named by any
						// column are left out, so columns [b, x, a] over fields a, b, c give [b,
						// a].
						FormField foundField = pForm.getFieldByUid(columnElement.getFieldUid());
						if (null != foundField)
						{
							toReturn.add(foundField);
						}
					}
					return toReturn;
				}
			}
		}

		// Reached for forms that are not inner forms or have no matching table; it returns the
		// form's own list from getFields, not a new one.
		return pForm.getFields();
	}
}
