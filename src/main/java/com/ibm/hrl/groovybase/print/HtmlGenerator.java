/*
 * Builds a complete print-view HTML page for one form record in a single StringBuilder, all from
 * inside the constructor, so getHtml returns the finished page as soon as construction returns.
 * generateHtml writes the document shell and then, in a fixed order, the header, a title table, a
 * description table of author, update and print metadata, and the field table. getListOfHandlers
 * turns the print UI map into a tree of type handlers: plain fields, HTMLHandler for links, text
 * and HTML blocks, and AggregationHandler for sections, tab folders, surveys and tables. emitField
 * walks that tree, dispatches on handler type and recurses through emitListOfHandlers and the
 * inner-table methods, while the shared builder, bindings and visibility calculator hold state
 * across calls. This instance is also passed to RichTextWidgetUtils.processFormPrint, and its
 * public lookup methods answer against the same record.
 */
package com.ibm.hrl.groovybase.print;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.UIType;
import com.ibm.form.nitro.util.FormatHelper;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.util.RichTextWidgetUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.ApplicationHandlerBase;
import com.ibm.hrl.groovybase.types.AggregationHandler;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.BooleanHandler;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.DateHandler;
import com.ibm.hrl.groovybase.types.EmailHandler;
import com.ibm.hrl.groovybase.types.HTMLHandler;
import com.ibm.hrl.groovybase.types.LargeTextHandler;
import com.ibm.hrl.groovybase.types.NameHandler;
import com.ibm.hrl.groovybase.types.NumberHandler;
import com.ibm.hrl.groovybase.types.PasswordHandler;
import com.ibm.hrl.groovybase.types.RichTextFieldHandler;
import com.ibm.hrl.groovybase.types.SelectManyHandler;
import com.ibm.hrl.groovybase.types.SelectOneHandler;
import com.ibm.hrl.groovybase.types.TextFieldHandler;
import com.ibm.hrl.groovybase.types.TimeHandler;
import com.ibm.hrl.groovybase.types.TimestampHandler;
import com.ibm.hrl.groovybase.types.WebLinkHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Generates HTML for a print page or print preview page
 */
public class HtmlGenerator {
    // Tag attribute strings
    private static final String SURVEY_TRAILING_LABEL = "srv-tl";
    /**
     * CSS class for the survey's leading-label column. The same literal is also written directly
     * in emitSurveyLeadingLabel, so changing this constant alone does not change that header cell.
     */
    private static final String SURVEY_LEADING_LABEL = "srv-ll";

    /**
     * emitField and emitTabStart build an opening row tag with an id by cutting the final '>' off
     * this constant, so it must keep ending with '>' and carry no attributes of its own.
     */
    private static final String ROW_START = "<tr>";
    private static final String ROW_END = "</tr>";

    /**
     * Used only by the survey header row, which is the one place a thead is emitted.
     */
    private static final String THEAD_START = "<thead>";
    private static final String THEAD_END = "</thead>";

    /**
     * Hard-codes the same class as CELL_VALUE_CLASS for value cells that wrap nested tables, such
     * as sections, tabs and surveys.
     */
    private static final String CELL_VALUE_START = "<td class='val'>";
    private static final String CELL_END = "</td>";

    /**
     * Value cells use CELL_VALUE_CLASS, except that emitCellSpan and emitInnerTableCellValue
     * switch to INNER_VALUE_CLASS only when the cell sits inside a table field and inline mode is
     * on.
     */
    private static final String CELL_TITLE_CLASS = "ftl";
    private static final String CELL_VALUE_CLASS = "val";
    private static final String INNER_VALUE_CLASS = "iiv";

    /**
     * Suffixes added to a field's attribute name to form element ids: title cells get name plus
     * "_t", and value spans and text cells get name plus "_v". For example, field "age" yields ids
     * "age_t" and "age_v".
     */
    private static final String ID_TITLE = "_t";
    private static final String ID_VALUE = "_v";

    /**
     * Content for survey cells that show no check mark, and for the empty trailing cell of each
     * survey row.
     */
    private static final String NBSP = "&nbsp;";

    /**
     * Holds the whole page. Every emit method only appends, so the order of calls is exactly the
     * order of the output, and each start method must be matched by its end method to keep tags
     * balanced.
     */
    private StringBuilder mBuilder = new StringBuilder();
    /**
     * When true, each row of a table field is rendered as its own small label/value table instead
     * of one grid with a header row. It also selects the longer truncation length and the inner
     * cell classes.
     */
    private boolean mIsInline;
    private String mFormName;
    private String mFormLabel;
    private String mAppName;
    private String mOrgId;
    /**
     * Maximum number of characters for table column labels and survey option labels before
     * shortenLabel cuts them. It is set in the constructor from the inline flag.
     */
    private int mTruncateLength;
    private NitroConfig mNitroConfig;
    private Locale mLocale;
    private IHttpHelper mHttpHelper;
    private boolean mIsSimpleComposer;

    /**
     * Attribute name to type handler, taken from the business object. getListOfHandlers looks
     * elements up here, and lookupUid scans its values.
     */
    private Map<String, IDBTypeHandler> mFieldMap;
    /**
     * Element name mapped either to null (a plain field), to the string "value.html" (an HTML
     * block), or to a nested map with "key.*" metadata plus child elements. Its iteration order is
     * the order fields appear on the page.
     */
    private Map<String, Object> mPrintUIMap;
    /**
     * Per-field overrides keyed by attribute name. getValueIfExists uses an entry only when it is
     * non-empty, and the value ends up in a customAttribute HTML attribute.
     */
    private Map<String, String> mCustomAttMap;
    /**
     * Per-field label overrides keyed by attribute name. A non-empty entry replaces the handler's
     * own label everywhere a label is printed.
     */
    private Map<String, String> mDataLabelMap;
    /**
     * File UID to file name, used only by getFileName. It may be null, which getFileName checks.
     */
    private Map<String, Object> mFileMap;
    /**
     * Top-level bindings. The constructor pulls the "i18n", "endpoint", "bo" and visibility
     * entries out of it, and later code also reads "isSecure", "contextRoot" and "tzID" directly.
     */
    private Map<String, Object> mBindings;
    private Map<String, Object> mBinding_i18n;
    private Map<String, Object> mBinding_endpoint;
    /**
     * Values of the record being printed, keyed by attribute name, plus record metadata such as
     * "uid", "key", "author_name", "updated" and "applicationUID".
     */
    private Map<String, Object> mBinding_bo;
    private Map<String, Object> mBinding_messages;
    /**
     * Consulted by attribute name before each field, inner column and survey question is emitted.
     * A hidden container is skipped together with all of its children, because recursion into them
     * happens only after the check.
     */
    private ApplicationHandlerBase.VisibleCalculator mVisibilityCalc;

    // Used for shortening class names
    private Map<String, String> mShortClassMap = createClassMap();

    /**
     * Constructor
     * 
     * @param pFormName form name
     * @param pFormLabel form label
     * @param pBindings main bindings
     * @param pConfig config
     * @param pBoHelper BO helper
     * @param pHttpHelper HTTP helper
     * @param pIsSimpleComposer whether it is a simple composer
     * @param pPrintUIMap UI for print template
     * @param pOrgId org id
     * @param pAppName application name
     * @param pIsInline whether tables are rendered inline
     * @param pDataLabelMap data label map
     * @param pFileMap fileMap
     * @param pCustomAttMap custom attribute map
     */
    public HtmlGenerator(String pFormName, String pFormLabel, Map<String, Object> pBindings, NitroConfig pConfig,
            IBusinessObjectHandler pBoHelper, IHttpHelper pHttpHelper, boolean pIsSimpleComposer,
            Map<String, Object> pPrintUIMap, String pOrgId, String pAppName, boolean pIsInline,
            Map<String, String> pDataLabelMap, Map<String, Object> pFileMap, Map<String, String> pCustomAttMap) {

        // Initialize instance variables for later use
        mIsInline = pIsInline;
        mFormName = pFormName;
        mFormLabel = pFormLabel;
        mAppName = pAppName;
        mOrgId = pOrgId;
        // Example: the label "Employee start date" (19 characters) prints as "Employee ..." with
        // the default of 12, which keeps the first 9 characters plus three dots, but prints whole
        // with the inline limit of 100.
        mTruncateLength = 12;
        if (mIsInline) {
            mTruncateLength = 100;
        }
        mNitroConfig = pConfig;
        // The request locale comes from thread-local storage, so the generator must be built on
        // the request thread. It is used here only to localize the table-mode toggle tooltip.
        mLocale = ThreadLocalStorage.getThreadLocal("Locale_Request", Locale.class);
        mHttpHelper = pHttpHelper;
        mIsSimpleComposer = pIsSimpleComposer;

        // Store references to map objects
        mFieldMap = pBoHelper.getBusinessObject2HtmlGenerator(pBoHelper).getFields();
        mPrintUIMap = pPrintUIMap;
        mCustomAttMap = pCustomAttMap;
        mDataLabelMap = pDataLabelMap;
        mFileMap = pFileMap;
        mBindings = pBindings;

        // Initialize bindings
        mBinding_i18n = (Map<String, Object>) mBindings.get("i18n");
        mBinding_endpoint = (Map<String, Object>) mBindings.get("endpoint");
        mBinding_bo = (Map<String, Object>) mBindings.get("bo");
        mBinding_messages = (Map<String, Object>) mBinding_i18n.get("messages");
        // The visibility calculator is fetched with the key exactly as spelled here, so it must
        // match the key the caller uses when filling the bindings.
        mVisibilityCalc = (ApplicationHandlerBase.VisibleCalculator) mBindings.get("visiblityCalc");

        // Runs last because it reads every field assigned above. generateHtml is public and only
        // appends, so calling it again would add a second copy of the page to the same builder.
        generateHtml();
    }

    /**
     * Creates key value mapping for class abbreviations
     * 
     * @return class map
     */
    private Map<String, String> createClassMap() {
        // Maps UI type names to short CSS class names used on value spans, web links and the
        // survey table. shortenUiTypeName passes any type not listed here through unchanged.
        Map<String, String> map = new HashMap<>();

        map.put("attachment", "att");
        map.put("button", "but");
        map.put("checkbox", "chk");
        map.put("choiceSlider", "cs");
        map.put("currency", "cur");
        map.put("date", "dt");
        map.put("dropdown", "drp");
        map.put("emailAddress", "eml");
        map.put("namePicker", "pp");
        map.put("htmlArea", "htmA");
        map.put("image", "imag");
        map.put("media", "med");
        map.put("navigator", "nav");
        map.put("number", "nmb");
        map.put("numericSlider", "ns");
        map.put("password", "pw");
        map.put("processingInstruction", "pro");
        map.put("question", "ques");
        map.put("reference", "ref");
        map.put("section", "sec");
        map.put("selectMany", "sm");
        map.put("selectOne", "so");
        map.put("staticWebLink", "swl");
        map.put("survey", "srv");
        map.put("tabFolder", "tabF");
        map.put("table", "tbl");
        map.put("textArea", "txtA");
        map.put("textField", "txtF");
        map.put("time", "tm");
        map.put("timestamp", "ts");
        map.put("webLink", "wl");

        return map;
    }

    /**
     * Generates the HTML for the entire page
     */
    public void generateHtml() {
        // Language, text direction and the extra body class come straight from the i18n binding
        // and are written into the html and body attributes as they are.
        String lang = (String) mBinding_i18n.get("language");
        String dir = (String) mBinding_i18n.get("direction");
        String lotus = (String) mBinding_i18n.get("lotusJapanese");

        mBuilder.append("<!DOCTYPE HTML><html lang=\"" + lang + "\" dir=\"" + dir + "\">");
        emitHeader();
        // The body's onload handler calls load(), which is defined in the header script and fills
        // in the toggle link that emitTitleTable writes. Both pieces must therefore be emitted for
        // the page to work.
        mBuilder.append("<body class='lfMn " + lotus + "\' onload='load()'><div role='main'>");
        // Fixed order: title table, then metadata table, then the field table, each as its own
        // top-level table inside the main div.
        emitTitleTable();
        emitDescriptionTable();
        emitFields();
        mBuilder.append("</div></body></html>");
    }

    /**
     * Creates the HTML in the header: styles, titles, and definition of the load and send mail function
     */
    private void emitHeader() {
        // The stylesheet name is "print" plus this suffix plus ".css". For example, a suffix "X"
        // loads /css/printX.css under the freedom endpoint.
        String cssSuffix = ((String) mBinding_i18n.get("cssSuffix"));
        String endpointFreedom = (String) mBinding_endpoint.get("freedom");

        mBuilder.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
        // The form label is HTML-escaped before it goes into the page title.
        mBuilder.append("<title>Print: ").append(WebEncoding.escapeHtmlBasic(mFormLabel)).append("</title>");
        mBuilder.append("<style type='text/css'>@import url(\"" + endpointFreedom + "/css/print" + cssSuffix
                + ".css\");</style>");
        mBuilder.append("<style type='text/css'>@import url(\"" + endpointFreedom + "/css/rich-text.css\");</style>");
        mBuilder.append("<link rel=\"Shortcut Icon\" href=\"" + endpointFreedom + "/images/print_edit.png\"/>");
        mBuilder.append("<script type=\"text/javascript\">");
        // sendMail opens the mail client with an empty recipient and the current page URL,
        // URI-encoded, as the message body. The title table's forward icon calls it.
        mBuilder.append("function sendMail()");
        mBuilder.append("{");
        mBuilder.append("var href = 'mailto:?' + 'body=' + encodeURIComponent(location.href);");
        mBuilder.append("location.href = href;");
        mBuilder.append("}");
        // The same localized tooltip text is used for both directions of the toggle; only the link
        // target and the icon change.
        String toggleModeString = Messages.PrintTemplate_NON_CLF_Toggle_Inline_Table.toString(mLocale);
        // load() toggles table mode. If the URL lacks "inline", the link becomes the URL plus
        // "&tableMode=inline" (17 characters). Otherwise it drops the last 17 characters, which
        // relies on that parameter being the end of the URL: ".../print?id=1&tableMode=inline"
        // becomes ".../print?id=1".
        mBuilder.append("function load(){var inlineParam = \"&tableMode=inline\";var hrefStr = window.location.href;if (window.location.href.indexOf(\"inline\") == -1) {document.getElementById(\"inlineLink\").href = hrefStr+inlineParam;document.getElementById(\"inlineLink\").title = \""
                + toggleModeString
                + "\";document.getElementById(\"inlineIcon\").src = \"" + endpointFreedom + "/images/tableSwitchRegular.png\";} else {document.getElementById(\"inlineLink\").href = window.location.href.substring(0,hrefStr.length-inlineParam.length);document.getElementById(\"inlineLink\").title = \""
                + toggleModeString
                + "\";document.getElementById(\"inlineIcon\").src = \"" + endpointFreedom + "/images/tableSwitchInline.png\";}}");
        mBuilder.append("</script>");

        // Emit CSP/ICE script if instrumentation for PageView is enabled
        NitroConfig.Instrumentation instrumentation = mNitroConfig.getInstrumentationObj();
        if ((instrumentation.isEnabled())) {
            // The page identifier is fixed text joined with the configured subscription ID and
            // subscription type, separated by " - ".
            String pageID = "ICE - " + instrumentation.getAnalyticsSubscriptionID() + " - "
                    + instrumentation.getSubscriptionType() + " - " + "Runtime Views - " + "Print View";
            mBuilder.append("<script type=\"text/javascript\">\n");
            mBuilder.append("digitalData = {\n");
            mBuilder.append("     page : {\n");
            mBuilder.append("         pageInfo: {\n");
            mBuilder.append("               pageID: '").append(pageID).append("',\n");
            mBuilder.append("               ibm: {\n");
            mBuilder.append("                    siteID: '").append(instrumentation.getSiteID()).append("',\n");

            mBuilder.append("               }\n");
            mBuilder.append("         },\n");
            mBuilder.append("         category : {\n");
            mBuilder.append("               primaryCategory: '").append(instrumentation.getPrimaryCategory())
                    .append("',\n");
            mBuilder.append("         },\n");
            mBuilder.append("         attributes : {\n");
            mBuilder.append("               cspClient : '").append(instrumentation.getClientID()).append("'\n");

            mBuilder.append("         }\n");
            mBuilder.append("    }\n");
            mBuilder.append("};\n");
            mBuilder.append("</script>\n");
            mBuilder.append("<script src=\"").append(instrumentation.getScriptURL())
                    .append("\" type=\"text/javascript\"></script>\n");
        }

        mBuilder.append("</head>");
    }

    /**
     * Creates the title table, which contains the form name, and icons for email/edit/raw data
     */
    private void emitTitleTable() {

        // Simple-composer pages are treated as embedded: they get no edit link, only the record
        // key.
        boolean isEmbeddedInConnections = false;
        if (mIsSimpleComposer) {
            isEmbeddedInConnections = true;
        }

        StringBuilder idContents = new StringBuilder();

        String forwardForm = (String) mBinding_messages.get("forwardForm");
        String freedom = (String) mBinding_endpoint.get("freedom");
        String uid = (String) mBinding_bo.get("uid");
        String editForm = (String) mBinding_messages.get("editForm");
        // The record must have a "key" binding, because toString is called on it directly.
        String key = mBinding_bo.get("key").toString();

        // The first link in the id cell calls sendMail. Its title and alt text come from the
        // localized messages binding.
        idContents.append("<a href=\"javascript:sendMail()\" title=\"" + forwardForm + "\">");
        idContents
                .append("<img src=\"" + freedom + "/images/forward_email.png\" alt=\"" + forwardForm + "\"/>");
        idContents.append("</a>").append(" | ");
        // Standalone pages link to the launch page with this form name and the record uid so the
        // record can be edited. Embedded pages show only "# key", and on Domino they show not even
        // that.
        if (!isEmbeddedInConnections) {
            idContents.append("<a href='../launch/index.html?form=").append(mFormName).append("&id="
                    + uid + "\' title=\"" + editForm + "\">");
            idContents.append("<img src=\"" + freedom + "/images/edit_row.png\" alt=\"" + editForm + "\"/> # "
                    + key + "</a>").append(" | ");
        } else {
            if (!mNitroConfig.isDomino()) {
                idContents.append("<em># " + key + "</em>").append(" | ");
            }
        }
        // The anchor and image are written empty; load() sets their href, title and image source
        // when the page loads.
        idContents.append("<a id=\"inlineLink\">");
        idContents.append("<img id=\"inlineIcon\"/>");
        idContents.append("</a>");

        // Layout table with role presentation. It holds one row: the escaped form label in class
        // "tl" and the link bar in class "id".
        emitPrintTableStart(true, false);
        mBuilder.append(ROW_START);
        emitCell("tl", WebEncoding.escapeHtmlAttribute(mFormLabel));
        emitCell("id", idContents.toString());
        mBuilder.append(ROW_END);
        emitPrintTableEnd();
    }

    /**
     * Creates the description table, which contains the createdBy, lastUpdated, printedBy, and printDate
     */
    private void emitDescriptionTable() {
        // The print date is the current server time, not a value from the record.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        String createdBy = (String) mBinding_messages.get("createdBy");
        // User-supplied names are escaped here because emitCell writes contents without escaping.
        String createdByVal = WebEncoding.escapeHtmlBasic(mBinding_bo.get("author_name"));
        String lastUpdated = (String) mBinding_messages.get("lastUpdated");
        // The last-updated value goes through printDate, so a missing or empty "updated" binding
        // prints as an empty cell.
        String lastUpdatedVal = printDate(mBinding_bo.get("updated"));
        String printedBy = (String) mBinding_messages.get("printedBy");
        String printedByVal = WebEncoding.escapeHtmlBasic(mHttpHelper.getUser());
        String printDate = (String) mBinding_messages.get("printDate");
        String printDateVal = printDate(timestamp);

        // Two rows of four cells, title then value twice per row: created-by and last-updated
        // first, then printed-by and print date.
        emitPrintTableStart(true, false);
        mBuilder.append(ROW_START);
        emitCell(CELL_TITLE_CLASS, createdBy);
        emitCell(CELL_VALUE_CLASS, createdByVal);
        emitCell(CELL_TITLE_CLASS, lastUpdated);
        emitCell(CELL_VALUE_CLASS, lastUpdatedVal);
        mBuilder.append(ROW_END);
        mBuilder.append(ROW_START);
        emitCell(CELL_TITLE_CLASS, printedBy);
        emitCell(CELL_VALUE_CLASS, printedByVal);
        emitCell(CELL_TITLE_CLASS, printDate);
        emitCell(CELL_VALUE_CLASS, printDateVal);
        mBuilder.append(ROW_END);
        emitPrintTableEnd();
    }

    /**
     * Creates the fields in the table, every field is contained in its own row
     */
    private void emitFields() {
        // Every visible top-level element becomes one row of this layout table. Sections and tabs
        // nest further tables inside their value cells.
        emitPrintTableStart(true, false);
        List<IDBTypeHandler> emitList = getListOfHandlers(mPrintUIMap);
        emitListOfHandlers(emitList, mBinding_bo);
        emitPrintTableEnd();
    }

    /**
     * Goes through the map that represents all the fields on the form, and adds them to a list in the order that they
     * appear visually on the template
     * 
     * @param pListOfElements map containing key value pairs of the fields on the form
     * @return list of IDBTypeHandlers
     */
    private List<IDBTypeHandler> getListOfHandlers(Map<String, Object> pListOfElements) {

        // This is the list that will be returned
        List<IDBTypeHandler> emitList = new ArrayList<>();

        // Iterate through the printUI map and get each element in order
        Iterator<Map.Entry<String, Object>> iter = pListOfElements.entrySet().iterator();
        // Iterates in the map's own order, which is taken as the visual order of the template.
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String elementName = entry.getKey();
            Object elementInfo = entry.getValue();

            // Metadata keys and the file list are skipped. This is what lets the same method
            // recurse into a nested element map, whose remaining entries are then only its child
            // elements.
            if (elementName.equals("key.label") || elementName.equals("key.type")
                    || elementName.equals("key.labelafter") || elementName.equals(("key.labelbefore"))
                    || elementName.equals("fileList")) {
                continue;
            }

            // May be null for elements with no business-object attribute, such as sections, static
            // text or links.
            IDBTypeHandler field = mFieldMap.get(elementName);

            // Elements without additional information have null values
            if (elementInfo == null) {
                // A null entry marks a plain field. If no handler exists for its name, the element
                // is silently dropped.
                if (field != null) {
                    emitList.add(field);
                }
                continue;
            }

            // HTML elements are stored as strings
            if (elementInfo.equals("value.html")) {
                // HTML blocks always get a fresh HTMLHandler whose type is the marker string
                // itself, even if a handler with the same name exists.
                field = new HTMLHandler(elementName, (String) elementInfo);
                emitList.add(field);
                continue;
            }

            // All other elements are stored as maps
            Map<String, Object> innerMap = (Map<String, Object>) elementInfo;
            // Every nested element map must carry "key.type"; otherwise the equals call below
            // throws a NullPointerException.
            String elementType = (String) innerMap.get("key.type");

            // For links and static text, an existing handler from the field map is kept as it is.
            // A new HTMLHandler holding the address and alias, or the content, is built only when
            // none exists.
            if (elementType.equals("value.weblink")) {
                if (field == null) {
                    String address = (String) innerMap.get("key.weblinkaddress");
                    String alias = (String) innerMap.get("key.weblinkalias");

                    field = new HTMLHandler(elementName, elementType);
                    ((HTMLHandler) field).setAddress(address);
                    ((HTMLHandler) field).setAlias(alias);
                }
            } else if (elementType.equals("value.text")) {
                if (field == null) {
                    String content = (String) innerMap.get("key.content");

                    field = new HTMLHandler(elementName, elementType);
                    ((HTMLHandler) field).setContent(content);
                }
            } else {
                // Every other type becomes an AggregationHandler. An existing handler found for
                // such an element must already be an AggregationHandler, because the code casts it
                // without checking.
                String elementLabel = (String) innerMap.get("key.label");
                String elementLabelAfter = null;
                String elementLabelBefore = null;

                // The leading and trailing labels are kept only if their keys are present.
                // emitSurveyLabels uses them for the survey header.
                if (innerMap.containsKey("key.labelafter")) {
                    elementLabelAfter = (String) innerMap.get("key.labelafter");
                }
                if (innerMap.containsKey("key.labelbefore")) {
                    elementLabelBefore = (String) innerMap.get("key.labelbefore");
                }

                // Fields that have complicated structures - sections, tab folders, surveys, tables,
                // or any unmapped field (which have no attribute name but still have labels and
                // types) - will be handled by AggregationHandler
                if (field == null) {
                    // Children are built by recursing on this element's own map, so sections
                    // within tabs within sections produce a nested handler tree of any depth.
                    field = new AggregationHandler(elementName, elementLabel, elementType);
                } else {
                    ((AggregationHandler) field).setLabel(elementLabel);
                    ((AggregationHandler) field).setType(elementType);
                }
                ((AggregationHandler) field).setLabelAfter(elementLabelAfter);
                ((AggregationHandler) field).setLabelBefore(elementLabelBefore);
                ((AggregationHandler) field).setInnerFieldList(getListOfHandlers(innerMap));
            }
            // Links, text blocks and aggregations all reach this line; plain fields and HTML
            // blocks were added earlier.
            emitList.add(field);
        }

        return emitList;
    }

    /**
     * Loops through the list of IDBTypeHandlers and begins the print process
     * 
     * @param pEmitList list of IDBTypeHandlers
     * @param pBindingMap map containing bindings for all the fields on the form
     */
    private void emitListOfHandlers(List<IDBTypeHandler> pEmitList, Map<String, Object> pBindingMap) {
        // Hidden elements are skipped before emitField runs, so none of their markup, including a
        // container's children, is written.
        for (IDBTypeHandler field : pEmitList) {
            if (!mVisibilityCalc.isVisible(field.getAttributeName())) {
                continue;
            }
            // Top-level call: each field gets its own row and a title cell.
            emitField(field, false, pBindingMap);
        }
    }

    /**
     * Emits a single HTML row for a field on the form
     * 
     * @param pFieldHandler IDBTypeHandler themodel used to represent the field
     * @param pIsWithinTable whether the field is within a special table field (survey, table, inline table)
     * @param pBindingMap the map containing field values
     */
    private void emitField(IDBTypeHandler pFieldHandler, boolean pIsWithinTable, Map<String, Object> pBindingMap) {

        // Top-level fields open a row with the attribute name as id. For example, "age" gives <tr
        // id="age">. Fields inside a table field write only cells into the row their caller
        // opened.
        if (!pIsWithinTable) {
            mBuilder.append(ROW_START.substring(0, ROW_START.length() - 1) + " id=\""
                    + pFieldHandler.getAttributeName() + "\">");
        }

        String fieldName = pFieldHandler.getAttributeName();
        String label = null;
        // Only handlers that have a handler, or aggregations, supply their own label. For others
        // the label is null unless the data label map provides one.
        if (pFieldHandler.hasHandler() || pFieldHandler instanceof AggregationHandler) {
            label = pFieldHandler.getLabel();
        }
        // Retrieve custom label and custom attribute to load into rendered HTML
        String dataLabelIfExists = getValueIfExists(fieldName, mDataLabelMap, label);
        String customAttIfExists = getValueIfExists(fieldName, mCustomAttMap, null);

        // Plain fields get their title cell here. Aggregations emit their own title per type
        // further down, and HTML handlers have none; emitLink writes an empty one itself.
        if (!((pFieldHandler instanceof AggregationHandler)
                || (pFieldHandler instanceof HTMLHandler))) {
            emitCellTitle(dataLabelIfExists, !pIsWithinTable, fieldName, customAttIfExists);
        }

        if (pFieldHandler instanceof HTMLHandler) {
            HTMLHandler htmlHandler = (HTMLHandler) pFieldHandler;
            if (htmlHandler.getType().equals("value.weblink")) {
                emitLink(htmlHandler);
            } else if (htmlHandler.getType().equals("value.text")) {
                emitText(htmlHandler.getContent(), htmlHandler.getAttributeName(), customAttIfExists);
            } else if (htmlHandler.getType().equals("value.html")) {
                // HTML blocks are written as an empty two-column cell with class "pfp" and the
                // element name as id. No content is filled in here.
                emitHTMLPlaceholder("pfp", "", htmlHandler.getAttributeName(), customAttIfExists);
            }
        } else if (pFieldHandler instanceof RichTextFieldHandler) {
            RichTextFieldHandler richTextHandler = (RichTextFieldHandler) pFieldHandler;
            // Rich text is taken from the current binding map, so inside a table row it reads that
            // row's value.
            Object boValue = pBindingMap.get(pFieldHandler.getAttributeName());
            emitText((String) boValue, richTextHandler.getAttributeName(), customAttIfExists);
        } else if (pFieldHandler instanceof AggregationHandler) {
            AggregationHandler aggregationHandler = (AggregationHandler) pFieldHandler;
            // A top-level section nests its children in a table inside the value cell. Inside a
            // table field the section is flattened and its children become cells of the current
            // row.
            if (aggregationHandler.getType().equals("value.section")) {
                if (!pIsWithinTable) {
                    emitSectionStart(dataLabelIfExists, !pIsWithinTable, fieldName, customAttIfExists);
                    emitListOfHandlers(aggregationHandler.getList(), pBindingMap);
                    emitSectionEnd();
                } else {
                    emitInnerListOfHandlers(aggregationHandler.getList(), pBindingMap);
                }
            } else if (aggregationHandler.getType().equals("value.survey")) {
                // Survey answers are read from the top-level record, not pBindingMap. Surveys
                // inside table fields never reach this branch, because the inner-list methods
                // flatten them into their questions.
                emitCellTitle(dataLabelIfExists, !pIsWithinTable, fieldName, customAttIfExists);
                emitSurveyCellValue(aggregationHandler);
            } else if (aggregationHandler.getType().equals("value.table")) {
                emitCellTitle(dataLabelIfExists, !pIsWithinTable, fieldName, customAttIfExists);
                // The binding value of a table field is expected to be a list of maps, one map per
                // row, keyed by inner attribute name.
                Object innerList = pBindingMap.get(fieldName);
                emitInnerTableCellValue(aggregationHandler, innerList, pIsWithinTable);
            } else if (aggregationHandler.getType().equals("value.tabfolder")) {
                List<IDBTypeHandler> tabList = aggregationHandler.getList();
                // Example with three tabs: the first tab reuses the row opened above; the second
                // opens and closes its own row; the third opens a row that stays open until the
                // closing row tag at the end of this method. With zero tabs the outer row is
                // simply empty.
                boolean isFirst = true;
                boolean isLast = false;
                int size = tabList.size();
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1)) {
                        isLast = true;
                    }
                    // Individual tabs are not checked against the visibility calculator here; only
                    // the fields inside each tab are.
                    IDBTypeHandler tab = tabList.get(i);
                    if (!pIsWithinTable) {
                        String tabName = tab.getAttributeName();
                        // The tab's title uses its own data-label override or label. The id of a
                        // later tab's row is the tab folder's name, passed as the last argument.
                        emitTabStart(getValueIfExists(tabName, mDataLabelMap, tab.getLabel()), !pIsWithinTable,
                                isFirst, tabName, customAttIfExists, fieldName);
                        emitListOfHandlers(((AggregationHandler) tab).getList(), pBindingMap);
                        emitTabEnd(isLast);
                    } else {
                        emitInnerListOfHandlers(((AggregationHandler) tab).getList(), pBindingMap);
                    }
                    if (i == 0) {
                        isFirst = false;
                    }
                }
            }
        } else {
            // Leaf fields end in a span whose class is the shortened UI type and whose content is
            // the already-escaped output from getFieldOutput.
            emitCellSpan(shortenUiTypeName(pFieldHandler.getUiType()), getFieldOutput(pFieldHandler, pBindingMap),
                    fieldName, customAttIfExists, pIsWithinTable);
        }

        // Closes the row opened at the top of this method, and for tab folders also the last tab's
        // row.
        if (!pIsWithinTable) {
            mBuilder.append(ROW_END);
        }
    }

    /**
     * Creates an HTML link field, properly escapes displayed anchor text, and outputs the link in the table
     * 
     * @param pFieldHandler IDBTypeHandler representing the link
     */
    private void emitLink(HTMLHandler pFieldHandler) {
        // A link with no address emits nothing, leaving the row that emitField opened empty.
        String link = pFieldHandler.getAddress();
        if ((link != null) && (link.length() > 0)) {
            String alias = pFieldHandler.getAlias();
            String html;

            // With an alias, the alias is both the tooltip and the visible text; otherwise the
            // address is used for both.
            if ((alias != null) && (alias.length() > 0)) {
                html = buildAnchor(link, alias, alias);
            } else {
                html = buildAnchor(link, link, link);
            }
            // A trimmed address starting with lowercase "javascript:" is replaced by an anchor
            // with an empty href when the "isSecure" binding is true. That binding must be
            // present, because unboxing a null Boolean throws.
            if (link.trim().startsWith("javascript:")) {
                String secureHtml = buildAnchor("", alias, alias);
                Boolean isSecure = (Boolean) mBindings.get("isSecure");

                if (isSecure) {
                    html = secureHtml;
                }
            }
            String attributeName = pFieldHandler.getAttributeName();
            String customAttIfExists = getValueIfExists(attributeName, mCustomAttMap, null);
            // An empty title cell keeps the two-column layout so the link lines up with other
            // values.
            emitCellTitle("", true, attributeName, customAttIfExists);
            emitCellSpan(shortenUiTypeName(UIType.staticWebLink.toString()), html,
                    attributeName, customAttIfExists, false);
        }
    }

    /**
     * Parses a string of rich text content and outputs it to the table
     * 
     * @param pContent the rich text string
     * @param pFieldId field ID
     * @param pCustomAtt custom attribute
     */
    private void emitText(String pContent, String pFieldId, String pCustomAtt) {
        // Non-empty content is passed to RichTextWidgetUtils together with this generator and a
        // resource prefix. Empty or null content still writes the same two-column cell, just
        // empty.
        if ((pContent != null) && (pContent.length() > 0)) {
            String contextRoot = (String) mBindings.get("contextRoot");
            String orgId = mOrgId;
            // Example: contextRoot "/forms", org id "a-b" and app "app1" give the prefix
            // "/forms/applications/pa_b/app1/".
            orgId = orgId.replace('-', '_');
            String prefix = contextRoot + "/applications/p" + orgId + "/" + mAppName + "/";
            String printView = RichTextWidgetUtils.processFormPrint(pContent, this, prefix);
            String customAtt = processCustomAtt(pCustomAtt);
            // The cell spans both the title and value columns and carries the id name plus "_v".
            // The three-argument emitCell takes the attributes first and the class second.
            String extraAttrs = new StringBuilder().append("colspan='2' ").append(customAtt)
                    .append("id='").append(pFieldId).append(ID_VALUE).append("'").toString();

            emitCell(extraAttrs, "dsc", printView);
        } else {
            String customAtt = processCustomAtt(pCustomAtt);
            String extraAttrs = new StringBuilder().append("colspan='2' ").append(customAtt)
                    .append("id='").append(pFieldId).append(ID_VALUE).append("'").toString();

            emitCell(extraAttrs, "dsc", "");
        }
    }

    /**
     * Handles the "value.table" field type
     * 
     * @param pAggregationHandler aggregation handler for this inline table field
     * @param pInnerList an Object storing the values for each inner element on the inner table
     * @param pIsInner whether the entire inline table is within another special table element
     */
    private void emitInnerTableCellValue(AggregationHandler pAggregationHandler, Object pInnerList, boolean pIsInner) {
        // The outer cell's id is the bare attribute name, without the "_v" suffix used on leaf
        // value spans.
        String cls = CELL_VALUE_CLASS;

        if (pIsInner && mIsInline) {
            cls = INNER_VALUE_CLASS;
        }

        mBuilder.append("<td class='" + cls + "'"
                + " id='" + pAggregationHandler.getAttributeName() + "'" + ">");

        // The inner table gets class "tbli" and no presentation role, since it holds real tabular
        // data.
        emitPrintTableStart(false, true);
        // Only column mode writes a header row. In inline mode labels are written beside each
        // value inside emitInnerField.
        if (!mIsInline) {
            mBuilder.append(ROW_START);
            emitInnerTableLabels(pAggregationHandler.getList());
            mBuilder.append(ROW_END);
        }
        // A null value for the table field makes the row loop throw, so callers must bind at least
        // an empty list.
        emitInnerTableRows(pAggregationHandler, (List<Map<String, Object>>) pInnerList);

        emitPrintTableEnd();
        mBuilder.append(CELL_END);
    }

    /**
     * Loops through the list of inner fields and outputs the label in the inline table. For inline tables rendered
     * regularly, the labels will be a part of the headers of the table and will be spread vertically. For inline
     * tables that are rendered inline, where each row becomes its own table, the row will span horizontally and
     * contain two cells - one for the label, one for the value
     * 
     * @param pList list of IDBTypeHandlers for the inner fields
     */
    private void emitInnerTableLabels(List<IDBTypeHandler> pList) {
        // Column mode uses header cells; inline mode uses data cells.
        String tag = "th";
        if (mIsInline) {
            tag = "td";
        }
        for (IDBTypeHandler innerItem : pList) {

            // Retrieve custom label and custom attribute to load into rendered HTML
            String innerItemName = innerItem.getAttributeName();

            String innerLabel = null;
            if (innerItem.hasHandler() || innerItem instanceof AggregationHandler) {
                innerLabel = innerItem.getLabel();
            }
            
            // The label is computed before the visibility check, but a hidden inner field
            // contributes no column at all.
            if (!mVisibilityCalc.isVisible(innerItemName)) {
                continue;
            }
            // Containers are flattened the same way emitInnerListOfHandlers flattens them, and
            // HTML handlers are skipped in both, so the header gets exactly one label per value
            // cell. A change to the rules in one method must be made in the other.
            if (innerItem instanceof AggregationHandler) {
                AggregationHandler aggregationHandler = (AggregationHandler) innerItem;
                String innerItemType = aggregationHandler.getType();
                if (innerItemType.equals("value.section") || innerItemType.equals("value.tabfolder")
                        || innerItemType.equals("value.survey")) {

                    // If this inner field is within a special container field (section, tab
                    // folder), it does not get its own entry
                    // Skip down to the children and process them
                    emitInnerTableLabels(aggregationHandler.getList());

                } else {
                    emitInnerTableLabel(getValueIfExists(innerItemName, mDataLabelMap, innerLabel), tag,
                            innerItemName);
                }
            } else if (!(innerItem instanceof HTMLHandler)) {
                emitInnerTableLabel(getValueIfExists(innerItemName, mDataLabelMap, innerLabel), tag,
                        innerItemName);
            }

            if (mIsInline) {
                mBuilder.append(ROW_END);
            }
        }
    }

    /**
     * Emits a single inner table column/row label
     * 
     * @param pLabel field label
     * @param pTag the tag to use for the label. For regular inline table, this is the table header. For row inline
     *            table, this is a td
     * @param pFieldId field ID
     */
    private void emitInnerTableLabel(String pLabel, String pTag, String pFieldId) {
        // The visible text is shortened, and the full label goes into the title attribute so
        // hovering shows it. Each part is escaped for its own context.
        String shortenedLabel = shortenLabel(pLabel);
        String label = WebEncoding.escapeHtmlAttribute(pLabel);
        shortenedLabel = WebEncoding.escapeHtmlBasic(shortenedLabel);

        String cls = CELL_TITLE_CLASS;

        if (mIsInline) {
            // Inline mode uses class "itl" for labels; column mode uses the normal title class.
            cls = "itl";
        }

        // The id is the inner field's name plus "_t", matching the ids of top-level title cells.
        mBuilder.append("<" + pTag + " valign='top' class='" + cls + "' ");
        mBuilder.append(
                new StringBuilder().append("id='").append(pFieldId).append(ID_TITLE).append("' title='")
                        .append(label).append("'>").toString());

        mBuilder.append(shortenedLabel).append("</" + pTag + ">");
    }

    /**
     * Emits inline table rows
     * 
     * @param pAggregationHandler AggregationHandler for an inner field
     * @param pInnerList list of maps that store the values of the inner fields
     */
    private void emitInnerTableRows(AggregationHandler pAggregationHandler, List<Map<String, Object>> pInnerList) {
        // i is the 1-based number of the row being written. It is compared with the list size to
        // find the last row.
        int i = 1;

        for (Object bo : pInnerList) {
            mBuilder.append(ROW_START);

            if (mIsInline) {

                String cls = null;

                // For each rows inline embedded table, need to clear border between
                // all inline tables but the last one
                if (i != pInnerList.size()) {
                    cls = "ri";
                } else {
                    cls = "ril";
                }
                mBuilder.append("<td class='" + cls + "'>");
                // In inline mode each record row is wrapped in a cell that holds its own small
                // table; the tbody opened here is closed by emitPrintTableEnd below.
                emitTableStart("tbli", true, false);
                i++;
                emitTbodyStart();
            }
            // Each row's own map is passed down, so inner fields read that row's values rather
            // than the top-level record's values.
            emitInnerListOfHandlers(pAggregationHandler.getList(), (Map<String, Object>) bo);
            if (mIsInline) {
                emitPrintTableEnd();
                mBuilder.append("</td>");
            }
            mBuilder.append(ROW_END);
        }
    }

    /**
     * Routes inner inline table fields either to AggregationHandler or emits directly
     * 
     * @param pEmitList list of IDBTypeHandlers for inner fields
     * @param pBoMap map of BO values
     */
    private void emitInnerListOfHandlers(List<IDBTypeHandler> pEmitList, Map<String, Object> pBoMap) {
        for (IDBTypeHandler innerItem : pEmitList) {
            String innerAttributeName = innerItem.getAttributeName();
            String innerLabel = null;
            if (innerItem.hasHandler() || innerItem instanceof AggregationHandler) {
                innerLabel = innerItem.getLabel();
            }

            // The same visibility, flattening and HTML-skip rules as emitInnerTableLabels, so
            // value cells line up with the column headers.
            if (!mVisibilityCalc.isVisible(innerAttributeName)) {
                continue;
            }

            if (innerItem instanceof AggregationHandler) {
                AggregationHandler aggregationHandler = (AggregationHandler) innerItem;
                String innerItemType = aggregationHandler.getType();
                if ((innerItemType.equals("value.section")) || (innerItemType.equals("value.tabfolder"))
                        || (innerItemType.equals("value.survey"))) {
                    // If this inner field is within a special container field (section, tab
                    // folder, survey), it does not get its own entry
                    // Skip down to the children and process them
                    emitInnerListOfHandlers(aggregationHandler.getList(), pBoMap);

                } else {
                    emitInnerField(pBoMap, innerItem, innerAttributeName, innerLabel);
                }
            } else if (!(innerItem instanceof HTMLHandler)) {
                emitInnerField(pBoMap, innerItem, innerAttributeName, innerLabel);
            }
        }
    }

    /**
     * Writes the inner fields of an inline table element to the table
     * 
     * @param pBoMap map of BO values
     * @param pInnerItem field
     * @param pInnerAttributeName field name
     * @param pInnerLabel field Label
     */
    private void emitInnerField(Map<String, Object> pBoMap, IDBTypeHandler pInnerItem,
            String pInnerAttributeName, String pInnerLabel) {
        // Inline mode gives each inner field its own row: a label cell followed by the value.
        // Column mode writes only the value cell, because the header row already carries the
        // label.
        if (mIsInline) {
            mBuilder.append(ROW_START);
            emitInnerTableLabel(getValueIfExists(pInnerAttributeName, mDataLabelMap, pInnerLabel), "td",
                    pInnerAttributeName);
        }

        // pIsWithinTable true stops emitField from opening a row or writing a title cell.
        emitField(pInnerItem, true, pBoMap);

        if (mIsInline) {
            mBuilder.append(ROW_END);
        }
    }

    /**
     * Emits a regular survey cell, containing labels and values along the x- and y-axises of the survey
     * 
     * @param pAggregationHandler survey AggregationHandler
     */
    private void emitSurveyCellValue(AggregationHandler pAggregationHandler) {
        // The survey table's class is the short name from the class map and it has no border
        // attribute; the header row comes first, then the body of answers.
        mBuilder.append(CELL_VALUE_START);
        emitTableStart(shortenUiTypeName(UIType.survey.toString()), false, false);
        emitSurveyLabels(pAggregationHandler);
        emitSurveyResults(pAggregationHandler);
        emitTableEnd();
        mBuilder.append(CELL_END);
    }

    /**
     * Emits the labels along the x-axis of the survey
     * 
     * @param pHandler survey AggregationHandler
     */
    private void emitSurveyLabels(AggregationHandler pHandler) {
        List<IDBTypeHandler> questions = pHandler.getList();
        // Columns come from the first question's options. Every question row is printed against
        // that same column list.
        List<String> options = getSurveyOptions(questions);

        // Set up labels to go on left and right of the select options on top row
        String leftLabel = "&nbsp;";
        String rightLabel = "&nbsp;";
        String labelAfter = pHandler.getLabelAfter();
        String labelBefore = pHandler.getLabelBefore();

        if ((labelBefore != null) && (labelBefore.length() > 0)) {
            leftLabel = WebEncoding.escapeHtmlBasic(labelBefore);
        }
        if ((labelAfter != null) && (labelAfter.length() > 0)) {
            rightLabel = WebEncoding.escapeHtmlBasic(labelAfter);
        }

        mBuilder.append(THEAD_START).append(ROW_START);
        emitSurveyLeadingLabel(leftLabel);

        String fieldId = pHandler.getAttributeName();
        // Option header ids are numbered from 1. For example, survey "q" with three options gives
        // "q_option1" to "q_option3".
        for (int i = 0; i < options.size(); i++) {
            emitSurveyOptionLabel(options.get(i), (i + 1), fieldId);
        }

        emitSurveyTrailingLabel(rightLabel);
        mBuilder.append(ROW_END).append(THEAD_END);

    }

    /**
     * Emits the selectone options on which the user clicked. The survey is formatted as a table, with the top row and
     * leftmost column as labels. Each entry in the table, represented by a cell, is the current value. If the value is
     * selected, it will be indicated in the table.
     * 
     * @param pHandler the AggregationHandler that holds the survey questions
     */
    private void emitSurveyResults(AggregationHandler pHandler) {
        emitTbodyStart();
        List<IDBTypeHandler> questions = pHandler.getList();
        List<String> options = getSurveyOptions(questions);

        for (IDBTypeHandler question : questions) {
            String questionName = question.getAttributeName();
            // Hidden questions are left out entirely, so the survey shows only rows for visible
            // questions.
            if (!mVisibilityCalc.isVisible(questionName)) {
                continue;
            }
            mBuilder.append(ROW_START);
            String label = WebEncoding.escapeHtmlBasic(getValueIfExists(question.getAttributeName(),
                    mDataLabelMap, question.getLabel()));

            // The leading cell gets the question's escaped label, or its data-label override, and
            // the question name as id.
            emitCell("id =\"" + question.getAttributeName() + "\"", SURVEY_LEADING_LABEL, label);

            // Answers are read from the top-level record binding.
            Object getResult = mBinding_bo.get(questionName);

            // Write cells for all selectable values
            for (String optionValue : options) {
                String cellVal = NBSP;
                if (getResult instanceof String) {
                    String questionAnswer = (String) getResult;
                    // When the options are mapped, the columns hold display keys, so the stored
                    // answer is turned into its display key before comparing. An answer with no
                    // matching key becomes null and shows no mark.
                    if (hasMappedOptions(question)) {
                        questionAnswer = getFromReversedMap(((SelectOneHandler) question).getSelectOptionsMap(),
                                questionAnswer);
                    }
                    // Non-string answers, including null, leave every cell as a non-breaking
                    // space; a matching option gets a check-mark character.
                    cellVal = printOptionInSurvey(questionAnswer, optionValue);
                }
                emitCell("srv-mc", cellVal);
            }
            emitCell(SURVEY_TRAILING_LABEL, NBSP);
            mBuilder.append(ROW_END);
        }
        emitTbodyEnd();
    }

    /**
     * Emits text in leftmost column
     * 
     * @param pLabel leading label
     */
    private void emitSurveyLeadingLabel(String pLabel) {
        mBuilder.append("<th class='srv-ll'>").append(pLabel).append("</th>");
    }

    /**
     * Emits values along the top of the survey
     * 
     * @param pOption option
     * @param pIteration iteration
     * @param pFieldId survey ID
     */
    private void emitSurveyOptionLabel(String pOption, int pIteration, String pFieldId) {
        String title = pOption;
        // Example with the default limit of 12: "Strongly agree" (14 characters) shows as
        // "Strongly ..." and keeps the full text in the title attribute.
        String shortenedLabel = shortenLabel(pOption);
        title = WebEncoding.escapeHtmlAttribute(title);
        shortenedLabel = WebEncoding.escapeHtmlBasic(shortenedLabel);

        mBuilder.append("<th title='").append(title).append("'" + "id='" + pFieldId + "_option"
                + pIteration + "'" + ">");
        mBuilder.append(shortenedLabel).append("</th>");
    }

    /**
     * Emits labels on the right of the survey
     * 
     * @param pLabel right label
     */
    private void emitSurveyTrailingLabel(String pLabel) {
        mBuilder.append("<th class='srv-tl'>").append(pLabel).append("</th>");
    }

    /**
     * Emits the section's header field
     * 
     * @param pLabel section title
     * @param pPrintLabels whether to print labels
     * @param pFieldId section ID
     * @param pCustomAttIfExists custom attribute if it exists
     */
    private void emitSectionStart(String pLabel, boolean pPrintLabels, String pFieldId, String pCustomAttIfExists) {
        // Writes the title cell, then opens a value cell holding a nested layout table.
        // emitSectionEnd must follow to close the table and the cell in reverse order.
        emitCellTitle(pLabel, pPrintLabels, pFieldId,
                pCustomAttIfExists);
        mBuilder.append(CELL_VALUE_START);
        emitPrintTableStart(true, false);
    }

    /**
     * Emits section end tag-values
     */
    private void emitSectionEnd() {
        // Closes exactly what emitSectionStart opened: tbody, table and value cell. The row itself
        // is closed by emitField.
        emitPrintTableEnd();
        mBuilder.append(CELL_END);
    }

    /**
     * Emits start of tab fields
     * 
     * @param pTitle tab Title
     * @param pPrintLabels whether to print labels
     * @param pIsFirst whether this is the first tab
     * @param pFieldId field ID
     * @param pCustomAttIfExists custom attribute if it exists
     * @param pFieldName field name
     */
    private void emitTabStart(String pTitle, boolean pPrintLabels, boolean pIsFirst, String pFieldId,
            String pCustomAttIfExists, String pFieldName) {
        // The first tab shares the row that emitField already opened; every later tab opens its
        // own row here.
        if (!pIsFirst) {
            mBuilder.append(ROW_START.substring(0, ROW_START.length() - 1) + " id=" + pFieldName + ">");
        }
        emitCellTitle(pTitle, pPrintLabels, pFieldId,
                pCustomAttIfExists);
        // The tab's fields go into a nested layout table in the value cell, like a section's.
        mBuilder.append(CELL_VALUE_START);
        emitPrintTableStart(true, false);
    }

    /**
     * Emits end of tab
     * 
     * @param pIsLast whether this tab was the last tab
     */
    private void emitTabEnd(boolean pIsLast) {
        emitPrintTableEnd();
        mBuilder.append(CELL_END);
        // Every tab except the last closes its own row. The last one is left for emitField to
        // close, so rows stay balanced.
        if (!pIsLast) {
            mBuilder.append(ROW_END);
        }
    }

    /**
     * Based on the type of field handler given, the text used for output in the cell is constructed
     * 
     * @param pFieldHandler IDBTypeHandler for the field
     * @param pBindingMap bindings map for the field
     * @return HTML for the cell value
     */
    private String getFieldOutput(IDBTypeHandler pFieldHandler, Map<String, Object> pBindingMap) {
        // The value is looked up by attribute name in the given map, which is the record binding
        // at top level or a row map inside a table field. The first matching instanceof branch
        // decides the format.
        Object boValue = pBindingMap.get(pFieldHandler.getAttributeName());

        // Passwords print as asterisks, never as their stored text.
        if (pFieldHandler instanceof PasswordHandler) {
            return printPassword((String) boValue);
        } else if ((pFieldHandler instanceof TextFieldHandler) || (pFieldHandler instanceof LargeTextHandler)) {

            // Text is escaped, and its line feeds are turned into line breaks by printNotNull.
            return printNotNull((String) boValue);

        } else if (pFieldHandler instanceof BooleanHandler) {
            return printBoolean((String) boValue);
        } else if (pFieldHandler instanceof DateHandler) {
            DateHandler dh = ((DateHandler) pFieldHandler);
            // Dates and times are formatted with the style configured on their handler, and a null
            // result from the formatter prints as empty.
            return printNotNull(FormatHelper.formatDate(boValue, dh.getDateStyle()));
        } else if (pFieldHandler instanceof TimeHandler) {
            TimeHandler th = (TimeHandler) pFieldHandler;
            return printNotNull(FormatHelper.formatTime((String) boValue, th.getTimeStyle()));
        } else if (pFieldHandler instanceof SelectOneHandler) {
            return getSelectOneOutput((String) boValue, (SelectOneHandler) pFieldHandler);
        } else if (pFieldHandler instanceof SelectManyHandler) {
            return getSelectManyOutput((String) boValue, (SelectManyHandler) pFieldHandler);
        } else if (pFieldHandler instanceof NumberHandler) {
            return getNumberOutput(boValue, (NumberHandler) pFieldHandler);
        } else if (pFieldHandler instanceof CurrencyHandler) {
            return printCurrency((String) boValue, ((CurrencyHandler) pFieldHandler).getCurrencyCode());
        } else if (pFieldHandler instanceof EmailHandler) {
            // For email fields the stored address is both the mailto target and the visible text.
            return printEmail((String) boValue, (String) boValue);
        } else if (pFieldHandler instanceof NameHandler) {
            // Name values are maps with "displayName" and "email". Missing entries become empty
            // strings, so a name without an email prints as plain escaped text.
            if (boValue == null) {
                return "";
            }
            String displayName = (((HashMap) boValue).get("displayName") != null)
                    ? (String) ((HashMap) boValue).get("displayName")
                    : "";
            String email = (((HashMap) boValue).get("email") != null)
                    ? (String) ((HashMap) boValue).get("email")
                    : "";
            return printEmail(email, displayName);
        } else if (pFieldHandler instanceof TimestampHandler) {
            return getTimestampOutput((String) boValue, (TimestampHandler) pFieldHandler);
        } else if (pFieldHandler instanceof AttachmentHandler) {
            // Attachment values are maps with "uid" and "fileName".
            if (boValue == null) {
                return "";
            }
            String contextRoot = (String) mBindings.get("contextRoot");
            String appUid = (String) mBinding_bo.get("applicationUID");
            String attachmentUid = (String) ((Map<String, Object>) boValue).get("uid");
            // Example: contextRoot "/forms", application "A1", form "F1" and attachment "U1" give
            // "/forms/secure/org/data/A1/F1/attachment/U1", with the file name as the link text.
            String url = contextRoot + "/secure/org/data/" + appUid + "/" + mFormName + "/attachment/"
                    + attachmentUid;
            String attachmentFileName = (String) ((Map<String, Object>) boValue).get("fileName");

            return printURL(url, attachmentFileName, "");

        } else if (pFieldHandler instanceof WebLinkHandler) {
            // Web links whose scheme is javascript are printed as escaped text instead of a link.
            // Others become an anchor whose text and title are the URL; a null value prints as
            // empty.
            if ((boValue != null) && isScriptUrl((String) boValue)) {
                return printNotNull((String) boValue);
            }
            return printURL((String) boValue, (String) boValue, "");

        } else if (pFieldHandler instanceof RichTextFieldHandler) {
            // emitField handles rich text fields itself before reaching here, so this branch
            // serves callers of getFieldOutputRichText.
            return printRichText(boValue);
        } else {
            // Handler types not listed above produce null.
            return null;
        }
    }

    /**
     * Checks whether the given URL uses the javascript scheme, ignoring case and control or whitespace characters
     * 
     * @param pUrl url to check
     * @return true if the scheme is javascript
     */
    private static boolean isScriptUrl(String pUrl) {
        // The scheme is everything before the first colon; with no colon there is no scheme and
        // the result is false. Callers must pass a non-null string.
        int colon = pUrl.indexOf(':');
        if (colon < 0) {
            return false;
        }
        StringBuilder scheme = new StringBuilder();
        // Characters at or below the space character, which covers control characters and ASCII
        // whitespace, are dropped before a case-insensitive comparison. Example: " Java\tScript:x"
        // reduces to "JavaScript" and matches.
        for (char c : pUrl.substring(0, colon).toCharArray()) {
            if (c > ' ') {
                scheme.append(c);
            }
        }
        return scheme.toString().equalsIgnoreCase("javascript");
    }

    /**
     * Get number output based on number type
     * 
     * @param pBoValue bo value
     * @param pFieldHandler number handler
     * @return text for print table
     */
    private String getNumberOutput(Object pBoValue, NumberHandler pFieldHandler) {

        // A missing value prints as empty instead of being parsed.
        if (pBoValue == null) {
            return "";
        }

        boolean isInteger = true;
        int decimalPlaces = 0;
        // Only number handlers of type "decimal" keep decimal places. Every other type is parsed
        // with Long.parseLong, so a stored value such as "3.5" on an integer field throws
        // NumberFormatException.
        if (pFieldHandler.getType().equals("decimal")) {
            isInteger = false;
            decimalPlaces = pFieldHandler.getDecimalPlaces();
        }

        return printNumber(pBoValue.toString(), isInteger, decimalPlaces);
    }

    /**
     * When retrieving output for selectone options, for either the regular survey or normal select controls, this
     * function will determine whether the field given contains mapped options or not. If the field contains mapped
     * values, the stored values will be swapped with their display values and that string will be returned.
     * 
     * @param pBoValue the original stored string value
     * @param pFieldHandler SelectOneHandler for field
     * @return selectone output string
     */
    private String getSelectOneOutput(String pBoValue, SelectOneHandler pFieldHandler) {

        // Mapped options show the display key for the stored value; unmapped ones print the stored
        // value escaped.
        if (hasMappedOptions(pFieldHandler)) {
            return printNotNullMapped(pBoValue, pFieldHandler);
        } else {
            return printNotNull(pBoValue);
        }
    }

    /**
     * Output selectmany values
     * 
     * @param pBoValue bo value object
     * @param pFieldHandler selectmany handler
     * @return output text for field
     */
    private String getSelectManyOutput(String pBoValue, SelectManyHandler pFieldHandler) {

        // Mapped multi-selects translate each stored part to its display key; unmapped ones only
        // swap the separator for commas.
        if (hasMappedOptions(pFieldHandler)) {
            return printSelectManyMapped(pBoValue, pFieldHandler);
        } else {
            return printSelectMany(pBoValue);
        }
    }

    /**
     * Get Timestamp output text for print table
     * 
     * @param pBoValue bo value object
     * @param pFieldHandler timestamp handler
     * @return timestamp output text
     */
    private String getTimestampOutput(String pBoValue, TimestampHandler pFieldHandler) {

        // The same style is passed for both the date and time parts, and the time zone comes from
        // the "tzID" binding.
        String printStyle = pFieldHandler.getTimeStampStyle();

        return printNotNull(FormatHelper.formatTimeStampBusinessObject(pBoValue, printStyle,
                printStyle, (String) mBindings.get("tzID")));
    }

    /**
     * Emits a single cell to the table
     * 
     * @param pCellClass cell CSS class
     * @param pCellContents cell contents
     */
    private void emitCell(String pCellClass, String pCellContents) {
        // Contents are appended without escaping, so every caller must pass text that is already
        // escaped or is intended HTML.
        mBuilder.append("<td class='").append(pCellClass).append("'>");
        mBuilder.append(pCellContents).append("</td>");
    }

    /**
     * Emits a single cell to the table, with the ability to add other attributes to the table
     * 
     * @param pExtraAttrs Extra attributes
     * @param pCellClass cell CSS class
     * @param pCellContents cell contents
     */
    private void emitCell(String pExtraAttrs, String pCellClass, String pCellContents) {
        // The extra attributes are appended raw after the class. For example, "colspan='2'
        // id='x_v'" with class "dsc" gives <td class='dsc' colspan='2' id='x_v'>.
        mBuilder.append("<td class='").append(pCellClass).append("' ").append(pExtraAttrs).append(">");
        mBuilder.append(pCellContents).append("</td>");
    }

    /**
     * Write a single field's value to the print table
     * 
     * @param pClass span CSS class
     * @param pContents field contents
     * @param pFieldId field ID
     * @param pCustomAtt custom attribute
     * @param pIsInner whether the printTable is representing an inner table
     */
    private void emitCellSpan(String pClass, String pContents, String pFieldId, String pCustomAtt,
            boolean pIsInner) {
        // The span carries the class, any custom attribute and the id name plus "_v"; it is then
        // wrapped in a value cell.
        String customAtt = processCustomAtt(pCustomAtt);
        String contentsString = new StringBuilder().append("<span class='").append(pClass).append("' ")
                .append(customAtt).append("id='").append(pFieldId).append(ID_VALUE).append("'>")
                .append(pContents).append("</span>").toString();

        String cls = CELL_VALUE_CLASS;

        // Inner fields in inline mode use the inner value class; every other case, including inner
        // fields in column mode, uses the normal value class.
        if (pIsInner && mIsInline) {
            cls = INNER_VALUE_CLASS;
        }
        emitCell(cls, contentsString);

    }

    /**
     * Write a single field title to the print table
     * 
     * @param pTitle title text
     * @param pPrintLabels whether to print labels
     * @param pFieldId field ID
     * @param pCustomAtt custom attribute
     */
    private void emitCellTitle(String pTitle, boolean pPrintLabels, String pFieldId, String pCustomAtt) {
        String customAtt = processCustomAtt(pCustomAtt);
        // Inside table fields this is called with false, so nothing is written and only the value
        // cell appears, keeping cells aligned with the header columns.
        if (pPrintLabels) {
            emitCell(new StringBuilder().append("valign='top' ").append(customAtt).append("id='")
                    .append(pFieldId).append(ID_TITLE).append("'").toString(),
                    CELL_TITLE_CLASS,
                    WebEncoding.escapeHtmlBasic(pTitle));
        }

    }

    /**
     * Writes a placeholder cell that will later be populated with html
     * 
     * @param pDivClass cell CSS class
     * @param pDivContents contents of cell
     * @param pFieldId field ID
     * @param pCustomAttIfExists custom attribute if it exists
     */
    private void emitHTMLPlaceholder(String pDivClass, String pDivContents, String pFieldId, String pCustomAttIfExists) {

        // The placeholder spans both columns and uses the bare field id, without the "_v" suffix,
        // with any custom attribute placed after the id.
        String customAtt = processCustomAtt(pCustomAttIfExists);
        mBuilder.append("<td colspan='2' class='").append(pDivClass).append("' id='"
                + pFieldId + "'" + customAtt + ">");
        mBuilder.append(pDivContents).append(CELL_END);
    }

    /**
     * Starts the HTML table for output
     * 
     * @param pLayout whether the table gets the presentation role
     * @param pIsInner whether the printTable is representing an inner table
     */
    private void emitPrintTableStart(boolean pLayout, boolean pIsInner) {
        // Top-level and section tables get class "tbl"; tables for table fields get "tbli". All of
        // them get border 0, and the layout flag adds the presentation role.
        String cls = "tbl";
        if (pIsInner) {
            cls = cls + "i";
        }

        emitTableStart(cls, true, pLayout);
        // Opens a tbody as well, so emitPrintTableEnd, which closes both, is the required partner
        // of this method.
        emitTbodyStart();
    }

    /**
     * Ends the HTML table constructed for output
     */
    private void emitPrintTableEnd() {
        emitTbodyEnd();
        emitTableEnd();
    }

    /**
     * Starts constructing an HTML table
     * 
     * @param pClassName CSS class name
     * @param pBorderZero whether to attach attribute border=0 to table
     * @param pLayout whether to attach layout attribute to table
     */
    private void emitTableStart(String pClassName, boolean pBorderZero, boolean pLayout) {
        // Cell padding and spacing are always zero; the border and role attributes are optional.
        mBuilder.append("<table class='").append(pClassName).append(
                "' cellpadding='0' cellspacing='0'");
        if (pBorderZero) {
            mBuilder.append(" border='0'");
        }
        if (pLayout) {
            mBuilder.append(" role='presentation'");
        }

        mBuilder.append('>');
    }

    /**
     * Ends table
     */
    private void emitTableEnd() {
        mBuilder.append("</table>");
    }

    /**
     * Emits tbody open tag
     */
    private void emitTbodyStart() {
        mBuilder.append("<tbody>");
    }

    /**
     * Emits tbody close tag
     */
    private void emitTbodyEnd() {
        mBuilder.append("</tbody>");
    }

    /**
     * Prints the stored checkbox value, or false if there is none
     * 
     * @param pBoValue the string value of the BO
     * @return escaped print string, returns false if null or empty
     */
    private String printBoolean(String pBoValue) {
        // An unset checkbox prints as the literal "false"; any stored value is printed as it is,
        // escaped.
        if ((pBoValue == null) || (pBoValue.equals(""))) {
            return "false";
        } else {
            return WebEncoding.escapeHtmlBasicLineFeed(pBoValue);
        }
    }

    /**
     * Prints the currency in the string with identifier
     * 
     * @param pBoValue string value of the stored object
     * @param pCurrencyCode currency code string
     * @return formatted currency
     */
    private String printCurrency(String pBoValue, String pCurrencyCode) {

        // The stored string must be numeric, because Double.parseDouble throws
        // NumberFormatException otherwise; null prints as empty.
        if (pBoValue == null) {
            return "";
        }

        return FormatHelper.formatCurrency(Double.parseDouble(pBoValue), pCurrencyCode);
    }

    /**
     * Formats the date using FormatHelper
     * 
     * @param pToPrint the Date object to be formatted
     * @return the formatted date
     */
    private String printDate(Object pToPrint) {
        // Null or empty input prints as empty. Anything else is formatted as a timestamp using the
        // fixed style names MEDIUM and FULL.
        if ((pToPrint != null) && (pToPrint != "")) {
            return FormatHelper.formatTimeStamp(pToPrint, "MEDIUM", "FULL");
        } else
            return "";
    }

    /**
     * Email addresses prints as href, displayed either as the address or as a name if one is provided
     * 
     * @param pEmailAddress the string of an email address
     * @param pDisplayValue name to display instead of address
     * @return the email address link escaped
     */
    private String printEmail(String pEmailAddress, String pDisplayValue) {
        // Blank covers null, empty and whitespace-only addresses; they print just the escaped
        // display value with no link.
        if (StringUtils.isBlank(pEmailAddress)) {
            return WebEncoding.escapeHtmlBasic(pDisplayValue);
        } else {
            // Otherwise the link target is "mailto:" plus the address, and the display value is
            // both the tooltip and the visible text.
            return printURL("mailto:" + pEmailAddress, pDisplayValue, "");
        }
    }

    /**
     * If toprint is not null, returns back with escaped html encoding
     * 
     * @param pToPrint string to be printed
     * @return escaped html string
     */
    public static String printNotNull(String pToPrint) {
        // Public and static so other code can use the same escaping. Null becomes empty; any
        // "<br>" in the escaped output is rewritten as "<br/>".
        if (pToPrint == null) {
            return "";
        } else {
            String escapedText = WebEncoding.escapeHtmlBasicLineFeed(pToPrint);
            escapedText = escapedText.replace("<br>", "<br/>");
            return escapedText;
        }
    }

    /**
     * Search value map for mapped op and return it.
     * 
     * @param pBoValue string to map
     * @param pFieldHandler the field that contains the map
     * @return lookup mapped option
     */
    private String printNotNullMapped(String pBoValue, SelectOneHandler pFieldHandler) {

        // Falls back to the raw stored value when no option maps to it, and escapes whichever one
        // is printed.
        if (pBoValue == null) {
            return "";
        }
        Map<String, String> selectOptionsMap = pFieldHandler.getSelectOptionsMap();
        String displayValue = getFromReversedMap(selectOptionsMap, pBoValue);

        return (displayValue != null)
                ? WebEncoding.escapeHtmlBasic(displayValue)
                : WebEncoding.escapeHtmlBasic(pBoValue);
    }

    /**
     * Prints the proper format for the number based on whether it is a decimal or integer field
     * 
     * @param pToPrint String
     * @param pIsInt flag for integers
     * @param pPlaces decimal places
     * @return string representing formatted number
     */
    private String printNumber(String pToPrint, boolean pIsInt, int pPlaces) {
        // Parsing errors are not caught, so a malformed number string makes the whole page build
        // fail with NumberFormatException.
        if (pToPrint == null) {
            return "";
        } else {
            if (pIsInt) {
                return FormatHelper.formatLong(Long.parseLong(pToPrint));
            } else {
                return FormatHelper.formatDouble(Double.parseDouble(pToPrint), pPlaces);
            }
        }
    }

    /**
     * Prints a check for those values in the list that are checked, nothing otherwise
     * 
     * @param pToPrint String
     * @param refValue the select option value in question
     * @return string representing whether an option is present
     */
    private String printOptionInSurvey(String pToPrint, String refValue) {
        // A null answer shows no mark.
        if (pToPrint == null) {
            return NBSP;
        }
        // StringTokenizer treats each character of the delimiter string as its own separator, so
        // any run of '_' and '#' splits tokens. For example, "a__#__b" yields "a" and "b".
        StringTokenizer st = new StringTokenizer(pToPrint, "__#__");
        while (st.hasMoreTokens()) {
            String toc = st.nextToken();
            if (toc.equals(refValue)) {
                return "&#x2714;";
            }
        }
        return NBSP;
    }

    /**
     * Adds asterisks for every character in the password for printing
     * 
     * @param pToPrint password
     * @return number of asterisks matching the length of the password
     */
    private String printPassword(String pToPrint) {
        // A null password prints as empty; otherwise the output is one asterisk per character, so
        // "abc" prints as "***".
        String passwordVar;
        if (pToPrint == null) {
            return "";
        } else {
            passwordVar = pToPrint;
            passwordVar = "";
        }
        for (int i = 0; i < pToPrint.length(); i++) {
            passwordVar += "*";
        }
        return passwordVar;
    }

    /**
     * Prints rich text. Does not escape html characters because it generally contains html characters.
     * 
     * @param pToPrint string of rich text to print
     * @return the original rich text string unescaped
     */
    private String printRichText(Object pToPrint) {
        // Rich text is returned unescaped because it is meant to be HTML; null becomes empty.
        return ((pToPrint != null) && (pToPrint != "")) ? (String) pToPrint : "";
    }

    /**
     * Prints the names on the selectMany field separated by commas, requires string to be split by "__#__"
     * 
     * @param pBoValue String
     * @return the contents of the selectMany list, comma separated, escaped
     */
    private String printSelectMany(String pBoValue) {
        // Example: "a__#__b" becomes "a, b". Escaping happens after the join, so the commas are
        // plain text.
        if (pBoValue == null) {
            return "";
        }
        return WebEncoding.escapeHtmlBasic(pBoValue.replace("__#__", ", "));
    }

    /**
     * Print the selectmany values with mapped val; search value map for mapped option and return it.
     * 
     * @param pBoValue value to be mapped
     * @param pFieldHandler selectmany values to look up
     * @return concatenation of mapped ops
     */
    private String printSelectManyMapped(String pBoValue, SelectManyHandler pFieldHandler) {

        if (pBoValue == null) {
            return "";
        }

        // result collects the display parts; comma is empty before the first part and ", "
        // afterwards, so no separator leads.
        String result = "";
        String comma = "";

        // The values inside the SelectMany are separated by a certain separator string,
        // here "__#__"
        String[] parts = pBoValue.split("__#__");

        Map<String, String> map = pFieldHandler.getSelectOptionsMap();
        // Example: with the map {"Red"->"r", "Blue"->"b"}, the value "r__#__x" gives "Red, x"; a
        // part that matches no option is kept as stored.
        for (String part : parts) {
            String value = getFromReversedMap(map, part);
            result = result + comma + ((value != null) ? value : part);
            comma = ", ";
        }
        return WebEncoding.escapeHtmlBasic(result);
    }

    /**
     * Returns the URL, title and text escaped, so that a URL entered as a title cannot inject markup.
     * 
     * @param pToPrint string of url to print
     * @param pTitle title to print in the place of the url
     * @param pAltText for when the url was not specified. ex: having no web link field value
     * @return the url, escaped properly
     */
    private String printURL(String pToPrint, String pTitle, String pAltText) {

        // A null URL prints the escaped alternative text, and a null title prints nothing at all.
        if (pToPrint == null) {
            return WebEncoding.escapeHtmlBasic(pAltText);
        } else if (pTitle == null) {
            return "";
        }

        // The href and title are escaped for attribute context, and the visible text with basic
        // escaping, so no part of the input can open new markup.
        String fStr = "<a href='%s' title='%s'>%s</a>";
        return String.format(fStr,
                WebEncoding.escapeHtmlAttribute(pToPrint),
                WebEncoding.escapeHtmlAttribute(pTitle),
                WebEncoding.escapeHtmlBasic(pTitle));
    }

    /**
     * Retrieves the custom value that matches the searched value
     * 
     * @param pSearchVal search string
     * @param pMap map
     * @param pDefaultValue default value
     * @return value if it exists, default value otherwise
     */
    private String getValueIfExists(String pSearchVal, Map<String, String> pMap, String pDefaultValue) {

        // An empty override counts as absent. For example, {"age" -> ""} with default "Age"
        // returns "Age".
        String customValue = pMap.get(pSearchVal);
        if ((customValue != null) && !customValue.isEmpty()) {
            return customValue;
        } else {
            return pDefaultValue;
        }
    }

    /**
     * Constructs an anchor tag
     * 
     * @param pHref anchor href value
     * @param pTitle anchor title
     * @param pContent anchor content
     * @return anchor string
     */
    private String buildAnchor(String pHref, String pTitle, String pContent) {
        // The href and title use the escaping variant that retains variables, while the visible
        // text uses basic escaping.
        String href = WebEncoding.escapeHtmlAttributeRetainVariables(pHref);
        String title = WebEncoding.escapeHtmlAttributeRetainVariables(pTitle);
        String content = WebEncoding.escapeHtmlBasic(pContent);
        return "<a href='" + href + "' title='" + title + "'>" + content + "</a>";
    }

    /**
     * Get the mapped option within the map that is assigned to the given attribute value
     * 
     * @param pSelectOptionsMap Map <key,value>
     * @param pBoValue the string to look up within the map
     * @return the displayed name of the select option that it maps to(the key in the Map<key:value> pair)
     */
    private String getFromReversedMap(Map<String, String> pSelectOptionsMap, String pBoValue) {
        // Select option maps hold display key to stored value. This scans for the first entry
        // whose value equals the stored value and returns its key, or null if none does.
        String value;
        Iterator<Map.Entry<String, String>> iter = pSelectOptionsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            value = entry.getValue();
            // With duplicate stored values, the key returned depends on the map's iteration order.
            // A null value in the map would make this call throw.
            if (value.equals(pBoValue)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns a list of the select options from the selectOne field handler
     * 
     * @param pQuestion select one handler
     * @return list of select options
     */
    private List<String> getSelectOptionsKeys(SelectOneHandler pQuestion) {
        // Keys are collected in the map's iteration order, which becomes the survey's column
        // order.
        List<String> listOfOptions = new ArrayList<>();
        Iterator<Map.Entry<String, String>> iter = pQuestion.getSelectOptionsMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            listOfOptions.add(entry.getKey());
        }
        return listOfOptions;
    }

    /**
     * Returns a list of the select options for the given survey
     * 
     * @param pQuestions list of selectOne elements
     * @return List of survey options present
     */
    private List<String> getSurveyOptions(List<IDBTypeHandler> pQuestions) {
        List<String> options = new ArrayList<>();
        // An empty question list, or a first question that is not a select-one, gives no option
        // columns.
        if (pQuestions.size() > 0) {
            IDBTypeHandler question = pQuestions.get(0);
            if (question instanceof SelectOneHandler) {
                // Mapped options use the display keys, which emitSurveyResults compares against
                // after translating answers; unmapped options use the plain option list.
                if (hasMappedOptions(question)) {
                    options = getSelectOptionsKeys((SelectOneHandler) question);
                } else {
                    options = (((SelectOneHandler) question).getSelectOptions());
                }
            }
        }
        return options;
    }

    /**
     * Truncates a label longer than the truncate length and appends an ellipsis
     * 
     * @param shortenedLabel label to shorten
     * @return shortened label
     */
    private String shortenLabel(String shortenedLabel) {
        // Keeps the first limit-minus-3 characters and adds three dots, so the result is exactly
        // the limit long. With the inline limit of 100, a 120-character label becomes 97
        // characters plus "...". The label must not be null.
        if (shortenedLabel.length() > mTruncateLength) {
            shortenedLabel = shortenedLabel.substring(0, mTruncateLength - 3) + "...";
        }
        return shortenedLabel;
    }

    /**
     * Checks whether the select type handler given has 'mapped' values, i.e. at least one option whose key differs
     * from its value
     * 
     * @param pFieldHandler the type handler
     * @return true if the select options are mapped
     */
    private boolean hasMappedOptions(IDBTypeHandler pFieldHandler) {

        if (pFieldHandler == null) {
            return false;
        }

        Map<String, String> map = null;

        if (pFieldHandler instanceof SelectOneHandler) {
            map = ((SelectOneHandler) pFieldHandler).getSelectOptionsMap();

        } else if (pFieldHandler instanceof SelectManyHandler) {
            map = ((SelectManyHandler) pFieldHandler).getSelectOptionsMap();
        } else {
            return false;
        }

        // A null or empty map counts as unmapped.
        if ((map == null) || (map.size() == 0)) {
            return false;
        }

        String value;
        String key;

        // Iterate through all key-value pairs. If they are not the same, they
        // are mapped
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            key = entry.getKey();
            value = entry.getValue();
            // One differing pair is enough. Example: {"Yes"->"Y"} is mapped, while {"Yes"->"Yes",
            // "No"->"No"} is not.
            if (!key.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A string is processed to modify the HTML that is used for rendering the customAttributes. Counts for an empty
     * string.
     * 
     * @param pCustomAtt custom attribute
     * @return the modified attribute
     */
    private String processCustomAtt(String pCustomAtt) {
        // Null gives an empty string, so callers can append the result unconditionally. Otherwise
        // the value is wrapped as " customAttribute='value' " with a space on each side.
        String customAtt = "";
        if (pCustomAtt != null) {
            customAtt = " customAttribute='" + pCustomAtt + "' ";
        }
        return customAtt;
    }

    /**
     * When inputting a string of a UIType, the shortened version is output Returns as is if not found
     * 
     * @param pUiTypeName string of UIType
     * @return shortened version of the same string
     */
    private String shortenUiTypeName(String pUiTypeName) {
        // Example: "selectOne" becomes "so", while a type not in the class map, such as
        // "signature", is returned unchanged.
        String retStr = pUiTypeName;
        if (mShortClassMap.containsKey(pUiTypeName)) {
            retStr = mShortClassMap.get(pUiTypeName);
        }
        return retStr;
    }

    /**
     * Returns the BO value of the given field
     * 
     * @param pFieldName field name
     * @return description output
     */
    public Object getDescriptionOutput(String pFieldName) {
        // Always reads from the top-level record binding, even while a table row is being
        // rendered.
        return mBinding_bo.get(pFieldName);
    }

    /**
     * Wrapper for rich text field output
     * 
     * @param pTemplateField field handler
     * @return rich text string
     */
    public String getFieldOutputRichText(IDBTypeHandler pTemplateField) {
        // Formats a field with the same rules as leaf cells, against the top-level record binding.
        return getFieldOutput(pTemplateField, mBinding_bo);
    }

    /**
     * Finds the fileName that matches the UID and adds the prefix
     * 
     * @param pUid file UID
     * @param pPrefix prefix to add
     * @return file name
     */
    public String getFileName(String pUid, String pPrefix) {

        // Returns the prefix, a slash and the file name. It returns null when there is no file map
        // or no entry for the UID.
        if ((mFileMap != null) && (mFileMap.containsKey(pUid))) {
            String fileName = (String) mFileMap.get(pUid);
            return pPrefix + "/" + fileName;
        }
        return null;
    }

    /**
     * Gets the HTML
     * 
     * @return html
     */
    public String getHtml() {

        // The page is already complete when the constructor returns, so this only converts the
        // builder to a string.
        return mBuilder.toString();
    }

    /**
     * Find an IDBTypeHandler with given UID
     * 
     * @param pUid UID
     * @return IDBTypeHandler
     */
    public IDBTypeHandler lookupUid(String pUid) {

        // Linear scan over all field handlers; the first one whose non-null UID equals the
        // argument wins, and null is returned if none match.
        Iterator<Map.Entry<String, IDBTypeHandler>> iter = mFieldMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IDBTypeHandler> entry = iter.next();
            IDBTypeHandler field = entry.getValue();
            String uid = field.getUid();
            if ((uid != null) && uid.equals(pUid)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Prints the last updated value escaped, used for the value of the updated field
     * 
     * @param pFieldName Object
     * @return String
     */
    public static String printLastUpdated(Object pFieldName) {
        // Public and static; null becomes empty, and anything else goes through the WebEncoding
        // variant named for updated values.
        if (pFieldName == null) {
            return "";
        } else {
            return WebEncoding.escapeHtmlBasicLineFeedUpdated(pFieldName);
        }
    }
}
