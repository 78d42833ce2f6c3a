/*
 * Collects the outcome of an application upgrade in a single map keyed by the JSON field names,
 * which toJSON marshals as it stands. Only keys whose setters have run appear in the JSON.
 */
package com.ibm.form.nitro.service.archive;

import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.ast.ValueNode;
import com.ibm.json.saj.marshall.SerializingMarshaller;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class UpgradeResult
{
	/**
	 * Field names as they appear in the JSON; KEY_SUBMITTED_OK backs the data-upgraded flag and
	 * KEY_AUTO_UPGRADE_DB the auto-upgrade flag.
	 */
	private static final String KEY_SUCCESSED = "successed";
	private static final String KEY_APP_OK = "applicationUpgradeOK";
	private static final String KEY_EMBEDDED_OK = "embeddedDataUpgradeOK";
	private static final String KEY_SUBMITTED_OK = "submittedDataUpgradeOK";
	private static final String KEY_AUTO_UPGRADE_DB = "runSubmittedDataUpgradeNow";
	private static final String KEY_ORIGINAL_NAME = "originalName";
	private static final String KEY_NEW_NAME = "newName";
	private static final String KEY_ERROR = "error";

	private Map<String, Object> mResultMap = new HashMap<String, Object>();

	public UpgradeResult()
	{

	}

	public void setOriginalName(String pName)
	{
		mResultMap.put(KEY_ORIGINAL_NAME, pName);
	}

	public String getOriginalName()
	{
		return (String) mResultMap.get(KEY_ORIGINAL_NAME);
	}

	public void setNewName(String pName)
	{
		mResultMap.put(KEY_NEW_NAME, pName);
	}

	public String getNewName()
	{
		return (String) mResultMap.get(KEY_NEW_NAME);
	}

	public void setError(String pError)
	{
		mResultMap.put(KEY_ERROR, pError);
	}

	public String getError()
	{
		return (String) mResultMap.get(KEY_ERROR);
	}

	/**
	 * Unboxes the stored Boolean, which exists only after setSuccessed has run; the other boolean
	 * getters follow the same rule for their own setters.
	 */
	public boolean isSuccessed()
	{
		return (Boolean) mResultMap.get(KEY_SUCCESSED);
	}

	public void setSuccessed(boolean pSuccessed)
	{
		mResultMap.put(KEY_SUCCESSED, pSuccessed ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isApplicationUpgraded()
	{
		return (Boolean) mResultMap.get(KEY_APP_OK);
	}

	public void setApplicationUpgraded(boolean pUpgraded)
	{
		mResultMap.put(KEY_APP_OK, pUpgraded ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isEmbeddedUpgraded()
	{
		return (Boolean) mResultMap.get(KEY_EMBEDDED_OK);
	}

	public void setEmbeddedUpgraded(boolean pUpgraded)
	{
		mResultMap.put(KEY_EMBEDDED_OK, pUpgraded ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isDataUpgraded()
	{
		return (Boolean) mResultMap.get(KEY_SUBMITTED_OK);
	}

	public void setDataUpgraded(boolean pUpgraded)
	{
		mResultMap.put(KEY_SUBMITTED_OK, pUpgraded ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isAutoUpgradeDB()
	{
		return (Boolean) mResultMap.get(KEY_AUTO_UPGRADE_DB);
	}

	public void setAutoUpgradeDB(boolean pAuto)
	{
		mResultMap.put(KEY_AUTO_UPGRADE_DB, pAuto ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Marshals the map to a JSON object with SerializingMarshaller and JSONWriter. The text is
	 * taken from the StringWriter before the writer is closed, and an IOException surfaces as an
	 * unchecked RuntimeException.
	 */
	public String toJSON()
	{
		try
		{
			SerializingMarshaller m = new SerializingMarshaller();
			ValueNode vn = m.marshall(mResultMap);

			StringWriter stringWriter = new StringWriter();
			JSONWriter writer = new JSONWriter(stringWriter);

			writer.writeJSON(vn);

			String returnValue = stringWriter.toString();
			writer.close();

			return returnValue;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
