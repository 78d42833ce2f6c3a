/*
 * Maps one database result row to an ApplicationContentResult built from the row's second column.
 */
package com.ibm.freedom.service.list;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbHelperResult;
import com.ibm.freedom.service.data.IDbHelperResultParser;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ApplicationContentResultParser implements IDbHelperResultParser {

	@Override
	public IDbHelperResult parse(ResultSet pRow) {
		try {
			// JDBC columns are 1-based, so index 2 is the second column; the first column is not
			// read.
			String content = pRow.getString(2);
			return new ApplicationContentResult(content);	
		}
		catch (SQLException se) {
			// A failed read is rethrown unchecked with a localized message, and the SQLException
			// is kept as the cause.
			throw new ServicesPlatformException(Messages.ApplicationContentResultParser_CLFNI0013E_FailedFetchAppListData, se);
		}
	}
}
