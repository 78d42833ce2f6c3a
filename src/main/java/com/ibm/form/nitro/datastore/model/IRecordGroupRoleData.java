/*
 * Group-on-record roles are created and deleted as entities. They are read by pushing each result
 * into an IRoleSelectContext instead of returning a collection, and the read can throw
 * SQLException or FreedomException.
 */
package com.ibm.form.nitro.datastore.model;

import com.ibm.freedom.FreedomException;
import java.sql.SQLException;

/**
 * Reads and writes the roles groups hold on single records.
 */
public interface IRecordGroupRoleData
{
	void createRecordGroupRole(IRecordGroupRole pRole);

	void deleteRecordGroupRole(IRecordGroupRole pRole);

	void getRecordGroupRoles(String pAppId, String pFormId, IRoleSelectContext pContext) throws SQLException, FreedomException;
}
