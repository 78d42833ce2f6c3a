/*
 * Holds one of two kinds of model. A target model is built from the form handlers of an
 * application source; a database model records which columns each existing table has. generateSQL
 * is called on the database model with the target model and compares the two: missing tables are
 * created whole, missing columns are added one by one, and records get a UID where that column is
 * newly added. write and read round-trip the target side through a UTF-8 tab-separated file.
 */
package com.ibm.form.nitro.service.database.model.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.form.nitro.service.data.IBusinessObjectHandlerTemplate;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.database.model.IDatabaseModel;
import com.ibm.form.nitro.service.database.model.ISQLCommand;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.hrl.groovybase.BusinessObjectHandlerTemplate;
import com.ibm.hrl.groovybase.types.DBTypeBase;

/**
 * The record tables of an application: for each table (APP_DATA."name") its column definitions and
 * constraints in PostgreSQL types, and, for tables read from the database, the columns they have.
 * The model file application.dbm holds one line a definition: table name, a tab, the definition.
 */
public class DatabaseModel implements IDatabaseModel
{
	/**
	 * Target side: maps each table name to its column and constraint definitions. Insertion order
	 * is kept, so CREATE TABLE lists the fields in handler order.
	 */
	private final Map<String, List<String>> mTables = new LinkedHashMap<String, List<String>>();

	/**
	 * Database side: maps each table name to the lower-case column names it already has. A table
	 * absent from this map counts as not existing.
	 */
	private final Map<String, Set<String>> mExisting = new LinkedHashMap<String, Set<String>>();

	/** @return the tables that the forms of pSource need, from the handlers of their fields */
	public static DatabaseModel fromSource(ApplicationSource pSource)
	{
		DatabaseModel model = new DatabaseModel();
		// A source without services yields a model with no tables.
		if (pSource.getServices() != null)
		{
			for (ServiceType service : pSource.getServices().getService())
			{
				model.addTemplate(new BusinessObjectHandlerTemplate(pSource, service, null, null, service.getName()));
			}
		}
		return model;
	}

	private void addTemplate(IBusinessObjectHandlerTemplate pTemplate)
	{
		// The form field handler's fragment comes first, then each field handler's. The casts
		// require every handler to be a DBTypeBase.
		List<String> definitions = new ArrayList<String>(split(((DBTypeBase) pTemplate.getFormFieldHandler()).generateCreateFragment()));
		for (IDBTypeHandler handler : pTemplate.getFieldHandlers().values())
		{
			definitions.addAll(split(((DBTypeBase) handler).generateCreateFragment()));
		}
		// A repeated table name replaces the earlier definitions.
		mTables.put(pTemplate.getTableName(), definitions);
		// Inner templates get tables of their own, added recursively after the outer table.
		for (IBusinessObjectHandlerTemplate inner : pTemplate.getInnerHandlerTemplates().values())
		{
			addTemplate(inner);
		}
	}

	/** Splits a create fragment at the commas outside parentheses and maps its types to PostgreSQL. */
	static List<String> split(String pFragment)
	{
		List<String> definitions = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		// Running one step past the end, with a virtual comma there, flushes the last definition
		// without a special case.
		for (int i = 0; i <= pFragment.length(); i++)
		{
			char c = i < pFragment.length() ? pFragment.charAt(i) : ',';
			// The depth count keeps commas inside parentheses from splitting, e.g. "A INT, B
			// DECIMAL(10,2)" gives "A INT" and "B DECIMAL(10,2)".
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0)
			{
				String definition = pFragment.substring(start, i).trim();
				// Empty pieces, such as those from doubled or trailing commas, are dropped.
				if (!definition.isEmpty())
				{
					definitions.add(toPostgreSQL(definition));
				}
				start = i + 1;
			}
		}
		return definitions;
	}

	static String toPostgreSQL(String pDefinition)
	{
		// Makes four rewrites. The identity clause gains MINVALUE 0, because PostgreSQL rejects a
		// start of 0 below its default minimum of 1. CLOB with an optional size becomes TEXT, e.g.
		// "X CLOB(1M)" gives "X TEXT". BLOB likewise becomes BYTEA, and a DOUBLE not already
		// followed by PRECISION becomes DOUBLE PRECISION.
		return pDefinition.replaceAll("IDENTITY\\s*\\(\\s*START WITH 0\\s*,\\s*INCREMENT BY 1\\s*\\)", "IDENTITY (START WITH 0 MINVALUE 0 INCREMENT BY 1)")
				.replaceAll("\\bCLOB\\s*(\\(\\s*\\w+\\s*\\))?", "TEXT").replaceAll("\\bBLOB\\s*(\\(\\s*\\w+\\s*\\))?", "BYTEA")
				.replaceAll("\\bDOUBLE\\b(?! PRECISION)", "DOUBLE PRECISION");
	}

	/** @return the lower-case name of the column a definition makes, null for a constraint */
	static String columnName(String pDefinition)
	{
		// The first whitespace-separated token is either the column name or a constraint keyword.
		String name = pDefinition.split("\\s+")[0];
		String upper = name.toUpperCase(Locale.ROOT);
		// Constraint definitions yield null, so generateSQL never tries to add them as columns;
		// the "UNIQUE(" test catches a column list written without a space.
		if (upper.equals("UNIQUE") || upper.startsWith("PRIMARY") || upper.equals("CONSTRAINT") || upper.startsWith("UNIQUE("))
		{
			return null;
		}
		// Quotes and case are dropped so the name compares with the lower-case names read from the
		// database, e.g. the definition "UID" VARCHAR(36) gives uid.
		return name.replace("\"", "").toLowerCase(Locale.ROOT);
	}

	public Map<String, List<String>> getTables()
	{
		return mTables;
	}

	/**
	 * Called by the builder for each table that has columns; a later call for the same table
	 * replaces the earlier set.
	 */
	void setExisting(String pTable, Set<String> pColumns)
	{
		mExisting.put(pTable, pColumns);
	}

	public static DatabaseModel read(InputStream pModel) throws IOException
	{
		DatabaseModel model = new DatabaseModel();
		BufferedReader reader = new BufferedReader(new InputStreamReader(pModel, StandardCharsets.UTF_8));
		// Lines without a tab, or starting with one, are skipped. Definitions of one table
		// accumulate in file order, so read reverses write.
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			int tab = line.indexOf('\t');
			if (tab > 0)
			{
				model.mTables.computeIfAbsent(line.substring(0, tab), table -> new ArrayList<String>()).add(line.substring(tab + 1));
			}
		}
		return model;
	}

	public void write(OutputStream pModel)
	{
		// Every line ends in a plain newline whatever the platform. The stream is flushed but not
		// closed, which is left to the caller.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(pModel, StandardCharsets.UTF_8));
		for (Map.Entry<String, List<String>> table : mTables.entrySet())
		{
			for (String definition : table.getValue())
			{
				writer.print(table.getKey() + "\t" + definition + "\n");
			}
		}
		writer.flush();
	}

	@Override
	public void addAppId(String pSchema, String pAppId)
	{
		// The tables are named after the ids of the forms, which hold the application's id already.
	}

	/**
	 * Creates the target's tables that do not exist, adds the columns that existing tables lack, and
	 * gives the records of existing tables a "UID" where they have none.
	 */
	@Override
	public List<ISQLCommand> generateSQL(IDatabaseModel pTarget)
	{
		List<ISQLCommand> commands = new ArrayList<ISQLCommand>();
		// UID back-fill statements are gathered across all tables and issued as a single command
		// after every create and alter.
		StringBuilder populate = new StringBuilder();
		for (Map.Entry<String, List<String>> table : ((DatabaseModel) pTarget).mTables.entrySet())
		{
			// Only the target's tables are visited; tables that exist in the database but are
			// absent from the target are left alone.
			Set<String> existing = mExisting.get(table.getKey());
			if (existing == null)
			{
				// A new table is created with all its definitions, constraints included, and gets
				// no UID back-fill.
				commands.add(new SQLCommand("CREATE TABLE " + table.getKey() + " (" + String.join(", ", table.getValue()) + ")"));
				continue;
			}
			for (String definition : table.getValue())
			{
				String column = columnName(definition);
				// Constraints are never added to existing tables; only columns missing by
				// lower-case name are.
				if (column != null && !existing.contains(column))
				{
					commands.add(new SQLCommand("ALTER TABLE " + table.getKey() + " ADD COLUMN " + definition));
					if (column.equals("uid"))
					{
						// gen_random_uuid is a PostgreSQL function. This update runs after the
						// ALTER that adds the column, because it goes into the final command.
						populate.append("UPDATE ").append(table.getKey()).append(" SET \"UID\" = gen_random_uuid()::text WHERE \"UID\" IS NULL;\n");
					}
				}
			}
		}
		// A final command is always added, even when nothing needs back-filling; in that case it
		// is the no-op SELECT 1.
		commands.add(new SQLCommand(populate.length() == 0 ? "SELECT 1" : populate.toString()));
		return commands;
	}

	@Override
	public List<ISQLCommand> generateDropTablesSQL()
	{
		List<ISQLCommand> commands = new ArrayList<ISQLCommand>();
		// Drops run in reverse name order over the tables the database side holds; the target
		// plays no part.
		for (String table : new TreeSet<String>(mExisting.keySet()).descendingSet())
		{
			commands.add(new SQLCommand("DROP TABLE IF EXISTS " + table));
		}
		return commands;
	}
}
