/*
 * Loads Groovy templates from the classpath folder com/ibm/freedom/util/template and renders them
 * against a binding map into a string. The two public methods choose app.tmpl or security.tmpl
 * under the given template name. They fetch it through a synchronized cache keyed by that relative
 * path, then write the template's output into a StringWriter.
 */
package com.ibm.freedom.util;

import groovy.text.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TemplateUtil {
	/**
	 * Shared across threads but only touched inside synchronized findTemplate; entries are never
	 * removed.
	 */
	static final Map<String, Template> sTemplaetCache = new HashMap<String, Template>();
	
	public static String runApplicationTemplate(Map<String, Object> pBusinessObject, String pTemplateName) throws IOException {
		Template t = findTemplate(pTemplateName + "/app.tmpl");
		return runTemplate(t, pBusinessObject);
	}

	public static String runSecurityTemplate(Map<String, Object> pBusinessObject, String pTemplateName) throws IOException {
		Template t = findTemplate(pTemplateName + "/security.tmpl");
		return runTemplate(t, pBusinessObject);
	}
	
	private static synchronized Template findTemplate(String pTemplateSuffix) throws IOException {
		Template rc = sTemplaetCache.get(pTemplateSuffix);
		if(null == rc) {
			rc = GroovyUtils.findTemplate("com/ibm/freedom/util/template/" + pTemplateSuffix, TemplateUtil.class.getClassLoader());
		
			sTemplaetCache.put(pTemplateSuffix, rc);
		}

		return rc;
	}
	
	private static String runTemplate(Template pTemplate, Map<String, Object> pBusinessObject) throws IOException {
		Writer out = new StringWriter();
		pTemplate.make(pBusinessObject).writeTo(out);
		out.flush();
		return out.toString();
	}
}
