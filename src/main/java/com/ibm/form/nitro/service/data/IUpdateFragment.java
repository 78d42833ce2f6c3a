/*
 * Exposes an update statement's assignment list and the bind values for its place holders.
 */
package com.ibm.form.nitro.service.data;

import java.util.Collection;

/**
 * The "COLUMN = ?" assignments of an update statement and their bind values.
 */
public interface IUpdateFragment {

    String getKeys();

    Collection<? extends Object> getValues();
}
