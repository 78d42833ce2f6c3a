/*
 * Binds one grid cell: span attributes kept as text and parsed on read, plus the ordered list of
 * UI elements the cell contains. The choice mapping picks the Java class from the child element
 * name, so a textField child becomes a TextFieldType in the shared list. Marshalling writes each
 * object back under the name registered for its class.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A cell of a grid and the elements in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GridCellType extends ExtensibleType {
	@XmlAttribute(name = "columnSpan")
	protected String columnSpan;
	@XmlAttribute(name = "rowSpan")
	protected String rowSpan;
	/**
	 * List order follows the document order of the children, whatever their kinds. A child whose
	 * name is not listed here is not bound to this list and is instead kept by the inherited
	 * catch-all list.
	 */
	@XmlElements({
		@XmlElement(name = "attachment", type = AttachmentType.class),
		@XmlElement(name = "button", type = ButtonType.class),
		@XmlElement(name = "checkbox", type = CheckboxType.class),
		@XmlElement(name = "choiceSlider", type = ChoiceSliderType.class),
		@XmlElement(name = "currency", type = CurrencyType.class),
		@XmlElement(name = "custom", type = CustomFieldType.class),
		@XmlElement(name = "dataGrid", type = DataGridType.class),
		@XmlElement(name = "date", type = DateType.class),
		@XmlElement(name = "dropdown", type = DropdownType.class),
		@XmlElement(name = "emailAddress", type = EmailAddressType.class),
		@XmlElement(name = "htmlArea", type = HtmlAreaType.class),
		@XmlElement(name = "image", type = ImageType.class),
		@XmlElement(name = "media", type = MediaType.class),
		@XmlElement(name = "namePicker", type = NamePickerType.class),
		@XmlElement(name = "navigator", type = NavigatorType.class),
		@XmlElement(name = "number", type = NumberType.class),
		@XmlElement(name = "numericSlider", type = NumericSliderType.class),
		@XmlElement(name = "password", type = PasswordType.class),
		@XmlElement(name = "processingInstruction", type = ProcessingInstructionType.class),
		@XmlElement(name = "richTextArea", type = RichTextAreaType.class),
		@XmlElement(name = "section", type = SectionType.class),
		@XmlElement(name = "selectMany", type = SelectManyType.class),
		@XmlElement(name = "selectOne", type = SelectOneType.class),
		@XmlElement(name = "staticWebLink", type = StaticWebLinkType.class),
		@XmlElement(name = "survey", type = SurveyType.class),
		@XmlElement(name = "tabFolder", type = TabFolderType.class),
		@XmlElement(name = "table", type = TableType.class),
		@XmlElement(name = "textArea", type = TextAreaType.class),
		@XmlElement(name = "textField", type = TextFieldType.class),
		@XmlElement(name = "time", type = TimeType.class),
		@XmlElement(name = "timestamp", type = TimestampType.class),
		@XmlElement(name = "webLink", type = WebLinkType.class)
	})
	protected List<BaseUIType> attachmentOrButtonOrCheckbox;

	/**
	 * @return the number, or 1 when the attribute is absent or not a number
	 */
	public Integer getColumnSpan() {
		// Parsing happens on every call and trims whitespace first, so " 2 " gives 2. Text like
		// "two", or a value outside int range such as "3000000000", throws NumberFormatException
		// and yields 1. Zero and negative numbers are returned unchanged.
		if (columnSpan != null) {
			try {
				return Integer.valueOf(columnSpan.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return 1;
	}

	/**
	 * @return the number, or 1 when the attribute is absent or not a number
	 */
	public Integer getRowSpan() {
		// Follows the same rules as getColumnSpan: "3" gives 3, and an absent attribute gives 1.
		if (rowSpan != null) {
			try {
				return Integer.valueOf(rowSpan.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return 1;
	}

	public List<BaseUIType> getAttachmentOrButtonOrCheckbox() {
		// Lazily created so the returned list is never null and is live; adding to it changes what
		// is marshalled.
		if (attachmentOrButtonOrCheckbox == null) {
			attachmentOrButtonOrCheckbox = new ArrayList<BaseUIType>();
		}
		return attachmentOrButtonOrCheckbox;
	}
}
