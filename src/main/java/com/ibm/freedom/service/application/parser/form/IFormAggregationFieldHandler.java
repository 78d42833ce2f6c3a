package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Form;

/**
 * Implemented by fields that name another form and later get the resolved Form through setForm.
 */
public interface IFormAggregationFieldHandler {

	/**
	 * Get the Form of this field.
	 * @return the form, or null.
	 */
	public Form getForm();

	/**
	 * Returns the aggregation forms name.
	 * @return The aggregation forms name.
	 */
	public String getFormName();

	/**
	 * Associates this field with a form.
	 * @param pForm the form to associate the field.
	 */
	public void setForm(Form pForm);
}
