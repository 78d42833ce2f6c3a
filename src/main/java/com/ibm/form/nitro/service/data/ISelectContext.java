/*
 * Declares both the inputs and the output sink of a select. The selecting code reads the
 * constraints and their connector, the column choices, the draft and metadata switches and the
 * row-level filter from it. Rows are handed over through start, addResult, finishedResults and
 * finished. Paging state comes back through setHasNext and setCount, and the collected rows are
 * read with getBOs.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.freedom.FreedomException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a select (constraints, columns, drafts, row-level filter) and the receiver
 * of its result rows.
 */
public interface ISelectContext {

    void start(IBusinessObjectHandler pHandler) throws FreedomException;

    void addResult(Map<String, Object> pRow) throws FreedomException;

    void finishedResults(Data pConnection) throws FreedomException;

    void finished() throws FreedomException;

    void setHandler(IBusinessObjectHandler pHandler);

    Collection<FiltersTuple> getConstraints();

    String getConstraintsConnector();

    IRowLevelFilter getRowLevelFilter();

    boolean isIncludeDrafts();

    boolean isItemOnly();

    boolean isLimited();

    boolean isSelectAllColumns();

    boolean isIncludeRecordMetadata();

    boolean isSubsetOfColumns();

    boolean isFieldHidden(IDBTypeHandler pFieldHandler, String pFieldName);

    boolean isValidColumn(String pField);

    boolean isAttachmentColumn(String pColumn);

    boolean isNamePickerColumn(String pColumn);

    String mapMetaColumn(String pColumn);

    List<String> getColumns();

    List<String> getMetaColumns();

    List<String> getTableColumns();

    void setHasNext(boolean pHasNext);

    boolean hasNext();

    void setCount(int pCount);

    int getCount();

    List<Map<String, Object>> getBOs();
}
