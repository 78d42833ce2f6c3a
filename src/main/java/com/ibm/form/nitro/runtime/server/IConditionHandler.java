/*
 * Handlers receive their condition through setCondition, then evaluate values and add the variable
 * names they read.
 */
package com.ibm.form.nitro.runtime.server;

import java.util.Map;
import java.util.Set;

public interface IConditionHandler {
    void setCondition(final RuleConditionType pType);
    boolean evaluate(final Map<String, Object> pValues);
    void provideDependencies(final Set<String> pDependencies);
}
