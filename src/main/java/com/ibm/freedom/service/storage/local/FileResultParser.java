/*
 * Turns the current row of a database result set into an Atom entry describing a stored file, and
 * wraps that entry in a FileResult. The caller positions the cursor, and parse reads only the row
 * it is on.
 */
package com.ibm.freedom.service.storage.local;

import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbHelperResult;
import com.ibm.freedom.service.data.IDbHelperResultParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.abdera.model.Entry;

public class FileResultParser implements IDbHelperResultParser {
    /*
     * (non-Javadoc)
     * @see com.ibm.freedom.service.data.IDbHelperResultParser#parse(java.sql.ResultSet)
     */
    public IDbHelperResult parse(ResultSet pRs) {
        Entry entry = null;
        try {
            entry = AtomUtilities.getNewFactory().newEntry();
            // The numeric ID is prefixed with I, so ID 42 becomes "I42".
            entry.setId("I" + pRs.getLong("ID"), false);

            entry.setTitle(pRs.getString("FILE_NAME"));
            entry.setUpdated(pRs.getDate("CREATION_TIME"));

            entry.addAuthor(pRs.getString("AUTHOR_NAME"));
            entry.setContent("ContentType=" + pRs.getString("CONTENT_TYPE"));
        } catch (SQLException e) {
            // parse declares no checked exceptions, so SQL failures are rethrown as
            // ServicesPlatformException.
            throw new ServicesPlatformException(e);
        }

        return new FileResult(entry);
    }
}
