/*
 * Wraps one JDBC connection and runs every statement through execute. execute prepares the
 * statement, binds the parameters through bind and runs one piece of work, inside a savepoint when
 * auto-commit is off. query reads all rows into maps keyed by lower-case column label, and the
 * other read methods, like the rest of the data store, build on it. The plain update, the
 * generated-key update and the batch update share the same path. A SQLException never leaves this
 * class as a checked exception: it is wrapped in a ServicesPlatformException with the statement
 * text appended.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

/**
 * Runs SQL on one connection. Every statement runs inside a savepoint when a transaction is open,
 * so that a failure (a duplicate key, say) leaves the transaction usable for the caller, as the
 * callers that catch SQLState 23505 and go on expect on PostgreSQL.
 */
public class JdbcData implements Data
{
	/**
	 * No method here closes or commits this connection.
	 */
	private final Connection mConnection;

	public JdbcData(Connection pConnection)
	{
		mConnection = pConnection;
	}

	@Override
	public Connection getConnection()
	{
		return mConnection;
	}

	/** The work done on one prepared statement. */
	interface Work<T>
	{
		T run(PreparedStatement pStatement) throws SQLException;
	}

	/**
	 * Prepares pSql, binds as many of pParameters as it has placeholders and runs pWork inside a
	 * savepoint. SQL failures are thrown unchecked with the SQLException as cause.
	 */
	<T> T execute(String pSql, String[] pGeneratedColumns, Object[] pParameters, Work<T> pWork)
	{
		try
		{
			// With auto-commit on there is no open transaction, so no savepoint is set.
			Savepoint savepoint = mConnection.getAutoCommit() ? null : mConnection.setSavepoint();
			try (PreparedStatement statement = pGeneratedColumns == null ? mConnection.prepareStatement(pSql)
					: mConnection.prepareStatement(pSql, pGeneratedColumns))
			{
				// Only as many parameters are bound as there are placeholders, so the array must
				// hold at least that many.
				int count = countPlaceholders(pSql);
				for (int i = 0; i < count; i++)
				{
					// A plain null is bound as Types.NULL, since no column type is known here.
					bind(statement, i + 1, pParameters[i], Types.NULL);
				}
				T result = pWork.run(statement);
				if (savepoint != null)
				{
					// The savepoint is released on success so that savepoints do not pile up
					// across the statements of one transaction.
					mConnection.releaseSavepoint(savepoint);
				}
				return result;
			}
			catch (SQLException e)
			{
				if (savepoint != null)
				{
					// Rolling back to the savepoint undoes only this statement, so the caller can
					// go on with the transaction after, say, a duplicate key.
					mConnection.rollback(savepoint);
				}
				throw e;
			}
		}
		catch (SQLException e)
		{
			// The SQL text is added to the message to show which statement failed; the parameters
			// are not added.
			throw new ServicesPlatformException(e.getMessage() + " [" + pSql + "]", e);
		}
	}

	/** @return the number of ? placeholders outside quotes; surplus parameters are not bound */
	static int countPlaceholders(String pSql)
	{
		int count = 0;
		char quote = 0;
		for (char c : pSql.toCharArray())
		{
			// Inside quotes only the matching closing quote matters, so for WHERE a = ? AND b =
			// 'x?' the count is 1.
			if (quote != 0)
			{
				quote = c == quote ? 0 : quote;
			}
			else if (c == '\'' || c == '"')
			{
				quote = c;
			}
			else if (c == '?')
			{
				count++;
			}
		}
		return count;
	}

	/** A null of a known SQL type, for placeholders whose type PostgreSQL cannot infer. */
	static final class Null
	{
		final int mType;

		Null(int pType)
		{
			mType = pType;
		}
	}

	/** Binds a value; booleans go in as 0/1 (SMALLINT columns), collections as VARCHAR arrays. */
	void bind(PreparedStatement pStatement, int pIndex, Object pValue, int pNullType) throws SQLException
	{
		if (pValue == null)
		{
			pStatement.setNull(pIndex, pNullType);
		}
		else if (pValue instanceof Null)
		{
			pStatement.setNull(pIndex, ((Null) pValue).mType);
		}
		else if (pValue instanceof Boolean)
		{
			// A boolean is bound as an integer: 1 for true, 0 for false.
			pStatement.setInt(pIndex, ((Boolean) pValue) ? 1 : 0);
		}
		else if (pValue instanceof java.util.Date && !(pValue instanceof Timestamp) && !(pValue instanceof java.sql.Date))
		{
			// Plain java.util.Date values become Timestamps, while java.sql.Date and Timestamp
			// values reach setObject as they are.
			pStatement.setTimestamp(pIndex, new Timestamp(((java.util.Date) pValue).getTime()));
		}
		else if (pValue instanceof Collection)
		{
			// Every collection becomes a varchar array, whatever its element type.
			pStatement.setArray(pIndex, mConnection.createArrayOf("varchar", ((Collection<?>) pValue).toArray()));
		}
		else if (pValue instanceof String)
		{
			// untyped, so PostgreSQL reads it as the column's type, as a key "8" against a BIGINT id
			pStatement.setObject(pIndex, pValue, Types.OTHER);
		}
		else
		{
			pStatement.setObject(pIndex, pValue);
		}
	}

	/** Reads all rows, keyed by lower-case column label. */
	static List<Map<String, Object>> readRows(ResultSet pResult) throws SQLException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ResultSetMetaData meta = pResult.getMetaData();
		while (pResult.next())
		{
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				// Column labels, including AS names, are used lower-cased, so SELECT COUNT(*) AS N
				// is read with get("n").
				row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), pResult.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}

	List<Map<String, Object>> query(String pSql, Object[] pParameters)
	{
		return execute(pSql, null, pParameters, statement -> readRows(statement.executeQuery()));
	}

	@Override
	public Map<String, Object> queryFirst(String pSql, Object... pParameters)
	{
		List<Map<String, Object>> rows = query(pSql, pParameters);
		// Null when there are no rows; any rows after the first are read but dropped.
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public Iterator<Map<String, Object>> queryIterator(String pSql, Object... pParameters)
	{
		return query(pSql, pParameters).iterator();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T[] queryArray(String pSql, Class<T> pType, Object... pParameters)
	{
		List<Map<String, Object>> rows = query(pSql, pParameters);
		T[] result = (T[]) Array.newInstance(pType, rows.size());
		for (int i = 0; i < result.length; i++)
		{
			// Each element is the first column of its row, cast to pType.
			result[i] = pType.cast(rows.get(i).values().iterator().next());
		}
		return result;
	}

	@Override
	public int update(String pSql, Object... pParameters)
	{
		return execute(pSql, null, pParameters, statement -> statement.executeUpdate());
	}

	@Override
	public <T> T update(String pSql, Class<T> pType, String[] pGeneratedColumns, Object... pParameters)
	{
		String[] columns = new String[pGeneratedColumns.length];
		for (int i = 0; i < columns.length; i++)
		{
			// Unquoted names are folded to lower case by PostgreSQL, and the driver quotes these.
			columns[i] = pGeneratedColumns[i].toLowerCase(Locale.ROOT);
		}
		return execute(pSql, columns, pParameters, statement -> {
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			// When no row was generated, or its key is null, the result is null rather than an
			// exception.
			if (!keys.next() || keys.getObject(1) == null)
			{
				return null;
			}
			Object key = keys.getObject(1);
			// Numbers are widened to Long when Long is asked for, and any key is turned into a
			// String when String is asked for.
			return pType == Long.class ? pType.cast(((Number) key).longValue()) : pType == String.class ? pType.cast(key.toString()) : pType.cast(key);
		});
	}

	@Override
	public int[] updateMany(String pSql, Iterator<?> pParameters)
	{
		// The one-element array makes execute bind placeholder 1 once with null; each element then
		// rebinds it before its batch entry.
		return execute(pSql, null, new Object[1], statement -> {
			while (pParameters.hasNext())
			{
				// A null element is bound as a VARCHAR null.
				bind(statement, 1, pParameters.next(), Types.VARCHAR);
				statement.addBatch();
			}
			return statement.executeBatch();
		});
	}

	@Override
	public void rollback()
	{
		try
		{
			mConnection.rollback();
		}
		catch (SQLException e)
		{
			throw new ServicesPlatformException(e);
		}
	}
}
