/*
 * Converts the current result-set row into one IDbHelperResult object.
 */
package com.ibm.freedom.service.data;

import java.sql.ResultSet;

public interface IDbHelperResultParser {

	IDbHelperResult parse(ResultSet pResultSet);

}
