package com.ibm.freedom.service.templates;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Template list service is responsible to dynamically build a list of templates to instantiate.
 * The templates list is extracted from templates.xml file, which is read once and
 * parsed once. The parsed templates list is later cached. 
 */
public class TemplateListService extends BasicService 
{
	
	private static final Log sLog = LogFactory.getLog(TemplateListService.class);
	private static final String TEMPLATES_FILE = "com/ibm/freedom/service/templates/templates.xml"; 
	
	/*
	 * templates.xml file parse results cache. 
	 */
	private String mCachedTemplates = null;
	
	
	/**
	 * Procedure for reading given template.xml file and parsing its contents.
	 * The output of the parsing is later cached.
	 */
	public void onGET (IHttpHelper pHttpHelper)
	{
		logEntered(pHttpHelper, "onGET");
		
		// The check and the assignment are not synchronized, so two first requests can both parse
		// the resource; each builds the same string from it.
		if (null == mCachedTemplates) { // templates.xml file parse results not cached
			try {
				// The result is a JavaScript array literal with single-quoted strings, not strict
				// JSON.
				StringBuffer templatesJsonStr = new StringBuffer();
				templatesJsonStr.append("[\n");
				
				XPath xpath = XPathFactory.newInstance().newXPath();
				Document doc = readTemplatesFile();	
				
				// Get all template categories
				NodeList categoriesNodes = (NodeList) xpath.evaluate("template-categories/category", doc, XPathConstants.NODESET);
				parseTemplatesNodes(categoriesNodes, xpath, templatesJsonStr);

				// Every category ends with "},\n"; the last separator is cut before the bracket
				// closes. With no categories the text stays "[\n" and the result is "[\n]".
				if (templatesJsonStr.length()>1 && templatesJsonStr.substring(templatesJsonStr.length()-2).equals(",\n")) 
				{
					templatesJsonStr.delete(templatesJsonStr.length()-2, templatesJsonStr.length());
				}
				templatesJsonStr.append("]");
				
				mCachedTemplates = templatesJsonStr.toString();
			
			} catch (Exception ex) {
				// On any failure the cache stays null, so the next request tries the whole parse
				// again.
				throw new ServicesPlatformException(Messages.TemplateListService_CLFNI0172E_FailedLoadAndParseSteps, ex);
			}
		}
		
		// Response is sent over HTTP. 
		pHttpHelper.sendText(mCachedTemplates);
	}

	
	/**
	 * Read templates.xml file template.
	 * @return Document of the templates.xml file
	 */
	protected Document readTemplatesFile() throws IOException, SAXException, ParserConfigurationException
	{
		ClassLoader loader = TemplateListService.class.getClassLoader();
		// getResourceAsStream returns null when the resource is not on the classpath.
		InputStream is = loader.getResourceAsStream(TEMPLATES_FILE);
		return XMLUtils.parseDocument(is);
	}
	
	
	/**
	 * Parse input node list of <template-categories> nodes
	 * @param pTemplateNodes node list to be parsed
	 */
	protected void parseTemplatesNodes(NodeList pTemplateNodes, XPath pXPath, StringBuffer pTemplatesJsonStr) throws Exception
	{
		// A null or empty list appends nothing.
		if ( (null == pTemplateNodes) || (pTemplateNodes.getLength() <= 0) ) return;
			
		for (int i=0; i<pTemplateNodes.getLength(); i++)
		{
			parseCategory(pTemplateNodes.item(i), pXPath, pTemplatesJsonStr);
		}
	}


	/**
	 * Parse input category Node, extracted from <template-categories> node
	 * @param pCategoryNode category Node to be parsed
	 */
	protected void parseCategory(Node pCategoryNode, XPath pXPath, StringBuffer pTemplatesJsonStr) throws XPathExpressionException
	{	
		if (null == pCategoryNode) return;
			
		pTemplatesJsonStr.append("{\n");
		
		// A missing child element evaluates to an empty string under XPath string conversion, so
		// the field is emitted as ''.
		String title = pXPath.evaluate("title", pCategoryNode);
		// Element text is escaped because it is placed inside single-quoted string literals.
		title = WebEncoding.escapeJavaScriptString(title);
		
		String listTitle = pXPath.evaluate("listTitle", pCategoryNode);
		listTitle = WebEncoding.escapeJavaScriptString(listTitle);
		
		pTemplatesJsonStr.append("\t'title': '").append(title).append("',\n");
		pTemplatesJsonStr.append("\t'listTitle': '").append(listTitle).append("',\n");
		pTemplatesJsonStr.append("\t'templates': [");
		
		// Get all templates for the given category
		NodeList templateNodes = (NodeList) pXPath.evaluate("template", pCategoryNode, XPathConstants.NODESET);
		for (int i=0; i<templateNodes.getLength(); i++)
		{
			parseTemplate(templateNodes.item(i), pXPath, pTemplatesJsonStr);
		}
		
		// Strips the ",\n" left by the last template; with no templates the text ends in "[" and
		// nothing is cut.
		if (pTemplatesJsonStr.length()>2 && pTemplatesJsonStr.substring(pTemplatesJsonStr.length()-2).equals(",\n")) 
		{
			pTemplatesJsonStr.delete(pTemplatesJsonStr.length()-2, pTemplatesJsonStr.length());
		}
		pTemplatesJsonStr.append("\t]\n");
		pTemplatesJsonStr.append("},\n");
	}
	
	
	/**
	 * Parse given template Node into Json 
	 */
	protected void parseTemplate(Node pTemplateNode, XPath pXPath, StringBuffer pTemplatesJsonStr) throws XPathExpressionException
	{
		if (null == pTemplateNode) return;
			
		String title = pXPath.evaluate("title", pTemplateNode);
		title = WebEncoding.escapeJavaScriptString(title);
		
		String createdBy = pXPath.evaluate("createdBy", pTemplateNode);
		createdBy = WebEncoding.escapeJavaScriptString(createdBy);
		
		String createDate = pXPath.evaluate("createDate", pTemplateNode);
		createDate = WebEncoding.escapeJavaScriptString(createDate);
		
		String description = pXPath.evaluate("description", pTemplateNode);
		description = WebEncoding.escapeJavaScriptString(description);
		
		// Attribute values are appended as read, without the escaping applied to the element text
		// above.
		String imgUrl = pXPath.evaluate("@imgUrl", pTemplateNode);
		String toolUrl = pXPath.evaluate("@toolUrl", pTemplateNode);
		
		pTemplatesJsonStr.append("\t{\n");
		pTemplatesJsonStr.append("\t\t'title': '").append(title).append("',\n");
		pTemplatesJsonStr.append("\t\t'createdBy': '").append(createdBy).append("',\n");
		pTemplatesJsonStr.append("\t\t'createDate': '").append(createDate).append("',\n");
		pTemplatesJsonStr.append("\t\t'description': '").append(description).append("',\n");
		pTemplatesJsonStr.append("\t\t'toolUrl': '").append(toolUrl).append("',\n");
		pTemplatesJsonStr.append("\t\t'imgUrl': '").append(imgUrl).append("'\n");
		// Each template ends with ",\n"; parseCategory removes the last one.
		pTemplatesJsonStr.append("\t},\n");	
	}


	@Override
	public Log getLog()
	{
		return sLog;
	}
}
