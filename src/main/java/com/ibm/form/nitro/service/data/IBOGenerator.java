/*
 * Works in two steps: generate turns each result row into a business object, then postGenerate
 * gets the connection and the whole list to work on them as a batch.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.freedom.FreedomException;

import java.util.Collection;
import java.util.Map;

/**
 * Turns result set rows into business objects.
 */
public interface IBOGenerator {

    Map<String, Object> generate(Map<String, Object> pRow) throws FreedomException;

    void postGenerate(Data pConnection, Collection<Map<String, Object>> pBusinessObjectList) throws FreedomException;
}
