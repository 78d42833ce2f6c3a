/*
 * Turns the current row of a JDBC result set into an ApplicationFilesResult by reading five
 * columns by position, and rethrows any SQLException as a ServicesPlatformException so callers see
 * one failure type.
 */
package com.ibm.form.nitro.service.application.files.local;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbHelperResult;
import com.ibm.freedom.service.data.IDbHelperResultParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ApplicationFilesResultParser implements IDbHelperResultParser{

  @Override
  public IDbHelperResult parse(ResultSet row) {
    try {
      // Columns are read by index, so the query must select id, creation time, author, file name
      // and content type in exactly that order, as columns 1 to 5.
      long id = row.getLong(1);
      Timestamp created = row.getTimestamp(2);
      String authors = row.getString(3);
      String name = row.getString(4);
      String contentType = row.getString(5);
      return new ApplicationFilesResult(id, created, authors, name, contentType);
    } catch (SQLException se) {
      throw new ServicesPlatformException("Error accessing files list", se);
    }
  }
}
