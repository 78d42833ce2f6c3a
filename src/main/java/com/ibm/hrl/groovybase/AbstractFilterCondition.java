/*
 * Supplies the shorter IFilterCondition forms by forwarding each to a form that also takes an
 * extra-tables string, passing an empty one. The collection form with extra tables throws
 * NotImplementedException unless a subclass overrides it, so the three-argument collection call
 * throws too.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IWhereClause;

import java.util.Collection;

import org.apache.commons.lang.NotImplementedException;

/**
 * Base filter condition whose shorter forms delegate to the forms taking extra tables, passing none.
 */
public abstract class AbstractFilterCondition implements IFilterCondition {

	@Override
	public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue) {
		// The four-argument single-value form is left to subclasses.
		return getFilterCondition(pField, pFieldHandler, pValue, "");
	}

	public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Collection<Object> pValues, String pExtraTables) {
		throw new NotImplementedException();
	}

	@Override
	public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Collection<Object> pValues) {
		return getFilterCondition(pField, pFieldHandler, pValues, "");
	}
}
