/*
 * Stand-in for the DB2 JDBC driver's data source base class (not served by any registry): only
 * the two LOB settings the setup checks read. No DB2 driver is used here, so no data source is
 * ever of this type.
 */
package com.ibm.db2.jcc;

public abstract class DB2BaseDataSource
{
	public abstract boolean getFullyMaterializeLobData();

	public abstract int getProgressiveStreaming();
}
