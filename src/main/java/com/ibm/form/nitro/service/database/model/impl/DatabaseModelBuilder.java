/*
 * Implements the builder by reading model files through DatabaseModel.read, and by probing JDBC
 * metadata for each table the source's forms would need. A database model built here fills only
 * the existing-columns side. It therefore acts as the receiver of generateSQL, with a target built
 * from the source.
 */
package com.ibm.form.nitro.service.database.model.impl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.form.nitro.service.database.model.IDatabaseModel;
import com.ibm.form.nitro.service.database.model.IDatabaseModelBuilder;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

/**
 * Builds database models; a DS component. The model of the database holds the tables that the
 * forms of the application source name and that exist in the schema, with their columns.
 */
public class DatabaseModelBuilder implements IDatabaseModelBuilder
{
	@Override
	public IDatabaseModel parse(InputStream pModel)
	{
		// The stream is closed whether parsing succeeds or fails, and an IO failure is rethrown
		// unchecked.
		try (InputStream model = pModel)
		{
			return DatabaseModel.read(model);
		}
		catch (IOException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	@Override
	public IDatabaseModel createFromDatabase(Connection pConnection, String pSchema, ApplicationSource pSource, boolean pRecordTablesOnly,
			String pAppId, String pOrgId)
	{
		DatabaseModel model = new DatabaseModel();
		try
		{
			for (String table : DatabaseModel.fromSource(pSource).getTables().keySet())
			{
				// The schema qualifier and quotes are stripped, e.g. APP_DATA."F1" becomes F1,
				// because the metadata lookup takes a bare table name.
				String name = table.substring(table.indexOf('.') + 1).replace("\"", "");
				Set<String> columns = new TreeSet<String>();
				// The schema pattern is lower-cased, but the table name is passed with its case
				// unchanged.
				try (ResultSet result = pConnection.getMetaData().getColumns(null, pSchema.toLowerCase(Locale.ROOT), name, null))
				{
					while (result.next())
					{
						columns.add(result.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
					}
				}
				// A table that reports no columns is treated as absent, so generateSQL creates it.
				// The key is rebuilt from pSchema with the name quoted.
				if (!columns.isEmpty())
				{
					model.setExisting(pSchema + ".\"" + name + "\"", columns);
				}
			}
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
		return model;
	}

	/** The tables of the old per-application schema were moved to the new schema; they are read there. */
	@Override
	public IDatabaseModel createFromDatabase(Connection pConnection, String pOldSchema, String pNewSchema, ApplicationSource pSource,
			boolean pRecordTablesOnly, String pAppId, String pOrgId)
	{
		// Both schema arguments lead to a read of pNewSchema alone.
		return createFromDatabase(pConnection, pNewSchema, pSource, pRecordTablesOnly, pAppId, pOrgId);
	}
}
