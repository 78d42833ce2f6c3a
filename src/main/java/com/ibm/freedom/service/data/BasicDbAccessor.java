package com.ibm.freedom.service.data;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.abdera.i18n.iri.IRI;

/**
 * Basic class for database accessors.
 */
public abstract class BasicDbAccessor {


	/**
	 * Every table name is qualified with this schema.
	 */
	protected static final String SCHEMA = "FREEDOM";

	private IFreedomConnectionFactory mConnectionFactory;
	/**
	 * Stays true unless the two-argument constructor or the setter changes it.
	 */
	private boolean mDetailedLogging = true;

	
	/**
	 * Protected BasicDbAccessor constructor.
	 */
	protected BasicDbAccessor(IFreedomConnectionFactory pConnectionFactory, boolean pDetailedLogging) {
		mDetailedLogging = pDetailedLogging;
		mConnectionFactory = pConnectionFactory;
	}

	
	/**
	 * Protected BasicDbAccessor constructor.
	 */
	protected BasicDbAccessor(IFreedomConnectionFactory pConnectionFactory) {
		mConnectionFactory = pConnectionFactory;
	}
	
	/**
	 * Leaves the factory null, so setConnectionFactory must be called before connect().
	 */
	public BasicDbAccessor() {
		
	}
	
	public void setConnectionFactory( IFreedomConnectionFactory pConnectionFactory ) {
		mConnectionFactory = pConnectionFactory;
	}
	

	/**
	 * Returns a DB connection.
	 * @return a generic <code>java.sql.Connection</code> used to open a connection to the DB.
	 */
	protected Connection connect() {

		try {


			Connection con = null;

			// A failure is rethrown as an unchecked ServicesPlatformException. The caller owns the
			// returned connection and must close it.
			con = mConnectionFactory.getConnection();
			if (getLog().isDebugEnabled() && mDetailedLogging)
				getLog().debug(Messages.BasicDbAccessor_CLFNI0047I_DBConnEstablished);

			return con;

		} catch (SQLException ex) {
			throw new ServicesPlatformException(
					Messages.BasicDbAccessor_CLFNI0048E_FailedToOpenDBConn, ex);
		}

	}

	public String getTableName(String pCollectionName) {
		// For example, "orders" gives "FREEDOM.ORDERS". A null name throws.
		return SCHEMA + "." + pCollectionName.toUpperCase();
	}

	/**
	 * Escapes the quote character.
	 * Doesn't do anything about the percent sign.
	 * If the next character is a quote, it inserts 2 quotes.
	 * @param pValue value to escape
	 * @return result the altered value of pValue
	 */
	public String escape(String pValue) {
		// Each single quote is doubled, so it's becomes it''s. Null stays null.
		if (pValue == null)
			return null;

		StringBuffer result = new StringBuffer();
		for(int i = 0; i < pValue.length(); i++) {
			char next = pValue.charAt(i);
			if (next == '\'') result.append('\'');
			result.append(next);
		}
		return result.toString();
	}


	/**
	 * Escapes the IRI to make it safe for use in SQL
	 * @param pIri
	 * @return escaped IRI string
	 */
	public String escape(IRI pIri) {
		if (pIri == null)
			return null;
		return escape(pIri.toString());
	}

	/**
	 * Determine whether detailed logging is enabled.
	 * @return true if detailed logging is enabled.
	 */
	public boolean isDetailedLogging() {
		return mDetailedLogging;
	}

	/**
	 * Set detailed logging
	 * @param pDetailedLogging if true then detailed logging is enabled
	 */
	public void setDetailedLogging(boolean pDetailedLogging) {
		mDetailedLogging = pDetailedLogging;
	}


	/**
	 * Get the log for the subclass
	 * @return the log
	 */
	abstract public Log getLog();

	/**
	 * Get the connection factory for this basic DB accessor.
	 * @return the connection factory
	 */
	public IFreedomConnectionFactory getConnectionFactory() {
		return mConnectionFactory;
	}

	protected void close(PreparedStatement pPreparedStatement) throws SQLException {
		if( null != pPreparedStatement ){
			pPreparedStatement.close();
		}
	}
	
	protected void close(ResultSet pResultSet, Statement pStatement) throws SQLException {
		// The statement is closed even when closing the result set throws; that first exception
		// then propagates.
		try {
			if( null != pResultSet )
				pResultSet.close();
		} finally {
			if( null != pStatement ) 
				pStatement.close();
		}
	}
	
	/**
	 * Runs the same close sequence but swallows any SQLException, for cleanup paths that must not
	 * throw.
	 */
	protected void closeQuietly(ResultSet pResultSet, Statement pStatement) {
		try {
			close(pResultSet, pStatement);
		} catch(SQLException ex) {
			// ignore the error
		}
		
	}
	
}
