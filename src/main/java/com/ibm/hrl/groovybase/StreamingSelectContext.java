package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.freedom.FreedomException;

import java.util.Collection;
import java.util.Map;

/**
 * Special select context that will send all results directly to IStreamingResultsGenerator. Never itself contains any data.
 */
public class StreamingSelectContext extends SelectContext {
	/** The helper that actually generates results */
	private IStreamingResultsGenerator mResultsGenerator;

	/**
	 * Create StreamingSelectContext.
	 * 
	 * @param pConstraints
	 *            The constraints in this query
	 * @param pConstrainsConnector
	 *            And or Or
	 * @param pIncludeDrafts
	 *            Whether the query should include draft forms
	 * @param pRowLevelFilter
	 *            The row-level filter to use
	 * @param pResultsGenerator
	 *            The helper that actually generates results
	 */
	public StreamingSelectContext(Collection<FiltersTuple> pConstraints, String pConstrainsConnector,
			boolean pIncludeDrafts, IRowLevelFilter pRowLevelFilter, IStreamingResultsGenerator pResultsGenerator) {
		super(pConstraints, pConstrainsConnector, pIncludeDrafts, pRowLevelFilter);

		// Must not be null, since every lifecycle call is forwarded to it.
		mResultsGenerator = pResultsGenerator;
	}

	@Override
	public void start(IBusinessObjectHandler pHandler) throws FreedomException {
		// Passes this context so that the generator can read the requested columns and the count
		// from it.
		mResultsGenerator.start(pHandler, this);
	}

	@Override
	public void addResult(Map<String, Object> pRow) throws FreedomException {
		// Each row goes straight to the generator and is not kept here, so getBOs still returns
		// null.
		mResultsGenerator.addResult(pRow);
	}
	@Override
	public void finishedResults(Data pConnection) throws FreedomException {
		mResultsGenerator.finishedResults(pConnection);
	}

	@Override
	public void finished() throws FreedomException {
		mResultsGenerator.finished();
	}

}
