package com.ibm.freedom.service;

import com.ibm.form.nitro.service.common.IServiceConstants;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.text.TemplateProcessor;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.abdera.model.Entry;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for services. Each instance owns one TemplateProcessor and offers helpers for templates,
 * XPath, debug tracing of requests and JDBC cleanup. Subclasses supply the log.
 */
public abstract class BasicService {
	/**
	 * Template processor
	 */
	private final TemplateProcessor mTemplateProcessor = new TemplateProcessor(null);

	protected BasicService() {
		super();
	}

	/**
	 * @return log for the inheriting class
	 */
	public abstract Log getLog();

	/**
	 * Process given template with the given parameters and send a resulting
	 * Atom entry to the response of the pHttpHelper object.
	 * 
	 * @param pHttpHelper
	 * @param pTemplateName
	 * @param pUid
	 *            entry Uid
	 * @param pTemplateParameters
	 * @throws Exception
	 */
	protected void sendTemplateInEntry(IHttpHelper pHttpHelper, final String pTemplateName, final String pUid,
			final Object... pTemplateParameters) throws Exception {
		// The template is processed before the entry is built. If processing throws, nothing is
		// sent and the exception reaches the caller, unlike sendTemplate.
		final String result = mTemplateProcessor.processTemplate(pTemplateName, pTemplateParameters);

		final Entry entry = AtomUtilities.createEntry(pUid);
		entry.setContent(result);
		pHttpHelper.sendEntry(entry);
	}

	/**
	 * Process given template with the given data and send the result to the response
	 * of the pHttpHelper object.
	 * @param pHttpHelper
	 * @param pTemplateName
	 * @param pTemplateParameters
	 */
	protected void sendTemplate(IHttpHelper pHttpHelper, final String pTemplateName, final Object... pTemplateParameters) {
		try {
			final String result = mTemplateProcessor.processTemplate(pTemplateName, pTemplateParameters);

			pHttpHelper.sendText(result);
		} catch (final Exception e) {
			// Any failure in processing or sending becomes an HTTP 500 response. The template name
			// is appended to the message.
			pHttpHelper.sendError(Messages.BasicService_CLFNI0049E_FailedToSendTemplate + pTemplateName, e, 500);
		}
	}

	/**
	 * Process given template with the given data.
	 *
	 * @param pTemplateName
	 * @param pTemplateParameters
	 * @return processed template
	 * @throws Exception
	 */
	protected String processTemplate(final String pTemplateName,final Object... pTemplateParameters) throws Exception {
		return mTemplateProcessor.processTemplate(pTemplateName, pTemplateParameters);
	}

	/**
	 * Evaluate XPath expression against specified XML and return result.
	 * 
	 * @param pXml
	 * @param pExpression
	 * @return evaluation result
	 */
	protected String evaluateXPath(final String pXml, final String pExpression) {
		final XPathFactory factory = XPathFactory.newInstance();
		final XPath xpath = factory.newXPath();

		final InputSource input = new InputSource(new StringReader(pXml));
		// Parse without resolving external entities
		final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// With namespace awareness on, unprefixed names in an expression match only elements that
		// have no namespace.
		builderFactory.setNamespaceAware(true);
		builderFactory.setXIncludeAware(false);
		builderFactory.setExpandEntityReferences(false);
		String result;
		try {
			// These features are set inside the try. A parser that rejects them throws
			// ParserConfigurationException, which is wrapped below like the other failures.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document document = builderFactory.newDocumentBuilder().parse(input);
			// Evaluating to a String gives the XPath string value, so an expression matching no
			// nodes returns "" rather than null.
			result = xpath.evaluate(pExpression, document);
		} catch (final XPathExpressionException e) {
			// Checked parse and evaluation failures are all rethrown as ServicesPlatformException,
			// so callers need not declare them.
			throw new ServicesPlatformException(e);
		} catch (final ParserConfigurationException e) {
			throw new ServicesPlatformException(e);
		} catch (final SAXException e) {
			throw new ServicesPlatformException(e);
		} catch (final IOException e) {
			throw new ServicesPlatformException(e);
		}

		return result;
	}

	/**
	 * Return compact class name
	 * 
	 * @return class name without package
	 */
	public String getCompactName() {
		String name = this.getClass().getName();

		final int index = name.lastIndexOf('.');
		// For example, "a.b.FooService" gives "FooService". A name with no dot, or ending in a
		// dot, is returned unchanged.
		if (index >= 0 && index < name.length() - 1) {
			name = name.substring(index + 1);
		}
		return name;
	}

	/**
	 * This tracing call should be issued on entry of a service method. If logging is available at "debug" severity, 
	 * it will print all call arguments.
	 *
	 * @param pHttpHelper
	 * @param pMethod
	 * @param pArguments
	 */
	protected void logEntered(IHttpHelper pHttpHelper, String pMethod, Object... pArguments) {
		// Returning early avoids building the whole trace string when debug is off.
		if (!getLog().isDebugEnabled()) {
			return;
		};
		StringBuffer buf = new StringBuffer(getCompactName() + "." + pMethod + Messages.BasicService_CLFNI0050I_HttpRequest  + IServiceConstants.LINE_SEPARATOR + 
		                                    "***********************************************************" + IServiceConstants.LINE_SEPARATOR + pHttpHelper.getRequestMethod() + "\\" + 
	                                        pHttpHelper.getRequestURI() + IServiceConstants.LINE_SEPARATOR + IServiceConstants.LINE_SEPARATOR);
		Enumeration<String> headers = pHttpHelper.getHeaderNames();
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			buf.append(header).append(": ");
			buf.append(pHttpHelper.getHeader(header));
			buf.append(IServiceConstants.LINE_SEPARATOR);
		}
		buf.append(Messages.BasicService_CLFNI0051I_RequestPara).append(IServiceConstants.LINE_SEPARATOR);
		Enumeration<String> parameters = pHttpHelper.getParameterNames();
		while (parameters.hasMoreElements()) {
			String parm = parameters.nextElement();
			buf.append("  ").append(parm).append(": ");
			String[] parameterValues = pHttpHelper.getParameterValues(parm);
			for (int i = 0; i < parameterValues.length; i++) {
				buf.append(Messages.BasicService_CLFNI0053I_Value.toString() + i + "=" + parameterValues[i] + "  ");
			}
			buf.append(IServiceConstants.LINE_SEPARATOR);
		}
		if (pArguments.length > 0) {
			buf.append(Messages.BasicService_CLFNI0052I_ResolvedPara).append(IServiceConstants.LINE_SEPARATOR);
		}
		// Arguments are read as name/value pairs. ("id", 7, "mode") prints only "id: 7", and an
		// odd trailing element is dropped.
		for (int i = 0; i < pArguments.length - 1; i+=2) {
			buf.append("  ").append(pArguments[i]).append(": ");
			buf.append(pArguments[i+1]);
			buf.append(IServiceConstants.LINE_SEPARATOR);
		}
		buf.append("***********************************************************");
		if (getLog().isDebugEnabled()) {
			getLog().debug(buf.toString());
		}
	}
	
	/**
	 * True for null or zero length. A whitespace-only string is not empty.
	 */
	protected boolean isEmpty(String pStr) {
		return (null == pStr || pStr.length() == 0);
	}
	
	protected void closeQuietly(Statement pStmt) {
		try {
			if (null != pStmt) {
				pStmt.close();
			}
		} catch (SQLException e) {
			// Nothing.
		}
	}
	
	/**
	 * Closes only the result set, never its statement. A SQLException is swallowed.
	 */
	protected void closeQuietly(ResultSet pRs) {
		try {
			close(pRs, null);
		} catch (SQLException e) {
			// Nothing.
		}
	}
	
	/**
	 * The result set is closed first. The statement is still closed in finally if that throws. If
	 * both throw, the statement's exception replaces the first.
	 */
	protected void close(ResultSet pResultSet, PreparedStatement pPreparedStatement) throws SQLException {
		try {
			if (null != pResultSet) {
				pResultSet.close();
			}
		} finally {
			if (null != pPreparedStatement) {
				pPreparedStatement.close();
			}
		}
	}
}
