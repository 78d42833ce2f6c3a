/*
 * Shared string names for data entry request URL parameters and result map keys, plus a default
 * button name.
 */
package com.ibm.form.nitro.endpoints.data;

public class DataEntryConstants {

	// URL parameters
	public static final String URL_PARAM_FLOWSTATE = "flowState";
	public static final String URL_PARAM_PRESSED_BUTTON = "pressedButton";
		
	public static final String IFRAME_PARAMETER = "iframe";
	
	public static final String ACTION_PARAMETER = "action";
	public static final String INSPECT_ONLY_ACTION = "inspectOnly";
	
	// Result keys
	public static final String SUCCESS_RESULT_KEY = "success";
	public static final String ERROR_RESULT_KEY = "error";
	public static final String COLUMN_COUNT_RESULT_KEY = "columnCount";
	public static final String ACTIVE_SHEET_RESULT_KEY = "activeSheet";
	public static final String ROW_COUNT_RESULT_KEY = "rowCount";

	/**
	 * This one is not final, so any code can change its value at runtime.
	 */
	public static String DEFAULT_BUTTON_NAME = "S_Submit";
}
