package com.ibm.freedom.service.application.parser;

import org.apache.commons.lang.StringEscapeUtils;

public class GroovyEncoding {
	public static String noop(String pString) {return pString;}
	
	public static String escapeJavaString(String pString) {
		return escapeJavaString(pString, false);
	}
	
	public static String escapeString(String pString) {
		return escapeJavaScriptString(pString, false);
	}
	
	public static String escapeStringRetainVariables(String pString) {
		return escapeJavaScriptString(pString, true);
	}
	
	/**
	 * The inner pass turns $ into \$, then the outer pass doubles that backslash, so $ ends up as
	 * \\$.
	 */
	public static String doubleEscapeString(String pString) {
		return escapeJavaScriptString(escapeJavaScriptString(pString, true), false);
	}
	
	/**
	 * The outer pass also escapes the $ again, so $ ends up as \\\$.
	 */
	public static String doubleEscapeStringRetainVariables(String pString) {
		return escapeJavaScriptString(escapeJavaScriptString(pString, true), true);
	}
	
	public static String printTemplate(String pString) {
		return printTemplate(pString, true);
	}	
	/**
	 * Backslashes are doubled before dollars are escaped. In the reverse order the backslashes
	 * added for each $ would be doubled too. Example: a$\ becomes a\\$\\. A percent sign becomes
	 * &#37; only when doPercent is true.
	 */
	public static String printTemplate(String pString, boolean doPercent) {
		if (pString == null)
			return null;
		
		// escape backslashes
		pString = pString.replace("\\", "\\\\");
		// escape dollar signs, so they don't get interpreted as variables
		pString = pString.replace("$", "\\\\$");
		// encode percent signs with HTML encoding
		if (doPercent)
			pString = pString.replace("%", "&#37;");
		return pString;
	}
	
	public static String percent(String pString) {
		if (pString == null)
			return null;
		return pString.replace("%", "&#37;");		
	}
	
	public static String escapeBackSlash(String pString) {
		if (pString == null)
			return null;
		return pString.replace("\\", "\\\\");
	}
	
	/**
	 * A null input returns null. The $ escape runs after escapeJavaScript, so the backslash it
	 * adds is not doubled.
	 */
	private static String escapeJavaScriptString(String pString, boolean pEscapeStringExpressions) {
		if (pString == null)
			return null;
		String s = StringEscapeUtils.escapeJavaScript(pString);
		s = s.replace("\\/", "/"); // leave forward slashes unescaped
		if (pEscapeStringExpressions)
			s = s.replace("$", "\\$");
		return s;
	}
	
	private static String escapeJavaString(String pString, boolean pEscapeStringExpressions) {
		if (pString == null)
			return null;
		String s = StringEscapeUtils.escapeJava(pString);
		s = s.replace("\\/", "/"); // leave forward slashes unescaped
		if (pEscapeStringExpressions)
			s = s.replace("$", "\\$");
		return s;
	}
}
