package com.ibm.freedom.util;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.CurrencyType;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.ApplicationFile;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.service.application.parser.form.FormDate;
import com.ibm.freedom.service.application.parser.form.FormField;
import com.ibm.freedom.service.application.parser.form.FormTime;
import com.ibm.freedom.service.application.parser.form.FormTimestamp;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeNumber;
import com.ibm.freedom.service.application.parser.type.TypeOptions;
import com.ibm.freedom.service.application.parser.type.TypeString;
import com.ibm.hrl.groovybase.print.HtmlGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RichTextWidgetUtils {

	/**
	 * Quote character that opens and closes the attribute values this class parses and builds.
	 */
	public static final String STRING_DELIM = "\"";
	
	/**
	 * Image tags match from this start text to the first '>' after it, so a matched node covers
	 * only the opening tag.
	 */
	public static final String IMG_NODE_START = "<img ";
	public static final String IMG_NODE_END = ">";
	/**
	 * Attribute whose whole name="value" pair is swapped for an imgurl attribute once the file uid
	 * resolves.
	 */
	public static final String IMG_SRC_ATTR = "src";
	
	/**
	 * Link tags follow the same scheme, with the href pair swapped for a fileurl attribute.
	 */
	public static final String LINK_NODE_START = "<a ";
	public static final String LINK_NODE_END = ">";
	public static final String LINK_SRC_ATTR = "href";
	
	// Use this so I can pass boolean values to functions and return changed values
	private static class MutableBoolean {
		private boolean value;
		public MutableBoolean(boolean b) {
			this.value = b;
		}
		
		public boolean getValue() {
			return this.value;
		}
		
		public void setValue(boolean b)
		{
			this.value = b;
		}	
	}

	/**
	 * Only selects which PREDEFINED_ATT_MAP entry renames predefined fields; whether widget spans
	 * or generator output is produced depends on the HtmlGenerator argument instead.
	 */
	public static enum ReplacementType { 
		PRINT,
		WIDGET
		
		
	};

	// Per replacement type, maps the predefined field name found in the anchor "nid" to the name used in the output
	public static final Map<ReplacementType, Map<String,String>> PREDEFINED_ATT_MAP;
	static {
		// Both inner maps are filled once here; a predefined name missing from them is used
		// unchanged by processFields, e.g. WIDGET turns id into dbId while PRINT turns it into
		// key.
		PREDEFINED_ATT_MAP = new HashMap<ReplacementType, Map<String,String>>();
		PREDEFINED_ATT_MAP.put(ReplacementType.PRINT, new HashMap<String,String>());
		PREDEFINED_ATT_MAP.put(ReplacementType.WIDGET, new HashMap<String,String>());
		
		PREDEFINED_ATT_MAP.get(ReplacementType.WIDGET).put("id", "dbId");
		PREDEFINED_ATT_MAP.get(ReplacementType.WIDGET).put("author_name", "itemAuthor");
		PREDEFINED_ATT_MAP.get(ReplacementType.WIDGET).put("updated", "lastUpdated");
		
		PREDEFINED_ATT_MAP.get(ReplacementType.PRINT).put("id", "key");
		PREDEFINED_ATT_MAP.get(ReplacementType.PRINT).put("author_name", "author_name");
		PREDEFINED_ATT_MAP.get(ReplacementType.PRINT).put("updated", "updated");
	}
	
	/**
	 * Builds an empty span with the RichTextAnchor dojoType, where pId goes into field, plus
	 * optional subField and valuesSeperator attributes and type attributes from the first matching
	 * field kind. The tag is upper-case SPAN when tagIsLowerCase is false. Currency is tested
	 * first and casts pNewModelType, so a currency field needs a CurrencyType there; a null pField
	 * gives no dataType at all.
	 */
	public static String getWidgetReplacementString(String pId, FormField pField, BaseUIType pNewModelType, String pSubField, String pSeperator, boolean tagIsLowerCase) {
		String subField = "";
		if (pSubField != null) {
			subField = " subField=" + STRING_DELIM + pSubField + STRING_DELIM + " ";
		}
		String valuesSeperator = "";
		// An empty separator, as passed for single-valued fields, adds no attribute.
		if (pSeperator != null && !pSeperator.equals("")) {
			valuesSeperator = " valuesSeperator=" + STRING_DELIM + pSeperator + STRING_DELIM + " ";
		}

		
		String elementTag = "span";
		if (false == tagIsLowerCase) {
			elementTag = elementTag.toUpperCase();
		}
		
		StringBuilder params = new StringBuilder(); 
		if (pField != null) {
			if (pField.isCurrency()) {
				CurrencyType cType = (CurrencyType) pNewModelType;
				params.append(" dataType=\"currency\" ");
				params.append(" currencyCode=\"" + cType.getCurrencyCode() + "\"");
			} else if (pField.isNumber()) {
				TypeNumber type = (TypeNumber) pField.getBoundType();
				params.append(" dataType=\"number\" ");
				params.append(" decimalPlaces=\"" + type.getDecimalPlaces() + "\"");
				params.append(" isInteger=\"" + type.isInteger() + "\"");
			} 
			else if (pField.isDate()) {
				FormDate dateField = (FormDate) pField;
				params.append(" dataType=\"date\" ");
				params.append(" datestyle=\"" + dateField.getDateStyle() + "\"");
			} 
			else if (pField.isTime()) {
				FormTime timeField = (FormTime) pField;
				params.append(" dataType=\"time\" ");
				params.append(" timestyle=\"" + timeField.getTimeStyle() + "\"");
			} 
			else if (pField.isTimestamp()) {
				FormTimestamp timeStampField = (FormTimestamp) pField;
				params.append(" dataType=\"timestamp\" ");
				params.append(" timestyle=\"" + timeStampField.getTimeStyle() + "\"");
				params.append(" datestyle=\"" + timeStampField.getDateStyle() + "\"");
			}
			else if (pField.isEmailAddress()) {
				params.append(" dataType=\"emailAddress\" ");
			}
			else if (pField.isWebLink()) {
				params.append(" dataType=\"weblink\" ");
			}
			else if (pField.isNamePicker()) {
				params.append(" dataType=\"namePicker\" ");
			}
			else if (pField.isRichTextArea()) {
				params.append(" dataType=\"richTextArea\" ");
			}
			else if (pField.isCustom()) {
				// If its a custom field type it can be a date, time, timestamp, or number
				TypeField type = pField.getBoundType();
				// Kinds are checked in this order, so the first one the bound type reports wins;
				// only the number case adds attributes beyond dataType.
				if(type.isTime()) {
					params.append(" dataType=\"time\" ");
				}else if (type.isDate()) {
					params.append(" dataType=\"date\" ");
				}else if (type.isNumber()) {
					TypeNumber numType = (TypeNumber) pField.getBoundType();
					params.append(" dataType=\"number\" ");
					params.append(" decimalPlaces=\"" + numType.getDecimalPlaces() + "\"");
					params.append(" isInteger=\"" + numType.isInteger() + "\"");
				}else if (type.isTimestamp()) {
					params.append(" dataType=\"timestamp\" ");
				}
			}
		}
		// Return a span element describing the RichTextAnchor widget
	   	return "<" + elementTag + " dojoType=\"freedom.widget.solution.form.RichTextAnchor\"  " + 
	    		"field=" + STRING_DELIM + pId + STRING_DELIM + 
	    		subField +
	    		valuesSeperator + 
	    		params.toString() + 
	    		">" + 
	      "</" + elementTag + ">";
	}

	/**
	 * Widget flavour: resolves fields against pType and pNewUITypes and file uids against
	 * pApplication with an empty URL prefix, so local files get plain folder/name paths.
	 */
	public static String processAsWidget(String pBody, Type pType, Map<String, BaseUIType> pNewUITypes, Application pApplication)
	{
		// Starts as lower case; processFields overwrites it only if it replaced a field through a
		// {placeholder}.
		MutableBoolean tagNamesInLowerCase = new MutableBoolean(true);
		String htmlBody = processFields(pBody, pType, pNewUITypes, null /*pHtmlGen*/, ReplacementType.WIDGET, tagNamesInLowerCase);
		
		// Images are resolved before links, each pass using the tag case processFields reported.
		htmlBody = processImagesOrLinks(htmlBody, pApplication, null /*pHtmlGen*/, "" /*pURLPrefix*/, tagNamesInLowerCase.getValue(), true /*pIsImages*/);

		htmlBody = processImagesOrLinks(htmlBody, pApplication, null /*pHtmlGen*/, "" /*pURLPrefix*/, tagNamesInLowerCase.getValue(), false /*pIsImages*/);

		// Replace escaped non-breaking spaces with the HTML entity
		htmlBody = replaceNbsp(htmlBody, "&nbsp;");
		return htmlBody;
	}
	/**
	 * Print flavour without a generator: same pipeline as processAsWidget, but predefined names
	 * use the PRINT mapping and local file paths are prefixed, e.g. prefix /files/, folder f and
	 * file a.png give /files/f/a.png.
	 */
	public static String processFormPrint(String pBody, Type pType, Map<String, BaseUIType> pNewUITypes, Application pApplication, String pURLPrefix) {
		MutableBoolean tagNamesInLowerCase = new MutableBoolean(true);
		String htmlBody = processFields(pBody, pType, pNewUITypes,  null /*pHtmlGen*/, ReplacementType.PRINT, tagNamesInLowerCase);
		
		htmlBody = processImagesOrLinks(htmlBody, pApplication, null /*pHtmlGen*/, pURLPrefix, tagNamesInLowerCase.getValue(), true /*pIsImages*/);

		htmlBody = processImagesOrLinks(htmlBody, pApplication, null /*pHtmlGen*/, pURLPrefix, tagNamesInLowerCase.getValue(), false /*pIsImages*/);

		// Replace escaped non-breaking spaces with the HTML entity
		htmlBody = replaceNbsp(htmlBody, "&nbsp;");		
		return htmlBody;
	}

	public static String processFormPrint(String pBody, HtmlGenerator pHtmlGenerator, String pURLPrefix) {
		MutableBoolean tagNamesInLowerCase = new MutableBoolean(true);
		String htmlBody = processFields(pBody, null /*pType*/, null /*pNewUITypes*/,  pHtmlGenerator, ReplacementType.PRINT, tagNamesInLowerCase);
		
		htmlBody = processImagesOrLinks(htmlBody, null /*pApplication*/, pHtmlGenerator, pURLPrefix, tagNamesInLowerCase.getValue(), true /*pIsImages*/);

		htmlBody = processImagesOrLinks(htmlBody, null /*pApplication*/, pHtmlGenerator, pURLPrefix, tagNamesInLowerCase.getValue(), false /*pIsImages*/);

		return htmlBody;
		
	}
	
	/**
	 * Scans for anchor elements, from '<a ' to the next '</a>', that contain no 'href' text and
	 * carry a field or predefined-field marker, and splices replacement text into the body at the
	 * anchor's position. Each new search starts one character after the previous match, in the
	 * rewritten body. Upper case is searched only when no lower-case anchor has been found. The
	 * final case is reported through tagNamesInLowerCase only if some placeholder replacement
	 * happened.
	 */
	private static String processFields(String pBody, Type pType, Map<String, BaseUIType> pNewUITypes, HtmlGenerator pHtmlGen, ReplacementType pReplacementType, MutableBoolean tagNamesInLowerCase) {
		String NODE_START = "<a ";
		String NODE_END = "</a>";
		String ANCHOR_TAGEND = ">";
		String FIELD_FLAG = "_nitrofielduid";
		String PREDEFINED_FIELD_FLAG = "_nitropredefineduid";
		String LITERAL_DELIM = STRING_DELIM;
		String ID_ATTR = "nid";
		String TEXT_DELIM_START = "{";
		String HREF_FLAG = "href";
		// HTML style attribute name
		String STYLE_ATTR = "style";
		// HTML title attribute name
		String TITLE_ATTR = "title";
		String bodyString = pBody;
		int nodeStart = -1;
		int prevStart = nodeStart;
		String prevBody = bodyString;
		boolean tagCaseEstablished = false;

		// Assume the tags are all lowercase to start with.
		// If we find that there are no tags with lower case in the string, switch to upper case.
		// If we find that there are tags that match the lower case search, then keep searching for lower case tags until we find them all.
		boolean searchForTagsInLowerCase = true;

		do  {
			// Find the '<a ' tag. If we cannot find one, and we are allowed to, switch to upper case search.
			nodeStart = bodyString.indexOf(NODE_START, 1 + nodeStart);
			if (nodeStart < 0)
			{
				if ((true == tagCaseEstablished) || (false == searchForTagsInLowerCase))
				{
					// If we found some tags in lowercase, then switching to uppercase reduces the likelihood of finding more tags.
					// If we found some tags in uppercase, then all tags are accounted for.
					break;
				}

				// The upper-case search restarts just after the last anchor handled, or from the
				// start of the body when none was.
				nodeStart = bodyString.indexOf(NODE_START.toUpperCase(), 1 + prevStart);
				if (nodeStart < 0)
				{
					// If the first search in lowercase and uppercase fails, then no tags were found.
					break;
				}

				// From here every later search, the end tag and any wrapping span use upper case.
				NODE_START = NODE_START.toUpperCase();
				NODE_END = NODE_END.toUpperCase();
				searchForTagsInLowerCase = false;
			}

			// Tolerate finding the same string twice, but break before we hit a loop.
				if ((prevStart == nodeStart) && (true == prevBody.equals(bodyString)))
				{
					break;
				}

			prevBody = bodyString;
			prevStart = nodeStart;
			
			// The node spans up to and including the first end tag after its start.
			int nodeEnd = bodyString.indexOf(NODE_END, nodeStart);
			String node = bodyString.substring(nodeStart, (nodeEnd + NODE_END.length()));
			// Only want field anchors, not url anchors
			int href = node.indexOf(HREF_FLAG);
			// The 'href' test matches anywhere in the node, including its text content.
			if(href < 0) {
				int flag = node.indexOf(FIELD_FLAG);
				FormField formField = null;
				String fieldName = null;
				String subFieldName = null;
				Object templateField = null;
	
				int startattr = -1;
				int startLiteral = -1;
				int endLiteral = -1;
				String seperator = "";
				
				if (flag >= 0) {
					startattr = node.indexOf(ID_ATTR);
					startLiteral = node.indexOf(LITERAL_DELIM, startattr + 1);
					endLiteral = node.indexOf(LITERAL_DELIM, startLiteral + 1);
					
					String idContents = node.substring(startLiteral + LITERAL_DELIM.length(), endLiteral);
					// The nid value is dot-separated: segment 1 is the field uid and an optional
					// segment 2 is the sub-field, e.g. x.123.street gives uid 123 and subField
					// street.
					String[] idSplit = idContents.split("\\.");
					String uid = idSplit[1];
					subFieldName = idSplit.length > 2 ? idSplit[2] : null;
	
					// Without a generator, the uid is matched against pType's fields. A matching
					// field with no bound form fields is skipped and the search continues;
					// otherwise its first bound form field supplies the name and the widget type.
					if (pHtmlGen == null) {
						for (Iterator<TypeField> iterator = pType.getFields().iterator(); iterator.hasNext();) {
							TypeField type = iterator.next();
							if (uid.equals(type.getUid())) {
								if (type.getBoundFormFields().size() > 0) {
									FormField field = type.getBoundFormFields().get(0);
									fieldName = field.getBoundType().getName();
									formField = field;
			
									// select many, survey question, or custom string field
									if( field.isSelectMany() || field.isSurveyQuestion() || ( field.isCustom() && field.getBoundType().isString() ) ) {
										TypeString typeString = (TypeString) field.getBoundType();
										TypeOptions options = typeString.getOptions();
										if( options != null && options.isKindMultiple() ) {
											// Multi-valued option fields get this separator so the
											// widget receives a valuesSeperator attribute;
											// single-valued ones keep the empty string, which adds
											// none.
											seperator = "__#__";
										}
			
									}
									break;
								} 
							}
						}
					}
					else {
						// With a generator the uid resolves to a template field object and
						// fieldName stays null, so the output step later picks its branch from
						// templateField.
						templateField = (Object) pHtmlGen.lookupUid(uid);
					}
					
				}
				else {
					flag = node.indexOf(PREDEFINED_FIELD_FLAG);
					if(flag >= 0) {
						startattr = node.indexOf(ID_ATTR);
						startLiteral = node.indexOf(LITERAL_DELIM, startattr + 1);
						endLiteral = node.indexOf(LITERAL_DELIM, startLiteral + 1);
						
						String idContents = node.substring(startLiteral + LITERAL_DELIM.length(), endLiteral);
						// Segment 1 of the nid value is the predefined name, e.g. x.updated gives
						// updated, which WIDGET maps to lastUpdated and PRINT keeps.
						fieldName = idContents.split("\\.")[1];
						String convertedField = PREDEFINED_ATT_MAP.get(pReplacementType).get(fieldName);
						// Use the mapped name if there is one
						fieldName = convertedField != null ? convertedField: fieldName;
					}
				}
					
				// found field, fill in the text
				if (fieldName != null || templateField != null) {
					// Drops the nid="..." pair: startattr is where nid begins, and the cut resumes
					// after its closing quote.
					node = node.substring(0, startattr) + node.substring(endLiteral + LITERAL_DELIM.length());
					int textStart = node.indexOf(TEXT_DELIM_START);
					// With no '{' placeholder, the anchor is unwrapped and its inner text kept, no
					// value is inserted, and the tag case is not marked as established.
					if (textStart < 0) {
						int contentStart = 1 + node.indexOf(ANCHOR_TAGEND);
						int contentEnd = node.indexOf(NODE_END);
						String contentString = node.substring(contentStart, contentEnd);
						node = contentString;
					}
					else {
						String prefix = "";
						String postfix = "";
						int openingTagEnd = node.indexOf(ANCHOR_TAGEND);
						String openingTag = node.substring(0, openingTagEnd + 1);
						// optionally preserve style attribute from anchor tag
						int style = openingTag.indexOf(STYLE_ATTR);
						// A style attribute survives by moving onto a plain span wrapped around
						// the output; offsets found in openingTag are valid in node because
						// openingTag is its prefix.
						if(style >= 0) {
							int attributeValueLiteralStart = node.indexOf(LITERAL_DELIM, style + 1);
							int attributeValueLiteralEnd = node.indexOf(LITERAL_DELIM, attributeValueLiteralStart + 1);
							// Use span tag because it does not have any formatting attached to it
							String elementTagName = "span";
							if (false == searchForTagsInLowerCase)
							{
								elementTagName = elementTagName.toUpperCase();
							}

							prefix = "<" + elementTagName + " " + node.substring(style, (attributeValueLiteralEnd + 1)) + ">";
							postfix = "</" + elementTagName + ">";
						}
						// optionally preserve label attribute from anchor tag
						int title = openingTag.indexOf(TITLE_ATTR);
						// A non-empty title names the placeholder: with title Name and content 'Hi
						// {Name}!', prefix gains 'Hi ' and postfix gains '!' inside any style
						// span, giving <span style=...>Hi VALUE!</span>. Without a match, only the
						// value and any span remain.
						if(title >= 0) {
							int attrValueLiteralStart = node.indexOf(LITERAL_DELIM, title + 1);
							int attrValueLiteralEnd = node.indexOf(LITERAL_DELIM, attrValueLiteralStart + 1);
							String titleAttributeValue = node.substring(attrValueLiteralStart + 1, attrValueLiteralEnd);
							
							if(!"".equals(titleAttributeValue)) {
								// Searches for something in between {}. 
								String searchString = TEXT_DELIM_START + titleAttributeValue + "}";
								int label = node.indexOf(searchString, openingTagEnd + 1);
								if(label != -1) {
										prefix += node.substring(openingTagEnd + 1, label);
										postfix = node.substring(label + searchString.length(), node.length() - NODE_END.length()) + postfix;
								}
							}
						}
						String fieldString = null;
						// Generator output: a template field renders as rich text; otherwise the
						// name is a predefined description, with updated formatted as a
						// last-updated value and all others through printNotNull.
						if (pHtmlGen != null) {
							if (templateField != null) {
								fieldString = pHtmlGen.getFieldOutputRichText((IDBTypeHandler)templateField);
							}
							else {
								Object descriptionObject = pHtmlGen.getDescriptionOutput(fieldName);
								if(fieldName.equals("updated")) {
									fieldString = HtmlGenerator.printLastUpdated(descriptionObject);
								}
								else {
									fieldString = HtmlGenerator.printNotNull(descriptionObject.toString());
								}
							}
					    }
						else {
							// Widget output: the UI type is looked up by the form field's name;
							// predefined fields pass no form field, so they get no type
							// attributes.
							fieldString = getWidgetReplacementString(fieldName, formField, (formField == null) ? null : pNewUITypes.get(formField.getName()), subFieldName, seperator, searchForTagsInLowerCase);
					    }
						node = prefix + fieldString + postfix;
						// may have switched the tag name case
						tagCaseEstablished = true;
					}

					// Splices the rewritten node over the original anchor; the next search starts
					// one past nodeStart in this new body.
					bodyString = bodyString.substring(0, nodeStart) + node + bodyString.substring(nodeEnd + NODE_END.length());
					
				}
			}
		} while(nodeStart >= 0);

		// Remember the case of the tag last detected.
		if (true == tagCaseEstablished)
		{
			// Stays at the caller's initial true when no placeholder replacement happened, even if
			// upper-case anchors were unwrapped.
			tagNamesInLowerCase.setValue(searchForTagsInLowerCase);
		}

		return bodyString;
	}
	
	/**
	 * Picks the tag and attribute for one pass, upper-casing the tag start when processFields
	 * reported upper case; '>' is unchanged by upper-casing.
	 */
	private static String processImagesOrLinks(String pBody, Application pApplication, HtmlGenerator pHtmlGen, String pURLPrefix, boolean pTagNamesInLowerCase, boolean pIsImages)
	{
		String nodeStart = (pIsImages) ? IMG_NODE_START : LINK_NODE_START;
		String nodeEnd = (pIsImages) ? IMG_NODE_END : LINK_NODE_END;
		if (false == pTagNamesInLowerCase)
		{
			nodeStart = nodeStart.toUpperCase();
			nodeEnd = nodeEnd.toUpperCase();
		}

		String linkReplacementAttr = (pIsImages) ? IMG_SRC_ATTR : LINK_SRC_ATTR;
		return processFileLinks(pBody, pApplication, pHtmlGen, nodeStart, nodeEnd, linkReplacementAttr, pURLPrefix);
	}
	/**
	 * Rewrites each tag carrying a _nitrofileuid attribute: the uid resolves to a URL, the marker
	 * pair is removed, and the src or href pair is replaced by imgurl or fileurl. A uid that
	 * resolves to nothing leaves the tag untouched. Example: <img _nitrofileuid="u1"
	 * src="old.png"> with local file a.png in folder f and prefix /p/ becomes <img
	 * imgurl="/p/f/a.png">.
	 */
	private static String processFileLinks(String pBody, Application pApplication, HtmlGenerator pHtmlGen, String pNodeStart, String pNodeEnd, String pLinkReplacementAttr, String pURLPrefix) {
		String ID_ATTR = "_nitrofileuid";
		String LITERAL_DELIM = STRING_DELIM;
		String bodyString = pBody;
		int nodeStart = -1;
		int prevStart = nodeStart;
		String prevBody = bodyString;

		do  {
			// There is no upper-case fallback here; the case comes fixed from the caller.
			nodeStart = bodyString.indexOf(pNodeStart, 1 + nodeStart);
			if (nodeStart < 0)
			{
				break;
			}

			// Tolerate finding the same string twice, but break before we hit a loop.
			if ((prevStart == nodeStart) && (true == prevBody.equals(bodyString)))
			{
				break;
			}

			prevBody = bodyString;
			prevStart = nodeStart;
			
			int nodeEnd = bodyString.indexOf(pNodeEnd, nodeStart);
			String node = bodyString.substring(nodeStart, nodeEnd + pNodeEnd.length());

			int flag = node.indexOf(ID_ATTR);
			String fileName = null;
	
			int startattr = -1;
			int startLiteral = -1;
			int endLiteral = -1;

			if (flag >= 0) {
				startattr = flag;
				startLiteral = node.indexOf(LITERAL_DELIM, startattr + 1);
				endLiteral = node.indexOf(LITERAL_DELIM, startLiteral + 1);
				
				String uid = node.substring(startLiteral + LITERAL_DELIM.length(), endLiteral);

				// The generator builds the name from the uid and prefix itself; otherwise local
				// files become prefix + folder + '/' + name, and remote ones use their stored URL.
				if (pHtmlGen != null) {
					fileName = pHtmlGen.getFileName(uid, pURLPrefix);
				}
				else {
					ApplicationFile file = pApplication.getFileByUid(uid);
					if (file != null) {
						if (file.isLocal()) {
							String folder = pApplication.getFileFolder(file);
							fileName = pURLPrefix + folder + "/" + file.getName();
						} else {
							fileName = file.getUrl();
						}
					}
				}

				if (fileName != null) {
					node = node.substring(0, startattr) + node.substring(endLiteral + LITERAL_DELIM.length());
					// Takes the first occurrence of the attribute name, whose value runs between
					// the next two quotes.
					int src = node.indexOf(pLinkReplacementAttr);
					int srcStart = LITERAL_DELIM.length() + node.indexOf(LITERAL_DELIM, src);
					int srcEnd = node.indexOf(LITERAL_DELIM, srcStart);

					String urlAttributeName;
					// Replace the src attribute
					if (IMG_SRC_ATTR.equals(pLinkReplacementAttr))
					{
						urlAttributeName = "imgurl";
					}
					// Replace the href attribute
					else
					{
						urlAttributeName = "fileurl";
					}
					node = node.substring(0, src) + urlAttributeName + "=" + STRING_DELIM + fileName + STRING_DELIM + node.substring(srcEnd + 1);

					bodyString = bodyString.substring(0, nodeStart) + node + bodyString.substring(nodeEnd + pNodeEnd.length());	
				}
			}
		} while(nodeStart >= 0);
		
		return bodyString;
	}	
	
	/**
	 * The regex matches the literal text backslash followed by u00A0, an escaped no-break space
	 * left in the string, not the U+00A0 character itself.
	 */
	private static String replaceNbsp(final String pHtmlBody, String replaceWithThis)
	{
		return pHtmlBody.replaceAll("\\\\u00A0", replaceWithThis);
	}
}
