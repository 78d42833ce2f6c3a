/*
 * Produces SQL strings for one database type: a page of rows from fromRow to toRow, and a count
 * whose result column is named pResultName.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;

/**
 * Generates the select and count statements of a form's records.
 */
public interface IBusinessObjectQueryGenerator {

    String getSelectSql(Data pConnection, int fromRow, int toRow, String pDatabaseType);

    String getSelectCountSql(Data pConnection, String pDatabaseType, int pMaximumCount, String pResultName);

    boolean canRestrictCount(String pDatabaseType);
}
