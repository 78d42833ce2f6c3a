package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.IBO2XmlGenerator;
import com.ibm.form.nitro.service.data.IBOGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.DateHandler;
import com.ibm.hrl.groovybase.types.NumberHandler;
import com.ibm.hrl.groovybase.types.SelectManyHandler;
import com.ibm.hrl.groovybase.types.SelectOneHandler;
import com.ibm.hrl.groovybase.types.TimeHandler;
import com.ibm.hrl.groovybase.types.TimestampHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Streams one XML document of the form data/recordCount, metadata, records. Rows are kept in a DOM
 * until finished(), so the whole result set is held in memory before any record is written.
 */
public class XmlResultsGenerator implements IStreamingResultsGenerator {

	private OutputStream mOutput;
	private int mCount;
	private IBO2XmlGenerator mBoXmlGenerator;
	private IBOGenerator mBOGenerator;
	private List<String> mColumns;
	private List<String> mMetaColumns;

	private ByteArrayOutputStream mContentStream;
	private IBusinessObjectHandler mHelper;

	private Document mDocument;
	private Element mRootElement;

	public XmlResultsGenerator(String pFormName, OutputStream pOutput) {

		mOutput = pOutput;

	}

	/**
	 * Must be called before addResult(); it resets the row count and builds the DOM whose
	 * "records" root collects every row.
	 */
	public void start(IBusinessObjectHandler pHelper, ISelectContext pContext) throws FreedomException {

		mCount = 0;

		pContext.setHandler(pHelper);

		mColumns = pContext.getColumns();
		mMetaColumns = pContext.getMetaColumns();

		// Prepare to receive data
		mBoXmlGenerator = pHelper.getBusinessObject2XmlGenerator(mColumns, mMetaColumns);
		mBOGenerator = pHelper.getRs2BusinessObjectGenerator(true, pContext.isLimited(), mColumns, mMetaColumns);

		mContentStream = new ByteArrayOutputStream();

		mHelper = pHelper;

		mDocument = XMLUtils.newDocument();
		mRootElement = mDocument.createElement("records");
		mDocument.appendChild(mRootElement);

	}

	/**
	 * Each row is turned into a business object and appended under the "records" root; mCount
	 * becomes the recordCount written in finished().
	 */
	public void addResult(Map<String, Object> pRow) throws FreedomException {
		Map<String, Object> bo = mBOGenerator.generate(pRow);
		mBoXmlGenerator.generateXml(bo, mDocument, mRootElement);
		mCount++;
	}

	public void finishedResults(Data pConnection) throws FreedomException {

	}

	/**
	 * The header, the metadata and the closing tag go straight to mOutput, and the records go
	 * through the transformer onto the same stream, so these steps must keep this order to produce
	 * well-formed output.
	 */
	public void finished() throws FreedomException {
		try {
			mContentStream.close();

			// This is the only XML declaration in the output; its UTF-8 matches the encoding used
			// by write() and by the transformer's writer.
			write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			write("<data><recordCount>" + mCount + "</recordCount>");

			writeMetaData();

			try {

				TransformerFactory transformerFactory = TransformerFactory
						.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				// The records document is nested inside the data element, so a second declaration
				// from the transformer would make the output invalid.
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
						"yes");
				StreamResult streamResult = new StreamResult(
						new OutputStreamWriter(mOutput, "UTF-8"));
				DOMSource source = new DOMSource(mDocument);
				transformer.transform(source, streamResult);
			} catch (TransformerConfigurationException ex) {
				throw new FreedomException(ex);
			} catch (TransformerException ex) {
				throw new FreedomException(ex);
			}

			write("</data>");
		} catch (IOException ex) {
			throw new FreedomException(ex);
		}
	}

	/**
	 * With neither column list set, every known field handler is described. With mColumns set,
	 * only those columns are described, in that order. With only mMetaColumns set, no field
	 * entries are written.
	 */
	private void writeMetaData() throws IOException {

		write("<metadata>");
		// Surveys are collected while fields are written so that each survey gets one entry after
		// all fields. A repeated survey name keeps the last label seen. HashMap order is
		// unspecified.
		Map<String, String> surveys = new HashMap<String, String>();

		if (mColumns == null && mMetaColumns == null) {
			for (Map.Entry<String, IDBTypeHandler> entry : mHelper.getFieldHandlers().entrySet())
				writeElementType(entry.getValue(), entry.getKey(), surveys);
		} else if (mColumns != null) {
			for (String column : mColumns) {
				writeElementType(mHelper.getFieldHandlers().get(column), column, surveys);
			}
		}

		for (Map.Entry<String, String> entry : surveys.entrySet())
			writeSurveyElement(entry.getKey(), entry.getValue());

		write("</metadata>");
	}

	/**
	 * Write element type information to the output data
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 * @param pColumn
	 *            column name
	 * @param pSurveys
	 *            hash map of the survey names and their labels
	 */
	private void writeElementType(IDBTypeHandler pFieldHandler, String pColumn,
			Map<String, String> pSurveys) throws IOException {
		// A column with no handler gets no elementType at all, and any survey it would have added
		// is not collected.
		if (pFieldHandler == null)
			return; // no type info found, skip this element

		write("<elementType><name>" + WebEncoding.escapeXML(pColumn)
				+ "</name>");
		writeUiType(pFieldHandler);
		writeDataType(pFieldHandler);
		writeLabel(pFieldHandler);
		writeDataLabel(pFieldHandler);
		writeCustomAttr(pFieldHandler);
		writeHandlerSpecificData(pFieldHandler, pSurveys);
		writeOptions(pFieldHandler);

		write("</elementType>");
	}

	private void writeSurveyElement(String pSurveyName, String pSurveyLabel)
			throws IOException {
		write("<elementType><name>" + WebEncoding.escapeXML(pSurveyName)
				+ "</name>");
		write("<uiType>survey</uiType>");
		write("<label>" + WebEncoding.escapeXML(pSurveyLabel) + "</label>");
		write("</elementType>");
	}

	private void writeUiType(IDBTypeHandler pFieldHandler) throws IOException {
		write("<uiType>" + WebEncoding.escapeXML(pFieldHandler.getUiType())
				+ "</uiType>");
	}

	private void writeDataType(IDBTypeHandler pFieldHandler) throws IOException {
		write("<dataType>" + WebEncoding.escapeXML(pFieldHandler.getDataType())
				+ "</dataType>");
	}

	private void writeLabel(IDBTypeHandler pFieldHandler) throws IOException {
		String label = pFieldHandler.getLabel();
		if (label == null)
			return;
		write("<label>" + WebEncoding.escapeXML(label) + "</label>");
	}

	private void writeDataLabel(IDBTypeHandler pFieldHandler) throws IOException {
		String dataLabel = pFieldHandler.getDataLabel();
		if (dataLabel == null)
			return;
		write("<dataLabel>" + WebEncoding.escapeXML(dataLabel) + "</dataLabel>");
	}

	private void writeCustomAttr(IDBTypeHandler pFieldHandler)
			throws IOException {
		String customAttr = pFieldHandler.getCustomAttr();
		if (customAttr == null)
			return;
		write("<customAttribute>" + WebEncoding.escapeXML(customAttr)
				+ "</customAttribute>");
	}

	private void writeOptions(IDBTypeHandler pFieldHandler) throws IOException {
		Map<String, String> selectOptionsMap = null;
		boolean isMultiple = false;

		// SelectMany is marked with kind="multiple" so a reader can tell it from a single choice.
		if (pFieldHandler instanceof SelectOneHandler) {
			selectOptionsMap = ((SelectOneHandler) pFieldHandler)
					.getSelectOptionsMap();
		} else if (pFieldHandler instanceof SelectManyHandler) {
			selectOptionsMap = ((SelectManyHandler) pFieldHandler)
					.getSelectOptionsMap();
			isMultiple = true;
		}

		// A null or empty option map writes no options element.
		if (selectOptionsMap == null || selectOptionsMap.isEmpty()) {
			return;
		}

		if (isMultiple)
			write("<options kind=\"multiple\">");
		else
			write("<options>");

		// The map value becomes the value attribute and the key becomes the option text.
		for (Map.Entry<String, String> entry : selectOptionsMap.entrySet()) {
			StringBuilder option = new StringBuilder();
			option.append("<option value=\"")
					.append(WebEncoding.escapeXML(entry.getValue()))
					.append("\">");
			option.append(WebEncoding.escapeXML(entry.getKey()));
			option.append("</option>");
			write(option.toString());
		}

		write("</options>");
	}

	/**
	 * Write min and max values
	 * 
	 * @param min
	 * @param max
	 */
	private void writeMinMax(String min, String max) throws IOException {
		if (min != null)
			write("<min>" + WebEncoding.escapeXML(min) + "</min>");
		if (max != null)
			write("<max>" + WebEncoding.escapeXML(max) + "</max>");
	}

	/**
	 * Write survey name
	 * 
	 * @param pName
	 *            the name of the survey
	 * @param pSurveys
	 *            hash map of the survey names and their labels
	 */
	private void writeSurvey(String pName, String pLabel,
			Map<String, String> pSurveys) throws IOException {
		// A field without a survey name adds nothing to the survey map.
		if (pName == null)
			return;
		write("<survey>" + WebEncoding.escapeXML(pName) + "</survey>");
		pSurveys.put(pName, pLabel);
	}

	/**
	 * Write field information that is specific to the data type represented by
	 * a given field handler. Not all handlers have specific information to
	 * write.
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 * @param pSurveys
	 *            hash map of the survey names and their labels
	 */
	private void writeHandlerSpecificData(IDBTypeHandler pFieldHandler,
			Map<String, String> pSurveys) throws IOException {
		// Only the first matching branch runs, so currency is tested before number and a handler
		// matching both gets only the currency output.
		if (pFieldHandler instanceof CurrencyHandler) {
			writeCurrencySpecificData((CurrencyHandler) pFieldHandler);
		} else if (pFieldHandler instanceof NumberHandler) {
			writeNumberSpecificData((NumberHandler) pFieldHandler);
		} else if (pFieldHandler instanceof SelectOneHandler) {
			writeSelectOneSpecificData((SelectOneHandler) pFieldHandler,
					pSurveys);
		} else if (pFieldHandler instanceof SelectManyHandler) {
			writeSelectManySpecificData((SelectManyHandler) pFieldHandler,
					pSurveys);
		} else if (pFieldHandler instanceof DateHandler) {
			writeDateSpecificData((DateHandler) pFieldHandler);
		} else if (pFieldHandler instanceof TimeHandler) {
			writeTimeSpecificData((TimeHandler) pFieldHandler);
		} else if (pFieldHandler instanceof TimestampHandler) {
			writeTimestampSpecificData((TimestampHandler) pFieldHandler);
		} else {
			// There is no handler-specific data to write
		}
	}

	/**
	 * Write min and max values, and currency code for a CurrencyHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 */
	private void writeCurrencySpecificData(CurrencyHandler pFieldHandler)
			throws IOException {
		// The bounds are read only when not unbounded, so an unbounded side is never dereferenced
		// and writes no element.
		String min = (pFieldHandler.isIsMinUnbounded()) ? null
				: pFieldHandler.getMinValue().toString();
		String max = (pFieldHandler.isIsMaxUnbounded()) ? null
				: pFieldHandler.getMaxValue().toString();
		writeMinMax(min, max);
		String code = pFieldHandler.getCurrencyCode();
		if (code != null)
			write("<currencyCode>" + WebEncoding.escapeXML(code)
					+ "</currencyCode>");
	}

	/**
	 * Write min and max values, and decimal places for a NumberHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 */
	private void writeNumberSpecificData(NumberHandler pFieldHandler)
			throws IOException {
		// Double.toString always gives a decimal form, so a bound of 5 is written as "5.0".
		String min = (pFieldHandler.isIsMinUnbounded()) ? null : Double
				.toString(pFieldHandler.getMinValue());
		String max = (pFieldHandler.isIsMaxUnbounded()) ? null : Double
				.toString(pFieldHandler.getMaxValue());
		writeMinMax(min, max);
		// Integer fields get no decimalPlaces element; every other number type must supply decimal
		// places.
		if (!pFieldHandler.getType().equals("integer"))
			write("<decimalPlaces>"
					+ WebEncoding.escapeXML(pFieldHandler.getDecimalPlaces()
							.toString()) + "</decimalPlaces>");
	}

	/**
	 * Write data related to a SelectManyHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 * @param pSurveys
	 *            hash map of the survey names and their labels
	 */
	private void writeSelectManySpecificData(SelectManyHandler pFieldHandler,
			Map<String, String> pSurveys) throws IOException {
		writeSurvey(pFieldHandler.getSurveyName(),
				pFieldHandler.getSurveyLabel(), pSurveys);
	}

	/**
	 * Write data related to a SelectOneHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 * @param pSurveys
	 *            hash map of the survey names and their labels
	 */

	private void writeSelectOneSpecificData(SelectOneHandler pFieldHandler,
			Map<String, String> pSurveys) throws IOException {
		writeSurvey(pFieldHandler.getSurveyName(),
				pFieldHandler.getSurveyLabel(), pSurveys);
	}

	/**
	 * Write min and max values for a DateHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 */
	private void writeDateSpecificData(DateHandler pFieldHandler)
			throws IOException {
		String min = (pFieldHandler.isIsMinUnbounded()) ? null
				: pFieldHandler.getMinValue();
		String max = (pFieldHandler.isIsMaxUnbounded()) ? null
				: pFieldHandler.getMaxValue();
		writeMinMax(min, max);
	}

	/**
	 * Write min and max values for a TimeHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 */
	private void writeTimeSpecificData(TimeHandler pFieldHandler)
			throws IOException {
		String min = (pFieldHandler.isIsMinUnbounded()) ? null
				: pFieldHandler.getMinValue();
		String max = (pFieldHandler.isIsMaxUnbounded()) ? null
				: pFieldHandler.getMaxValue();
		writeMinMax(min, max);
	}

	/**
	 * Write min and max values for a TimestampHandler
	 * 
	 * @param pFieldHandler
	 *            field handler for this field
	 */
	private void writeTimestampSpecificData(TimestampHandler pFieldHandler)
			throws IOException {
		String min = (pFieldHandler.isIsMinUnbounded()) ? null
				: pFieldHandler.getMinValue();
		String max = (pFieldHandler.isIsMaxUnbounded()) ? null
				: pFieldHandler.getMaxValue();
		writeMinMax(min, max);
	}

	/**
	 * Writes the raw bytes directly with no escaping; callers escape any value they embed.
	 */
	private void write(String pString) throws IOException {
		mOutput.write(pString.getBytes("UTF-8"));
	}
}
