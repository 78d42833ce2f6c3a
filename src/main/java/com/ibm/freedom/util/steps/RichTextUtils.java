/*
 * Turns stored rich-text templates for email addresses, subjects and bodies into final strings by
 * replacing placeholder anchor elements with values from a business-object map. Every public entry
 * point runs processFields first. That pass rewrites anchors without an href into spans, plain
 * text or mailto/web links, depending on the field's data type and UI element. processAnchors then
 * fills in the href of predefined-field anchors. Field values are formatted by
 * getFormatedValueString, and option-backed string fields are mapped to their labels by
 * getOptionDisplayValue. The isEmail and isPlainText flags each entry point passes decide the
 * author_name remapping and whether values are HTML-escaped.
 */
package com.ibm.freedom.util.steps;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.common.EmailUtils;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.CurrencyType;
import com.ibm.form.nitro.source.application.DateType;
import com.ibm.form.nitro.source.application.EmailAddressType;
import com.ibm.form.nitro.source.application.NamePickerType;
import com.ibm.form.nitro.source.application.NumberTypeField;
import com.ibm.form.nitro.source.application.RichTextAreaType;
import com.ibm.form.nitro.source.application.StringTypeField;
import com.ibm.form.nitro.source.application.TextAreaType;
import com.ibm.form.nitro.source.application.TimeType;
import com.ibm.form.nitro.source.application.TimestampType;
import com.ibm.form.nitro.source.application.WebLinkType;
import com.ibm.form.nitro.util.FormatHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.icu.util.ULocale;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

public class RichTextUtils {
    private static Log sLog = LogFactory.getLog(RichTextUtils.class);

    public static final String TAG_END = ">";
    /**
     * Scanning only recognises anchors that start with this exact three-character prefix,
     * including the trailing space.
     */
    public static final String LINK_NODE_START = "<a "; 
    public static final String LINK_NODE_END = ">";
    /**
     * Every "<a " that is found must have a later closing tag, because the node is cut at the
     * first "</a>" after its start.
     */
    public static final String LINK_NODETAG_END = "</a>";
    public static final String LINK_SRC_ATTR = "href";
    /**
     * The quoted value of this attribute holds a prefix, a dot and a key; only the segment after
     * the first dot is used, e.g. nid="f.ab12" gives ab12.
     */
    public static final String ID_ATTR = "nid";
    public static final String DOUBLE_QUOTE = "\"";
    /**
     * These marker attributes tell what kind of placeholder an anchor is: a predefined
     * business-object key, a role, or a form field looked up by uid.
     */
    public static final String PREDEFINED_FIELD_FLAG = "_nitropredefineduid";
    public static final String CONTENT_EDITIBLE_FLAG = "contenteditable";
    public static final String DISPLAYTEXT_FLAG = "displaytext";
    public static final String ROLE_FIELD_FLAG = "_nitroroleuid";
    public static final String FIELD_FLAG = "_nitrofielduid";
    public static final String FILE_ID_ATTR = "_nitrofileuid";
    /**
     * A placeholder's visible text must begin with "{" directly after the opening tag's ">"; it
     * runs to the last "}" in the node, and that span is what gets replaced.
     */
    public static final String TEXT_DELIM_START = "{";
    public static final String TEXT_DELIM_END = "}";
    /**
     * These four field names mark reminder and past-due text, which is replaced wholesale by the
     * caller's replacement string with no surrounding markup.
     */
    public static final String REMINDER_SUBJECT = "auto-generate-reminder-subject";
    public static final String REMINDER_BODY = "auto-generate-reminder-body";
    public static final String PASTDUE_SUBJECT = "auto-generate-pastdue-subject";
    public static final String PASTDUE_BODY = "auto-generate-pastdue-body";
    public static final String MAILTO = "mailto:";
    public static final String FALSE_STR = "false";

    /**
     * Removes every &nbsp; entity rather than turning it into a space; pRaw must not be null, and
     * the same instance is returned when there is nothing to remove.
     */
    public static String sanitize(final String pRaw) {
        if(pRaw.indexOf("&nbsp;") != -1) {
            return pRaw.replaceAll("&nbsp;", "");
        }
        else {
            return pRaw;
        }

    }

    public static String processAddress(final String pText, final ApplicationSource pAppSource, final Map<String, Object> pBusObj) {
        // Addresses are the only caller that passes isEmail true to processFields, so only here
        // does an author_name field placeholder resolve to author_email; no values are
        // HTML-escaped before the plain-text conversion.
        String text = processFields(pText, pAppSource, pBusObj, true, true, null);
    	text = processAnchors(text, true, true, pBusObj);
    	return EmailUtils.toPlainText(text, false, false);
    }
    
    // address subject
    public static String processSubject(String pText, final ApplicationSource pAppSource, final Map<String, Object> pBusObj, String pReplacement) {
        // A subject keeps author_name in processFields (isEmail false), but processAnchors still
        // maps it to author_email; pReplacement fills any reminder placeholders.
        String text = processFields(pText, pAppSource, pBusObj, false, true, pReplacement);
        text = processAnchors(text, true, true, pBusObj);
        return EmailUtils.toPlainText(text, false, true);
    }
    
    /**
     * Builds both renderings of the body under the keys "html" and "plain"; processFields runs
     * twice on the original text, once escaping values for HTML and once leaving them raw for the
     * plain version.
     */
    public static Map<String, Object> processBody(final String pText, final ApplicationSource pAppSource, final Map<String, Object> pBusObj, final String pReplacement) {
        final Map<String, Object> retVal = new HashMap<String, Object>();
        String html = processBodyHtml(pText, pAppSource, pBusObj, pReplacement);
        retVal.put("html", html);
        String textBody = processFields(pText, pAppSource, pBusObj, false, true, pReplacement);        
        // In plain mode processAnchors appends a space to each predefined href value before
        // toPlainText flattens the markup.
        String plainBody = EmailUtils.toPlainText(processAnchors(textBody, false, true, pBusObj), true, true);
        retVal.put("plain", plainBody);
        return retVal;
    }
        
    // address body
    public static String processBodyHtml(String pText, final ApplicationSource pAppSource, final Map<String, Object> pBusObj, String pReplacement) {
        // Both passes run in HTML mode, so ordinary values are escaped, rich-text values go in as
        // stored HTML, and text-area newlines become <br>.
        String htmlBody1 = processFields(pText, pAppSource, pBusObj, false, false, pReplacement);
        return processAnchors(htmlBody1, false, false, pBusObj);
    }

    /**
     * Scans the body left to right for anchors. Each anchor without an href that carries a field,
     * predefined or role marker is rewritten and spliced back in at the same start index. The next
     * search begins one character later, so a rebuilt link that starts at that index is not
     * processed again. Anchors with an href, and unmarked anchors, are left unchanged for
     * processAnchors.
     */
    private static String processFields(final String pBody, final ApplicationSource pAppSource, final Map<String, Object> pBusObj, boolean isEmail, boolean isPlainText, final String pReplacementText) {
        String bodyString = pBody;
        int nodeStart = -1;
        int prevStart = nodeStart;
        String prevBody = bodyString;
        do {
            nodeStart = bodyString.indexOf(LINK_NODE_START, ++nodeStart);
            // Ends the loop when no further anchor start exists, or when a search returns the
            // previous start while the body is unchanged.
            if(nodeStart < 0  || ((prevStart == nodeStart) && prevBody.equals(bodyString))) {
                break;
            }
            prevBody = bodyString;
            prevStart = nodeStart;
            int nodeEnd = bodyString.indexOf(LINK_NODETAG_END, nodeStart);
            String node = bodyString.substring(nodeStart, nodeEnd + LINK_NODETAG_END.length());
            int href = node.indexOf(LINK_SRC_ATTR);
            // Only anchors without an href are treated as placeholders here.
            if(href < 0) {
                int flag = -1;
                int displayTextIndex = -1;
                int roleIndex = -1;
                flag = node.indexOf(FIELD_FLAG);
                String fieldName = null;
                int startattr = -1;
                int startLiteral = -1;
                int endLiteral = -1;
                BaseType typeField = null;
                BaseUIType uiField = null;
                String displayText = null;
                // A field placeholder resolves its uid to both the data type and the form UI
                // element; the field's name, not the uid, is the key into pBusObj.
                if (flag >= 0) {
                    startattr = node.indexOf(ID_ATTR);
                    startLiteral = node.indexOf(DOUBLE_QUOTE, 1 + startattr);
                    endLiteral = node.indexOf(DOUBLE_QUOTE, 1 +  startLiteral);
                    String idContents = node.substring(startLiteral + DOUBLE_QUOTE.length(), endLiteral);
                    displayTextIndex = node.indexOf(DISPLAYTEXT_FLAG);
                    // When displaytext is present, startattr and endLiteral now point at it, so
                    // the later attribute cut removes displaytext and leaves nid in place.
                    if (displayTextIndex >= 0) {
                        startattr = displayTextIndex;
                        startLiteral = node.indexOf(DOUBLE_QUOTE, 1 + startattr);
                        endLiteral = node.indexOf(DOUBLE_QUOTE, 1 +  startLiteral);
                        displayText = node.substring(startLiteral + DOUBLE_QUOTE.length(), endLiteral);
                    }
                    String uid = idContents.split("\\.")[1];
                    typeField = ApplicationModelUtils.getTypeFieldByUid(pAppSource, uid);
                    uiField = ApplicationModelUtils.getFormUIElementByUid(pAppSource, uid);
                    fieldName = typeField.getName();
                } else {
                    // Predefined and role placeholders use the nid segment directly as the field
                    // name; typeField and uiField stay null for them, so the type-driven branches
                    // below do not apply.
                    flag = node.indexOf(PREDEFINED_FIELD_FLAG);
                    roleIndex = node.indexOf(ROLE_FIELD_FLAG);
                    if (flag >= 0 || roleIndex >= 0) {
                        startattr = node.indexOf(ID_ATTR);
                        startLiteral = node.indexOf(DOUBLE_QUOTE, 1 + startattr);
                        endLiteral = node.indexOf(DOUBLE_QUOTE, 1 + startLiteral);
                        String idContents = node.substring(startLiteral + DOUBLE_QUOTE.length(), endLiteral);
                        fieldName = idContents.split("\\.")[1];
                    }
                }
                if ( fieldName != null) {
                    Object boValue = pBusObj.get(fieldName);
                    // Cuts out the last parsed attribute, from its name through its closing quote,
                    // so it does not appear in the output element.
                    node = node.substring(0, startattr) + node.substring(endLiteral + DOUBLE_QUOTE.length());
                    // textStart lands just after ">" when the text begins with "{"; when indexOf
                    // returns -1 it becomes 0, which marks a node without placeholder text.
                    int textStart=node.indexOf(TAG_END+TEXT_DELIM_START)+TAG_END.length();
                    if(textStart==0) {
                        // no {placeholder} text: keep only the anchor's content
                        int contentStart = 1+node.indexOf(TAG_END);
                        int contentEnd = node.indexOf(LINK_NODETAG_END);
                        String contentString = node.substring(contentStart, contentEnd);
                        node = contentString;
                    }
                    else {
                        // textEnd is one past the last "}", so any text between it and "</a>" is
                        // kept after the inserted value.
                        int textEnd=node.lastIndexOf(TEXT_DELIM_END)+TEXT_DELIM_END.length();
                        String replacementText="";
                        String displayName = "";
                        // look for reminder string
                        boolean isReminder = REMINDER_SUBJECT.equals(fieldName) || REMINDER_BODY.equals(fieldName) || 
                        					PASTDUE_SUBJECT.equals(fieldName) || PASTDUE_BODY.equals(fieldName);
                        // The locale falls back to the JVM default when the app has no language;
                        // minimizeSubtags drops likely subtags, e.g. en-US becomes en.
                        String langTag = (pAppSource.getLang() == null) ? Locale.getDefault().toLanguageTag() : pAppSource.getLang();
                        Locale localeforReminders = ULocale.minimizeSubtags(ULocale.forLanguageTag(langTag)).toLocale();

                    	// Role placeholders skip value lookup and become the literal text
                    	// _nitroroleuid=<name> inside a span.
                    	if(roleIndex < 0) {
                            // only in Email body/subject strings
                            if("author_name".equals(fieldName) && (isEmail)) {
                                fieldName = "author_email";
                            }
                            
                            if("id".equals(fieldName)) {
                                // The business object stores the record id under key.
                                fieldName = "key";
                            }
                            
                            // A name-picker value is a map that must hold both email and
                            // displayName; otherwise the value falls through to the later branches
                            // and, in the end, to generic formatting.
                            if (typeField != null && uiField != null && (uiField instanceof NamePickerType) && (boValue instanceof Map) && 
                            		((Map) boValue).get("email") != null && ((Map) boValue).get("displayName") != null) {
                            	replacementText = (String)((Map) boValue).get("email");	
                            	displayName = (String)((Map) boValue).get("displayName");
                            	if (!isPlainText) {
                            		replacementText = WebEncoding.escapeHtmlBasic(replacementText);
                            		displayName = WebEncoding.escapeHtmlBasic(displayName);
                            	}
                            }
                            else if("app_label".equals(fieldName)) {
                                replacementText = pAppSource.getLabel();
                            }
                            else if("form_label".equals(fieldName)) {
                                // Looks up the form named by the business object's form_name and
                                // uses that form's label.
                                replacementText = ApplicationModelUtils.findFormTypeByName(pAppSource, (String)pBusObj.get("form_name"), false).getLabel();
                            }
                            else if (isReminder){
                            	// Reminder text comes verbatim from the caller and later replaces
                            	// the whole node.
                            	replacementText = pReplacementText;
                            }
                            else if ("daystodue".equals(fieldName)) {
                            	// daysUntilDue must be stored as a Long, which the cast unboxes.
                            	long days = (long) pBusObj.get("daysUntilDue");
                            	replacementText = Long.toString(days);
                            }
                            else if ("due_date".equals(fieldName)) {
                            	ZonedDateTime zdt = (ZonedDateTime) pBusObj.get("dueDate");
                            	// The due date is converted to an instant and formatted in MEDIUM
                            	// style with the app-derived locale, not the request locale.
                            	Timestamp ts = Timestamp.from(zdt.toInstant());
                            	replacementText = FormatHelper.formatDate(ts, "MEDIUM", localeforReminders);
                            }
                            else if (typeField instanceof StringTypeField && ((StringTypeField)typeField).getOptions() != null && !isEmail && boValue != null 
                            		&& (boValue instanceof String) && !((String)boValue).isEmpty()) {
                            	// if display text get from object
                            	
                            	if (((String)boValue).indexOf("__#__") != -1) {
                            		// Multi-select values are joined by __#__. For example,
                            		// a__#__b with options mapping a to Alpha and b to Beta gives
                            		// "Alpha, Beta". If any part has no matching option, the raw
                            		// parts are used instead, giving "a, b".
                            		boolean foundDisplayValues = true;
                        			String[] savedValues = ((String)boValue).split("__#__");
                        			for (int i = 0; i < savedValues.length; i++) {
                        				savedValues[i] = getOptionDisplayValue(typeField, savedValues[i]);
                        				if (savedValues[i] == null) {
                        					foundDisplayValues = false;
                        					break;
                        				}
                        			}
                        			if (foundDisplayValues) {
                        				replacementText = String.join(", ", savedValues);
                        			}
                        			else {
                        				// just swap out __#__ for commas if not found as options
                        				replacementText = ((String)boValue).replace("__#__", ", ");
                        			}
                            	}
                            	else {
                            		// A single value shows its option label, or the value itself
                            		// when no option matches.
                            		replacementText = getOptionDisplayValue(typeField, (String)boValue);
                                	if (replacementText == null) {
                                		replacementText=(String)boValue;
                                	}
                            	}
                            }
                        	else {
                            	// Every other field is formatted by data type and UI element, and
                            	// escaped when HTML is produced.
                            	replacementText=getFormatedValueString(fieldName, typeField, uiField, pBusObj, isPlainText, localeforReminders);
                            }
                    	}
                    	else {
                    		replacementText = "_nitroroleuid=" + fieldName;
                    	}                                                
                        // Non-empty values of web-link, email and name-picker fields rebuild the
                        // anchor. The attributes up to, but not including, ">" are kept and an
                        // href with the value is added, prefixed with mailto: for the last two.
                        // The visible text is the escaped displaytext or the value, the address,
                        // or the picker's display name, in that order; text after "}" is kept.
                        if(uiField instanceof WebLinkType && replacementText!=null && !replacementText.isEmpty())
                           node = LINK_NODE_START + node.substring(LINK_NODE_START.length(), textStart-1)+" "+LINK_SRC_ATTR + "=\""+replacementText+"\">"+(displayText != null ? WebEncoding.escapeHtmlBasic(displayText) : replacementText)+node.substring(textEnd, node.length()-LINK_NODETAG_END.length())+LINK_NODETAG_END;
                        else if(uiField instanceof EmailAddressType && replacementText!=null && !replacementText.isEmpty())
                            node = LINK_NODE_START + node.substring(LINK_NODE_START.length(), textStart-1)+" "+LINK_SRC_ATTR+ "=\""+ MAILTO +replacementText+"\">"+replacementText+node.substring(textEnd, node.length()-LINK_NODETAG_END.length())+LINK_NODETAG_END;
                        else if(uiField instanceof NamePickerType && replacementText!=null && !replacementText.isEmpty())
                            node = LINK_NODE_START + node.substring(LINK_NODE_START.length(), textStart-1)+" "+LINK_SRC_ATTR+ "=\""+ MAILTO + replacementText+"\">"+displayName+node.substring(textEnd, node.length()-LINK_NODETAG_END.length())+LINK_NODETAG_END;
                        else if(isReminder){
                        	// Reminder text replaces the whole anchor, markup included.
                        	node = replacementText;
                        }
                        else {
                            // Everything else becomes a span with the same attributes, e.g. <a
                            // _nitropredefineduid >{App}</a> with app label Sales becomes <span
                            // _nitropredefineduid >Sales</span>.
                            node = "<span " +node.substring(LINK_NODE_START.length(), textStart)+replacementText+node.substring(textEnd, node.length()-LINK_NODETAG_END.length())+"</span>";
                        } 
                    }
                    // The rewritten node replaces the original from nodeStart through its closing
                    // tag; nodeStart is not moved, so the next search begins inside the new text.
                    bodyString = bodyString.substring(0, nodeStart) + node + bodyString.substring(nodeEnd + LINK_NODETAG_END.length());
                }
            }
        } while (nodeStart >= 0);

        return bodyString;
    }
    
    /**
     * Returns the label (getValue) of the first option whose stored option value equals
     * pSavedValue. It returns null when nothing matches, when there are no options, or when an
     * argument is null, and callers treat null as a signal to fall back to the raw value.
     */
    private static String getOptionDisplayValue(final BaseType pTypeField, String pSavedValue) {
        String dValue = null;
        	
		if (pSavedValue != null && pTypeField != null && pTypeField instanceof StringTypeField
        			&& ((StringTypeField)pTypeField).getOptions() != null &&
        			((StringTypeField)pTypeField).getOptions().getOption() != null) {
                
        			List<StringTypeField.Options.Option> options = ((StringTypeField)pTypeField).getOptions().getOption();	                
        				for (int i = 0; i < options.size(); i++) {
        						String displayValue = options.get(i).getValue();
        						String optionValue = options.get(i).getOptionValue();
        						if (optionValue.equals(pSavedValue)) {
        							dValue = displayValue;
        							break;
        						}	
        				}
        	}	
    		
    	return dValue;
    }
    
    /**
     * Produces the display string for the value stored under pFieldName. It returns an empty
     * string for an empty name, and for values that are not a Date, a Number or a non-empty
     * String. The UI element is checked before the data type, so a currency control formats even a
     * number field as currency.
     */
    private static String getFormatedValueString(final String pFieldName, final BaseType pTypeField, final BaseUIType pUiField, final Map<String, Object> pBusObj, boolean isPlainText, Locale pLocaleforReminders) {
        String retVal = "";
        if(pFieldName != null && pFieldName.length() != 0) {
    
            final Object boValue = pBusObj.get(pFieldName);
            
            // The request locale is used when there is one; otherwise the app-derived locale
            // passed in is used.
            Locale locale = (LocaleUtils.getRequestLocale() == null ) ? pLocaleforReminders : LocaleUtils.getRequestLocale();

            if(boValue instanceof Date) {
                // Date objects use a medium date style with a full time style.
                retVal = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, locale).format(boValue);
            }
            else if((boValue!=null && (boValue instanceof Number)) || boValue instanceof String && ((String) boValue).length() > 0) {
                final String strVal = (boValue instanceof String) ? (String) boValue : String.valueOf(boValue);
                final Number numberVal = (boValue instanceof Number) ? (Number) boValue : null;
                if(pUiField instanceof CurrencyType) {
                    // String values are parsed, so a non-numeric string throws
                    // NumberFormatException.
                    Double d = numberVal != null ? numberVal.doubleValue() : Double.parseDouble(strVal);
                    retVal = FormatHelper.formatCurrency(d, ((CurrencyType) pUiField).getCurrencyCode(), locale);
                }
                else if (pTypeField instanceof NumberTypeField) {
                    if (((NumberTypeField) pTypeField).isInteger()) {
                        Long l = numberVal != null ? numberVal.longValue() : Long.parseLong(strVal);
                        retVal = FormatHelper.formatLong(l, locale);
                    }
                    else {
                        Double d = numberVal != null ? numberVal.doubleValue() : Double.parseDouble(strVal);
                        // The number of decimal places comes from the field definition, narrowed
                        // to a byte.
                        retVal = FormatHelper.formatDouble(d, ((NumberTypeField) pTypeField).getDecimalPlaces().byteValue(), locale);
                    }
                }
                else if(pUiField instanceof DateType) {
                    retVal = FormatHelper.formatDate(strVal, ((DateType) pUiField).getDateStyle().toString(), locale);
                }
                else if(pUiField instanceof TimeType) {
                    retVal = FormatHelper.formatTime(strVal, ((TimeType) pUiField).getTimeStyle().toString(), locale);
                }
                else if(pUiField instanceof TimestampType) {
                    retVal = FormatHelper.formatTimeStamp(strVal, ((TimestampType) pUiField).getDateStyle().toString(), ((TimestampType) pUiField).getTimeStyle().toString(), locale);
                }
                else if("updated".equals(pFieldName)) {
                    // The updated value is parsed as a UTC timestamp ending in a literal Z and
                    // reformatted for the chosen locale; an unparseable value is rethrown as
                    // ServicesPlatformException.
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    SimpleTimeZone utc = new SimpleTimeZone(0, "UTC");
                    parser.setTimeZone(utc);
                    Date dateObj;
                    try {
                        dateObj = parser.parse(strVal);
                        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, locale);
                        retVal = formatter.format(dateObj);
                    } 
                    catch (ParseException ex) {
                      throw new ServicesPlatformException(ex);
                    }                
                }
                else if(pUiField instanceof RichTextAreaType && isPlainText) {
                    // Plain-text output strips the markup from rich-text values.
                    retVal = FormatHelper.getTextFromHtmlFragment(strVal);
                }
                else {
                    // The fallback still turns multi-value separators into commas.
                    retVal=strVal.replace("__#__",", ");
                }

            }
            
            if(!isPlainText) {
                if(pUiField instanceof RichTextAreaType) {
                    // In HTML mode a rich-text value replaces whatever was formatted above and
                    // goes in unescaped.
                    retVal=boValue!=null?(String) boValue:"";
                }
                else {                    
                	// Escaping happens before the newline replacement so that the inserted <br>
                	// tags stay markup.
                	retVal = WebEncoding.escapeHtmlBasic(retVal);
                    
                    if(pUiField instanceof TextAreaType) {
                        retVal = retVal.replace("\n", "<br>");
                    }
                }
            }
            
        }
        return retVal;
    }
    
    /**
     * Second pass over the anchors that remain. Every contenteditable value is set to false.
     * Predefined anchors lose their nid, and their href value is replaced by the business-object
     * value for the nid key. The node is spliced back only in the predefined branch, so the
     * contenteditable change reaches the body only for those anchors.
     */
    private static String processAnchors(final String pBody, boolean isEmail, boolean isPlain, final Map<String, Object> pBusObj) {
        String bodyString=pBody;
        int nodeStart=-1;
        int prevStart=nodeStart;
        int flag=-1;
        int startattr=-1;
        int startLiteral=-1;
        int endLiteral=-1;
        String prevBody=bodyString;
        do {
            nodeStart=bodyString.indexOf(LINK_NODE_START, ++nodeStart);
            if(nodeStart<0 || ((prevStart==nodeStart) && prevBody.equals(bodyString)))
                break;
            prevBody=bodyString;
            prevStart=nodeStart;
            int nodeEnd=bodyString.indexOf(LINK_NODETAG_END, nodeStart);
            String node=bodyString.substring(nodeStart, nodeEnd+LINK_NODETAG_END.length());
            int ceStartAttr = node.indexOf(CONTENT_EDITIBLE_FLAG);
            if(ceStartAttr!=-1) {
                // The value starts after the first quote that follows the attribute name, so
                // contenteditable="true" becomes contenteditable="false".
                int ceStartLiteral =  DOUBLE_QUOTE.length() + node.indexOf(DOUBLE_QUOTE,  ceStartAttr);
                int ceEndLiteral = node.indexOf(DOUBLE_QUOTE,  ceStartLiteral);
                node = node.substring(0, ceStartLiteral) + FALSE_STR + node.substring(ceEndLiteral);
            }
            flag = node.indexOf(PREDEFINED_FIELD_FLAG);
            if(flag>=0) {
                startattr = node.indexOf(ID_ATTR);
                startLiteral = node.indexOf(DOUBLE_QUOTE, 1  + startattr);
                endLiteral = node.indexOf(DOUBLE_QUOTE, 1  +  startLiteral);
                String idContents = node.substring(startLiteral + DOUBLE_QUOTE.length(), endLiteral);
                String id = idContents.split("\\.")[1];
                node = node.substring(0, startattr) + node.substring(endLiteral + DOUBLE_QUOTE.length());
                // href is located after nid has been removed, so these indices refer to the
                // shortened node.
                int href = node.indexOf(LINK_SRC_ATTR);
                int hrefStart =  DOUBLE_QUOTE.length() + node.indexOf(DOUBLE_QUOTE, href);
                int hrefEnd = node.indexOf(DOUBLE_QUOTE, hrefStart);
                
                //only in Email body/subject strings
                if("author_name".equals(id) && (isEmail)) {
                    id = "author_email";
                }
                
                // The stored value must be a String; in HTML mode it is escaped, and in plain mode
                // a space is appended, so a value v becomes "v ".
                String replacementString=(String) pBusObj.get(id);
                if(!isPlain && replacementString != null)
                    replacementString=WebEncoding.escapeHtmlBasic(replacementString);
                if(isPlain)
                    replacementString=replacementString+" ";
                node= node.substring(0, hrefStart)+replacementString+node.substring(hrefEnd);
                // As in processFields, the scan then resumes one character past nodeStart.
                bodyString = bodyString.substring(0, nodeStart) + node + bodyString.substring(nodeEnd + LINK_NODETAG_END.length());
            }
        }
        while(nodeStart>=0);
        return bodyString;
    }

}
