/*
 * Streams a business object's field metadata into a JSON builder as a "metadata" object whose
 * "fields" array holds one object per field, then one per nested table, then one per referenced
 * survey. writeRecordType writes the properties every field shares and then branches on the
 * handler's class to add limits, currency code, decimal places, survey name and select options.
 * writeTableMetaData recurses through nested helpers, giving each table an "innerForm" with its
 * own "fields" array. A survey map shared across the whole pass collects survey names on the way,
 * and those entries are emitted only after all fields and tables are written.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.freedom.common.utils.JSONUtils;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.DateHandler;
import com.ibm.hrl.groovybase.types.NumberHandler;
import com.ibm.hrl.groovybase.types.SelectManyHandler;
import com.ibm.hrl.groovybase.types.SelectOneHandler;
import com.ibm.hrl.groovybase.types.TimeHandler;
import com.ibm.hrl.groovybase.types.TimestampHandler;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.SajException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonMetadataGenerator {


	/** The table's helper object */
	private IBusinessObjectHandler mHelper;


	/** Responsible for actually creating the JSON document. */
	JSONValueBuilder mBuilder;
	/** Used for "pretty" printing output */
	boolean mIsPretty = true;

	/** Where the metadata will be returned through */
	OutputStream mOutput;

	/**
	 * When non-null, limits the field records to these names, in this list's order.
	 */
	private List<String> mColumns;
	/**
	 * Only checked for null in writeMetaData: if it is set while mColumns is null, no field
	 * records are written, though table and survey records still are.
	 */
	private List<String> mMetaColumns;

	/**
	 * Initializes the metadata generator.
	 *
	 * @param helper
	 *            The table helper
	 * @param builder
	 *            The JSON value builder
	 * @param out The output stream
	 */
	public JsonMetadataGenerator(IBusinessObjectHandler helper, JSONValueBuilder builder, OutputStream out) {
		// The builder and stream are kept as given; nothing is written until writeMetaData is
		// called.
		mHelper = helper;
		mBuilder = builder;
		mOutput = out;
	}

	/**
	 * Initializes the metadata generator.
	 *
	 * @param pHelper
	 *            The table helper
	 * @param pBuilder
	 *            The JSON value builder
	 * @param pOut
	 *            The output stream
	 * @param pIsPretty
	 *            Whether the output is for humans to look at otherwise avoid spaces etc.
	 */
	public JsonMetadataGenerator(IBusinessObjectHandler pHelper, JSONValueBuilder pBuilder, OutputStream pOut, boolean pIsPretty) {
		this(pHelper, pBuilder, pOut);
		// Overrides the field's default of true set by the three-argument constructor.
		mIsPretty = pIsPretty;
	}

	/**
	 * Writes the top-level metadata element (and iterates over all top-level
	 * attributes in the table).
	 *
	 * @throws IOException
	 * @throws SajException
	 */
	public void writeMetaData(boolean pWrite) throws SajException, IOException {

		// Keyed by survey name, so several fields sharing one survey produce a single survey
		// record; the last field seen sets its label and customAttribute.
		Map<String, Map<String, String>> surveys = new HashMap<String, Map<String, String>>();
		mBuilder.beginProperty("metadata");

		mBuilder.beginObject();

		mBuilder.beginProperty("fields");
		mBuilder.beginArray();

		if (mColumns == null && mMetaColumns == null) {
			for (Map.Entry<String, IDBTypeHandler> entry : mHelper.getFieldHandlers().entrySet()) {
				mBuilder.beginObject();
				writeRecordType(entry.getValue(), entry.getKey(), surveys);
				mBuilder.endObject();
			}
		} else if (mColumns != null) {
			for (String column : mColumns) {
				mBuilder.beginObject();
				// An unknown column yields a null handler, and writeRecordType then writes
				// nothing, leaving an empty {} in the array.
				writeRecordType(mHelper.getFieldHandlers().get(column), column, surveys);
				mBuilder.endObject();
			}
		}

		// Tables go into the same "fields" array after the plain fields, and they must be written
		// before the survey loop because nested fields also add surveys to the map.
		writeTableMetaData(mHelper.getHelpersMap(), surveys);

		for (Map.Entry<String, Map<String, String>> entry : surveys.entrySet()) {
			writeSurveyRecord(entry.getKey(), entry.getValue().get("label"), entry.getValue().get("customAttribute"));
		}

		mBuilder.endArray(); // ends 'fields'

		mBuilder.endObject();

		if (pWrite) {
			// Serializes the builder's whole root node, not just the metadata part, so anything
			// the caller built before is written too; with pWrite false the caller keeps the
			// builder to add more and write it later.
			JSONUtils.writeToStream(mBuilder.getValue().getRootNode(), mOutput, mIsPretty);
		}
	}

	/**
	 * Writes the survey name of a field and remembers the survey so that it is
	 * later written as a record of its own.
	 *
	 * @param pName
	 * @param pLabel
	 * @param pCustomAttribute
	 * @param pSurveys
	 * @throws SajException
	 */
	private void writeSurvey(String pName, String pLabel, String pCustomAttribute, Map<String, Map<String, String>> pSurveys)
			throws SajException {
		// A null name means the field has no survey: no "survey" property and no survey record.
		if (pName == null) {
			return;
		}

		addProperty("survey", pName);

		Map<String, String> surveyData = new HashMap<String, String>();
		surveyData.put("label", pLabel);
		surveyData.put("customAttribute", pCustomAttribute);
		pSurveys.put(pName, surveyData);
	}

	/**
	 * Writes a survey as a field record.
	 *
	 * @param pSurveyName
	 * @param pSurveyLabel
	 * @param pCustomAttr
	 * @throws SajException
	 */
	private void writeSurveyRecord(String pSurveyName, String pSurveyLabel, String pCustomAttr)
			throws SajException {
		mBuilder.beginObject();

		writeName(pSurveyName);
		addProperty("uiType", "survey");
		addProperty("customAttribute", pCustomAttr);
		addProperty("label", pSurveyLabel);

		mBuilder.endObject();
	}

	/**
	 * Fills an object the caller has already opened and will close; the property order is name,
	 * uiType, dataType, then the optional ones, the type-specific data, and options last.
	 */
	private void writeRecordType(IDBTypeHandler pFieldHandler, String pColumn, Map<String, Map<String, String>> pSurveys)
			throws SajException {
		if (pFieldHandler == null) {
			return;
		}

		writeName(pColumn);
		writeUiType(pFieldHandler);
		writeDataType(pFieldHandler);
		writeLabel(pFieldHandler);
		writeRequired(pFieldHandler);
		writeDataLabel(pFieldHandler);

		writeCustomAttr(pFieldHandler);

		writeHandlerSpecificData(pFieldHandler, pSurveys);

		writeOptions(pFieldHandler);

	}

	/**
	 * Writes {"options":{"option":[{"label":key,"value":value},...]}} in the map's iteration
	 * order; the property is left out entirely when the map is null or empty.
	 */
	private void writeOptions(IDBTypeHandler pFieldHandler) throws SajException {
		Map<String, String> selectOptionsMap = null;
		if (pFieldHandler instanceof SelectOneHandler) {
			selectOptionsMap = ((SelectOneHandler) pFieldHandler).getSelectOptionsMap();
		} else if (pFieldHandler instanceof SelectManyHandler) {
			selectOptionsMap = ((SelectManyHandler) pFieldHandler).getSelectOptionsMap();
		}

		if (selectOptionsMap == null) {
			return;
		}

		if (selectOptionsMap.isEmpty()) {
			return;
		}

		mBuilder.beginProperty("options");
		mBuilder.beginObject();

		mBuilder.beginProperty("option");
		mBuilder.beginArray();

		for (Map.Entry<String, String> entry : selectOptionsMap.entrySet()) {
			mBuilder.beginObject();

			addProperty("label", entry.getKey());
			addProperty("value", entry.getValue());

			mBuilder.endObject();
		}

		mBuilder.endArray();

		mBuilder.endObject();
	}

	private void writeHandlerSpecificData(IDBTypeHandler pFieldHandler, Map<String, Map<String, String>> pSurveys)
			throws SajException {
		// Only the first matching branch runs, so a handler matching more than one of these
		// classes gets only the earlier branch's data.
		if (pFieldHandler instanceof CurrencyHandler) {
			writeCurrencySpecificData((CurrencyHandler) pFieldHandler);
		} else if (pFieldHandler instanceof NumberHandler) {
			writeNumberSpecificData((NumberHandler) pFieldHandler);
		} else if (pFieldHandler instanceof SelectOneHandler) {
			writeSelectOneSpecificData((SelectOneHandler) pFieldHandler, pSurveys);
		} else if (pFieldHandler instanceof SelectManyHandler) {
			writeSelectManySpecificData((SelectManyHandler) pFieldHandler, pSurveys);
		} else if (pFieldHandler instanceof DateHandler) {
			writeDateSpecificData((DateHandler) pFieldHandler);
		} else if (pFieldHandler instanceof TimeHandler) {
			writeTimeSpecificData((TimeHandler) pFieldHandler);
		} else if (pFieldHandler instanceof TimestampHandler) {
			writeTimestampSpecificData((TimestampHandler) pFieldHandler);
		}

	}

	private void writeCurrencySpecificData(CurrencyHandler pFieldHandler) throws SajException {
		// An unbounded side becomes null so writeMinMax leaves it out; for example, an unbounded
		// minimum with a maximum of 100.0 writes only "max":100.0.
		Double min = pFieldHandler.isIsMinUnbounded() ? null : pFieldHandler.getMinValue();
		Double max = pFieldHandler.isIsMaxUnbounded() ? null : pFieldHandler.getMaxValue();

		writeMinMax(min, max);

		String code = pFieldHandler.getCurrencyCode();
		if (code != null) {
			addProperty("currencyCode", code);
		}
	}

	private void writeNumberSpecificData(NumberHandler pFieldHandler) throws SajException {
		Double min = pFieldHandler.isIsMinUnbounded() ? null : pFieldHandler.getMinValue();
		Double max = pFieldHandler.isIsMaxUnbounded() ? null : pFieldHandler.getMaxValue();

		writeMinMax(min, max);
		// Integer fields carry no decimal places; any other type writes them, for example
		// "decimalPlaces":2.
		if (!pFieldHandler.getType().equals("integer")) {
			addProperty("decimalPlaces", pFieldHandler.getDecimalPlaces());
		}
	}

	private void writeSelectManySpecificData(SelectManyHandler pFieldHandler, Map<String, Map<String, String>> pSurveys)
			throws SajException {
		writeSurvey(pFieldHandler.getSurveyName(), pFieldHandler.getSurveyLabel(), pFieldHandler.getSurveyCustomAttr(),
				pSurveys);
	}

	private void writeSelectOneSpecificData(SelectOneHandler pFieldHandler, Map<String, Map<String, String>> pSurveys)
			throws SajException {
		writeSurvey(pFieldHandler.getSurveyName(), pFieldHandler.getSurveyLabel(), pFieldHandler.getSurveyCustomAttr(),
				pSurveys);
	}

	private void writeDateSpecificData(DateHandler pFieldHandler) throws SajException {
		String min = pFieldHandler.isIsMinUnbounded() ? null : pFieldHandler.getMinValue();
		String max = pFieldHandler.isIsMaxUnbounded() ? null : pFieldHandler.getMaxValue();

		writeMinMax(min, max);
	}

	private void writeTimeSpecificData(TimeHandler pFieldHandler) throws SajException {
		String min = pFieldHandler.isIsMinUnbounded() ? null : pFieldHandler.getMinValue();
		String max = pFieldHandler.isIsMaxUnbounded() ? null : pFieldHandler.getMaxValue();

		writeMinMax(min, max);
	}

	private void writeTimestampSpecificData(TimestampHandler pFieldHandler) throws SajException {
		String min = pFieldHandler.isIsMinUnbounded() ? null : pFieldHandler.getMinValue();
		String max = pFieldHandler.isIsMaxUnbounded() ? null : pFieldHandler.getMaxValue();

		writeMinMax(min, max);
	}

	/**
	 * Typed as Object so addProperty picks the JSON kind: Double limits become numbers, and date
	 * and time limits stay strings.
	 */
	private void writeMinMax(Object min, Object max) throws SajException {
		if (min != null) {
			addProperty("min", min);
		}

		if (max != null) {
			addProperty("max", max);
		}
	}

	/**
	 * Each table's inner fields go into its own innerForm "fields" array, with deeper tables
	 * recursed into that same array, so the JSON nesting mirrors the helper tree; pSurveys is
	 * passed down so surveys found at any depth reach the top-level list.
	 */
	private void writeTableMetaData(Map<String, IBusinessObjectHandler> pInnerHelpersMap, Map<String, Map<String, String>> pSurveys)
			throws SajException {

		for (Map.Entry<String, IBusinessObjectHandler> entry : pInnerHelpersMap.entrySet()) {
			mBuilder.beginObject();

			final String attName = entry.getKey();
			final IBusinessObjectHandler value = entry.getValue();
			addProperty("name", attName.toString());
			addProperty("uiType", "table");
			addProperty("dataType", "table");
			// Unlike field records, these three are written even when null, through
			// getNonNullString in addProperty.
			addProperty("label", value.getLabel());
			addProperty("dataLabel", value.getDataLabel());
			addProperty("customAttribute", value.getCustomAttr());

			mBuilder.beginProperty("innerForm");
			mBuilder.beginObject();
			addProperty("innerFormId", value.getFormName());

			mBuilder.beginProperty("fields");
			mBuilder.beginArray();

			Map<String, IBusinessObjectHandler> innerHelpersMapList = value.getHelpersMap();
			for (Map.Entry<String, IDBTypeHandler> fieldHandle : value.getFieldHandlers().entrySet()) {
				mBuilder.beginObject();
				writeRecordType(fieldHandle.getValue(), fieldHandle.getKey(), pSurveys);
				mBuilder.endObject();
			}

			if (!innerHelpersMapList.isEmpty()) {
				writeTableMetaData(innerHelpersMapList, pSurveys);
			}
			// Closes in reverse order of opening: the inner fields array, then innerForm, then the
			// table object.
			mBuilder.endArray();

			mBuilder.endObject();

			mBuilder.endObject();
		}
	}

	private void writeName(String pName) throws SajException {
		addProperty("name", pName);

	}

	private void writeUiType(IDBTypeHandler pFieldHandler) throws SajException {
		addProperty("uiType", pFieldHandler.getUiType());

	}

	private void writeDataType(IDBTypeHandler pFieldHandler) throws SajException {
		addProperty("dataType", pFieldHandler.getDataType());
	}

	private void writeLabel(IDBTypeHandler pFieldHandler) throws SajException {
		String label = pFieldHandler.getLabel();
		if (label == null) {
			return;
		}
		addProperty("label", label);
	}

	/**
	 * Always written, unlike label, dataLabel and customAttribute, which are left out when null.
	 */
	private void writeRequired(IDBTypeHandler pFieldHandler) throws SajException {
		boolean mandatory = pFieldHandler.isMandatory();
		addProperty("required", mandatory);

	}

	private void writeDataLabel(IDBTypeHandler pFieldHandler) throws SajException {
		String dataLabel = pFieldHandler.getDataLabel();
		if (dataLabel == null) {
			return;
		}
		addProperty("dataLabel", dataLabel);
	}

	private void writeCustomAttr(IDBTypeHandler pFieldHandler) throws SajException {
		String customAttr = pFieldHandler.getCustomAttr();
		if (customAttr == null) {
			return;
		}
		addProperty("customAttribute", customAttr);
	}

	/**
	 * Each call writes a complete property. Integer and Long keep their integer form, other Number
	 * types such as Float go through doubleValue, and everything else, including null, is written
	 * as the string from getNonNullString.
	 */
	private void addProperty(String pName, Object pValue) throws SajException {
		mBuilder.beginProperty(pName);

		if (pValue instanceof Integer) {
			mBuilder.value(((Integer) pValue).intValue());
		} else if (pValue instanceof Boolean) {
			mBuilder.value(((Boolean) pValue).booleanValue());
		} else if (pValue instanceof Long) {
			mBuilder.value(((Long) pValue).longValue());
		} else if (pValue instanceof Double) {
			mBuilder.value(((Double) pValue).doubleValue());
		} else if (pValue instanceof Number) {
			mBuilder.value(((Number) pValue).doubleValue());
		} else {
			mBuilder.value(BusinessObjectHandlerBase.getNonNullString(pValue));
		}

		mBuilder.endProperty();
	}

}
