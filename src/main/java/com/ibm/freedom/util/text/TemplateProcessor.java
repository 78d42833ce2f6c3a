package com.ibm.freedom.util.text;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * This class processes Groovy templates.
 *  
 */
public class TemplateProcessor
{
	private String mRelativeTemplatesPath;

	/**
	 * Create a new instance
	 * 
	 * @param pRelativeTemplatesPath
	 *            path relative to the root of the template resources.
	 */
	public TemplateProcessor(final String pRelativeTemplatesPath)
	{
		mRelativeTemplatesPath = pRelativeTemplatesPath;
		// A trailing slash is dropped so the join in processTemplate yields a single separator;
		// "tpl/" with "a.txt" resolves to "tpl/a.txt".
		if (null != mRelativeTemplatesPath && mRelativeTemplatesPath.endsWith("/"))
		{
			mRelativeTemplatesPath = mRelativeTemplatesPath.substring(0, mRelativeTemplatesPath.length() - 1);
		}
	}

	/**
	 * Process a template
	 * 
	 * @param pTemplateName
	 *            name of the template
	 * @param pParameters
	 *            parameters to be injected in the template. This is an even list of name-value pairs.
	 * @return the processed template.
	 */
	@SuppressWarnings ("deprecation")
	public String processTemplate(final String pTemplateName, final Object... pParameters) throws Exception
	{
		String path = pTemplateName;
		// Without a base path the template name is looked up at the root of the class loader.
		if (null != mRelativeTemplatesPath)
		{
			path = mRelativeTemplatesPath + "/" + pTemplateName;
		}
		SimpleTemplateEngine engine = new SimpleTemplateEngine();
		// Templates are found through this class's loader and read as UTF-8.
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
		InputStreamReader rdr = new InputStreamReader(in, "UTF-8");
		Template template = engine.createTemplate(rdr);

		HashMap<String, Object> context = new HashMap<String, Object>();
		if (null != pParameters && pParameters.length > 0)
		{
			// Parameters are read as pairs: each even index is a name cast to String and the next
			// index is its value, so ("user", u, "count", 3) defines user and count.
			for (int i = 0; i < pParameters.length; i += 2)
			{
				context.put((String) pParameters[i], pParameters[i + 1]);
			}
		}
		StringWriter buffer = new StringWriter();
		template.make(context).writeTo(buffer);
		return buffer.toString();
	}
}
