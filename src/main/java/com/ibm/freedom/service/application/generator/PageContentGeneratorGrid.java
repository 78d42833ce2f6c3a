/*
 * Writes the HTML markup for one form page or application page as Dojo widget declarations on a
 * shared PrintWriter. The public entry point is emitPage. It writes the page wrapper, the
 * description and the error area, then hands the page's grid to emitGridLayout. That method walks
 * rows and cells, either as CSS-grid divs or as a table (chosen once in the constructor), and
 * passes each cell's first field to emitOneField. emitOneField dispatches to the nested,
 * aggregated, section, tab folder, survey or flat emitters, and sections and tabs recurse back
 * into emitGridLayout. Field properties are read by reflection through getAttrString. Data types
 * come from getBoundType, which resolves the page binding in the application model. The label
 * placement fixed at construction shapes side-label markup everywhere, and setGenericWidgetCatalog
 * must be called before emitting, because several checks use the catalog without a null test.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.generic.widget.IGenericWidget;
import com.ibm.form.nitro.generic.widget.IGenericWidgetCatalog;
import com.ibm.form.nitro.service.common.RichTextSecurityUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.source.application.AggregationTypeField;
import com.ibm.form.nitro.source.application.AppPageType;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType;
import com.ibm.form.nitro.source.application.AttachmentType;
import com.ibm.form.nitro.source.application.BasePageType;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.form.nitro.source.application.BindingFieldType;
import com.ibm.form.nitro.source.application.BindingType;
import com.ibm.form.nitro.source.application.BooleanTypeField;
import com.ibm.form.nitro.source.application.ButtonType;
import com.ibm.form.nitro.source.application.ButtonsStyleType;
import com.ibm.form.nitro.source.application.CheckboxType;
import com.ibm.form.nitro.source.application.ChoiceSliderType;
import com.ibm.form.nitro.source.application.CurrencyType;
import com.ibm.form.nitro.source.application.CustomFieldType;
import com.ibm.form.nitro.source.application.DataGridType;
import com.ibm.form.nitro.source.application.DateType;
import com.ibm.form.nitro.source.application.DropdownType;
import com.ibm.form.nitro.source.application.EmailAddressType;
import com.ibm.form.nitro.source.application.FileType;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.GridCellType;
import com.ibm.form.nitro.source.application.GridColumnType;
import com.ibm.form.nitro.source.application.GridLayoutType;
import com.ibm.form.nitro.source.application.GridRowType;
import com.ibm.form.nitro.source.application.HtmlAreaType;
import com.ibm.form.nitro.source.application.ImageType;
import com.ibm.form.nitro.source.application.LabelsPlacementType;
import com.ibm.form.nitro.source.application.MediaType;
import com.ibm.form.nitro.source.application.NavigationType;
import com.ibm.form.nitro.source.application.NavigatorType;
import com.ibm.form.nitro.source.application.NumberType;
import com.ibm.form.nitro.source.application.NumberTypeField;
import com.ibm.form.nitro.source.application.NumericSliderType;
import com.ibm.form.nitro.source.application.PageType;
import com.ibm.form.nitro.source.application.PasswordType;
import com.ibm.form.nitro.source.application.ProcessingInstructionType;
import com.ibm.form.nitro.source.application.SectionType;
import com.ibm.form.nitro.source.application.SelectManyType;
import com.ibm.form.nitro.source.application.SelectOneType;
import com.ibm.form.nitro.source.application.StaticWebLinkType;
import com.ibm.form.nitro.source.application.StringTypeField;
import com.ibm.form.nitro.source.application.SurveyQuestionType;
import com.ibm.form.nitro.source.application.SurveyType;
import com.ibm.form.nitro.source.application.TabFolderType;
import com.ibm.form.nitro.source.application.TabType;
import com.ibm.form.nitro.source.application.TableType;
import com.ibm.form.nitro.source.application.TextAreaType;
import com.ibm.form.nitro.source.application.TextFieldType;
import com.ibm.form.nitro.source.application.TimeType;
import com.ibm.form.nitro.source.application.TimestampType;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.nitro.source.application.WebLinkType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.application.parser.AppPage;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Page;
import com.ibm.freedom.service.application.parser.Type;
import com.ibm.freedom.util.RichTextWidgetUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One instance is bound to one writer, one page and one optional form through its fields, so a new
 * generator is built for each page to be emitted.
 */
public class PageContentGeneratorGrid
{
   /**
    * Page aria role value that suppresses the role attribute in emitPage; any other role string is
    * written escaped on the page wrapper.
    */
   private static final String ARIA_ROLE_NONE = "none";
  private ApplicationSource application = null;
  private FormType form = null;
  private BasePageType page = null;
  private PrintWriter out = null;
  private Application oldAppModel = null;
  private Form oldFormModel = null;
  private Page oldPageModel = null;
  /**
   * Extra class names appended to the page-level grid table: empty for top labels, "
   * side-hand-labels" for LEFT and " side-hand-labels trailing-align-labels" for RIGHT.
   */
  private String labelsCSS = "";
  /**
   * True for LEFT or RIGHT label placement; it switches nested and flat fields to a presentation
   * table with separate label and widget cells, and decides where hints are written.
   */
  private boolean sideLabels = false;
  /**
   * When false, HTML areas write their content unescaped and static web links get
   * allowJavascript="true"; it is also passed on to generic widgets.
   */
  private boolean mSecureJS = true;
  /**
   * UI elements of the form, or of the application page when there is no form; it is handed to
   * rich-text processing so embedded references can be resolved against the page's fields.
   */
  private Map<String,BaseUIType> mFormUIMap;

  /**
   * Catalog of generic widgets keyed by field class; it is set after construction through
   * setGenericWidgetCatalog and queried by emitFieldClassNames, isFieldSupportSideLabel,
   * isGenericWidget and emitGenericWidget.
   */
  private IGenericWidgetCatalog mGenericWidgetCatalog;


   /**
    * Maps logical widget keys to Dojo widget type names; the keys read here are selectMany,
    * selectOne, optionButton, checkbox, date, time, timestamp, dropdown, button and textField. The
    * empty map created here is replaced by the constructor argument.
    */
   private HashMap<String, String> mFormFieldWidgetMap = new HashMap<String, String>();
  /**
   * True when sections, tabs and the page use the div-based CSS grid instead of the table grid;
   * nested grids share the page's choice because emitGridLayout reads only this field.
   */
  private boolean mUseDivGridLayout;

   /**
    * pForm may be null for an application page, but pPage and pNitroConfig are dereferenced
    * unconditionally, and label placement is read from the page when it is an AppPageType and
    * otherwise from the form.
    */
   public PageContentGeneratorGrid(PrintWriter pOut, ApplicationSource pApp, FormType pForm, BasePageType pPage, 
                                   boolean pSecureJS, Application pOldAppModel, Form pOldFormModel, Page pOldPageModel, 
                                   HashMap<String, String> pFormFieldWidgetMap, NitroConfig pNitroConfig)
   {
     out = pOut;
     application = pApp;
     form = pForm;
     page = pPage;
     // Without a form the page is cast to AppPageType, so a null form requires an application
     // page; the resulting element map later feeds rich-text processing.
     mFormUIMap = form != null ? ApplicationModelUtils.getFormUIElements(form) : ApplicationModelUtils.getAppPageUIElements((AppPageType)page);
     oldAppModel = pOldAppModel;
     oldFormModel = pOldFormModel;
     oldPageModel = pOldPageModel;
     mSecureJS = pSecureJS;
     // Enable divGridTableLayout via config or CSS class ("x-use-div-grid" in custom CSS classes of Form/page)
     mUseDivGridLayout = pNitroConfig.getUseCSSGridLayout();
     // The configuration flag wins; only when it is off are the form and page custom class strings
     // searched, and a plain substring test means any class text containing the marker enables the
     // div grid.
     if (!mUseDivGridLayout)
     {
        String formClasses = form != null ? pForm.getCustomCssClasses() : null;
        String pageClasses = pPage.getCustomCssClasses();
        mUseDivGridLayout =
              ( StringUtils.isNotBlank(formClasses) && formClasses.contains("x-use-div-grid") ||
                StringUtils.isNotBlank(pageClasses) && pageClasses.contains("x-use-div-grid") );
     }
     mFormFieldWidgetMap = pFormFieldWidgetMap;

     // For an application page the placement comes from the page itself, otherwise from the form,
     // which must then be non-null.
     LabelsPlacementType labelsPlacement = (pPage instanceof AppPageType) ? ((AppPageType)page).getLabelsPlacement() : form.getLabelsPlacement();
     // Only LEFT and RIGHT change the defaults; any other placement keeps top labels with
     // sideLabels false and an empty labelsCSS.
     if (labelsPlacement.equals(LabelsPlacementType.LEFT))
     { 
       sideLabels = true; 
       labelsCSS = " side-hand-labels"; 
     }
     else if (labelsPlacement.equals(LabelsPlacementType.RIGHT))
     {
       sideLabels = true; 
       labelsCSS = " side-hand-labels trailing-align-labels"; 
     }
   }

   // --------------------------------------------
   // Image / resource URLs
   // --------------------------------------------
   private void emitImageURL(String imageFile, String tagName)
   {
     // Writes one attribute line of the form tagName = "url". An empty or null name writes an
     // empty value; a name that matches no application file writes nothing at all; a file with a
     // non-empty uid is addressed by folder and encoded name; any other file uses its stored URL.
     if (imageFile != null && imageFile.length() > 0)
     {
       FileType file = PageContentGeneratorGrid.getFileByName(application, imageFile);
       if( file != null )
       {
         if (isLocal(file))
         {
           String folder = getFileFolder(file);
           String fileURL = file.getName();
           try {
             // URLEncoder turns spaces into '+', which is replaced by %20 so the value works as a
             // path; for example an image file "my logo.png" yields "image/my%20logo.png".
             fileURL = URLEncoder.encode(fileURL,"UTF-8").replace("+", "%20");
           } catch (UnsupportedEncodingException ex) {
             throw new ServicesPlatformException(ex);
           }
           out.append(tagName).append(" = \"" + WebEncoding.escapeHtmlBasicRetainVariables(folder + "/" + fileURL) + "\"").append("\n");
         }
         else
         {
           out.append(tagName).append(" = \"" + WebEncoding.escapeHtmlBasic(file.getUrl()) + "\"").append("\n");
         }
       }
     }
     else
     {
       out.append(tagName).append(" = \"" + "" + "\"").append("\n");
     }
   }


   // --------------------------------------------------------
   //
   // --------------------------------------------------------
   private void emitFieldClassNames(Object field)
   {
      // Writes the class list for a field's outer element: the common lfFormField class, one type
      // class chosen by the first matching instanceof in the chain, then the unique
      // form-page-field class and the escaped custom classes. The generic widget catalog is
      // consulted only when no built-in type matched.
      out.append(" lfFormField ");
      if (field instanceof AttachmentType)          { out.append(" lfFormFieldAttachment ");  }else
      if (field instanceof ButtonType)              { out.append(" lfFormFieldButton ");  }else
      if (field instanceof CheckboxType)            { out.append(" lfFormFieldCheckBox ");  }else
      if (field instanceof CurrencyType)            { out.append(" lfFormFieldCurrency ");  }else
      if (field instanceof DateType)                 { out.append(" lfFormFieldDate ");  }else
      if (field instanceof DropdownType)            { out.append(" lfFormFieldDropDown ");  }else
      if (field instanceof EmailAddressType)         { out.append(" lfFormFieldEmail "); }else
      if (field instanceof HtmlAreaType)              { out.append(" lfFormFieldHTML "); }else
      if (field instanceof ImageType)               { out.append(" lfFormFieldImage ");  }else
      if (field instanceof MediaType)               { out.append(" lfFormFieldMedia ");  }else
      if (field instanceof NumberType)                    { out.append(" lfFormFieldNumber ");  }else
      if (field instanceof NavigatorType)           { out.append(" lfFormFieldPageNavigator ");  }else
      if (field instanceof PasswordType)            { out.append(" lfFormFieldPassword ");  }else
      if (field instanceof ProcessingInstructionType){ out.append(" lfFormFieldRichText ");  }else
      if( field instanceof SectionType)             { out.append(" lfFormFieldSection ");  }else
      if (field instanceof SelectManyType)          { out.append(" lfFormFieldSelectMany ");  }else
      if (field instanceof SelectOneType)            { out.append(" lfFormFieldSelectOne ");  }else
      if (field instanceof StaticWebLinkType)       { out.append(" lfFormFieldStaticWebLink ");  }else
      if (field instanceof SurveyType)              { out.append(" lfFormFieldSurvey ");  }else
      if( field instanceof TabFolderType)            { out.append(" lfFormFieldTabFolder ");  }else
      if( field instanceof TableType)               { out.append(" lfFormFieldTable ");  }else
      if (field instanceof TextAreaType)            { out.append(" lfFormFieldParagraph ");  }else
      if (field instanceof TextFieldType)           { out.append(" lfFormFieldSingleLine ");  }else
      if (field instanceof TimeType)                { out.append(" lfFormFieldTime ");  }else
      if( field instanceof TimestampType)            { out.append(" lfFormFieldTimestamp ");  }else
      if (field instanceof WebLinkType)             { out.append(" lfFormFieldWebSiteAddress ");  }else
      if(field instanceof BaseUIType && isGenericWidget((BaseUIType)field))
      {
        // The catalog supplies the class names for generic widgets, since they have no entry in
        // the fixed chain above.
        IGenericWidget widget = mGenericWidgetCatalog.getGenericWidget(field.getClass());
        out.append(" " + widget.getFieldClassNames() + " ");
      }
      emitFieldUniqueClassName(field);
      // Page Navigator escapes the CSS classes to be applied to the navigation object separately, so don't apply the general escaping
      if(!(field instanceof NavigatorType)){emitFieldCustomClassName(field);}      
      out.append(" ");
   }

   // --------------------------------------------------------
   // Create and append custom css classes
   // --------------------------------------------------------
   private void emitFieldCustomClassName(Object field)
   {      
     // getAttrString returns "" when the field has no customCssClasses getter or the value is
     // null, so nothing is written in that case; otherwise the classes are padded with spaces to
     // keep them apart from neighbouring class names.
     String classes = WebEncoding.escapeHtmlAttribute(getAttrString(field, "customCssClasses"));
     if(!classes.isEmpty())
     {
       out.append(" ").append(classes).append(" ");
     }            
   }

   // --------------------------------------------------------
   // Create and Append customCssClasses attribute for the field
   // --------------------------------------------------------
   private void emitFieldCustomClassesAttribute(Object field)
   {
     // Writes customCssClasses="..." on a widget element; with no custom classes the attribute is
     // still written, holding an empty value.
     out.append("customCssClasses").append("=\"");
     emitFieldCustomClassName(field);
     out.append("\"").append("\n");
   }

   // --------------------------------------------
   //
   // --------------------------------------------
   private void emitFieldUniqueClassName(Object field)
   {
      // Builds the per-field identifier used as a CSS class, inside the START and END comments
      // and, with a _cell suffix, on grid cells. With form "Order", page "P1" and field "qty" it
      // writes " Order-P1-qty"; on an application page the form part is omitted, giving " P1-qty".
      out.append(" ");
      if(form != null)
      {
        String secureFormName = WebEncoding.noop(form.getName());
        out.append(secureFormName).append("-");
      }
      String securePageName = WebEncoding.noop(page.getName());
      String secureFieldName = WebEncoding.noop(getAttrString(field, "name"));
      out.append(securePageName).append("-").append(secureFieldName);
   }

   // --------------------------------------------
   //
   // --------------------------------------------
   private void emitFieldLabel(BaseUIType field,boolean emitHint)
   {
     // The label markup differs by widget so that it points at the focusable element each widget
     // creates: dropdowns target the -widget-select id, timestamps carry only an id that the
     // widget finds through timestamplabelid, and sliders use a titled span rather than a label.
     String secureFieldName = WebEncoding.noop(field.getName());
     String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
     // An empty label becomes &nbsp; so the label element always has content.
     if(secureFieldLabel.isEmpty()){secureFieldLabel = "&nbsp;";}

     
     if (field instanceof DropdownType)
     {
       out.append("<label for=\"${_uid}").append(secureFieldName).append("-widget-select\" class=\"lfFormLabel\">")
       .append(secureFieldLabel).append("</label>").append("\n");
     }
     else if (field instanceof TimestampType)
     {
       out.append("<label class=\"lfFormLabel\" id=\"${_uid}").append(secureFieldName).append("-label\">")
       .append(secureFieldLabel).append("</label>").append("\n");
     }
     else if (field instanceof NumericSliderType || field instanceof ChoiceSliderType)
     {
        out.append("<span id=\"${_uid}").append(secureFieldName).append("-title\" class=\"lfFormLabel\">")
        .append(secureFieldLabel).append("</span>").append("\n");
     }
     else
     {
       out.append("<label id=\"${_uid}").append(secureFieldName).append("-label\" for=\"${_uid}").append(secureFieldName).append("-widget\" class=\"lfFormLabel\">")
       .append(secureFieldLabel).append("</label>").append("\n");
     }

     // For text areas with top labels and a non-empty hint, the hint is written right after the
     // label rather than after the widget; emitDojoWidget drops its own text area hint to avoid
     // writing it twice.
     if (field instanceof TextAreaType)
     {
       StringBuilder hintOutput = null;
       StringBuilder hintId = null;
       if (!sideLabels && isPlainHTMLField(field) != true && getHint(field).length() > 0)
       {
         hintId = new StringBuilder("${_uid}").append(secureFieldName).append("-hint");
         // Hint is output BEFORE the field for rich-text, so it will be placed below the label.
         hintOutput = new StringBuilder("<div class=\"hint lfFormFieldHint\" id=\"").append(hintId).append("\" style=\"display: block;\">")
           .append(WebEncoding.escapeHtmlBasicRetainVariables(getHint(field))).append("</div>").append("\n");
       }
       if (hintOutput != null) { out.append(hintOutput); hintOutput = null; }
     }
     // emitFlatField passes sideLabels here, so with side labels the hint sits in the label cell;
     // the span is written even when the hint is empty.
     if (emitHint)
     {
       out.append("<span class=\"hint lfFormFieldHint\">")
         .append(WebEncoding.escapeHtmlBasicRetainVariables(getHint(field)))
         .append("</span>").append("\n");
     }
   }

   /**
    * Copies a field property into an output attribute of another name; an empty or missing value
    * writes nothing. For example labelledBy "name-legend" writes labelledBy="name-legend" on its
    * own line.
    */
   private void emitOptionalAttribute(BaseUIType field, String metaAttribute, String contentAttribute)
   {
     String value = getAttrString(field, metaAttribute);
     if (0 != value.length())
     {
       out.append(contentAttribute).append("=\"")
          .append(WebEncoding.escapeHtmlAttributeRetainVariables(value))
          .append("\"").append("\n");
     }
   }

   /**
    * Like emitOptionalAttribute, but the value is read from the field's bound data type found by
    * getBoundType instead of from the UI field, which is where limits such as max, min and length
    * are kept.
    */
   private void emitOptionalTypeAttribute(BaseUIType field, String metaAttribute, String contentAttribute)
   {
     String value = getAttrString(getBoundType(field, application), metaAttribute);
     if (0 != value.length())
     {
       out.append(contentAttribute).append("=\"")
          .append(WebEncoding.escapeHtmlAttributeRetainVariables(value))
          .append("\"").append("\n");
     }
   }

   /**
    * The type properties max and min are renamed to the widget attributes maxValue and minValue;
    * each is written only when set.
    */
   private void emitRange(BaseUIType field)
   {
       emitOptionalTypeAttribute(field, "max", "maxValue"); // max is the meta attr, maxValue is the content attr
       emitOptionalTypeAttribute(field, "min", "minValue"); // min is the meta attr, minValue is the content attr
   }

   private void emitDateStyles(BaseUIType field)
   {
       emitOptionalAttribute(field, "dateStyle", "dateStyle");
   }

   private void emitTimeStyles(BaseUIType field)
   {
       emitOptionalAttribute(field, "timeStyle", "timeStyle");
   }

   /**
    * Timestamps need both styles, so the time style is written before the date style.
    */
   private void emitDateTimeStyles(BaseUIType field)
   {
      emitTimeStyles(field);
      emitDateStyles(field);
   }

   /**
    * Joins the hint and tooltip ids with one space; with both present for field f the value is
    * "${_uid}f-hint ${_uid}f-help". With neither present no attribute is written.
    */
   private void emitAriaDescribedByAttribute(StringBuilder hintId, StringBuilder tooltipId)
   {
      if( hintId != null || tooltipId != null)
      {
         out.append("aria-describedby=\"");
         if( hintId != null ) {out.append(hintId.toString());}
         if( hintId != null && tooltipId != null) {out.append(" ");}
         if( tooltipId != null) {out.append(tooltipId.toString());}
         out.append("\"\n");
      }
   }

   /**
    * Emits a table field as an AggregationListContainer inside a labelled fieldset; the field must
    * be a TableType because of the casts. The inner form name becomes the container's innerFormID
    * and formName, and the label, hint and tooltip follow the same id scheme as other fields.
    */
   private void emitAggregatedField(BaseUIType field,String pLayoutContainerId)
   {
     String formName = ((TableType)field).getForm();
     String secureFormName = WebEncoding.noop(formName);
     String secureFieldName = WebEncoding.noop(field.getName());
     // Attribute-escaped copy of the label, used for helptitle, while the legend uses the
     // body-escaped label.
     String secureFieldLabel = WebEncoding.escapeHtmlAttributeRetainVariables(getLabel(field));
     StringBuilder tooltipId = null;
     StringBuilder hintId = null;


     String dojoWidgetType = "freedom.widget.solution.form.AggregationListContainer";
     out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");
     out.append("<div id=\"${_uid}").append(secureFieldName).append("\" title=\"\" class=\"").append("\n");
     emitFieldClassNames(field);
     out.append("\">").append("\n");
     // Contains the actual aggregation field.
     // The bottom has the field hint and tooltip as per a normal form field
     out.append("<div class=\"form-field-bottom-field-css no-form-field-mandatory-sign-css\">").append("\n");
     // Tooltip - shown on hover of form element

     String description = getDescription(field);
     if (description != null && description.length() > 0)
     {
       // The tooltip and hint ids are computed before the fieldset is opened so that
       // aria-describedby on the fieldset can refer to elements written later.
       tooltipId = new StringBuilder("${_uid}").append(secureFieldName).append("-help");
     }
     if (getHint(field).length() > 0)
     {
       hintId = new StringBuilder("${_uid}").append(secureFieldName).append("-hint");
     }

     out.append("<fieldset class=\"composite-field-fieldset\"").append("\n");
     emitAriaDescribedByAttribute(hintId, tooltipId);
     out.append(">").append("\n");

     out.append("<legend");
     // An empty label still gets a legend, marked with lfEmptyLabel.
     if (getLabel(field).length() == 0)
     {
       out.append(" class=\"lfEmptyLabel\"");
     }
     out.append(">").append("\n");
     generateRequiredSpan(field, secureFieldName);
     out.append("<span class=\"form-field-title-sign-css lfFormLabel ").append("\">").append(WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field))).append("</span>").append("\n");
     out.append("</legend>").append("\n");

     // Hint is inside the fieldset, as a span
     if (getHint(field).length() > 0)
     {
       CharSequence helpText = WebEncoding.escapeHtmlBasicRetainVariables(getHint(field));
       // The hint text is repeated in aria-label on the same span.
       out.append("<span id=\"").append(hintId).append("\" class=\"fieldset-hint lfFormFieldHint\" aria-label=\"").append(helpText).append("\">").append(helpText).append("</span>").append("\n");
     }


     out.append("<div dojoType=\"").append(dojoWidgetType).append("\"").append("\n");
     out.append("class=\"fieldset-wrapped\"").append("\n");
     emitFieldCustomClassesAttribute(field);
     emitOptionalAttribute(field, "customAttribute", "customAttribute");
     out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
     out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
     out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");

     out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");

     TableType table = (TableType)field;
     ButtonsStyleType buttonStyle = ((TableType)field).getButtonsStyle();
     // ICON_LABEL turns on both icons and labels, ICON_ONLY only icons, LABEL_ONLY only labels;
     // any other style leaves both false.
     boolean useIcons = buttonStyle.equals(ButtonsStyleType.ICON_LABEL) || buttonStyle.equals(ButtonsStyleType.ICON_ONLY);
     boolean useLabels= buttonStyle.equals(ButtonsStyleType.ICON_LABEL) || buttonStyle.equals(ButtonsStyleType.LABEL_ONLY);

     out.append("innerFormID=\"").append(secureFormName).append("\"").append("\n");
     out.append("formName=\"freedomapplication.widget.").append(secureFormName).append("\"").append("\n");
     out.append("editLabel=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(table.getEditButtonLabel())).append("\"").append("\n");
     out.append("addLabel=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(table.getAddButtonLabel())).append("\"").append("\n");
     out.append("removeLabel=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(table.getRemoveButtonLabel())).append("\"").append("\n");
     // Written without quotes; a null row count leaves the value empty, as in numberOfRows=
     // followed by a line break.
     out.append("numberOfRows=").append("" + (table.getRows() != null ? table.getRows().intValue() : "") ).append("").append("\n");
     out.append("useIcons=").append("" + useIcons).append("").append("\n");
     out.append("useLabels=").append("" + useLabels).append("").append("\n");
     out.append("wrapHeaders=").append("" + table.isWrapHeaders()).append("").append("\n");
     out.append("tableStyle=").append("" + table.getTableStyle().value()).append("").append("\n");

     // Icon classes are empty strings unless icons are in use, so the widget sees an empty class
     // value rather than a missing attribute.
     out.append("addIconClass=\"").append(useIcons ? "addIcon iAddIcon" : "").append("\"").append("\n");
     out.append("removeIconClass=\"").append(useIcons ? "iRemoveIcon deleteIcon" : "").append("\"").append("\n");
     out.append("editIconClass=\"").append(useIcons ? "iEditRowIcon editRowIcon" : "").append("\"").append("\n");
     // This attribute closes the widget's opening tag; the widget element has no children.
     out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
     out.append("</div>").append("\n");


     out.append("</fieldset>").append("\n");

     if (description != null && description.length() > 0)
     {
       // The tooltip attaches to the -widget id of the container above and carries the id already
       // named in aria-describedby.
       out.append("<span dojoType=\"dijit.Tooltip\" connectId=\"${_uid}").append(secureFieldName).append("-widget\" id=\"").append(tooltipId).append("\">").append("\n");
       // Escape the description, just in case the user puts some HTML in it they don't want
       out.append(WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(description)).append("\n");
       out.append("</span>").append("\n");
     }


     // After field wrap-up. Space is available here but don't add more elements
     out.append("</div>").append("\n");// bottom
     out.append("</div>").append("\n");// master

     out.append("<!--");emitFieldUniqueClassName(field);out.append(" END -->");
   }

   // --------------------------------------------
   // Emits a nested field (select one, select many, attachment)
   // wrapped in a fieldset, as a Dojo widget.
   // --------------------------------------------
   private void emitNestedField(BaseUIType field,String pLayoutContainerId)
   {
     // Emits select-one, select-many and attachment fields, the set that isNestedField accepts.
     // With top labels the widget sits in a fieldset whose legend holds the required marker and
     // label; with side labels a presentation table puts the label in one cell and the widget in
     // the next, with no fieldset.
     String secureFieldName = WebEncoding.noop(field.getName());
     String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
     String secureFieldLabelAttribute = WebEncoding.escapeHtmlAttributeRetainVariables(getLabel(field));
     String secureFieldHint = WebEncoding.escapeHtmlBasicRetainVariables(getHint(field));
     StringBuilder hintId = null;
     StringBuilder tooltipId = null;
     StringBuilder tooltipOutput = null;

     String id = "${_uid}" + secureFieldName;
     // A fieldset is used exactly when labels are on top, so addFieldSet and sideLabels are always
     // opposites in this method.
     boolean addFieldSet = !sideLabels;
     out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");
     out.append("<div id=\"").append(id).append("\" title=\"\" class=\"");
     emitFieldClassNames(field);
     out.append("\">").append("\n");
     // Tooltip - shown on hover over label
     String description = getDescription(field);
     if (description != null && description.length() > 0)
     {
       tooltipId = new StringBuilder("${_uid}").append(secureFieldName).append("-help");
       // The tooltip is buffered here and written after the widget, inside the fieldset when there
       // is one.
       tooltipOutput = new StringBuilder("<span dojoType=\"dijit.Tooltip\" id=\"").append(tooltipId).append("\" position=\"after,before,below,above\" connectId=\"").append(id).append("-widget\">").append("\n");
       // Escape the description, just in case the user puts some HTML in it they don't want
       tooltipOutput.append(WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(description)).append("\n");
       tooltipOutput.append("</span>").append("\n");
     }


     if (sideLabels==true) {out.append("<table role=\"presentation\"><tr><td>").append("\n"); }
     // Label
     out.append("<div class=\"");
     if (sideLabels==true)
     {out.append("form-field-title-sign-css");}
     out.append("\">").append("\n");


     // With side labels the required marker goes in the label cell; with top labels it is written
     // inside the legend instead.
     if (sideLabels==true)
     {generateRequiredSpan(field, secureFieldName);}


// If we have no fieldset or alt then put the label on the same line
      if (sideLabels)
      {
        // Inside this branch addFieldSet is false, so the label, together with its hint, is
        // written here in the label cell.
        if (!addFieldSet) {emitFieldLabel(field,true);}
        out.append("</div>").append("\n");
        out.append("</td>").append("\n");
        out.append("<td>").append("\n");
        // Opens the div for the widget cell; the shared close after the fieldset handles either
        // this div or the top-label div.
        out.append("<div>").append("\n");
      }

      if (addFieldSet)
      {
         // hintId stays null for an empty hint, so emitAriaDescribedByAttribute then lists only
         // the tooltip.
         boolean addHint = (getHint(field).length() > 0);
        if (addHint)
        {
          hintId = new StringBuilder(id).append("-hint");
        }

        out.append("<fieldset class=\"composite-field-fieldset\"").append("\n");
        emitAriaDescribedByAttribute(hintId,tooltipId);
        // tabindex -1 makes the fieldset focusable by script without adding it to the tab order.
        out.append(" tabindex=\"-1\"");           
        out.append(">").append("\n");

        out.append("<legend");
        if (getLabel(field).length() == 0)
        {
          out.append(" class=\"lfEmptyLabel\"");
        }

        // If any child elements of the fieldset are interative and in the tab order,
        // then the container should have an id so that a ${labeledBy} attribute can
        // be used to associated the group label with th first field in the group, 
        // if there are more then one interactive fields then the fieldset should
        // have a role attribute to group the fields together and allow the group 
        // role and name to be used by a screen reader.
        // Test for the use of a ${labeledBy} attribute should look for the id of the outermost fieldset element
      if(((field instanceof SelectOneType) || (field instanceof SelectManyType)))
      {
        // Select fields give the legend an id ending in -legend, so another element can point its
        // labelledBy at the group label.
        out.append(" id=\"").append(id).append("-legend").append("\"");
      }


        out.append(">").append("\n");
        generateRequiredSpan(field, secureFieldName);
        out.append("<span class=\"form-field-title-sign-css lfFormLabel").append("\">").append(secureFieldLabel).append("</span>").append("\n");
        out.append("</legend>").append("\n");

        if (addHint)
        {
          // Attachments skip the hint here because their hint is written after the widget instead.
          if (!(field instanceof AttachmentType)) {
            out.append("<span class=\"fieldset-hint lfFormFieldHint\" id=\"").append(hintId).append("\">")
              .append(secureFieldHint)
              .append("</span>").append("\n");
        }
        }
      }

      if (field instanceof AttachmentType)
      {
        out.append("<div dojoType=\"").append("freedom.widget.solution.form.FreedomAttachment").append("\"").append("\n");
        out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
        out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
        emitFieldCustomClassesAttribute(field);
        emitOptionalAttribute(field, "customAttribute", "customAttribute");
        out.append("helptitle=\"").append(secureFieldLabelAttribute).append("\"").append("\n");
        out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
        out.append("</div>").append("\n");
        // hintId is set only when a fieldset exists, and this test requires top labels, so the
        // span reuses the id listed in the fieldset's aria-describedby.
        if (getHint(field).length() > 0  && !sideLabels)
        {
            out.append("<span class=\"fieldset-hint lfFormFieldHint\" id=\"").append(hintId).append("\">")
              .append(secureFieldHint)
              .append("</span>").append("\n");
        } // the attachment hint goes after the widget
      }
      else if(field instanceof SelectManyType || field instanceof SelectOneType)
      {
        // The widget type comes from the injected widget map under selectMany or selectOne.
        out.append("<div dojoType=\"").append(field instanceof SelectManyType ? mFormFieldWidgetMap.get("selectMany") : mFormFieldWidgetMap.get("selectOne")).append("\"").append("\n");
        out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
        out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
        out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
        emitFieldCustomClassesAttribute(field);
        emitOptionalAttribute(field, "customAttribute", "customAttribute");
        out.append("helptitle=\"").append(secureFieldLabelAttribute).append("\"").append("\n");
        emitOptionalAttribute(field, "labelledBy", "labelledBy");
        String directionValue = getAttrString(field, "direction");
        out.append("direction=\"").append(directionValue.toString()).append("\"").append("\n");
        // min and max lengths types
        StringTypeField boundType = (StringTypeField) getBoundType(field, application);
        StringTypeField.Options options = boundType.getOptions();
        // Emit MaxSelectCount (selectNumMax) and MinSelectCount (selectNumMin)
        if( options !=null && field instanceof SelectManyType)
        {
           BigInteger selectNumMax = options.getSelectNumMax();
           BigInteger selectNumMin = options.getSelectNumMin();
           // Escape for reasonability
           if( (selectNumMax != null) && 
               (selectNumMin == null || selectNumMax.compareTo(selectNumMin) >= 0) )
           {
             out.append("selectNumMax").append("=\"")
               .append(WebEncoding.escapeHtmlAttributeRetainVariables(Integer.valueOf(selectNumMax.intValue())))
               .append("\"").append("\n");
           }
           // Emit value length for MinSelectCount 
           if(selectNumMin != null)
           {
             out.append("selectNumMin").append("=\"")
               .append(WebEncoding.escapeHtmlAttributeRetainVariables(Integer.valueOf(selectNumMin.intValue())))
               .append("\"").append("\n");
           }
        }


        // The opening tag closes here so that the options below become child elements of the group
        // widget.
        out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
        if(options != null)
          {
           List<StringTypeField.Options.Option> allSelectionDataList = options.getOption();
           // Each option becomes a child widget; all share one groupName derived from the field
           // id, and the type is checkbox for select-many and radio for select-one.
           for (StringTypeField.Options.Option option : allSelectionDataList)
           {
             out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("optionButton")).append("\"").append("\n");
             out.append("title=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(option.getValue())).append("\"").append("\n"); // escape HTML entities of the 'display' text
             out.append("value=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(option.getOptionValue())).append("\"").append("\n"); // escape HTML entities of the returned value text
             out.append("groupName=\"group_${_uid}").append(secureFieldName).append("-widget\"").append("\n");
             out.append("type=\"").append( field instanceof SelectManyType ? "checkbox" : "radio" ).append("\"").append("\n");
             out.append("aDojoType=\"").append(mFormFieldWidgetMap.get("checkbox")).append("\"").append("\n");
             out.append("></div>").append("\n");
           }
        }
        out.append("</div>").append("\n");
      }

      // The tooltip follows the widget so that its connectId refers to an element already in the
      // markup.
      if (tooltipOutput != null)
      {
        out.append(tooltipOutput);
      }

      if (addFieldSet)
      {
        out.append("</fieldset>").append("\n");}

      out.append("</div>").append("\n");
      if (sideLabels==true)
      {out.append("</td></tr></table>").append("\n");}


     out.append("</div>").append("\n");// master
     out.append("<!--");emitFieldUniqueClassName(field);out.append(" END -->");
   }

   // --------------------------------------------
   // Here's where we actually emit the next level of the form
   // control as a Dojo widget. This part isn't hiding the
   // hierarchical nature of the UI and is the external
   // facing API of each form control.
   // --------------------------------------------
   private void emitDojoWidget(BaseUIType field,String pLayoutContainerId)
   {
     // Builds optional hint and tooltip markup first, writes the type-specific widget through the
     // long instanceof chain, and then appends the hint and the tooltip after the widget. Branches
     // that handle these themselves clear the buffers so that nothing is written twice.
     String secureFieldName = WebEncoding.noop(field.getName());
     StringBuilder hintOutput = null;
     StringBuilder hintId = null;
     StringBuilder tooltipOutput = null;
     StringBuilder tooltipId = null;
     String tooltipPositions = null;

     // Hints go after the widget only with top labels and for fields that are not plain HTML; with
     // side labels emitFieldLabel writes them in the label cell.
     if (!sideLabels && isPlainHTMLField(field) != true && getHint(field).length() > 0)
     {
       hintId = new StringBuilder("${_uid}").append(secureFieldName).append("-hint");
       hintOutput = new StringBuilder("<div class=\"hint lfFormFieldHint\" id=\"").append(hintId).append("\" style=\"display: block;\">")
         .append(WebEncoding.escapeHtmlBasicRetainVariables(getHint(field))).append("</div>").append("\n");
     }

     // Tooltip - shown on hover over label
     // For all fields other than static links.
     if (getDescription(field).length() > 0 && !(field instanceof StaticWebLinkType))
     {
       tooltipId = new StringBuilder("${_uid}").append(secureFieldName).append("-help");
       // Escape the description, just in case the user puts some HTML in it they don't want
       String secureDescription = WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(getDescription(field));
       tooltipOutput = new StringBuilder("<span dojoType=\"dijit.Tooltip\"").append("\n");
       tooltipOutput.append("id=\"").append(tooltipId).append("\"");
       // connectId is a comma-separated id list; a date field d with a placeholder gets
       // ${_uid}d-widget,${_uid}d-widget-iconNode,${_uid}d-widget-placeholder, so hovering any of
       // those shows the tooltip.
       tooltipOutput.append("connectId=\"${_uid}").append(secureFieldName).append("-widget");
       // Checkboxes prefer a tooltip above or below, other fields after or before the widget.
       if(field instanceof CheckboxType)
          { tooltipPositions = "position=\"above,below,after,before\"";
          }
       else{
          tooltipPositions = "position=\"after,before,below,above\"";
         }

         if((field instanceof DateType) || (field instanceof TimeType))
           {
              tooltipOutput.append(",${_uid}").append(secureFieldName).append("-widget").append("-iconNode");
           }
           if(field instanceof CheckboxType)
           {
             tooltipOutput.append(",${_uid}").append(secureFieldName).append("-label");
           }
           if(!getAttrString(field, "placeHolder").isEmpty())
           {
              tooltipOutput.append(",${_uid}").append(secureFieldName).append("-widget-placeholder");
           }
        tooltipOutput.append("\"").append("\n");
        tooltipOutput.append(tooltipPositions);
        tooltipOutput.append("style=\"width: 10em\" role=\"tooltip\"").append("\n");
        tooltipOutput.append(">").append(secureDescription).append("</span>").append("\n");
     } // end if there is a description/tooltip to add

       // With top labels the checkbox label is written after the box, which is why emitFlatField
       // leaves out the title block for checkboxes in that mode.
       if (field instanceof CheckboxType)
       {
         // No fieldset in use, output accessible name
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         String secureFieldLabelAttribute = WebEncoding.escapeHtmlAttributeRetainVariables(getLabel(field));
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("checkbox")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         // The default value comes from the bound boolean type, so a checkbox must be bound to a
         // BooleanTypeField.
         out.append("defaultValue=\"").append(((BooleanTypeField)getBoundType(field, application)).isDefaultValue().toString()).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabelAttribute).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
         if (!sideLabels)
         {
           out.append("<label for=\"${_uid}").append(secureFieldName).append("-widget\" class=\"lfFormLabel\"").append("\n");
           out.append("id=\"${_uid}").append(secureFieldName).append("-label\">").append("\n");
           out.append(secureFieldLabel).append("</label>").append("\n");
         }
       }

       else if (field instanceof TextAreaType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         // Clearing the buffer stops a second copy of the hint that emitFieldLabel already wrote
         // for text areas.
         hintOutput = null; // The hint was output with the label.
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomTextArea\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         out.append("aria-label=\"").append(secureFieldLabel).append("\"").append("\n");
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("lengthProperty=\"").append(((TextAreaType)field).getLength()).append("\"").append("\n");
         emitOptionalTypeAttribute(field, "isUppercase", "isUppercase");
         emitOptionalTypeAttribute(field, "length", "numOfChar");
         // The row count comes from the field, and the column count is fixed at 30.
         out.append("width=\"auto\" rows=\"").append(((TextAreaType)field).getRows().toString()).append("\" cols=\"30\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof EmailAddressType      || field instanceof WebLinkType)
       {
         String dojoType = (field instanceof EmailAddressType) ? "freedom.widget.solution.form.FreedomEmailAddress" : "freedom.widget.solution.form.FreedomWebLink";
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"").append(dojoType).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
           // add aria labeledby only for email address
           if( field instanceof EmailAddressType )
           {
              emitOptionalAttribute(field, "labelledBy", "labelledBy");
           }
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("lengthProperty=\"").append(getAttrString(field, "length").toString()).append("\"").append("\n");
         out.append("width=\"auto\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>");
       }

       else if (field instanceof ImageType)
       {
         String alternativeText = WebEncoding.escapeHtmlBasicRetainVariables(getAlternativeText(field));
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomImage\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         emitImageURL(((ImageType)field).getImageFile(), "imgUrl");
         // Width and height are written only when present and positive, so zero leaves the
         // widget's own sizing.
         if( ((ImageType)field).getWidth() != null && ((ImageType)field).getWidth().intValue() > 0)
            out.append("imgWidth=\"").append("" + ((ImageType)field).getWidth().intValue()).append("\"").append("\n");
         if( ((ImageType)field).getHeight() != null && ((ImageType)field).getHeight().intValue() > 0)
            out.append("imgHeight=\"").append("" + ((ImageType)field).getHeight().intValue()).append("\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         out.append("alternativeText=\"").append(alternativeText).append("\"").append("\n");
        
         out.append("tabbable=\"").append("" + ((ImageType)field).isTabbable()).append("\"").append("\n");
            emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof MediaType)
       {
         String alternativeText = WebEncoding.escapeHtmlBasicRetainVariables(getAlternativeText(field));
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomMedia\"").append("\n");
         emitImageURL(((MediaType)field).getMediaFile(), "mediaUrl");
         if( ((MediaType)field).getWidth() != null && ((MediaType)field).getWidth().intValue() > 0)
            out.append("mediaWidth=\"").append("" + ((MediaType)field).getWidth().intValue()).append("\"").append("\n");
         if( ((MediaType)field).getHeight() != null && ((MediaType)field).getHeight().intValue() > 0)
            out.append("mediaHeight=\"").append("" + ((MediaType)field).getHeight().intValue()).append("\"").append("\n");
         out.append("alternativeText=\"").append(alternativeText).append("\"").append("\n");
         // String.valueOf turns a null media property into the text "null" before escaping.
         out.append("mediaFile=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((MediaType)field).getMediaFile()))).append("\"").append("\n");
         out.append("mediaFileType=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((MediaType)field).getMediaFileType()))).append("\"").append("\n");
         out.append("mediaOptions=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((MediaType)field).getMediaOptions()))).append("\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
            emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");

       }
       else if (field instanceof ProcessingInstructionType)
       {
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomRichText\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\"").append("\n");
         out.append("tabbable=\"").append(""+((ProcessingInstructionType)field).isTabbable()).append("\"").append("\n");
         out.append(">").append("\n");
         // Escape rich text, could contain variables that should not be escaped
         String richText = ((ProcessingInstructionType)field).getInstruction();
         // Sanitize first
         richText = RichTextSecurityUtils.sanitize(richText);
         // Without an old form model the old page model is treated as an application page to get
         // its bound type.
         Type type = oldFormModel != null ? oldFormModel.getBoundType() : ((AppPage)oldPageModel).getBoundType();
         richText = RichTextWidgetUtils.processAsWidget(WebEncoding.escapeRetainVariables(richText), type, mFormUIMap, oldAppModel);
         out.append(richText).append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof HtmlAreaType)
       {
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomHtmlArea\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         out.append("isSecure=\"").append("" + isSecureJS()).append("\"").append("\n");
         out.append("tabbable=\"").append(""+((HtmlAreaType)field).isTabbable()).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\"");
         out.append(">").append("\n");
         // In secure mode 1 the HTML content is escaped so it does not execute
         String rawContents = ((HtmlAreaType)field).getHtmlContent();
         // Content is written raw when the mode is set to something other than "1", or when secure
         // JS is off; with mode null or "1" and secure JS on it is escaped into the rawContents
         // div instead.
         if ((((HtmlAreaType)field).getMode() != null && ((HtmlAreaType)field).getMode().equals("1") == false) || isSecureJS() == false)
         {
          out.append("<div>").append("\n");
          out.append(WebEncoding.noop(rawContents)).append("\n");
          out.append("</div>").append("\n");
         }
         else
         {
           out.append("<div class=\"rawContents\">").append(WebEncoding.escapeHtmlBasicRetainVariables(rawContents)).append("</div>");
         }
         out.append("</div>").append("\n");
       }
       else if (field instanceof NavigatorType)
       {
        // Missing back or next labels become empty attributes rather than being left out.
        String backLabelSecure = (((NavigatorType)field).getBackLabel() != null) ? WebEncoding.escapeHtmlAttributeRetainVariables(((NavigatorType)field).getBackLabel()):"";
        String nextLabelSecure = (((NavigatorType)field).getNextLabel() != null) ? WebEncoding.escapeHtmlAttributeRetainVariables(((NavigatorType)field).getNextLabel()):"";
        out.append("<div dojoType=\"freedom.widget.solution.form.FreedomPageNavigator\"").append("\n");
        out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
        out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
        emitFieldCustomClassesAttribute(field);
        emitOptionalAttribute(field, "customAttribute", "customAttribute");
        out.append("presentationStyle=\"").append(((NavigatorType)field).getStyle().value()).append("\"").append("\n");
        out.append("backLabel=\"").append(backLabelSecure).append("\"").append("\n");
        out.append("nextLabel=\"").append(nextLabelSecure).append("\"").append("\n");
        out.append("pageNavId=\"").append(secureFieldName).append("\"").append("\n");

        // Each image URL attribute is written when its name is empty or names a known file; a name
        // that matches no file leaves that attribute out.
        emitImageURL(((NavigatorType)field).getBackImageFile(), "backImgUrl");
        emitImageURL(((NavigatorType)field).getNextImageFile(), "nextImgUrl");
        emitImageURL(((NavigatorType)field).getBackDisabledImageFile(), "backDisabledImgUrl");
        emitImageURL(((NavigatorType)field).getBackClickImageFile(), "backClickImgUrl");
        emitImageURL(((NavigatorType)field).getBackMouseOverImageFile(), "backMouseOverImgUrl");
        emitImageURL(((NavigatorType)field).getNextDisabledImageFile(), "nextDisabledImgUrl");
        emitImageURL(((NavigatorType)field).getNextClickImageFile(), "nextClickImgUrl");
        emitImageURL(((NavigatorType)field).getNextMouseOverImageFile(), "nextMouseOverImgUrl");
        if( ((NavigatorType)field).getWidth() != null && ((NavigatorType)field).getWidth().intValue() > 0)
          out.append("imgWidth=\"").append("" + ((NavigatorType)field).getWidth().intValue()).append("\"").append("\n");
        if( ((NavigatorType)field).getHeight() != null && ((NavigatorType)field).getHeight().intValue() > 0)
          out.append("imgHeight=\"").append("" + ((NavigatorType)field).getHeight().intValue()).append("\"").append("\n");
        out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");

        out.append("</div>").append("\n");
       }
       else if (field instanceof PasswordType)
       {
        // No fieldset in use, output accessible name
        String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
        out.append("<div dojoType=\"freedom.widget.solution.form.FreedomPassword\"").append("\n");
        out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
        out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
        out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
        emitFieldCustomClassesAttribute(field);
        emitOptionalAttribute(field, "customAttribute", "customAttribute");
        emitFieldPlaceHolderAttribute(field);
        emitAriaDescribedByAttribute(hintId,tooltipId);
        out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
        emitOptionalAttribute(field, "labelledBy", "labelledBy");
        // The confirmation title is written only when confirmation is enabled; otherwise the flag
        // is written as false.
        if (((PasswordType)field).isUseConfirmPasswordProperty())
        {
          out.append("useConfirmPasswordProperty=\"true\"").append("\n");
          out.append("confirmationTitle=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(((PasswordType)field).getConfirmationTitle())).append("\"").append("\n");
        }
        else
        {
          out.append("useConfirmPasswordProperty=\"false\"").append("\n");
        }
        out.append("lengthProperty=\"").append(((PasswordType)field).getLength()).append("\"").append("\n");
        out.append("editable=\"false\"").append("\n");
        out.append("width=\"auto\"").append("\n");
        out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
        out.append("</div>").append("\n");
       }
       else if (field instanceof DateType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         // Date, time, timestamp, dropdown, button and text field widget types come from the
         // injected widget map, while the other types use fixed class names.
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("date")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         emitAriaDescribedByAttribute(hintId,tooltipId);

         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         emitRange(field);
         emitDateStyles(field);
         out.append("containerToggle=\"wipe\"").append("\n");
      out.append("containerToggleDuration=\"300\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof TimeType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("time")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         emitRange(field);
         // Forced 24-hour view
         out.append("constraints=\"{&quot;timePattern&quot;:&quot;HH:mm&quot;}\"").append("\n");
         emitTimeStyles(field);
         out.append("containerToggle=\"wipe\"").append("\n");
         out.append("containerToggleDuration=\"300\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof TimestampType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("timestamp")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         // Points the widget at the label id written by emitFieldLabel for timestamps, because
         // that label has no for attribute.
         out.append("timestamplabelid=\"${_uid}").append(secureFieldName).append("-label\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitRange(field);
         emitDateTimeStyles(field);
         out.append("containerToggle=\"wipe\"").append("\n");
         out.append("containerToggleDuration=\"300\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof DropdownType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         BaseType boundType = getBoundType(field, application);
         // The options label applies only to string-bound dropdowns, but the following cast
         // assumes a string binding for the option list.
         String optionsLabel = (boundType instanceof StringTypeField) ? (((StringTypeField)getBoundType(field, application)).getOptionsLabel()) : null;
         boolean hasOptionsLabel = ((optionsLabel == null) || (optionsLabel.length() <= 0)) ? false : true;
         StringTypeField stringTypeField = (StringTypeField)boundType;
         StringTypeField.Options options = stringTypeField.getOptions();
         out.append("<select dojoType=\"").append(mFormFieldWidgetMap.get("dropdown")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("hasOptionsLabel=\"").append("" + hasOptionsLabel).append("\"").append("\n");
         // example: id="${_uid}PrivacySignatureFSingleLine-widget"
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitAriaDescribedByAttribute(hintId,tooltipId);
         // Use service field
         boolean usingService = false;
         // A service is used only when the flag is true and a non-empty service id exists; in that
         // case serviceUid is written and no static options are emitted.
         if ( (options.isUseService() != null) && options.isUseService() )
         {
            // At least a non-null, non-empty service is needed to set usingService
            usingService = ( (options.getServiceId() != null) && (options.getServiceId().length() > 0) );
            if(usingService)
            {
               out.append("serviceUid=\"").append(WebEncoding.escapeHtmlAttribute(options.getServiceId())).append("\"").append("\n");
            }
         }
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         // Output first option as a label to the drop down
         if (hasOptionsLabel)
         {
           out.append("<option value=\"\">").append(WebEncoding.escapeHtmlBasicRetainVariables(optionsLabel)).append("</option>").append("\n");
         }

         // Use service badge does NOT output options.
         if(!usingService)
         {
           // An optional dropdown without an options label gets a blank first option so that no
           // value is preselected; required dropdowns without a label do not.
           if (!isRequired(field, application) && (hasOptionsLabel != true))
           {
             out.append("<option value=\"\"></option>").append("\n");
           }
           List<StringTypeField.Options.Option> availOptionList = options.getOption();
           for ( Object o : availOptionList )
           {
              StringTypeField.Options.Option option = (StringTypeField.Options.Option)o;
              
              String displayValue = WebEncoding.escapeHtmlBasicRetainVariables(option.getValue());
              String savedValue = WebEncoding.escapeHtmlAttributeRetainVariables(option.getOptionValue());
              
              out.append("<option ").append("value=\"").append(savedValue).append("\">")
               .append(displayValue).append("</option>").append("\n");
           }
         }
         out.append("</select>").append("\n");
       }
       else if (field instanceof ButtonType)
       {
         String secureAlternativeText = WebEncoding.escapeHtmlBasicRetainVariables(getAlternativeText(field));
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("button")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitImageURL(((ButtonType)field).getImageFile(), "imgUrl");
         emitImageURL(((ButtonType)field).getClickImageFile(), "clickImgUrl");
         emitImageURL(((ButtonType)field).getMouseOverImageFile(), "mouseOverImgUrl");
         emitImageURL(((ButtonType)field).getDisabledImageFile(), "disabledImgUrl");
         if( ((ButtonType)field).getWidth() != null && ((ButtonType)field).getWidth().intValue() > 0)
            out.append("imgWidth=\"").append("" + ((ButtonType)field).getWidth().intValue()).append("\"").append("\n");
         if( ((ButtonType)field).getHeight() != null && ((ButtonType)field).getHeight().intValue() > 0)
            out.append("imgHeight=\"").append("" + ((ButtonType)field).getHeight().intValue()).append("\"").append("\n");
         out.append("alternativeText=\"").append(secureAlternativeText).append("\"").append("\n");
            emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("caption=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(((ButtonType)field).getCaption())).append("\"").append("\n");
         // The service setting is JSON in an attribute, for example {&quot;use&quot;:true,
         // &quot;id&quot;:&quot;svc&quot;}.
         out.append("service=\"{&quot;use&quot;:").append("" + ((ButtonType)field).isUseService()).append(", &quot;id&quot;:&quot;").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((ButtonType)field).getServiceId()))).append("&quot;}\"").append("\n");
         // Navigation is written only when set, as entity-encoded JSON with the escaped target and
         // two boolean flags.
         if(((ButtonType)field).getNavigation()!=null)
         {
           NavigationType nav = ((ButtonType)field).getNavigation();
           String targetValue = WebEncoding.escapeHtmlAttribute(nav.getValue());
           out.append("navigation=\"{&quot;target&quot;:&quot;").append(targetValue).append("&quot;, &quot;openInNewTab&quot;:" + nav.isOpenInNewTab()).append(", &quot;suppressLeaveWarning&quot;:" + nav.isSuppressLeaveWarning()).append("}\"").append("\n");
         }
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof CurrencyType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomCurrency\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         emitRange(field);
         out.append("currency=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((CurrencyType)field).getCurrencyCode()))).append("\"").append("\n");
         emitOptionalAttribute(field, "taxValue", "taxValue");
         out.append("lengthProperty=\"").append(((CurrencyType)field).getLength()).append("\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof NumberType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"freedom.widget.solution.form.FreedomNumber\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitRange(field);
         {
           NumberTypeField numberField = (NumberTypeField)getBoundType(field, application);
           // A decimal number with no decimalPlaces set writes decimalPlaces="2"; integers write
           // no decimalPlaces attribute.
           String type = numberField.isInteger() ? "integer" : "decimal";
           out.append("numberType=\"").append(type).append("\"").append("\n");
           if (numberField.isInteger() != true)
           {
             String decimalPlaces = numberField.getDecimalPlaces() == null ? "2" : numberField.getDecimalPlaces().toString();
             out.append("decimalPlaces=\"").append(decimalPlaces).append("\"").append("\n");
           }
         }
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("lengthProperty=\"").append(((NumberType)field).getLength()).append("\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if (field instanceof TextFieldType)
       {
         String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getLabel(field));
         out.append("<div dojoType=\"").append(mFormFieldWidgetMap.get("textField")).append("\"").append("\n");
         out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
         out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
         out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
         emitFieldCustomClassesAttribute(field);
         emitOptionalAttribute(field, "customAttribute", "customAttribute");
         emitFieldPlaceHolderAttribute(field);
         emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append("helptitle=\"").append(secureFieldLabel).append("\"").append("\n");
         emitOptionalAttribute(field, "labelledBy", "labelledBy");
         out.append("lengthProperty=\"").append(((TextFieldType)field).getLength()).append("\"").append("\n");
         emitOptionalTypeAttribute(field, "isUppercase", "isUppercase");
         emitOptionalTypeAttribute(field, "formatPatterns", "formatPatterns");
         emitOptionalTypeAttribute(field, "formatRegEx", "formatRegEx");
         emitOptionalTypeAttribute(field, "formatErrorMessage", "formatErrorMessage");
         emitOptionalTypeAttribute(field, "length", "numOfChar");
         out.append("width=\"auto\"").append("\n");
         out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");
         out.append("</div>").append("\n");
       }
       else if ( field instanceof StaticWebLinkType ) { 

          // Static links use the description as their title, which is why no tooltip was built for
          // them.
          String secureFieldLabel = WebEncoding.escapeHtmlBasicRetainVariables(getDescription(field));
        out.append("<div dojoType=\"freedom.widget.solution.form.FreedomStaticWebLink\"").append("\n");
       out.append("id=\"${_uid}").append(secureFieldName).append("-widget\"").append("\n");
        out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
        emitFieldCustomClassesAttribute(field);
        emitOptionalAttribute(field, "customAttribute", "customAttribute");
        out.append("alias=\"").append(WebEncoding.escapeHtmlBasicRetainVariables(((StaticWebLinkType)field).getAlias())).append("\"").append("\n");
        out.append("title=\"").append(secureFieldLabel).append("\"").append("\n");
        // JavaScript targets are allowed on the link only when secure JS is off.
        if( !mSecureJS ) {
          out.append("allowJavascript=\"true\"\n");
        }
        if(((StaticWebLinkType)field).getNavigation()!=null)
        {
          NavigationType nav = ((StaticWebLinkType)field).getNavigation();
          String targetValue = WebEncoding.escapeHtmlAttribute(nav.getValue());
          out.append("navigation=\"{&quot;target&quot;:&quot;").append(targetValue).append("&quot;, &quot;openInNewTab&quot;:" + nav.isOpenInNewTab()).append(", &quot;suppressLeaveWarning&quot;:" + nav.isSuppressLeaveWarning()).append("}\"").append("\n");
        }
        out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\"").append("\n");
        emitAriaDescribedByAttribute(hintId,tooltipId);
         out.append(">").append("\n");
        out.append("</div>").append("\n");
       }

       else if(isGenericWidget(field))
       {
         emitGenericWidget(field,pLayoutContainerId);
         hintOutput = null; // The generic widget emits its own hint and tooltip
         tooltipOutput = null;
       }

       else if(field instanceof CustomFieldType)
       {
          // Check field's bound data type, emit a CustomSolutionDataWidget for text or numbers, or
          // a CustomSolutionAggregationWidget for aggregation types
          BaseType boundDataType = getBoundType(field, application);

          String dojoType = null;
          // The custom widget class depends on the bound data type: no binding gives
          // CustomSolutionWidget, an aggregation gives CustomSolutionAggregationWidget, and any
          // other type gives CustomSolutionDataWidget.
          if(boundDataType == null)
          {
            dojoType = "freedom.widget.solution.form.custom.CustomSolutionWidget";
          }
          else if( boundDataType instanceof AggregationTypeField)
          {
            dojoType = "freedom.widget.solution.form.custom.CustomSolutionAggregationWidget";
          }
          else
          {
            dojoType = "freedom.widget.solution.form.custom.CustomSolutionDataWidget";
          }

          out.append("<div dojoType=\"").append(dojoType).append("\" ");
          out.append(" dojoAttachPoint=\"").append(field.getName()).append("\" ");
          out.append(" widgetId=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((CustomFieldType)field).getWidgetId()))).append("\" ");
          out.append(" widgetVersion=\"").append(WebEncoding.escapeHtmlAttribute(String.valueOf(((CustomFieldType)field).getWidgetVersion()))).append("\" ");

          String propsJSON = ((CustomFieldType)field).getProps();
          propsJSON = WebEncoding.escapeHtmlAttribute(propsJSON); // propsJSON is escaped as an HTML attribute value
          out.append(" initialProps=\"").append(propsJSON).append("\" ");

          // Check for aggregation
          if( boundDataType instanceof AggregationTypeField)
          {
             // Get the name of the inner form and add the variable part
             String formName = WebEncoding.noop(((AggregationTypeField)boundDataType).getBoundType());
             out.append(" innerFormID=\"").append(formName).append("\" ");
             out.append(" formName=\"").append("freedomapplication.widget.").append(formName).append("\" ");
          }
          out.append(">");
          out.append("</div>");
       }
      // The hint is written before the tooltip, both after the widget element.
      if (hintOutput != null)
       {
         out.append(hintOutput);
       }

      if (tooltipOutput != null)
       {
         out.append(tooltipOutput);
       }

   }

   private boolean isSecureJS()
   {
      return mSecureJS;
   }

   /**
    * Writes placeHolder="..." only for a non-empty placeholder; tooltips use the matching
    * -widget-placeholder id in their connectId.
    */
   private void emitFieldPlaceHolderAttribute(BaseUIType field) {
     String placeHolder = WebEncoding.escapeHtmlAttributeRetainVariables(getAttrString(field, "placeHolder"));
     if(!placeHolder.isEmpty())
     {
       out.append("placeHolder=\"").append(placeHolder).append("\"\n");
     }
   }

   // --------------------------------------------
   // Emits a flat field: label area plus the Dojo widget.
   // --------------------------------------------
   private void emitFlatField(BaseUIType field,String pLayoutContainerId)
   {
     // Emits one ordinary field. Fields that are not plain HTML and whose generic widget, if any,
     // supports side labels get a title area and a widget area, laid out as a presentation table
     // with side labels or stacked otherwise. Plain HTML fields, and generic widgets that refuse
     // side labels, get only a bare div around the widget.
     String secureFieldName = WebEncoding.noop(field.getName());
     boolean isRequired = isRequired(field, application);
     // This branch test does not depend on the current label placement; sideLabels only changes
     // the layout inside it.
     boolean canHaveSideLabel = ( ! isPlainHTMLField(field) && isFieldSupportSideLabel(field)) ? true : false;

     out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");


      if (canHaveSideLabel) {

        if( field instanceof DataGridType)
        {
          // Data grids become a region labelled by the field's -label element so screen readers
          // announce the grid by its label.
          out.append("<div role=\"region\" id=\"${_uid}").append(secureFieldName).append("\" aria-labelledby=\"${_uid}").append(secureFieldName).append("-label\" class=\"");
        }
        else
        {
          out.append("<div id=\"${_uid}").append(secureFieldName).append("\" title=\"\" class=\"");
        }
        
         emitFieldClassNames(field);
         out.append("\"");
         
         out.append(">\n");

         if(sideLabels){out.append("<table role=\"presentation\"><tr><td>").append("\n");}

         // The title block is skipped only for checkboxes with top labels, because the checkbox
         // writes its own label after the box.
         if (sideLabels || ! (field instanceof CheckboxType))
         // Set the name
         {
           out.append("<div class=\"form-field-title-sign-css");
           if (getLabel(field).length() == 0) {
                out.append(" lfEmptyLabel");
            }
            // Optional fields get the no-mandatory class on the title block, which is added
            // alongside the always-present required marker span.
            if(!isRequired) {out.append(" no-form-field-mandatory-sign-css");}
          out.println("\">");
          generateRequiredSpan(field, secureFieldName);
          // Passing sideLabels as emitHint places the hint in the label cell when labels are on
          // the side.
          emitFieldLabel(field,sideLabels);
          out.println("</div>");
         }

         if(sideLabels){
           out.println("</td>");
           out.append("<td class=\"form-field-widget\">").append("\n");
         }

         // Set the widget classes
         out.append("<div class=\"form-field-bottom-field-css ");
         // With top labels the widget area also carries the no-mandatory class.
         if(!sideLabels) {out.append("no-form-field-mandatory-sign-css");}
         out.append("\">").append("\n");

         // Set the widget
         emitDojoWidget(field, pLayoutContainerId);
         out.println("</div>");

         if(sideLabels){out.append("</td></tr></table>");}

          out.println("</div>");
          out.append("<!--");
          emitFieldUniqueClassName(field);
          out.append(" END -->");
      }
      else
      {
         out.append("<div id=\"${_uid}").append(secureFieldName).append("\" title=\"\" class=\"");
         emitFieldClassNames(field);
         out.append("\"");
         // Navigators carry their custom classes in a data attribute, matching their exclusion in
         // emitFieldClassNames.
         if(field instanceof NavigatorType)
         {
              emitNavigatorTypeAttributes(field);
         }
        out.append(">").append("\n");
         emitDojoWidget(field, pLayoutContainerId);
         out.println("</div>");
         out.append("<!--");
         emitFieldUniqueClassName(field);
         out.append(" END -->");
         out.println("</td>");
      }
  }

   private void emitNavigatorTypeAttributes(BaseUIType field)
   {
      // Escaped custom classes are written as data-custom-css-classes on the navigator's outer div
      // instead of being merged into its class list.
      out.append(" data-custom-css-classes=\"");
      out.append(WebEncoding.escapeHtmlAttribute(getAttrString(field, "customCssClasses")));
      out.append("\" ");
   }
   
   /**
    * The marker span is written whether or not the field is required; classes hide it. An optional
    * field "a" with an empty label gets class "form-field-mandatory-sign-css
    * lfFormFieldRequiredMarker no-form-field-mandatory-sign-css lfEmptyLabelRequiredMarker" and id
    * a-required.
    */
   private void generateRequiredSpan(BaseUIType field, String secureFieldName)
   {
      // Next row:  Set the field mandatory sign
      String reqClass = "form-field-mandatory-sign-css lfFormFieldRequiredMarker";
      if(!isRequired(field, application))
      {
         reqClass += " no-form-field-mandatory-sign-css";
      }
      if (getLabel(field).length() == 0)
      {
          reqClass += " lfEmptyLabelRequiredMarker";
      }
     out.append("<span id=\"").append(secureFieldName).append("-required\" class=\"").append(reqClass);
     out.append("\">*</span>").append("\n");
  }

   private StringTypeField getFirstSurveyQuestionBoundType(SurveyType survey)
   {
       // The survey's option list is taken from the first question only; a survey with no
       // questions returns null.
       List<SurveyQuestionType> questions = survey.getFields().getQuestion();
       if (questions.size() > 0)
       {
         return (StringTypeField)getBoundType(questions.get(0), application);
       }
       return null;
   }

   /**
    * Writes the choices as a JSON array inside an attribute, for example [{&quot;value&quot;:
    * &quot;a&quot;, &quot;title&quot;: &quot;A&quot;}]. Each text is escaped for a JavaScript
    * string first and then for HTML. A survey without questions writes nothing, which leaves
    * optionList="".
    */
   private void emitSurveyOptionsList(SurveyType survey)
   {
      StringTypeField firstQuestionType = getFirstSurveyQuestionBoundType(survey);
      if (firstQuestionType != null)
      {
        out.append("[").append("\n");
        boolean isFirst = true;
        // Options are read from the first question's bound type, so every question in the survey
        // shares that list.
        for (StringTypeField.Options.Option option : firstQuestionType.getOptions().getOption())
        {
          // Separators go before every option except the first, so two options give [ {..}, {..} ]
          // with no trailing comma.
          if (isFirst == false) {
            out.append(", ").append("\n");
          }
          else {
            isFirst = false;
          }

          // JavaScript-string escaping comes first so that the JSON stays valid, then HTML
          // escaping so that it stays inside the attribute.
          String value = WebEncoding.escapeHtmlBasicRetainVariables(WebEncoding.escapeJavaScriptString(option.getOptionValue()));
          String displayValue = WebEncoding.escapeHtmlBasicRetainVariables(WebEncoding.escapeJavaScriptString(option.getValue()));

          out.append("{&quot;value&quot;: &quot;").append(value).append("&quot;, &quot;title&quot;: &quot;").append(displayValue).append("&quot;}").append("\n");
        }
        out.append("]").append("\n");
      }
  }

   // --------------------------------------------------------
   // Emits one survey question widget
   // --------------------------------------------------------
   private void emitSurveyQuestion(SurveyQuestionType field,String pLayoutContainerId)
   {
     // Writes one question as a Dojo widget nested in its survey, followed by an optional tooltip.
     // The question must be bound to a string type whose options have a kind: "multiple" gives
     // FreedomMultiSelectQuestion and any other kind gives FreedomSingleSelectQuestion.
     String secureFieldName = WebEncoding.noop(field.getName());
     StringTypeField questionType = (StringTypeField)getBoundType(field, application);
     String widgetId = "${_uid}" + secureFieldName + "-widget";
     StringBuilder tooltipId = null;
     StringTypeField.Options questionOptions = questionType.getOptions();
     String surveyKind = questionOptions.getKind().equals("multiple") ? "Multi" : "Single";
     // Select a solution widget, either FreedomMultiSelectQuestion or FreedomSingleSelectQuestion
     String dojoType = "freedom.widget.solution.form.Freedom" + surveyKind + "SelectQuestion";
     out.append("<div id=\"").append(widgetId).append("\"").append("\n");

      // Unlike other fields, the question's outer class attribute holds only its escaped custom
      // classes, with no lfFormField or unique classes.
      out.append("class=\"").append(WebEncoding.escapeHtmlAttribute(getAttrString(field, "customCssClasses"))).append("\"").append("\n");
      emitFieldCustomClassesAttribute(field);
      emitOptionalAttribute(field, "customAttribute", "customAttribute");

     out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
     out.append("dojoType=\"").append(dojoType).append("\"").append("\n");
     out.append("questionTitle=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getLabel())).append("\"").append("\n");
     // helptitle carries the question's hint here, while questionTitle carries its label.
     out.append("helptitle=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getHint())).append("\"").append("\n");
     out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");

     out.append("</div>").append("\n");


     // Tooltip - shown on hover
     String description = field.getDescription();
     if (description != null && description.length() > 0)
     {
       tooltipId = new StringBuilder("${_uid}").append(secureFieldName).append("-help");
       out.append("<span dojoType=\"dijit.Tooltip\" connectId=\"").append(widgetId).append("\" id=\"").append(tooltipId).append("\">").append("\n");
       // Escape the description, just in case the user puts some HTML in it they don't want
       out.append(WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(description)).append("\n");
       out.append("</span>").append("\n");
     }
  }

   // --------------------------------------------------------
   // Emits a survey and its questions
   // --------------------------------------------------------
   private void emitSurvey(SurveyType field,String pLayoutContainerId)
   {
     // Emits a FreedomSurvey widget with its ranking options in optionList and its questions as
     // children. Each question receives the survey's widget id as its layout container id, so
     // questions are positioned relative to the survey.
     String secureFieldName = WebEncoding.noop(field.getName());
     String widgetId = "${_uid}" + secureFieldName + "-widget";
     StringBuilder tooltipId = null;

     out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");

     out.append("<div id=\"").append(widgetId).append("\"").append("\n");
     out.append("title=\"\" class=\"");
     emitFieldClassNames(field);
     out.append("\"").append("\n");
     emitFieldCustomClassesAttribute(field);
     emitOptionalAttribute(field, "customAttribute", "customAttribute");
     out.append("dojoType=\"freedom.widget.solution.form.FreedomSurvey\"").append("\n");
     out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
     out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
     out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\"").append("\n");
     // optionList holds the JSON array from emitSurveyOptionsList, or stays empty for a survey
     // without questions.
     out.append("optionList=\"");
     emitSurveyOptionsList(field);
     out.append("\"").append("\n");
     out.append("helptitle=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getLabel())).append("\"").append("\n");
     out.append("hint=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getHint())).append("\"").append("\n");
     out.append("background=\"").append("" + field.isBackground()).append("\"").append("\n");
     out.append("border=\"").append("" + field.isBorder()).append("\"").append("\n");
     out.append("isShowLabels=\"").append("" + field.isShowRankingLabels()).append("\"").append("\n");
     out.append("leftRankingLabel=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getLabelBeforeRatings())).append("\"").append("\n");
     // This attribute closes the opening tag; the questions and the tooltip that follow become
     // children of the survey element.
     out.append("rightRankingLabel=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(field.getLabelAfterRatings())).append("\">").append("\n");

      // Emit all the questions......
    for (SurveyQuestionType question : field.getFields().getQuestion())
    {
      emitSurveyQuestion(question,widgetId);
    }
    // Tooltip - shown on hover
    String description = field.getDescription();
    if (description != null && description.length() > 0)
    {
      tooltipId = new StringBuilder("${_uid}").append(secureFieldName).append("-help");
      out.append("<span dojoType=\"dijit.Tooltip\" connectId=\"").append(widgetId).append("\" id=\"").append(tooltipId).append("\">").append("\n");
      // Escape the description, just in case the user puts some HTML in it they don't want
      out.append(WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(description)).append("\n");
      out.append("</span>").append("\n");
    }

    out.append("</div>").append("\n");
    out.append("<!--");emitFieldUniqueClassName(field);out.append(" END -->");
  }

  // --------------------------------------------
   // Section with its own grid layout
   // --------------------------------------------

   private void emitSection(SectionType field,String pLayoutContainerId)
   {
      // Emits a FreedomSection whose body contains a full nested grid layout. The section's widget
      // id is passed as the container id so that fields inside refer to the section rather than to
      // the page.
      String secureFieldName = WebEncoding.noop(field.getName());
      String widgetId = "${_uid}" + secureFieldName + "-widget";
      out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");
      out.append("<div dojoType=\"freedom.widget.solution.form.FreedomSection\"").append("\n");
      out.append("id=\"").append(widgetId).append("\"").append("\n");
      if (getDescription(field).length() > 0)
      {
        String secureDescription = WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(getDescription(field));
        // Ensure newlines are replaced with &#10, otherwise the parser strips the newlines
        secureDescription = secureDescription.replaceAll("<br>", "&#10;");
        // The title carries the escaped description with line breaks as &#10;, so that the
        // attribute keeps multi-line text.
        out.append("title=\"").append(secureDescription).append("\"").append("\n");
      }
      out.append("class=\"");
      emitFieldClassNames(field);
      out.append("\"").append("\n");
      emitFieldCustomClassesAttribute(field);
      emitOptionalAttribute(field, "customAttribute", "customAttribute");

      out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
      out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
      out.append("background=\"").append(""+field.isBackground()).append("\"").append("\n");
      out.append("border=\"").append(""+field.isBorder()).append("\"").append("\n");
      out.append("smallWidthSize=\"").append(""+field.getSmallWidthSize()).append("\"").append("\n");
      out.append("smallWidthMode=\"").append(""+field.getSmallWidthMode()).append("\"").append("\n");
      out.append("collapsable=\"").append(""+field.isCollapsable()).append("\"").append("\n");
      out.append("showTitleBar=\"").append(""+field.isShowTitleBar()).append("\"").append("\n");
      // The expanded flag maps to the state names expanded and collapsed used by the section
      // widget.
      out.append("initialState=\"").append(field.isExpanded() ? "expanded" : "collapsed").append("\"").append("\n");
      out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\"").append(">").append("\n");

      // Layout Container with the main content.
      out.append("<div sectionType=\"expanded\"").append("\n");
      out.append("stateTitle=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(getLabel(field))).append("\"").append("\n");
      out.append(" class=\"section-body lfFormFieldSectionBody\">").append("\n");
      
      GridLayoutType gridLayout = field.getGridLayout();
        // The section itself is passed as parent so that the nested grid gets the
        // section-body-table classes rather than page classes.
        emitGridLayout(gridLayout, field, widgetId);
      out.append("</div>").append("\n");

      out.append("</div>").append("\n");
      out.append("<!--");emitFieldUniqueClassName(field);out.append(" END -->");
   }

   // --------------------------------------------
   // Tab folder, each tab with its own grid layout
   // --------------------------------------------
   private void emitTabFolder(TabFolderType field,String pLayoutContainerId)
   {
      // Emits a FreedomTabFolder and one FreedomTabFolderTab per tab, each tab holding its own
      // nested grid.
      String secureFieldName = WebEncoding.noop(field.getName());
      String widgetId = "${_uid}" + secureFieldName + "-widget";
      out.append("<!--");emitFieldUniqueClassName(field);out.append(" START -->");
      out.append("<div dojoType=\"freedom.widget.solution.form.FreedomTabFolder\"").append("\n");
      out.append("id=\"").append(widgetId).append("\"").append("\n");
      if (getDescription(field).length() > 0)
      {
        String secureDescription = WebEncoding.escapeHtmlBasicLineFeedAndRetainVariables(getDescription(field));
        // Ensure newlines are replaced with &#10, otherwise the parser strips the newlines
        secureDescription = secureDescription.replaceAll("<br>", "&#10;");
        out.append("title=\"").append(secureDescription).append("\"").append("\n");
      }
      out.append("class=\"");
      emitFieldClassNames(field);
      out.append("\"").append("\n");
      emitFieldCustomClassesAttribute(field);
      emitOptionalAttribute(field, "customAttribute", "customAttribute");
      out.append("hasSideLabel=\"").append("" + sideLabels).append("\"").append("\n");
      out.append("dojoAttachPoint=\"").append(secureFieldName).append("\"").append("\n");
      out.append("doLayout=\"false\"").append("\n");
      out.append("persist=\"false\"").append("\n");
      out.append("tabStrip=\"false\"").append("\n");
      out.append("layoutContainerId=\"").append(pLayoutContainerId).append("\">").append("\n");

      // Layout Container with the main content.
      // NOTE that the widget ID is used only for the layout item Ids, the real field is inside the tab
      int tabNum = 1;
      for (TabType tab : field.getTabs().getTab())
      {
        // Tab ids are numbered from 1 and built on the folder's widget id, for example
        // T1_${_uid}tabs-widget and T2_${_uid}tabs-widget for a folder named tabs. Each tab's grid
        // uses its tab id as container id.
        String tabId = "T" + tabNum + "_" + widgetId;
        out.append("<div dojoType=\"freedom.widget.solution.form.FreedomTabFolderTab\"").append("\n");
        out.append("title=\"").append(WebEncoding.escapeHtmlAttributeRetainVariables(WebEncoding.escapeHtmlBasic(tab.getTitle()))).append("\"").append("\n");
        out.append("id=\"").append(tabId).append("\"").append("\n");
        out.append("layoutContainerId=\"").append(widgetId).append("\">").append("\n");
        GridLayoutType gridLayout = tab.getGridLayout();
        emitGridLayout(gridLayout, tab, tabId);
        out.append("</div>").append("\n");
        tabNum++;
      }
      out.append("</div>").append("\n");
      out.append("<!--");emitFieldUniqueClassName(field);out.append(" END -->");
   }

   // --------------------------------------------
   // --------------------------------------------
   private void emitOneField(BaseUIType field,String pLayoutContainerId)
   {
      // Nested fields are tested first, then tables, sections, tab folders and surveys; everything
      // else, including buttons, images and generic widgets, goes through emitFlatField.
      if(isNestedField(field))     { emitNestedField(field,pLayoutContainerId);      }
      else
      if(field instanceof TableType)      { emitAggregatedField(field,pLayoutContainerId); }
      else if( field instanceof SectionType)           { emitSection((SectionType)field,pLayoutContainerId);  }
      else if( field instanceof TabFolderType)         { emitTabFolder((TabFolderType)field,pLayoutContainerId);  }
      else if( field instanceof SurveyType)            { emitSurvey((SurveyType)field,pLayoutContainerId);  }
      else{                                         emitFlatField(field,pLayoutContainerId);          }
   }

   /**
    * The div or table choice is made once in the constructor, so page, section and tab grids all
    * share one style.
    */
   private void emitGridLayout(GridLayoutType pGridLayout, Object parentContainer, String pLayoutContainerId)
   {
     if(this.mUseDivGridLayout)
     { 
        emitGridDivLayout(pGridLayout, parentContainer, pLayoutContainerId);
      }
      else
      {
        emitGridTableLayout(pGridLayout, parentContainer, pLayoutContainerId);
     }
   }

  /**
   * Lays the grid out as divs, with column widths and row sizes in data attributes for the widget
   * to apply. Only the page grid gets the gridLayout and formUiWidgetTable attach points and the
   * label-placement classes; sections and tabs get their own table classes.
   */
  private void emitGridDivLayout(GridLayoutType pGridLayout, Object parentContainer, String pLayoutContainerId)
  {
    out.append("<div dojoType=\"freedom.widget.solution.form.layout.GridLayoutDiv\" class=\"grid-layout div-based\"");
    if (parentContainer instanceof BasePageType) {
      out.append(" dojoAttachPoint=\"gridLayout\"");
    }
    out.append(">").append("\n");

    out.append("<div class=\"grid-layout-table div-based");
    if (parentContainer instanceof BasePageType) {
      out.append(" page-layout-table div-based ${wrapperClass} ").append(labelsCSS).append("\" dojoAttachPoint=\"formUiWidgetTable\"");
    } else if (parentContainer instanceof SectionType) {
      out.append(" section-body-table div-based ${wrapperClass}\"");
    } else if (parentContainer instanceof TabType) {
      out.append(" tab-content-table div-based\"");
    }

    // Add columns and rows into data attributes.
    StringBuffer colsSb = new StringBuffer();
    // Column widths are joined with leading spaces; widths 30% and 70% give
    // data-grid-template-columns=" 30% 70%".
    for (int i = 0; i < pGridLayout.getColumns().getColumn().size(); i++) {
      GridColumnType column = pGridLayout.getColumns().getColumn().get(i);
      String colWidth = column.getWidth();
      colsSb.append(" ").append(WebEncoding.escapeHtmlAttribute(String.valueOf(colWidth)));
    }
    out.append(" data-grid-template-columns=\"").append(colsSb.toString()).append("\" ");

    StringBuffer rowsSb = new StringBuffer();
    List<GridRowType> rows = pGridLayout.getRows().getRow();
    // Every row is sized auto, so three rows give " auto auto auto".
    for (int i = 0; i < rows.size(); i++) {
      rowsSb.append(" ").append("auto");
    }
    out.append(" data-grid-template-rows=\"").append(rowsSb.toString()).append("\" ");
    out.append(">").append("\n");

    // Add rows & cells & fields.
    for (int i = 0; i < rows.size(); i++) {
      GridRowType row = rows.get(i);

      // Add cells of row.
      for (GridCellType cell : row.getCell()) {
        out.append("<div class=\"grid-layout-cell div-based ");
        List<BaseUIType> fields = cell.getAttachmentOrButtonOrCheckbox();
        // Only the first field of a cell is emitted; the cell class is built from that field's
        // unique class plus _cell.
        if (fields.size() > 0) {
          emitFieldUniqueClassName(fields.get(0));
          out.append("_cell");
        }
        out.append("\"");

        int colSpan = cell.getColumnSpan().intValue();
        // Spans of 1 or less write nothing; a column span of 3 writes data-grid-column-end="span
        // 3", and row spans work the same way.
        if (colSpan > 1) {
          out.append(" data-grid-column-end=\"").append("span " + colSpan).append("\" ");
        }
        int rowSpan = cell.getRowSpan().intValue();
        if (rowSpan > 1) {
          out.append(" data-grid-row-end=\"").append("span " + rowSpan).append("\" ");
        }

        out.append(">").append("\n");

        if (fields.size() > 0) {
          emitOneField(fields.get(0), pLayoutContainerId);
        } else {
          // For fill empty space: keep this div with some contents
          out.println("<div class=\"grid-layout-cell-empty-content div-based\"></div>");
        }
        out.println("</div>");
      }

    }

    out.println("</div>");
    out.println("</div>");
  }

   /**
    * Lays the grid out as a presentation table. A leading column and a header row are added: the
    * header row has one empty cell per grid column plus a corner cell so that column widths can
    * apply, and each row starts with a leader cell that sets its height.
    */
   private void emitGridTableLayout(GridLayoutType pGridLayout, Object parentContainer, String pLayoutContainerId)
  {
    // Create grid, table & colgroup.
    out.append("<div dojoType=\"freedom.widget.solution.form.layout.GridLayout\" class=\"grid-layout\"");
    if (parentContainer instanceof BasePageType) {
      out.append(" dojoAttachPoint=\"gridLayout\"");
    }
    out.append(">").append("\n");
    out.append("<table class=\"layout-table grid-layout-table");
    if (parentContainer instanceof BasePageType) {
      // Only the page table gets the attach point and the label-placement classes from labelsCSS.
      out.append(" page-layout-table ${wrapperClass} ").append(labelsCSS).append("\" dojoAttachPoint=\"formUiWidgetTable\"");
    } else if (parentContainer instanceof SectionType) {
      out.append(" section-body-table ${wrapperClass}\"");
    } else if (parentContainer instanceof TabType) {
      out.append(" tab-content-table\"");
    }
    out.append("role=\"presentation\">").append("\n");
    out.println("<colgroup class=\"grid-layout-leading-colgroup\"><col class=\"grid-layout-leading-col\"></colgroup>");
    out.println("<colgroup class=\"grid-layout-colgroup\">");
    for (int i = 0; i < pGridLayout.getColumns().getColumn().size(); i++) {
      GridColumnType column = pGridLayout.getColumns().getColumn().get(i);
      String colWidth = column.getWidth();
      // Widths go into data-col-width on each col element instead of a style, after escaping for
      // an attribute.
      out.println("<col class=\"grid-layout-col\" data-col-width=\"" + WebEncoding.escapeHtmlAttribute(String.valueOf(colWidth)) + "\" />");
    }
    out.println("</colgroup>");
    out.println("<tbody class=\"grid-layout-body\">");

    // First row (may not have any field in grid) can be used for column width.
    out.println("<tr class=\"grid-layout-header-row\">");
    out.println("<td role=\"presentation\" class=\"grid-layout-corner\"></td>");
    for (int i = 0; i < pGridLayout.getColumns().getColumn().size(); i++) {
      out.println("<td role=\"presentation\" class=\"grid-layout-col-header\"></td>");
    }
    out.println("</tr>");

    // Add rows & cells & fields.
    List<GridRowType> rows = pGridLayout.getRows().getRow();
    for (int i = 0; i < rows.size(); i++) {
      GridRowType row = rows.get(i);

      // Create row. (first placeholder column is added for row height)
      out.println("<tr class=\"grid-layout-row\">");
      out.println("<td role=\"presentation\" class=\"grid-layout-row-leader\"><div class=\"grid-layout-row-leader-spacer\"></div></td>");

      // Add cells of row.
      for (GridCellType cell : row.getCell()) {

        List<BaseUIType> fields = cell.getAttachmentOrButtonOrCheckbox();
        out.append("<td role=\"presentation\" class=\"grid-layout-cell ");
        // As in the div layout, only a cell's first field is emitted and named in the cell class.
        if (fields.size() > 0) {
          emitFieldUniqueClassName(fields.get(0));
          out.append("_cell");
        }
        out.append("\"");

        // Spans above 1 become standard colspan and rowspan attributes; a span of 2 writes
        // colspan="2".
        if (cell.getColumnSpan().intValue() > 1) {
          out.append(" colspan=\"").append("" + cell.getColumnSpan().intValue()).append("\"");
        }
        if (cell.getRowSpan().intValue() > 1) {
          out.append(" rowspan=\"").append("" + cell.getRowSpan().intValue()).append("\"");
        }

        out.append(">").append("\n");

        if (fields.size() > 0) {
          emitOneField(fields.get(0), pLayoutContainerId);
        } else {
          // For fill empty space: keep this div with some contents
          out.println("<div class=\"grid-layout-cell-empty-content\"></div>");
        }

        out.println("</td>");
      }
      out.println("</tr>");
    }

    out.println("</tbody>");
    out.println("</table>");
    out.println("</div>");
  }

   /**
    * Public entry point: writes the page wrapper, the optional form description and the off-screen
    * alert area, then the page grid with the page as parent and an empty container id, and finally
    * a closing div.
    */
   public void emitPage()
   {
     String pageLabel = null;
     String ariaRole = null;
     GridLayoutType gridLayout = null;

     // Label, grid and aria role come from whichever page subtype is present.
     if (page instanceof PageType)
     {
       pageLabel = ((PageType) page).getLabel();
       gridLayout = ((PageType) page).getGridLayout();
       ariaRole = ((PageType)page).getAriaRole();
     }
     else if (page instanceof AppPageType)
     {
       pageLabel = ((AppPageType) page).getLabel();
       gridLayout = ((AppPageType) page).getGridLayout();
       ariaRole = ((AppPageType)page).getAriaRole();
     }

      // Top-level forms and application pages get a full wrapper with width and aria data; inner
      // forms get only a ContentPane div.
      if ((form != null && !form.isInnerForm()) || (page instanceof AppPageType))
      { 
        StringBuffer sb = new StringBuffer();
        String pageClsName = page instanceof AppPageType ? "lfAppPage" : "form-page-area";
        sb.append("<div class=\"");
        sb.append(pageClsName).append(" ");
        sb.append(WebEncoding.escapeHtmlAttribute(page.getCustomCssClasses()) + "\"");
      
        String width = page.getWidth();
        // The default width is 700. narrow maps to 350, wide to 1000 and intermediate to 700;
        // dynamic uses the page's max and min widths; any other non-empty value is used as given,
        // so "840" gives data-page-width="840px".
        String widthPixels = "700", maxWidthPixels = "", minWidthPixels = "";
          if ("narrow".equalsIgnoreCase(width)) {
            widthPixels = "350";
          } else if ("wide".equalsIgnoreCase(width)) {
            widthPixels = "1000";
          } else if ("intermediate".equalsIgnoreCase(width)) {
            widthPixels = "700";
          }
          else if ("dynamic".equalsIgnoreCase(width)) {
            maxWidthPixels = page.getMaxWidth() + "";
            minWidthPixels = page.getMinWidth() + "";
          }
          else if (width != null && width.length() > 0) {
            widthPixels = width;
          }

          // Dynamic pages write max and min width attributes instead of a fixed width; a max width
          // of 900 gives data-page-max-width="900px".
          if( "dynamic".equalsIgnoreCase(width) ) {
            // Dynamic pages may have maxWidth and minWidth values.
            if (maxWidthPixels != null && maxWidthPixels.length() > 0) 
            {
              // maxWidth and minWidth values are added as "pixel" value.
              sb.append(" data-page-max-width=\"").append(maxWidthPixels).append("px").append("\"");
            }
            if (minWidthPixels != null && minWidthPixels.length() > 0)
            {
              sb.append(" data-page-min-width=\"").append(minWidthPixels).append("px").append("\"");
            }
          }
          else {
            sb.append(" data-page-width=\"").append(WebEncoding.escapeHtmlAttribute(widthPixels)).append("px").append("\"");
          }

        //Apply ariaRole only if it set to non-default value
       if(!ariaRole.equals(ARIA_ROLE_NONE))
       {
         sb.append(" role=\"" + WebEncoding.escapeHtmlAttribute(ariaRole) + "\"");
       }
       
         sb.append(" aria-label=\"" + WebEncoding.escapeHtmlAttribute(pageLabel) + "\">");
         out.println(sb.toString());
         
         
      }
      else if (form != null && form.isInnerForm())
      { out.println("<div dojoType=\"dijit.layout.ContentPane\" class=\"form-page-area\">");}

      // The form description is written as escaped text above the grid, only when a form exists
      // and its description is non-empty.
      if (form != null && form.getDescription().length() > 0)
      {
        out.println("<div class=\"form-description-css\">");
        out.append("<div class=\"lfFormDescription form-description-container\">").append(WebEncoding.escapeHtmlBasicRetainVariables(form.getDescription())).append("</div>").append("\n");
        out.println("</div>");
      }

      // Error message area to display validation errors in a single location
      out.println("<div class=\"dijitOffScreen\" id=\"${_uid}-errormessage\" role=\"alert\" aria-live=\"assertive\"></div>");


      // Note that there is a Layout Container inside each page.
      // The pages are managed as part of the main page.
      emitGridLayout(gridLayout, page, "");

   out.println("</div>");


   }

   // --------------------------------------------
   // This boolean method checks to see if something is a "nested" (inner or children) field or not.
   // --------------------------------------------
   private static boolean isNestedField(BaseUIType field) {
     // These three types are emitted by emitNestedField as widget groups rather than as flat
     // fields.
     return ( (field instanceof SelectOneType) ||
              (field instanceof SelectManyType) ||
              (field instanceof AttachmentType) );
   } // end isNestedField

   /**
    * isPlainHTMLField<br/>
    *   Return true if the field is a Image, Media, Rich Text, HTML Area, Page Navigator, Button or Static Web Link.
    *
    * @param field input field to check
    * @return true for plain HTML fields
    *         false for all other fields
    */
   private static boolean isPlainHTMLField(BaseUIType field) {
     return ( (field instanceof ImageType) ||
              (field instanceof MediaType) ||
              (field instanceof ProcessingInstructionType) ||
              (field instanceof HtmlAreaType) ||
              (field instanceof NavigatorType)||
              (field instanceof ButtonType) ||
              (field instanceof StaticWebLinkType) );
   } // end isPlainHTMLField

   /**
    * A field with no resolvable bound type counts as not required.
    */
   private boolean isRequired(Object field, ApplicationSource pApp)
   {
      BaseType boundType = getBoundType(field,pApp);
      return (boundType != null) ? boundType.isRequired() : false;
   }

   /**
    * Resolves a UI field to its data type field in several lookups. It finds the binding named
    * after the form, or the page when there is no form, then the application type named by that
    * binding. It then takes the type-field name from the binding entry whose uiField equals the
    * field's name, and returns the type field with that name. It returns null for a nameless
    * field, an unbound field or an unmatched type field, and repeats the whole search on every
    * call.
    */
   private BaseType getBoundType(Object field, ApplicationSource pApp)
   {
      String fieldName = getAttrString(field, "name");

      if (fieldName == null || fieldName.length() == 0)
         return null;

      BaseType fieldType = null;
      String bindingTypeName = (form != null) ? form.getName() : page.getName();
      // The binding must exist, since its type and binding fields are read without a null check.
      BindingType binding = ApplicationModelUtils.findBindingTypeByName(pApp, null, bindingTypeName, null, true);
      String formTypeName = binding.getType();
      TypeType foundType = null;
      for (TypeType type : pApp.getTypes().getType())
      {
         String typeName = type.getName();
         if (typeName.equals(formTypeName))
         {
            foundType = type;
            break;
         }
      }

      String fieldTypeName = null;
      for (BindingFieldType bindingField : binding.getBindingFields().getBindingField())
      {
         String bfName = bindingField.getUiField();
         if (bfName.equals(fieldName))
         {
            fieldTypeName = bindingField.getTypeField();
            break;
         }
      }

      // Get the field type from the form type
      if (fieldTypeName != null)
      {
         // foundType is used here only after a binding entry matched, so the binding's type name
         // must match an application type.
         for (Object typeField : foundType.getFields().getStringAndAggregationAndBoolean())
         {
            BaseType baseType = (BaseType)typeField;
            String baseTypeName = baseType.getName();
            if (baseTypeName.equals(fieldTypeName))
            {
               fieldType = baseType;
               break;
            }
         }
      }
      return fieldType;
   }


  //----------------------------------
  //  Data
  //----------------------------------
  private static String STYLE_FILE_SUFFIX = "css";
  private static String IMAGE_FILE_PREFIX = "image";
  private static String JAVASCRIPT_FILE_SUFFIX = "javascript";

  private static final String FOLDER_GENERAL = "files";
  private static final String FOLDER_STYLES  = "styles";
  private static final String FOLDER_IMAGE   = "image";

  /**
   * A file counts as local when it has a non-empty uid; emitImageURL builds a folder path for
   * local files and otherwise uses the stored URL.
   */
  public static boolean isLocal(FileType file)      { return (file.getUid() != null && file.getUid().length() > 0); }
  /**
   * File type tests are case-insensitive: a type starting with "image" is an image, and types
   * ending in "css" or "javascript" are style or script files.
   */
  public static boolean isImage(FileType file)     { return (file.getType().toLowerCase().startsWith(IMAGE_FILE_PREFIX));}
  public static boolean isStyle(FileType file)     { return (file.getType().toLowerCase().endsWith(STYLE_FILE_SUFFIX));}
  public static boolean isJavascript(FileType file){ return (file.getType().toLowerCase().endsWith(JAVASCRIPT_FILE_SUFFIX));}

  /**
   * Returns the first application file whose name equals pName exactly, or null when none matches.
   */
  public static FileType getFileByName(ApplicationType pApp, String pName)
  {
    FileType fileEl = null;
    for (FileType file : pApp.getFiles().getFile())
    {
      String fileName = file.getName();
      if (fileName != null && fileName.equals(pName))
      {
        fileEl = file;
        break;
      }
    }
    return fileEl;
  }


  /**
   * Image files go to the image folder, style files to styles, and everything else to files; the
   * image test comes first, so "image/png" maps to image and "text/css" to styles.
   */
  public static String getFileFolder(FileType file)
  {
    if (isImage(file))    {return FOLDER_IMAGE; }
    else
    if (isStyle(file))    {return FOLDER_STYLES;  }
    else                  {return FOLDER_GENERAL; }
  }

   // Common getters - translated to use reflection for Label, Description, Hint
   public static String getLabel (BaseUIType pField) { return getAttrString(pField, "label") ;  }
   /**
    * These getters return "" rather than null when the property is missing or unset, which lets
    * callers test length() directly.
    */
   public static String getHint(BaseUIType pField) { return getAttrString(pField, "hint") ; }
   public static String getDescription(BaseUIType pField) { return getAttrString(pField, "description") ;  }
   public static String getAlternativeText(BaseUIType pField) { return getAttrString(pField, "alternativeText") ; }

   // Use reflection to get an attribute from any form element, converted to string.
   // Enums in the model become strings, all other object are left as-is
   private static String getAttrString (Object obj, String attr)
   {
     // A null or missing property gives "". A value with a value() method, such as a model enum,
     // is replaced by that method's result; any other value uses toString, so a String label stays
     // as is, a Boolean gives "true" and an Integer 5 gives "5".
     Object attrObj = getAttrObj(obj, attr);
     if (attrObj == null)
       return "";
     String attrStr = "";
     Method attrValueMethod;
     try
     {
        // A missing value() method is the normal path for plain values, so NoSuchMethodException
        // falls back to toString, while the other reflection failures are rethrown as
        // ServicesPlatformException.
        attrValueMethod = attrObj.getClass().getMethod("value");
        Object attrValue = attrValueMethod.invoke(attrObj);
        if (attrValue != null)
        {
          attrStr = attrValue.toString();
        }
     }
     catch (SecurityException ex)
       { throw new ServicesPlatformException(ex); }
     catch (NoSuchMethodException ex)
       { attrStr = attrObj.toString(); } // Hit this for element names and labels
     catch (IllegalArgumentException ex)
       { throw new ServicesPlatformException(ex);}
     catch (IllegalAccessException ex)
       { throw new ServicesPlatformException(ex);}
     catch (InvocationTargetException ex)
       { throw new ServicesPlatformException(ex);}
     return attrStr;
   }

   private static Object getAttrObj (Object obj, String attr)
   {
     Object value = null;
     Method getterMethod = null;
     // The getter name is the property with its first letter uppercased after "get"; for example
     // "placeHolder" looks up getPlaceHolder. If that method does not exist, the is-prefixed form
     // is tried, so "tabbable" finds isTabbable.
     String getterName = "get" + attr.substring(0,1).toUpperCase() + attr.substring(1);
     try
     {
       getterMethod = obj.getClass().getMethod( getterName );
     }
     catch (SecurityException ex1)
        { throw new RuntimeException (ex1);}
     catch (NoSuchMethodException ex1)
     {
	     // Next attempt
       getterName = "is" + attr.substring(0,1).toUpperCase() + attr.substring(1);
       try
       {
         getterMethod = obj.getClass().getMethod( getterName );
       }
       catch (SecurityException ex2)
         { throw new ServicesPlatformException(ex2);}
       catch (NoSuchMethodException ex2)
       {
         // With neither getter present the result is null, which getAttrString turns into an empty
         // string.
         value = null;
       }
     }
     if (getterMethod != null)
     {
       try
       {
         // Invocation failures, including exceptions thrown by the getter itself, are wrapped in
         // ServicesPlatformException.
         value = getterMethod.invoke(obj, (Object[]) null);
       }
       catch (IllegalArgumentException ex)
          { throw new ServicesPlatformException(ex);}
       catch (IllegalAccessException ex)
         { throw new ServicesPlatformException(ex);}
       catch (InvocationTargetException ex)
         { throw new ServicesPlatformException(ex);}
     }
     return value;
   }


   /**
    * Must be set before emitPage, since the catalog is used without a null check during emission.
    */
   public void setGenericWidgetCatalog(IGenericWidgetCatalog genericWidgetCatalog)
   {
      this.mGenericWidgetCatalog = genericWidgetCatalog;
   };

   public IGenericWidgetCatalog getGenericWidgetCatalog()
   {
      return mGenericWidgetCatalog;
   };

   /**
    * Membership is tested by the field's runtime class.
    */
   public boolean isGenericWidget(BaseUIType field)
   {
      return mGenericWidgetCatalog.containsGenericWidget(field.getClass());
   };

   /**
    * Fields that are not generic widgets count as supporting side labels; a generic widget answers
    * for itself.
    */
   private boolean isFieldSupportSideLabel(BaseUIType field)
   {
      boolean result = true;
      IGenericWidget widget = mGenericWidgetCatalog.getGenericWidget(field.getClass());
      if(widget != null)
      {
        result = widget.supportSideLabels();
      }
      return result;
   }

   private void emitGenericWidget(BaseUIType pField, String pLayoutContainerId)
   {
      // The widget writes its whole markup to the shared writer, and receives the bound type, the
      // side-label flag and the secure JS flag so it can match the surrounding page.
      IGenericWidget widget = mGenericWidgetCatalog.getGenericWidget(pField.getClass());
      BaseType type = getBoundType(pField, application);
      // The bound type is passed to emitWidgetHTML along with the field.
      widget.emitWidgetHTML(out, pField, pLayoutContainerId, type, sideLabels, mSecureJS);
   };

}
