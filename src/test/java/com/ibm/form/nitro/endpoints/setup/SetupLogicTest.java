/*
 * Wires a TableManager and a SetupLogic by hand to a freshly reset test database and to the core
 * group, giving both the same DatabaseInfo and group. The test then checks that updateTables
 * creates the group-version table, brings Nitro Core to 1.0.0, and moves the step status from 0/1
 * to 1/1. A second run is expected to leave the version as it is.
 */
package com.ibm.form.nitro.endpoints.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Version;

import com.ibm.form.nitro.datastore.jdbc.TestDatabase;
import com.ibm.form.platform.service.db.management.DatabaseGroupVersionInfo;
import com.ibm.form.platform.service.db.management.DatabaseInfo;
import com.ibm.form.platform.service.db.management.TableManager;

public class SetupLogicTest
{
	@Test
	public void updateTablesCreatesAndVersionsTheSystemTables() throws Exception
	{
		// The reset database has no group-version table yet, as the first assertion checks.
		DatabaseInfo info = TestDatabase.reset(false);
		DatabaseGroupVersionInfo core = TestDatabase.coreGroup();
		TableManager manager = new TableManager();
		manager.setDatabaseInfo(info);
		manager.addDatabaseGroupVersionInfo(core);
		SetupLogic setup = new SetupLogic();
		setup.setDatabaseInfo(info);
		// SetupLogic is given the same manager and the same group, so its status and the manager's
		// version read the same tables.
		setup.setTableManager(manager);
		setup.addDatabaseGroupVersionInfo(core);
		assertFalse(manager.checkGroupVersionTableExists(info));
		// Before the run, the one step from 0.0.0 is not done: 0 of 1.
		assertEquals("0/1", setup.getUpdateTableStatus("Nitro Core/0.0.0"));

		setup.updateTables();

		assertTrue(manager.checkGroupVersionTableExists(info));
		assertEquals(new Version(1, 0, 0), manager.getActualGroupVersion(info, manager.getDatabaseProductInfo(info), "Nitro Core"));
		assertEquals("1/1", setup.getUpdateTableStatus("Nitro Core/0.0.0"));
		// a second run finds the group current and changes nothing
		setup.updateTables();
		// The version read after the repeated run, this time passing null as the product info.
		assertEquals(new Version(1, 0, 0), manager.getActualGroupVersion(info, null, "Nitro Core"));
	}
}
