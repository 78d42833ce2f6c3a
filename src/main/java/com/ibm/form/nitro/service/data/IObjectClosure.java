/*
 * Declares a two-way value converter. Only the conversion into business object form may throw, and
 * the other direction has an overload that takes a type name.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.freedom.FreedomException;

/**
 * Converts a field value between its business object form and its database form.
 */
public interface IObjectClosure {

    Object convertFromBusinessObject(Object pObject);

    Object convertFromBusinessObject(Object pObject, String pType);

    Object convertToBusinessObject(Object pObject) throws FreedomException;
}
