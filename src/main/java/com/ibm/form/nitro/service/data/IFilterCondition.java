/*
 * Declares a builder for one filter operator's where clause. Its overloads take a single value, a
 * single value with extra joined tables, or a collection of values.
 */
package com.ibm.form.nitro.service.data;

import java.util.Collection;

/**
 * Builds the where clause of one filter operator for a field.
 */
public interface IFilterCondition {

    IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue);

    IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue, String pExtraTables);

    IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Collection<Object> pValues);
}
