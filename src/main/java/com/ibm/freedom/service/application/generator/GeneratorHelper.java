package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.source.application.AppPageType;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.AppPage;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Page;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Concatenates the generated Dojo module files into roll-up files, so that a single file provides
 * many modules.
 */
public class GeneratorHelper {

	private static Log sLog = LogFactory.getLog(GeneratorHelper.class);
	
	/**
	 * Build the app page roll up file.
	 * 
	 * @param pAppDir the application directory
	 * @param pFileName the name of the page roll up file to create
	 * @param pAppPage the app page for which to build a roll up file
	 * @param pAppNewModel the application model
	 * @param pAppPageNewModel the app page model
	 * @return true if the file was built.
	 */
	public static boolean buildAppPageRollUp(
			IStorageFile pAppDir, 
			String pFileName,
            AppPage pAppPage,
            ApplicationSource pAppNewModel,
            AppPageType pAppPageNewModel) {	
		// The stream is always closed in finally. I/O errors are rethrown as
		// ServicesPlatformException, so a normal return is always true.
		OutputStream out = null;
		try {
        	if (sLog.isDebugEnabled()) sLog.debug(Messages.BaseApplicationGenerator_CLFNI0036I_GeneratingFile,
					pFileName);        	
        	
        	IStorageFile outputFile = StorageFileFactory.getInstance().createStorageFile(pAppDir, pFileName);        	
        	
    		out = StorageFileFactory.getInstance().createStorageFileOutputStream(
        			outputFile);
    		
    		// provide the roll up module
    		IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.{0}\");\n",  //$NON-NLS-1$
    				pAppPage.getName()), out);    		
    		
    		// Each piece is looked up under the application folder. A piece whose file does not
    		// exist is skipped without error.
    		coalesceAppPageWidget(pAppDir, pAppPage, out);
    	        		
    		coalesceDataWidget(pAppDir, pAppPage.getName(), out);    		
    		
        } catch (FileNotFoundException e) {
           throw new ServicesPlatformException(e);
        } catch (IOException e) {
           throw new ServicesPlatformException(e);
        } finally {
        	IOUtils.closeQuietly(out);
        }
  
		return true;
	}
	
	/**
	 * Build the form roll up file.
	 * 
	 * @param pAppDir the application directory
	 * @param pFileName the name of the form roll up file to create
	 * @param pForm the form for which to build a roll up file
	 * @param pAppNewModel the application model
	 * @param pFormNewModel the form model
	 * @return true if the file was built.
	 */
	public static boolean buildFormRollUp(
			IStorageFile pAppDir, 
			String pFileName,
            Form pForm,
            ApplicationSource pAppNewModel,
            FormType pFormNewModel) {	
		OutputStream out = null;
		try {
        	if (sLog.isDebugEnabled()) sLog.debug(Messages.BaseApplicationGenerator_CLFNI0036I_GeneratingFile,
					pFileName);        	
        	
        	IStorageFile outputFile = StorageFileFactory.getInstance().createStorageFile(pAppDir, pFileName);        	
        	
    		out = StorageFileFactory.getInstance().createStorageFileOutputStream(
        			outputFile);
    		
    		// provide the roll up module
    		IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.{0}\");\n",  //$NON-NLS-1$
    				pForm.getName()), out);    		
    		
   			// Written in this order: each page widget, the form widget, data, overview, then chart
   			// data.
   			for(Page page : pForm.getPages()) {
    			coalesceFormPageWidgets(pAppDir,pForm,page,out);
    		}  		
    		
    		coalesceFormWidget(pAppDir, pForm, out);
    	        		
    		coalesceDataWidget(pAppDir, pForm.getName(), out);    		
    		
    		coalesceOverviewWidget(pAppDir, pForm, out);
    		
    		coalesceChartData(pAppDir, pForm, out);
    		
        } catch (FileNotFoundException e) {
           throw new ServicesPlatformException(e);
        } catch (IOException e) {
           throw new ServicesPlatformException(e);
        } finally {
        	IOUtils.closeQuietly(out);
        }
  
		return true;
	}
	
	/**
	 * Build the application roll up file.
	 * 
	 * @param pAppDir the application directory
	 * @param pFileName the name of roll up file to create
	 * @param pApplication the application to build a roll up for
	 * @param pAppNewModel the application model
	 * 
	 * @return true if the file was built.
	 */
	public static boolean buildApplicationRollUp(
			IStorageFile pAppDir, 
			String pFileName,
            Application pApplication,
            ApplicationSource pAppNewModel) {	
		OutputStream out = null;
		try {
        	if (sLog.isDebugEnabled()) sLog.debug(Messages.BaseApplicationGenerator_CLFNI0036I_GeneratingFile,
					pFileName);        	
        	
        	IStorageFile outputFile = StorageFileFactory.getInstance().createStorageFile(pAppDir, pFileName);        	
        	
    		out = StorageFileFactory.getInstance().createStorageFileOutputStream(
        			outputFile);
    		
    		// provide the roll up module
    		IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.{0}\");\n",  //$NON-NLS-1$
    				pApplication.getName()), out);    		
    		
    		// Every module written into a form or app page roll-up is declared up front. Example:
    		// form "Order" with page "P1" declares widget.Order_P1, widget.Order and data.Order.
    		List<AppPageType> appPages = pAppNewModel.getUi().getAppPage();
    		for(AppPageType appPage : appPages) {
    			// provide app page files
    			IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.widget.appPage_{0}\");\n",  //$NON-NLS-1$
    				appPage.getName()), out);    			
    			IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.data.{0}\");\n",  //$NON-NLS-1$
        				appPage.getName()), out);    			
    		}
    		
    		for(Form form : pApplication.getForms()) {
    			// provide page files
    			for(Page page : form.getPages()) {
        			IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.widget.{0}_{1}\");\n",  //$NON-NLS-1$
    	    				form.getName(), page.getName()), out);
        		}  		
    		
    			// provide form file
    			IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.widget.{0}\");\n",  //$NON-NLS-1$
    				form.getName()), out);    			
    			IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.data.{0}\");\n",  //$NON-NLS-1$
    				form.getName()), out);
    			
    			// Inner forms have no overview or chart data modules declared.
    			if (false == form.isInnerForm()) {
    				IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.widget.overview{0}\");\n",  //$NON-NLS-1$
    					form.getName()), out);
    				IOUtils.write(MessageFormat.format("dojo.provide(\"freedomapplication.chartdata.summaryDataFields{0}\");\n",  //$NON-NLS-1$
        				form.getName()), out);
    			}
    		}
    		
    		// The root-level "{name}.js" files are appended with forms before app pages, and their
    		// templates are not inlined again.
    		for(Form form : pApplication.getForms()) {
    			// gather page level widgets		
    			coalesceFile(pAppDir,
    				StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("{0}.js", form.getName())), false /* pInternalizeTemplates */, out);    			
    		}
    		for(AppPageType appPage : appPages) {
    			coalesceFile(pAppDir,
    				StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("{0}.js", appPage.getName())), false /* pInternalizeTemplates */, out);    			
    		}
    		
        } catch (FileNotFoundException e) {
           throw new ServicesPlatformException(e);
        } catch (IOException e) {
           throw new ServicesPlatformException(e);
        } finally {
        	IOUtils.closeQuietly(out);
        }
  
		return true;
	}
	
	
    private static boolean coalesceFormWidget(IStorageFile pAppDir, Form pForm, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("widget/{0}.js", pForm.getName())), false /* pInternalizeTemplates */, pStream);
    }
    
    /**
     * App page, overview and form page widgets get their templates inlined; the form, data and
     * chart data files are copied unchanged.
     */
    private static boolean coalesceAppPageWidget(IStorageFile pAppDir, AppPage pAppPage, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("widget/appPage_{0}.js", pAppPage.getName())), true /* pInternalizeTemplates */, pStream);
    }
    
    private static boolean coalesceOverviewWidget(IStorageFile pAppDir, Form pForm, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("widget/overview{0}.js", pForm.getName())), true /* pInternalizeTemplates */, pStream);
    }
    
    private static boolean coalesceFormPageWidgets(IStorageFile pAppDir, Form pForm, Page pPage, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("widget/{0}_{1}.js", pForm.getName(), pPage.getName())), true /* pInternalizeTemplates */, pStream);
    }
    
    private static boolean coalesceDataWidget(IStorageFile pAppDir, String pTypeName, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("data/{0}.js", pTypeName)), false /* pInternalizeTemplates */, pStream);
    }
    
    private static boolean coalesceChartData(IStorageFile pAppDir, Form pForm, OutputStream pStream)
    {
    	return coalesceFile(pAppDir,
    			StorageFileFactory.getInstance().createStorageFile(pAppDir, MessageFormat.format("chartdata/summaryDataFields{0}.js", pForm.getName())), false /* pInternalizeTemplates */, pStream);
    }
    
    /**
     * A missing file writes nothing and still returns true. Files are read whole and written back
     * in UTF-8.
     */
    private static boolean coalesceFile(IStorageFile pAppDir, IStorageFile pFile, boolean pInternalizeTemplates, OutputStream pStream) {
    	if(!pFile.exists())
    		return true;
    	
    	InputStream in = null;
    	try {
    		in = StorageFileFactory.getInstance().createStorageFileInputStream(pFile);
    		String widget = IOUtils.toString(in, "UTF-8"); //$NON-NLS-1$
    		
    		if(pInternalizeTemplates)
    			widget = internalizeDojoTemplates(pAppDir, widget);
    		
    		IOUtils.write(widget, pStream, "UTF-8"); //$NON-NLS-1$
    		 
    		return true;
     	 } catch (FileNotFoundException e) {
		    throw new ServicesPlatformException(e);		 
         } catch (IOException e) {
		    throw new ServicesPlatformException(e);		 
     	 } finally {
    		IOUtils.closeQuietly(in);    		 
     	 }
    }
    
 	/**
  	 * Replaces template paths in the widget source with inline templateString values.
  	 * <p>
  	 * Only single-quoted, single-line dojo.moduleUrl templatePath entries are handled.
  	 */
 	private static String internalizeDojoTemplates(IStorageFile pAppDir, String pSourceCode) throws FileNotFoundException, IOException {
		// Only single-quoted arguments followed by a trailing comma match. The module name in the
		// first argument is ignored, and the path in the second argument is resolved relative to
		// pAppDir.
		Pattern TEMPLATE_PATH_PATTERN = Pattern.compile("templatePath\\s*:\\s*dojo.moduleUrl\\('([^']*)'\\s*,\\s*'([^']*)'\\s*\\)\\s*,"); //$NON-NLS-1$
		String result = pSourceCode;
  		// Matching runs against the unmodified source, so text inserted by earlier replacements is
  		// never rescanned.
  		Matcher m = TEMPLATE_PATH_PATTERN.matcher(pSourceCode);
  		while(m.find()) {
  			String entireMatch = m.group(0); // ex: "templatePath: dojo.moduleUrl('freedomadmin', 'ui/widgets/templates/componentSelector.html'),"
			String templatePath = m.group(2); // ex: 'ui/widgets/templates/componentSelector.html' (second argument of moduleUrl)
			IStorageFile templateFile = StorageFileFactory.getInstance().createStorageFile(pAppDir, templatePath);
			InputStream templateIn = StorageFileFactory.getInstance().createStorageFileInputStream(
							templateFile);
			String template;
			try {
				template = IOUtils.toString(templateIn, "UTF-8"); //$NON-NLS-1$
			} finally {
				IOUtils.closeQuietly(templateIn);
			}
			template = escapeTemplateAsJavaScriptString(template);
			// replace swaps every identical occurrence at once. Example: templatePath:
			// dojo.moduleUrl('m', 'widget/t.html'), becomes templateString: '<escaped html>',
			result = result.replace(entireMatch, "templateString: '" + template + "',"); //$NON-NLS-1$
  		}
  		return result;
 	}
 	
 	/**
 	 * Produces text that can sit inside a single-quoted JavaScript literal: backslash, CR, LF and
 	 * both kinds of quote are escaped. Example: it's on two lines becomes it\'s followed by \n.
 	 */
 	private static String escapeTemplateAsJavaScriptString(String pTemplateHtml) {
 		StringBuilder builder = new StringBuilder();
 		char[] templateChars = pTemplateHtml.toCharArray();
 		for(char c : templateChars) {
 			if(c == '\\')
 				builder.append("\\\\"); //$NON-NLS-1$
 			else if(c == '\r')
 				builder.append("\\r"); //$NON-NLS-1$
 			else if(c == '\n')
 				builder.append("\\n"); //$NON-NLS-1$
 			else if(c == '"')
 				builder.append("\\\""); //$NON-NLS-1$
 			else if(c == '\'')
 				builder.append("\\'"); //$NON-NLS-1$
   		      else
   		          builder.append(c);
 		}
 		
 		return builder.toString();
 	}
}
