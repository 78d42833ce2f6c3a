/*
 * Declares a one-call contract that renders a select context's full list of business-object maps;
 * JSONResultsGenerator implements it.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.freedom.FreedomException;

import java.util.List;
import java.util.Map;

public interface IResultsGenerator
{
    public void generate(ISelectContext pContext, List<Map<String, Object>> pBOs) throws FreedomException;
}
