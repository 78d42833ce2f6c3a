/*
 * Declares streaming result generation: start takes the handler and select context, addResult
 * takes one record map at a time, finishedResults takes a Data value, and finished ends the
 * output.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.freedom.FreedomException;

import java.util.Map;

public interface IStreamingResultsGenerator
{
    public void start(IBusinessObjectHandler pHelper, ISelectContext pContext) throws FreedomException;

    public void addResult(Map<String, Object> pBO) throws FreedomException;

    public void finishedResults(Data pData) throws FreedomException;

    public void finished() throws FreedomException;
}
