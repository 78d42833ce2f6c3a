/*
 * Maps each page element name to the class JAXB binds it to. The constant names are the element
 * names, so toString, which is not overridden here, yields names such as "textField". The method
 * of goes the other way, from an element object to its constant.
 */
package com.ibm.form.nitro.source.application;

/**
 * The elements of a page by their element names; toString() gives the name.
 */
public enum UIType {

	attachment(AttachmentType.class), button(ButtonType.class), checkbox(CheckboxType.class),
	choiceSlider(ChoiceSliderType.class), currency(CurrencyType.class), custom(CustomFieldType.class),
	dataGrid(DataGridType.class), date(DateType.class), dropdown(DropdownType.class),
	emailAddress(EmailAddressType.class), htmlArea(HtmlAreaType.class), image(ImageType.class),
	media(MediaType.class), namePicker(NamePickerType.class), navigator(NavigatorType.class),
	number(NumberType.class), numericSlider(NumericSliderType.class), password(PasswordType.class),
	/**
	 * The element name need not match the class name: question binds to SurveyQuestionType.
	 */
	processingInstruction(ProcessingInstructionType.class), question(SurveyQuestionType.class),
	richTextArea(RichTextAreaType.class), section(SectionType.class), selectMany(SelectManyType.class),
	selectOne(SelectOneType.class), staticWebLink(StaticWebLinkType.class), survey(SurveyType.class),
	tabFolder(TabFolderType.class), table(TableType.class), textArea(TextAreaType.class),
	textField(TextFieldType.class), time(TimeType.class), timestamp(TimestampType.class),
	webLink(WebLinkType.class);

	/**
	 * The exact bound class, which of compares by identity.
	 */
	private final Class<? extends BaseUIType> mClass;

	UIType(Class<? extends BaseUIType> pClass) {
		mClass = pClass;
	}

	/**
	 * Returns the UI type of an element, or null for null.
	 */
	static UIType of(BaseUIType pElement) {
		if (pElement != null) {
			for (UIType type : values()) {
				// Exact class match: an object of a subclass of a listed class matches no constant
				// and gives null. Each call scans all 33 constants.
				if (type.mClass == pElement.getClass()) {
					return type;
				}
			}
		}
		return null;
	}
}
