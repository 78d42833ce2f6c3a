package com.ibm.freedom.service.application.parser.form;

/**
 * Represents a form webLink field.
 */
public class FormWebLink extends LengthAbleFormField{

	/**
	 * Constructor. 
	 */
	public FormWebLink() {
		// Adds no attributes of its own beyond those of LengthAbleFormField.
		super("webLink"); //$NON-NLS-1$
	}
}
