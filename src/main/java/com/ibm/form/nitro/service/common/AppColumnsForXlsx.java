/*
 * Columns of the application statistics sheet. Each constant carries the header text shown for its
 * column, and getValue returns that text, not the constant's name.
 */
package com.ibm.form.nitro.service.common;

/**
 * The columns of the application statistics spreadsheet, in order, with their titles.
 */
public enum AppColumnsForXlsx
{
	APP_NAME("Application"), APP_UID("Application ID"), APP_STATUS("Status"), APP_CREATOR_NAME("Creator"),
	APP_LOGIN_ID("Creator Login ID"), APP_CREATOR_MAIL("Creator E-mail"), APP_CREATED_DATE("Created"),
	LAST_MODIFIED("Last Modified"), FORM_COUNT("Forms"), RECORD_COUNT("Records"), ATTACHMENT_SIZE("Attachment Size"),
	ADMIN_NAMES("Administrators");

	private final String mValue;

	AppColumnsForXlsx(String pValue)
	{
		mValue = pValue;
	}

	/**
	 * @return the column title
	 */
	public String getValue()
	{
		return mValue;
	}
}
