/*
 * Stand-in for the outside platform's database management API (not served by any registry): the
 * database products the platform tells apart, found from the JDBC product name.
 */
package com.ibm.form.platform.service.db.management;

public enum DatabaseType
{
	ORACLE, DB2_FOR_ISERIES, DB2, POSTGRESQL, DERBY, UNKNOWN;

	/**
	 * @param pProductName the name given by DatabaseMetaData.getDatabaseProductName()
	 * @return the matching type, UNKNOWN when none matches
	 */
	public static DatabaseType fromName(String pProductName)
	{
		String name = pProductName == null ? "" : pProductName;
		if (name.startsWith("DB2 UDB for AS/400") || name.startsWith("DB2/400"))
		{
			return DB2_FOR_ISERIES;
		}
		if (name.startsWith("DB2"))
		{
			return DB2;
		}
		if (name.startsWith("Oracle"))
		{
			return ORACLE;
		}
		if (name.equals("PostgreSQL"))
		{
			return POSTGRESQL;
		}
		if (name.contains("Derby"))
		{
			return DERBY;
		}
		return UNKNOWN;
	}
}
