/*
 * Exposes an insert statement's column list, place holder list and bind values as separate parts.
 */
package com.ibm.form.nitro.service.data;

import java.util.Collection;

/**
 * The column names, place holders and bind values of an insert statement.
 */
public interface IInsertFragment {

    String getKeys();

    String getPlaceHolders();

    Collection<? extends Object> getValues();
}
