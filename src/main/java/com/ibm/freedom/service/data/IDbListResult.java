package com.ibm.freedom.service.data;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Collects rows into one response; isContentBinary tells whether getContent or getBinaryContent
 * carries the body.
 */
public interface IDbListResult {

    /**
     * Add a row from the database into the result
     * 
     * @param pRow
     *            database row of data
     * @throws SQLException
     */
    void addRow(String pUrl, ResultSet pRow, long pId) throws SQLException;

    boolean isContentBinary();

    String getContent() throws IOException;

    byte[] getBinaryContent() throws IOException;

    String getMimeType();
}
