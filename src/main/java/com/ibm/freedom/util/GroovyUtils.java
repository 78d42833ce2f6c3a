package com.ibm.freedom.util;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.Script;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for executing Groovy code
 * 
 */
public class GroovyUtils {

    private static final Log sLog = LogFactory.getLog(GroovyUtils.class);

    /**
     * Read once when the class loads, so changing the property later has no effect. Caching is on
     * unless the property is set to something other than "true".
     */
    private static boolean sCacheTemplates;
    static {
	sCacheTemplates = Boolean.parseBoolean(System.getProperty(
		"ibm.nitro.debug.env.cache.templates", "true"));
    }

    /**
     * Shared engine that compiles every template kept in the cache.
     */
    private static SimpleTemplateEngine sEngine = new SimpleTemplateEngine();
    /**
     * The cache is keyed by path only, not by class loader. When caching is on, two loaders asking
     * for the same path get whichever template was stored first. Lookup and put are separate
     * calls, so two threads that miss at once both compile, and the later put replaces the earlier
     * entry.
     */
    private static Map<String, Template> sTemplateCache = Collections
	    .synchronizedMap(new HashMap<String, Template>());

    /**
     * Main entry point for processing a groovy template
     * 
     * @param pLoader
     *            classloader to find the template in
     * @param pBinding
     *            binding for the template
     * @param pTemplatePath
     *            path to the template
     * @param pOutput
     *            output stream
     */
    public static void executeGTIntoWriter(ClassLoader pLoader,
	    Map<String, Object> pBinding, String pTemplatePath, Writer pOutput)
	    throws IOException {

	Template template = findTemplate(pTemplatePath, pLoader);

	template.make(pBinding).writeTo(pOutput);
	// The output is flushed so it reaches the writer's target. Closing the writer is left to the
	// caller.
	pOutput.flush();
    }

    /**
     * Find a template and use cache if available
     * 
     * @param pTemplateLocation
     *            location to get the template from
     * @param pLoader
     *            loader to use to load the template
     * @return template for use
     * @throws GroovyRuntimeException
     * @throws IOException
     */
    public static Template findTemplate(String pTemplateLocation,
	    ClassLoader pLoader) throws GroovyRuntimeException, IOException {

	Template template = null;
	// The assignment happens only when caching is on. With caching off, every call compiles the
	// template again.
	if (sCacheTemplates
		&& (template = sTemplateCache.get(pTemplateLocation)) != null) {
	    sLog.fine("Returning cached template for " + pTemplateLocation);
	} else {
	    // The name is resolved by the class loader, so it takes no leading slash.
	    InputStream in = pLoader.getResourceAsStream(pTemplateLocation);
	    BufferedInputStream bis = new BufferedInputStream(in);
	    // The template is always decoded as UTF-8, whatever the platform default is.
	    InputStreamReader templateReader = new InputStreamReader(bis,
		    "UTF-8");
	    sLog.fine("Running Groovy template for " + pTemplateLocation);
	    template = sEngine.createTemplate(templateReader);
	    if (sCacheTemplates) {
		sTemplateCache.put(pTemplateLocation, template);
	    }
	}
	return template;
    }

    /**
     * Processes a groovy template read from a reader
     * 
     * @param pReader
     *            reader supplying the template
     * @param pBinding
     *            binding for the template
     * @param pOutput
     *            output stream
     */
    public static void executeGTIntoWriter(Reader pReader,
	    Map<String, Object> pBinding, Writer pOutput) throws IOException {

	// Uses a fresh engine with no caching, so the template is compiled on every call.
	SimpleTemplateEngine engine = new SimpleTemplateEngine();

	Template template = engine.createTemplate(pReader);
	template.make(pBinding).writeTo(pOutput);
	pOutput.flush();
    }

    /**
     * Include a template into the existing template at the current position in
     * in the output stream.
     * 
     * @param pTemplate
     *            template to include
     * @param pTemplatePath
     *            path of the template
     */
    @SuppressWarnings("unchecked")
    public static void includeTemplate(Script pTemplate, String pTemplatePath)
	    throws GroovyRuntimeException, IOException {

	// Always resolves through this class's own loader and shares the same cache, whatever loader
	// loaded the enclosing template.
	Template template = GroovyUtils.findTemplate(pTemplatePath,
		GroovyUtils.class.getClassLoader());
	Binding bindings = pTemplate.getBinding();
	// "out" is the writer the enclosing template is writing to, so the included text lands at the
	// current position. The included template sees all of the enclosing template's variables.
	// There is no flush here, so the enclosing template's flush covers this output.
	Writer writer = (Writer) bindings.getVariable("out");
	template.make(bindings.getVariables()).writeTo(writer);
    }

    /**
     * This method executes the GT and writes the results to a file
     * 
     * @param pClassLoader
     *            the class loader
     * @param pTemplatePath
     *            the path to the template
     * @param pTemplateFileName
     *            the template file name
     * @param pBinding
     *            the map with the variable substitutions
     */
    public static boolean writeTemplateResults(ClassLoader pClassLoader,
	    String pTemplateFileName, Map<String, Object> pBinding,
	    String pTemplatePath, IStorageFile pFileDirectory, String pFileName)
	    throws IOException {
	// Never set to false. Failures reach the caller only as IOException.
	boolean result = true;
	OutputStreamWriter wr = null;
	try {
	    if (!pFileDirectory.exists()) {
		// Missing parent directories are created before the file is opened.
		pFileDirectory.mkdirs();
	    }
	    OutputStream fos = StorageFileFactory.getInstance()
		    .createStorageFileOutputStream(
			    StorageFileFactory.getInstance()
				    .createStorageFile(pFileDirectory, pFileName));
	    wr = new OutputStreamWriter(fos, "UTF8");
	    // The path and the name are joined as they are, so pTemplatePath must end with a
	    // separator. For example, "templates/" + "a.gt" gives "templates/a.gt".
	    executeGTIntoWriter(pClassLoader, pBinding, pTemplatePath
		    + pTemplateFileName, wr);
	    // Closing inside the try flushes the file. The close in finally covers the exception path,
	    // and a second close has no effect.
	    wr.close();
	} finally {
	    if (wr != null) {
		wr.close();
	    }
	}
	return result;
    }

    /**
     * Executes the GT and returns the results
     * 
     * @param pTemplateFileName
     *            the template file name
     * @param pBinding
     *            the map with the variables to substitute
     * @param pTemplatePath
     *            the path to the template
     * @return String the results of the merge
     * @throws IOException
     */
    public static String getTemplateResults(String pTemplateFileName,
	    Map<String, Object> pBinding, String pTemplatePath)
	    throws IOException {
	StringWriter writer = new StringWriter();
	ClassLoader loader = GroovyUtils.class.getClassLoader();
	executeGTIntoWriter(loader, pBinding, pTemplatePath + pTemplateFileName,
		writer);
	return writer.getBuffer().toString();
    }

    /**
     * This method executes the GT with a string passed in and returns the
     * results
     * 
     * @param pTemplate
     *            the template
     * @param pBinding
     *            the map with the variable substitutions
     * @return the results of the merge.
     */
    public static String getStringTemplateResults(String pTemplate,
	    Map<String, Object> pBinding) throws IOException {

	StringWriter writer = new StringWriter();
	sLog.fine("Running Groovy template for string");
	// String templates never go through the cache and are compiled on every call.
	executeGTIntoWriter(new StringReader(pTemplate), pBinding, writer);
	return writer.getBuffer().toString();
    }

    /**
     * This method executes the GT read from a file and returns the results
     * 
     * @param pTemplateFileName
     *            the template file name
     * @param pBinding
     *            the map with the variable substitutions
     * @return the results of the merge.
     */
    public static String getTemplateFileResults(String pTemplateFileName,
	    Map<String, Object> pBinding) throws IOException {

	StringWriter writer = new StringWriter();
	// The path is a file-system path, not a class-path resource, and the file is read as UTF-8.
	BufferedReader rdr = new BufferedReader(new InputStreamReader(
		new FileInputStream(pTemplateFileName), "UTF-8"));
	sLog.fine("Running Groovy template for file: " + pTemplateFileName);
	try {
	    executeGTIntoWriter(rdr, pBinding, writer);
	} finally {
	    rdr.close();
	}
	return writer.getBuffer().toString();
    }
}
