/*
 * Read-only description that a form handler is built from. getInnerHandlerTemplates returns
 * templates of this same type, so inner forms nest as a tree of any depth.
 */
package com.ibm.form.nitro.service.data;

import java.util.Map;
import java.util.Set;

/**
 * What a form handler is built from: the form's names, its field handlers, rules and inner forms.
 */
public interface IBusinessObjectHandlerTemplate {

    String getApplicationUID();

    String getUID();

    String getTableName();

    String getFormName();

    String getLabel();

    String getDataLabel();

    String getCustomAttr();

    IDBTypeHandler getFormFieldHandler();

    Set<String> getSaveSupportedStages();

    Map<String, IDBTypeHandler> getFieldHandlers();

    Map<String, IBusinessObjectHandlerTemplate> getInnerHandlerTemplates();

    Map<String, Set<String>> getStageVisibility();

    IRuleEngine getRuleEngine();
}
