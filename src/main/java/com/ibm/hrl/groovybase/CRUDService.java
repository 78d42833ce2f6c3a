/*
 * Runs SQL for business objects over a Data connection wrapper. Updates, inserts and deletes run
 * directly on the connection the caller passes in. select, selectAll and selectCount get their
 * connection through initializeConnection and release it through finalizeConnection. In managed
 * mode, or when no connection factory is set, the caller's connection is used and left open;
 * otherwise each read opens its own connection from the factory and closes it afterwards.
 * Statement values and read rows both pass through TimestampUtils, so dates are converted in each
 * direction.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.datastore.model.DataFactory;
import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IBOGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ICRUDService;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class implements the CRUD (CREATE, READ, UPDATE, DELETE)
 * operations.
 * Methods from this class are used at run time by the forms application
 * to perform basic data operations.
 *
 */
public class CRUDService implements ICRUDService {
	
		protected static final Log sLog = LogFactory.getLog(CRUDService.class);
		
		/**
		 * Set after construction through setConnectionFactory; until then isManaged reports true
		 * and the service never opens connections itself.
		 */
		IFreedomConnectionFactory mConnectionFactory;
		boolean mIsManaged=false;
		String mDbType=null;
		
		CRUDService(boolean pIsManaged) {
			mIsManaged=pIsManaged;
		}
		
		
		/**
		 * True when constructed as managed or when no factory has been set, because without a
		 * factory there is nothing to open or close.
		 */
		boolean isManaged() {
			return mIsManaged || null == mConnectionFactory;
		}
		
		//ICRUDService methods:
		
		@Override
		public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory) {
			mConnectionFactory = pConnectionFactory;
		}
		
		@Override
		public Data getSqlConnection() {
			Data rv = null;
			try {
				// Opens a new connection on every call; a SQLException yields null instead of an
				// exception.
				Connection c = mConnectionFactory.getConnection();
				rv = DataFactory.getData(c);
			} catch (SQLException ex) {
				return null;
			}
			return rv;
		}
		
		
		@Override
		public String getDbType() {
			// The type is read from the factory once and cached; while no factory is set this
			// returns null and asks again on the next call.
			if (null == mDbType && null != mConnectionFactory)
				mDbType = mConnectionFactory.getDbType();
			return mDbType;
		}
		
		private int executeUpdateDelete(Data pConnection, //
				String pQuery, //
				Collection<? extends Object> pValues, //
				Map<String,Object> pBo, //
				Collection<FiltersTuple> pConstraints, //
				IBusinessObjectHandler pBoHandler//
				) 
		{
			// Only the query and values shape the statement; the business object, constraints and
			// handler arguments are not read. Returns the affected-row count.
			return pConnection.update(pQuery, TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray());
		}
		
		
		@Override
		public int executeUpdate(Data pConnection, //
				String pQuery, //
				Collection<? extends Object> pValues, //
				Map<String,Object> pBo, //
				Collection<FiltersTuple> pConstraints, //
				IBusinessObjectHandler pBoHandler //
				) 
		{
			if (sLog.isLoggable(Level.FINE)) {
				final String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0240I_Execute_Update_Query, //
						  pQuery, //
						  pValues); //
				sLog.fine(msg);
			}
			// Runs on the caller's connection whether or not the service is managed.
			return pConnection.update(pQuery, TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray());
		}

		
		@Override
		public String executeInsert(Data pConnection, //
				String pQuery, //
				Collection<? extends Object> pValues, //
				Map<String,Object> pBo, //
				IBusinessObjectHandler pBoHandler //
				) 
		{
			if (sLog.isLoggable(Level.FINE)) {
				final String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0241I_Execute_Insert_Query, //
						  pQuery, //
						  pValues); //
				sLog.fine(msg);
			}
			// Asks the database to return the generated ID column as a Long, which is returned as
			// its decimal string, e.g. 42 becomes "42"; when no key comes back the result is null.
			final String[] generatedColNames = new String[1];
				final String column = "ID";
				generatedColNames[0] = column;
					final Long result = pConnection.update(pQuery, 
							Long.class, 
							generatedColNames, 
						 	TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray());
			return result != null ? result.toString() :null;

		}
	
		
		@Override
		public void delete(Data pConnection, //
				String pQuery, //
				Collection<? extends Object> pValues, //
				Collection<FiltersTuple> pConstraints, //
				IBusinessObjectHandler pBoHandler //
				) 
		{
			// Delete goes through the same update path and discards the row count; null is passed
			// because a delete carries no business object.
			executeUpdateDelete(pConnection, //
								pQuery, //
								pValues, //
								null /*pBO*/, //
								pConstraints, //
								pBoHandler	);
		}


	
		@Override
		public Map<String, Object> select(Data pConnection, //
											String pQuery, //
											Collection<? extends Object> pValues, //
											IBOGenerator pBOGenerator, //
											Collection<FiltersTuple> pConstraints, //
											IBusinessObjectHandler pBoHandler//
											) throws FreedomException { 
			// Paired with finalizeConnection in the finally block, which closes the connection
			// only when this call opened it.
			Data connection = initializeConnection(pConnection);
			if (sLog.isLoggable(Level.FINE)) {
				String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0242I_Execute_Select_Query, pQuery, pValues); //
				sLog.fine(msg);
				msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0244I_Using_Connection, connection, isManaged()); //
				sLog.fine(msg);
			}
			
			Map<String, Object> businessObject = null;
			try {
                Map<String, Object> row = TimestampUtils.adjustDatesForOutboundFromPureQuery(connection.queryFirst(pQuery, TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray()));                
                // A query with no matching row returns null without calling the generator.
                if (null != row) {
				    businessObject = pBOGenerator.generate(row);
				    // postGenerate expects a collection, so the single object is wrapped in a
				    // one-element list.
				    pBOGenerator.postGenerate(connection, Arrays.asList(new Map[]{businessObject}));
				}
			} catch(Throwable t) {
				// When non-managed, the error is printed and the transaction is rolled back. Either
				// way it is rethrown as FreedomException.
				handle(connection, t);
			} finally {
				finalizeConnection(connection);
			}
			return businessObject;
		}


	@Override
	public void selectAll(Data pConnection, //
							String pQuery, //
							Collection<? extends Object> pValues, //
							int pFrom, //
							int pTo, //
							ISelectContext pSelectContext, //
							Collection<FiltersTuple> pConstrainsts, //
							IBusinessObjectHandler pBoHandler//
									) throws FreedomException {
		Data connection = initializeConnection(pConnection);
		if (sLog.isLoggable(Level.FINE)) {
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0243I_Execute_Select_All_Query, new Object[] {pQuery, pValues, Integer.valueOf(pFrom), Integer.valueOf(pTo)}); //
			sLog.fine(msg);
			msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0244I_Using_Connection, connection, isManaged()); //
			sLog.fine(msg);
		}
		
		try {
		// The inner finally closes the iterator before the outer finally releases the connection,
		// so rows are read while the connection is still open.
		IClosableIterator<Map<String,Object>> rowsIterator = TimestampUtils.adjustDatesForOutboundFromPureQuery(connection.queryIterator(pQuery, TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray()));
		try {
		
		// Copy results from iterator to the selectContext object; when a from/to window is given,
		// at most (to - from) rows are copied and hasNext is set if more rows remain.
		int windowSize= (pTo>=0 && pFrom>=0)?(pTo - pFrom) : -1;
		
		int count = 0;
		while (rowsIterator.hasNext()) {
			// Example: from 10 and to 30 give a window of 20, counted from the iterator's first
			// row. Rows 1 to 20 are added, and if a 21st exists hasNext is set and the loop stops.
			// A window of zero, or any negative bound, copies every row.
			if (windowSize>0 && count>=windowSize) {
				pSelectContext.setHasNext(true);
				break;
			}
     	   pSelectContext.addResult(rowsIterator.next());
     	   ++count;
       }
		} finally {
		rowsIterator.close();
		}
		
		// Runs after the iterator is closed but before the connection is released, so the context
		// receives a connection that is still open.
		pSelectContext.finishedResults(connection);
		} finally {
        finalizeConnection(connection);
		}
		}

	@Override
	public int selectCount(Data pConnection,
								String pCountQuery,
								String pResultName,
								Collection<? extends Object> pValues, //
								Collection<FiltersTuple> pConstraints, //
								IBusinessObjectHandler pBoHandler, //
								ISelectContext pContext)throws FreedomException {
		int countRes = -1;
		// With no count query, no connection is opened and -1 is returned.
		if (null!=pCountQuery){
			Data connection = initializeConnection(pConnection);
			if (sLog.isLoggable(Level.FINE)) {
				String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0242I_Execute_Select_Query, pCountQuery, pValues); //
				sLog.fine(msg);
			}
			try {
			Map<String, Object> countRow = TimestampUtils.adjustDatesForOutboundFromPureQuery(connection.queryFirst(pCountQuery, TimestampUtils.adjustDatesForInboundToPureQuery(pValues).toArray()));
			if (null != countRow) {
				// the count may come back as Long, BigDecimal or Integer
				Object returnValue = countRow.get(pResultName);
				// Long and BigDecimal values are narrowed with intValue, so a count above
				// Integer.MAX_VALUE does not keep its value.
				if (returnValue instanceof Long)
					countRes = ((Long)returnValue).intValue();
				else
					if (returnValue instanceof BigDecimal)
						countRes = ((BigDecimal) returnValue).intValue();
					else //integer
						countRes = (Integer)countRow.get(pResultName);
			}
			} finally {
			finalizeConnection(connection);
			}
		}
		return countRes;
	}


    /**
     * In managed mode the caller's connection is used; otherwise a new one comes from
     * getSqlConnection.
     */
    private Data initializeConnection(Data pConnection) {
    	if (isManaged()) 
    		return pConnection; // use the connection passed in by the caller
    	return getSqlConnection();
    }

    private void finalizeConnection(Data pConnection) throws FreedomException {
    	// Only connections opened by initializeConnection are closed; a close failure is rethrown
    	// as a ServicesPlatformException.
    	if (!isManaged()) {
    		try {
    			pConnection.getConnection().close();
    		} catch (SQLException e) {
    			throw new ServicesPlatformException(e);
    		}
    	}
    }
    
    /**
     * Managed mode leaves the transaction to the caller. Otherwise the rollback happens on the
     * connection this service opened. The failure is rethrown in both.
     */
    private void handle(Data pConnection, Throwable pThrowable) throws FreedomException {
		if (isManaged()) { // managed: let the caller handle the transaction
			throw new FreedomException(pThrowable);
		}
		// This runs from select's catch block, before its finally closes the connection, so the
		// rollback still has an open connection to act on.
		pThrowable.printStackTrace();
		pConnection.rollback();
		throw new FreedomException(pThrowable);
    }
}
