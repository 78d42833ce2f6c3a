/*
 * Runs one SQL string through a statement on the given connection; the same class serves both as a
 * schema change and as the UID back-fill command.
 */
package com.ibm.form.nitro.service.database.model.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import com.ibm.form.nitro.service.database.model.IPopulateUidsSQLCommand;

/**
 * A statement that changes the record tables. It runs inside a savepoint, so that on PostgreSQL a
 * failure leaves the transaction usable for the commands that follow it.
 */
public class SQLCommand implements IPopulateUidsSQLCommand
{
	private final String mSql;

	private boolean mDeploymentFailed;

	public SQLCommand(String pSql)
	{
		mSql = pSql;
	}

	@Override
	public void execute(Connection pConnection) throws SQLException
	{
		// Once the failed flag is set, execute returns without touching the connection.
		if (mDeploymentFailed)
		{
			return;
		}
		// A savepoint needs an open transaction, so none is taken under auto-commit, where a
		// failed statement needs no undo.
		Savepoint savepoint = pConnection.getAutoCommit() ? null : pConnection.setSavepoint();
		try (Statement statement = pConnection.createStatement())
		{
			statement.execute(mSql);
		}
		catch (SQLException e)
		{
			if (savepoint != null)
			{
				// Rolling back to the savepoint undoes only this statement; the exception still
				// reaches the caller.
				pConnection.rollback(savepoint);
			}
			throw e;
		}
	}

	@Override
	public void setDeploymentFailed(boolean pDeploymentFailed)
	{
		mDeploymentFailed = pDeploymentFailed;
	}

	@Override
	public String toString()
	{
		return mSql;
	}
}
