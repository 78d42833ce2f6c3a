/*
 * Carries a where condition together with the tables it joins and the values bound into it.
 */
package com.ibm.form.nitro.service.data;

import java.util.Collection;

/**
 * A where clause fragment: the condition, the extra tables it joins and its bind values.
 */
public interface IWhereClause {

    String getWhere();

    String getExtraTables();

    Collection<? extends Object> getValues();
}
