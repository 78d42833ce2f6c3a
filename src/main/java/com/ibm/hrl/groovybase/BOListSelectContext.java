/*
 * Collects select results in memory instead of streaming them. start creates a fresh list and
 * generator, and addResult converts each row and appends it. finishedResults lets the generator
 * post-process the whole list with the data connection. finished hands the list to the optional
 * results generator, and getBOs returns that same list.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IBOGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.freedom.FreedomException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BOListSelectContext extends SelectContext
{
    private IResultsGenerator mResultsGenerator;
    private List<Map<String, Object>> mBOs;
    private IBOGenerator mBOGenerator;

    public BOListSelectContext(
            Collection<FiltersTuple> pConstraints,
            String pConstrainsConnector,
            boolean pIncludeDrafts,
            IRowLevelFilter pRowLevelFilter,
            IResultsGenerator pResultsGenerator)
    {
        super(pConstraints, pConstrainsConnector, pIncludeDrafts,
                pRowLevelFilter);

        mResultsGenerator = pResultsGenerator;
    }

    /**
     * Joins constraints with "AND", passes false for drafts, and gives no row-level filter or
     * results generator, so finished does nothing and callers read results through getBOs.
     */
    public BOListSelectContext(List<FiltersTuple> pConstraints) {
        this(pConstraints, "AND", false, null, null);
    }

    @Override
    public void start(IBusinessObjectHandler pHelper)
    {
        mBOs = new ArrayList<Map<String, Object>>();
        mBOGenerator = pHelper.getRs2BusinessObjectGenerator(false, isLimited(), null, null);
    }

    @Override
    public void addResult(Map<String, Object> pRow) throws FreedomException
    {
        mBOs.add(mBOGenerator.generate(pRow));
    }

    @Override
    public void finishedResults(Data pConnection) throws FreedomException
    {
        // postGenerate is skipped when the select produced no rows.
        if (!mBOs.isEmpty())
        {
            mBOGenerator.postGenerate(pConnection, mBOs);
        }
    }

    @Override
    public void finished() throws FreedomException
    {
        if (mResultsGenerator != null)
        {
            mResultsGenerator.generate(this, mBOs);
        }
    }

    @Override
    public List<Map<String, Object>> getBOs()
    {
        // Returns the live list built since start, or null before start.
        return mBOs;
    }

}
