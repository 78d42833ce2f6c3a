/*
 * Renders a list of business-object maps as one JSON document and writes it to the output stream.
 * generate reads the selected columns from the select context, creates a JSONValueBuilder and
 * optionally has JsonMetadataGenerator write form metadata. It then either wraps the records in an
 * items array with a recordCount or, for a single item-only record, writes its properties at the
 * top level. For each record, writeIdentifyingProperties maps system columns to JSON names, and
 * writeRecords writes form fields and nested tables, with writeRecordsForTable recursing into
 * table rows. The builder and column lists are fields set in generate, which the private writers
 * depend on.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.common.utils.JSONUtils;
import com.ibm.hrl.groovybase.types.AttachmentHandler;
import com.ibm.hrl.groovybase.types.BooleanHandler;
import com.ibm.hrl.groovybase.types.CurrencyHandler;
import com.ibm.hrl.groovybase.types.NameHandler;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.SajException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

/**
 * JSON Results Generator.
 */
public class JSONResultsGenerator implements IResultsGenerator
{
	private OutputStream mOutput;
	private IBusinessObjectHandler mHelper;
	/**
	 * Field column names from the select context, checked against field-handler map keys in
	 * writeRecords.
	 */
	private List<String> mColumns;
	/**
	 * System column names such as updated or author_name, which pick the identifying properties to
	 * write.
	 */
	private List<String> mMetaColumns;
	/**
	 * Table attribute names whose nested rows are written.
	 */
	private List<String> mTableColumns;
	/**
	 * Recreated on each generate call; every writer adds to this one tree, which is serialized
	 * once at the end.
	 */
	private JSONValueBuilder mBuilder;
	/**
	 * Whether JsonMetadataGenerator writes form metadata into the document before the records.
	 */
	private boolean mPrintMetaData;
	/**
	 * When true, every column check passes, and the column lists may be null.
	 */
	private boolean mIsSelectAllColumns = false;
	/**
	 * Supplies the submit button ids for each record's flow state.
	 */
	protected IWorkflowController mWorkflowController;

	public JSONResultsGenerator(IBusinessObjectHandler pHelper, OutputStream pOutput,
			boolean pPrintMetaData, IWorkflowController pWorkflowController)
	{
		this.mOutput = pOutput;
		this.mHelper = pHelper;
		this.mWorkflowController = pWorkflowController;
		this.mPrintMetaData = pPrintMetaData;
	}

	@SuppressWarnings("unchecked")
	private void writeRecords(Map<String, Object> pBO, IBusinessObjectHandler pHelper) throws SajException
	{

		// A field is written only when all columns are selected or the handler's map key is in
		// mColumns; the value itself is read by the handler's attribute name.
		Set<Entry<String, IDBTypeHandler>> fields = pHelper.getFieldHandlers().entrySet();

		for (Map.Entry<String, IDBTypeHandler> entry : fields)
		{
			IDBTypeHandler helper = null;
			if (mIsSelectAllColumns || (mColumns != null && mColumns.contains(entry.getKey())))
				helper = entry.getValue();

			if (helper != null)
			{
				if (helper instanceof AttachmentHandler || helper instanceof NameHandler)
				{
					addSubProperties(helper.getAttributeName(), pBO);
				}
				else
				{
					String key = helper.getAttributeName();
					Object value = pBO.get(key);
					// Currency and boolean values that arrive as strings are converted so they are
					// written as JSON numbers and booleans. Double.parseDouble turns 12.50 into
					// 12.5; Boolean.parseBoolean gives true only for the text true in any letter
					// case, and false otherwise.
					if ((helper instanceof CurrencyHandler) && (value instanceof String))
						value = Double.parseDouble(value.toString());
					if ((helper instanceof BooleanHandler) && (value instanceof String))
						value = Boolean.parseBoolean(value.toString());

					addProperty(BusinessObjectHandlerBase.getNonNullString(key), value);
				}
			}
		}

		// Nested tables are filtered by mTableColumns. A table with rows becomes an object holding
		// innerFormId (the inner form's name) and an items array, the same shape
		// JSON2BusinessObject reads; a table with no list is written through addProperty as a
		// plain value.
		for (Map.Entry<String, IBusinessObjectHandler> entry : pHelper.getHelpersMap().entrySet())
		{
			String attName = entry.getKey();
			Object value = pBO.get(attName);
			if (mIsSelectAllColumns || (mTableColumns != null && mTableColumns.contains(attName)))
			{
                List<Map<String, Object>> innerBoList = (List<Map<String, Object>>) pBO.get(attName);
                if (innerBoList != null)
                {
                    mBuilder.beginProperty(attName.toString());
                    mBuilder.beginObject();
                    addProperty("innerFormId", entry.getValue().getFormName());
                    mBuilder.beginProperty("items");
                    mBuilder.beginArray();
                    for (Map<String, Object> innerBo : innerBoList)
                    {
                        mBuilder.beginObject();
                        writeRecordsForTable(innerBo, entry.getValue());
                        mBuilder.endObject();
                    }
                    mBuilder.endArray();
                    mBuilder.endObject();
                }
                else
                    addProperty(BusinessObjectHandlerBase.getNonNullString(attName), value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void writeRecordsForTable(Map<String, Object> pBO, IBusinessObjectHandler pHelper) throws SajException
	{

		// Writes every field of a table row without column filtering, using the same type
		// conversions as writeRecords.
		Collection<IDBTypeHandler> fields = pHelper.getFieldHandlers().values();

		for (IDBTypeHandler helper : fields)
		{
			if (helper instanceof AttachmentHandler || helper instanceof NameHandler)
			{
				addSubProperties(helper.getAttributeName(), pBO);
			}
			else
			{
				String key = helper.getAttributeName();
				Object value = pBO.get(key);
				if ((helper instanceof CurrencyHandler) && (value instanceof String))
					value = Double.parseDouble(value.toString());
				if ((helper instanceof BooleanHandler) && (value instanceof String))
					value = Boolean.parseBoolean(value.toString());

				addProperty(BusinessObjectHandlerBase.getNonNullString(key), value);
			}
		}

		// Deeper tables recurse with the inner handler, so rows nest to any depth in the same
		// innerFormId and items shape.
		for (Map.Entry<String, IBusinessObjectHandler> entry : pHelper.getHelpersMap().entrySet())
		{
			String attName = entry.getKey();
			Object value = pBO.get(attName);
			List<Map<String, Object>> innerBoList = (List<Map<String, Object>>) pBO.get(attName);
			if (innerBoList != null)
			{
				mBuilder.beginProperty(attName.toString());
				mBuilder.beginObject();
				addProperty("innerFormId", entry.getValue().getFormName());
				mBuilder.beginProperty("items");
				mBuilder.beginArray();
				for (Map<String, Object> innerBo : innerBoList)
				{
					mBuilder.beginObject();
					writeRecordsForTable(innerBo, entry.getValue());
					mBuilder.endObject();
				}
				mBuilder.endArray();
				mBuilder.endObject();
			}
			else
				addProperty(BusinessObjectHandlerBase.getNonNullString(attName), value);
		}
	}

	@SuppressWarnings("unchecked")
	private void addSubProperties(String pKey, Map<String, Object> pBO) throws SajException
	{
		// Writes the attachment or name map as a nested object whose values go through
		// addProperty; a missing map still produces an empty object.
		mBuilder.beginProperty(pKey);
		mBuilder.beginObject();
		Object value = pBO.get(pKey);
		Map<String, Object> valueMap = (Map<String, Object>) value;
		if (valueMap != null)
		{
			for (Map.Entry<String, Object> index : valueMap.entrySet())
			{
				addProperty(BusinessObjectHandlerBase.getNonNullString(index.getKey()), index.getValue());
			}
		}
		mBuilder.endObject();
	}

	private void writeIdentifyingProperties(Map<String, Object> pBO) throws SajException
	{
		// With no meta columns and no select-all, no identifying property is written. When
		// select-all is true, the short-circuit means mMetaColumns is never read, so it may be
		// null.
		if (!mIsSelectAllColumns && (mMetaColumns == null))
			return;

		// System columns are renamed for output: updated becomes lastModified, creation_time
		// becomes created, flow_state becomes flowState and key becomes id.
		if (mIsSelectAllColumns || mMetaColumns.contains("updated"))
			addProperty("lastModified", formatTimestampToISO8601(pBO.get("updated")));
			
		// Updater columns are grouped under a lastModifiedBy object, opened if any of the three is
		// selected and holding only the selected ones.
		if (mIsSelectAllColumns || mMetaColumns.contains("updater_name") || mMetaColumns.contains("updater_email")
				|| mMetaColumns.contains("updater_login"))
		{
			mBuilder.beginProperty("lastModifiedBy");
			mBuilder.beginObject();
			if (mIsSelectAllColumns || mMetaColumns.contains("updater_name"))
				addProperty("displayName", pBO.get("updater_name"));
			if (mIsSelectAllColumns || mMetaColumns.contains("updater_email"))
				addProperty("email", pBO.get("updater_email"));
			if (mIsSelectAllColumns || mMetaColumns.contains("updater_login"))
				addProperty("login", pBO.get("updater_login"));
			mBuilder.endObject();
		}

		if (mIsSelectAllColumns || mMetaColumns.contains("creation_time"))
			addProperty("created", formatTimestampToISO8601(pBO.get("creation_time")));

		// Author columns are grouped under createdBy in the same way.
		if (mIsSelectAllColumns || mMetaColumns.contains("author_name") || mMetaColumns.contains("author_email")
				|| mMetaColumns.contains("author_login"))
		{
			mBuilder.beginProperty("createdBy");
			mBuilder.beginObject();
			if (mIsSelectAllColumns || mMetaColumns.contains("author_name"))
				addProperty("displayName", pBO.get("author_name"));
			if (mIsSelectAllColumns || mMetaColumns.contains("author_email"))
				addProperty("email", pBO.get("author_email"));
			if (mIsSelectAllColumns || mMetaColumns.contains("author_login"))
				addProperty("login", pBO.get("author_login"));
			mBuilder.endObject();
		}

		if (mIsSelectAllColumns || mMetaColumns.contains("draft_ownerid"))
			addProperty("draft_ownerid", pBO.get("draft_ownerid"));

		if (mIsSelectAllColumns || mMetaColumns.contains("flow_state"))
			addProperty("flowState", pBO.get("flow_state"));
		if (mIsSelectAllColumns || mMetaColumns.contains("key"))
			addProperty("id", pBO.get("key"));
		if (mIsSelectAllColumns || mMetaColumns.contains("uid"))
			addProperty("uid", pBO.get("uid"));
	}

	private String formatTimestampToISO8601(Object pTimestamp)
	{
		// Only a Timestamp is formatted; anything else, including null, gives an empty string.
		// Formatting in GMT makes the zone offset +0000, which is then replaced by Z, so the text
		// ends like :05.123Z.
		if (pTimestamp instanceof Timestamp)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			
			String formattedTimestamp = dateFormat.format(pTimestamp);
			formattedTimestamp = formattedTimestamp.replace("+0000", "Z");
			
			return formattedTimestamp;
		}
		
		return "";
	}
	
	private void addProperty(String pName, Object pValue) throws SajException
	{
		mBuilder.beginProperty(pName);

		// Picks the JSON value type from the Java type. Integer, Boolean, Long and Double keep
		// their kind, and other Number types are written as doubles. A String array becomes a JSON
		// array of strings; everything else, including null, is written as a string through
		// getNonNullString.
		if (pValue instanceof Integer)
		{
			mBuilder.value(((Integer) pValue).intValue());
		}
		else if (pValue instanceof Boolean)
		{
			mBuilder.value(((Boolean) pValue).booleanValue());
		}
		else if (pValue instanceof Long)
		{
			mBuilder.value(((Long) pValue).longValue());
		}
		else if (pValue instanceof Double)
		{
			mBuilder.value(((Double) pValue).doubleValue());
		}
		else if (pValue instanceof Number)
		{
			mBuilder.value(((Number) pValue).doubleValue());
		}
		else if (pValue instanceof String[])
		{
			String[] arr = (String[]) pValue;
			mBuilder.beginArray();
			for (int i = 0; i < arr.length; i++)
			{
				mBuilder.value(arr[i]);
			}
			mBuilder.endArray();
			return;
		}
		else
		{
			mBuilder.value(BusinessObjectHandlerBase.getNonNullString(pValue));
		}
		
		mBuilder.endProperty();
	}

	private void finished() throws FreedomException, SajException, IOException
	{
		// Closes the items array and then the root object that generate opened, before the tree is
		// pretty-printed to mOutput.
		boolean prettyPrint = true;
		mBuilder.endArray();
		mBuilder.endObject();

		JSONUtils.writeToStream(mBuilder.getValue().getRootNode(), mOutput, prettyPrint);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void generate(ISelectContext pContext, List<Map<String, Object>> pBOs)
	{
		// Column selections are copied from the context on every call before the builder is
		// created, since the writers read these fields.
		mColumns = pContext.getColumns();
		mMetaColumns = pContext.getMetaColumns();
		mTableColumns = pContext.getTableColumns();
		mIsSelectAllColumns = pContext.isSelectAllColumns();
		mBuilder = new JSONValueBuilder();
		try
		{
			mBuilder.beginObject();

			if (mPrintMetaData)
			{
				// Metadata shares the same builder, so it lands inside the root object ahead of
				// application_uid and formId.
				JsonMetadataGenerator metaPrinter = new JsonMetadataGenerator(mHelper, mBuilder, mOutput, true);
				metaPrinter.writeMetaData(false);
			}

			addProperty("application_uid", mHelper.getApplicationUID());
			addProperty("formId", mHelper.getFormName());

			// The envelope with recordCount and items is used when there is more than one record
			// or the context is not item-only. Example: one record with isItemOnly true skips the
			// envelope and writes its fields beside formId. An empty list with isItemOnly true
			// matches neither branch and writes nothing.
			if (pBOs.size() > 1 || !pContext.isItemOnly())
			{   
				addProperty("recordCount", pContext.getCount());
				mBuilder.beginProperty("items");
				mBuilder.beginArray();
				
				for (Map<String, Object> bo : pBOs)
				{
					mBuilder.beginObject();
					writeIdentifyingProperties(bo);
					writeRecords(bo, mHelper);
					
					// The record's flow state selects the submit buttons; the property is added
					// only when at least one id comes back.
					String flowState = (String)bo.get("flow_state");
					String[] buttons = mWorkflowController.getSubmitButtonIds(mHelper.getFormName(), flowState);
					if (buttons.length != 0)
					    addProperty("availableSubmitButtons", buttons);
					mBuilder.endObject();
				}
				finished();
			}

			else if (pBOs.size() == 1)
			{
				// ItemOnly = true
				Map<String, Object> bo = pBOs.get(0);
				
				writeIdentifyingProperties(bo);
				writeRecords(bo, mHelper);

				// Only the root object is open here, so it is closed directly instead of through
				// finished.
				mBuilder.endObject();
				JSONUtils.writeToStream(mBuilder.getValue().getRootNode(), mOutput, true);
			}
		}
		catch (SajException ex)
		{
			// Builder, stream and framework failures are all rethrown wrapped in
			// ServicesPlatformException, so generate declares no checked exceptions.
			throw new ServicesPlatformException(ex);
		}
		catch (IOException ex)
		{
			throw new ServicesPlatformException(ex);
		}
		catch (FreedomException ex)
		{
			throw new ServicesPlatformException(ex);
		}
	}
}
