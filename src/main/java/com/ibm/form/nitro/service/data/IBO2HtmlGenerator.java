/*
 * Returns the same IDBTypeHandler type that the form handler keeps by field name, for use in the
 * HTML output.
 */
package com.ibm.form.nitro.service.data;

import java.util.Map;

/**
 * Gives the field handlers a form's HTML view shows, keyed by attribute name.
 */
public interface IBO2HtmlGenerator {

    Map<String, IDBTypeHandler> getFields();
}
