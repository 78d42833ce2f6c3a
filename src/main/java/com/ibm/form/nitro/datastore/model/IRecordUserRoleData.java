/*
 * Same pattern as IRecordGroupRoleData, for users. Results are pushed into an IRoleSelectContext,
 * and the read can throw SQLException or FreedomException.
 */
package com.ibm.form.nitro.datastore.model;

import com.ibm.freedom.FreedomException;
import java.sql.SQLException;

/**
 * Reads and writes the roles users hold on single records.
 */
public interface IRecordUserRoleData
{
	void createRecordUserRole(IRecordUserRole pRole);

	void deleteRecordUserRole(IRecordUserRole pRole);

	void getRecordUserRoles(String pAppId, String pFormId, IRoleSelectContext pContext) throws SQLException, FreedomException;
}
