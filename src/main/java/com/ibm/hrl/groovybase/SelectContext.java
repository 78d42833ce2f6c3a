package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.ConstraintFilter;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.types.FormFieldHandler;
import com.ibm.hrl.groovybase.types.RootFormFieldsHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the parameters of a table select. The filter keys columns, includeRecordMetadata, limited
 * and itemOnly are read lazily from the constraints on first use. The requested columns are split
 * into record, meta and table columns once per handler.
 */
public class SelectContext implements ISelectContext {

	/** Set of constraints to be applied */
	private Collection<FiltersTuple> mConstraints;

	/** Constraint connector */
	private String mConstraintsConnector;

	/** Whether or not the results should include draft records */
	private boolean mIncludeDrafts;

	/** Row-level filtering */
	private IRowLevelFilter mRowLevelFilter;

	/** The total number of results to be returned. */
	private int mCount;

	/** Whether more items exist after count value */
	private boolean mHasNext = false;

	/** Whether all fields should be returned. */
	private boolean mSelectAllColumns = false;

	/** A String containing the list of columns to be returned. */
	private String mColumnsString;

	/** List of columns to be returned. */
	private List<String> mColumns;

	/** List of metadata fields to be returned. */
	private List<String> mMetaColumns;

	/** List of table columns to be returned. */
	private List<String> mTableColumns;

	/** Whether the query parameters were parsed yet */
	private boolean mParseDone = false;

	/** Whether columns info was already created */
	private boolean mColumnsCreated = false;
	
	/** The table's helper object */
	private IBusinessObjectHandler mHandler;

	private boolean mIncludeRecordMetadata = false;

	private boolean mLimited = false;
	
	private boolean mItemOnly = false;

	@Override
	public boolean isLimited() {
		parseConstraints();
		return mLimited;
	}

	@Override
	public boolean isFieldHidden(IDBTypeHandler pFieldHandler, String pFieldName) {
		boolean isHidden = false;

		// A field is hidden only in a limited select, and only when the handler is a
		// RootFormFieldsHandler that contains the field.
		if (isLimited() && pFieldHandler instanceof RootFormFieldsHandler && ((RootFormFieldsHandler) pFieldHandler).containsField(pFieldName) ) {
			isHidden = ((RootFormFieldsHandler) pFieldHandler).isFieldLimited(pFieldName);
		}

		return isHidden;
	}

	/**
	 * Creates a new select context to hold table select parameters.
	 * 
	 * @param pConstraints
	 * @param pConstrainsConnector
	 * @param pIncludeDrafts
	 * @param pRowLevelFilter
	 */
	public SelectContext(Collection<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pIncludeDrafts, IRowLevelFilter pRowLevelFilter) {
		mConstraints = pConstraints;
		mConstraintsConnector = pConstrainsConnector;
		mIncludeDrafts = pIncludeDrafts;
		mRowLevelFilter = pRowLevelFilter;

		// Stays -1 until setCount is called.
		mCount = -1;
	}

	@Override
	public void start(IBusinessObjectHandler pHelper) throws FreedomException {
	}

	@Override
	public Collection<FiltersTuple> getConstraints() {
		return mConstraints;
	}

	@Override
	public String getConstraintsConnector() {
		return mConstraintsConnector;
	}

	@Override
	public boolean isIncludeDrafts() {
		return mIncludeDrafts;
	}

	@Override
	public boolean isItemOnly() {
		parseConstraints();
		return mItemOnly;
	}

	@Override
	public boolean isSelectAllColumns() {
		splitColumns();
		return mSelectAllColumns;
	}

	@Override
	public boolean isIncludeRecordMetadata() {
		splitColumns();
		// Record metadata is also included when all columns are selected or when any meta column
		// was requested.
		return mIncludeRecordMetadata || isSelectAllColumns() || (mMetaColumns != null && !mMetaColumns.isEmpty());
	}

	@Override
	public IRowLevelFilter getRowLevelFilter() {
		return mRowLevelFilter;
	}

	@Override
	public void setHandler(IBusinessObjectHandler pHandler) {
		mHandler = pHandler;
		// Column classification depends on the handler's fields, so it is redone on next use; the
		// parsed constraints are kept.
		mColumnsCreated = false;
	}

	@Override
	public void addResult(Map<String, Object> pRow) throws FreedomException {
		// not implemented
	}

	@Override
	public void finishedResults(Data pConnection) throws FreedomException {
		// not implemented
	}

	@Override
	public void finished() throws FreedomException {
		// not implemented
	}

	@Override
	public void setHasNext(boolean pHasNext) {
		mHasNext = pHasNext;
	}

	@Override
	public boolean hasNext() {
		return mHasNext;
	}

	@Override
	public void setCount(int pCount) {
		mCount = pCount;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public List<Map<String, Object>> getBOs() {
		// not implemented
		return null;
	}


	@Override
	public List<String> getColumns() {
		splitColumns();
		// Empty lists are reported as null so that callers treat them as not requested.
		return (mColumns == null || mColumns.isEmpty()) ? null : mColumns;
	}

	@Override
	public List<String> getMetaColumns() {
		splitColumns();
		return (mMetaColumns == null || mMetaColumns.isEmpty()) ? null : mMetaColumns;
	}

	@Override
	public List<String> getTableColumns() {
		splitColumns();
		return (mTableColumns == null || mTableColumns.isEmpty()) ? null : mTableColumns;
	}

	@Override
	public boolean isSubsetOfColumns() {
		splitColumns();
		// Tests the raw lists, so a request naming only table columns gives false.
		return mColumns != null || mMetaColumns != null;
	}

	/**
	 * True if the handler has a field handler for the given field name, false otherwise.
	 * 
	 * @param pField
	 *            field to check
	 * @return True if the field is known, false otherwise.
	 */
	@Override
	public boolean isValidColumn(String pField) {
		// Requires setHandler to have been called first.
		return mHandler.getFieldHandlers().containsKey(pField);
	}

	/**
	 * Maps an internal name of meta column (e.g. creator) to external one (e.g. creatorServer)
	 * 
	 * @param pColumn
	 *            the column to map
	 * @return mapped column
	 */
	@Override
	public String mapMetaColumn(String pColumn) {
		return ((FormFieldHandler) mHandler.getGeneralFieldHandler()).mapDBFieldName(pColumn);
	}

	/**
	 * Does initial parsing of column string to differentiate between record fields, meta fields and table descriptors.
	 */
	private void splitColumns() {
		if (mColumnsCreated)
			return;

		parseConstraints();

		mColumns = null;
		mMetaColumns = null;
		mTableColumns = null;

		if (mColumnsString != null) {
			// Without a handler nothing counts as a meta or table column, so every name ends up in
			// mColumns.
			Set<String> metaColumns = mHandler == null ? Collections.<String> emptySet()
					: ((FormFieldHandler) mHandler.getGeneralFieldHandler()).getDBFields();
			// Names are separated by any whitespace. A name that is a meta field is taken as meta
			// even if an inner table has the same name.
			for (String column : mColumnsString.split("\\s+")) {
				if (metaColumns.contains(column)) {
					if (mMetaColumns == null) {
						mMetaColumns = new ArrayList<String>();
					}
					mMetaColumns.add(column);
				} else if (isTableColumn(column)) {
					if (mTableColumns == null) {
						mTableColumns = new ArrayList<String>();
					}
					mTableColumns.add(column);
				} else {
					if (mColumns == null) {
						mColumns = new ArrayList<String>();
					}
					mColumns.add(column);
				}
			}

			// includeRecordMetadata without explicit meta columns requests every meta field of the
			// handler.
			if (mMetaColumns == null && mIncludeRecordMetadata) {
				mMetaColumns = new ArrayList<String>(metaColumns);
			}
		} else {
			// No columns filter means all columns are selected.
			mSelectAllColumns = true;
		}

		mColumnsCreated = true;
	}

	/** Checks constraints for parameters */
	private void parseConstraints() {
		// With no constraints every parameter keeps its default and the column string stays null.
		if (mParseDone || mConstraints == null)
			return;

		for (FiltersTuple constraint : mConstraints) {
			Collection<ConstraintFilter> filters = constraint.getFilters();
			if (filters == null) {
				continue;
			}
			for (ConstraintFilter filter : filters) {
				String key = filter.getKey();
				if (key == null) {
					continue;
				}
				// If a key occurs more than once, the last filter wins.
				if (key.equals("columns")) {
					mColumnsString = makeString(filter.getValue());
				} else if (key.equals("includeRecordMetadata")) {
					mIncludeRecordMetadata = makeBoolean(filter.getValue());
				} else if (key.equals("limited")) {
					mLimited = makeBoolean(filter.getValue());
				} else if (key.equals("itemOnly")) {
					mItemOnly = makeBoolean(filter.getValue());
				}
			}
		}

		mParseDone = true;
	}

	/** Converts object to string */
	private String makeString(Object pValue) {
		return pValue == null ? null : pValue.toString();
	}

	/** Converts object to boolean */
	private boolean makeBoolean(Object pValue) {
		// Only "true", in any letter case, gives true.
		return pValue == null ? false : Boolean.parseBoolean(pValue.toString());
	}

	@Override
	public boolean isAttachmentColumn(String pColumn) {
		boolean isAttachment = false;

		// A missing handler, field map or field gives false.
		if (mHandler != null && mHandler.getFieldHandlers() != null && mHandler.getFieldHandlers().get(pColumn) != null) {
			isAttachment = mHandler.getFieldHandlers().get(pColumn).getUiType().equals("attachment");
		}

		return isAttachment;
	}

	@Override
	public boolean isNamePickerColumn(String pColumn) {
		boolean isNamePicker = false;

		if (mHandler != null && mHandler.getFieldHandlers() != null && mHandler.getFieldHandlers().get(pColumn) != null) {
			isNamePicker = mHandler.getFieldHandlers().get(pColumn).getUiType().equals("namePicker");
		}

		return isNamePicker;
	}
	
	public boolean isTableColumn(String pColumn) {
		boolean isTable = false;

		if (mHandler != null && mHandler.getHelpersMap() != null && mHandler.getHelpersMap().get(pColumn) != null) {
			isTable = true;
		}

		return isTable;
	}

}
