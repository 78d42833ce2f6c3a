/*
 * Turns a rule condition's operator string into a new handler object that evaluates it. A static
 * table, filled once when the class loads, maps each operator name to a handler class, and several
 * names share one class. createConditionHandler looks up the condition's operator and builds a new
 * instance of the matching class through its no-argument constructor. It then hands that instance
 * the condition and returns it. An operator missing from the table gives null rather than an
 * exception.
 */
package com.ibm.form.nitro.runtime.server;

import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerBetween;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerContains;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerEndsWith;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerEquals;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerGreaterThan;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerGreaterThanEquals;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerHasNoValue;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerHasValue;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerIncludes;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerLessThan;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerLessThanEquals;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerMatches;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerNotEquals;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerNotIncludes;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerStartsWith;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerUserRoleIs;
import com.ibm.form.nitro.runtime.server.conditions.ConditionHandlerUserRoleIsNot;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.HashMap;
import java.util.Map;

public class ConditionFactory {

    /**
     * Operator names matched exactly against RuleConditionType.getOperator(); the lookup is a
     * case-sensitive HashMap get, so "Equals" or "equals " finds nothing.
     */
    public static final String sCONDITION_AFTER = "after";
    public static final String sCONDITION_BEFORE = "before";
    public static final String sCONDITION_BETWEEN = "between";
    public static final String sCONDITION_CONTAINS = "contains";
    /**
     * dayEquals, monthEquals and yearEquals all map to the same equals handler, so the factory
     * adds nothing to tell them apart; the handler receives the whole condition, operator
     * included.
     */
    public static final String sCONDITION_DAY_EQUALS = "dayEquals";
    public static final String sCONDITION_ENDS_WITH = "endsWith";
    public static final String sCONDITION_EQUALS = "equals";
    public static final String sCONDITION_FOLLOWS = "follows";
    public static final String sCONDITION_GREATER_THAN = "greaterThan";
    public static final String sCONDITION_GREATER_THAN_EQUALS = "greaterThanEquals";
    public static final String sCONDITION_INCLUDES = "includes";
    public static final String sCONDITION_LESS_THAN = "lessThan";
    public static final String sCONDITION_LESS_THAN_EQUALS = "lessThanEquals";
    public static final String sCONDITION_MATCHES = "matches";
    public static final String sCONDITION_MONTH_EQUALS = "monthEquals";
    public static final String sCONDITION_NOT_EQUALS = "notEquals";
    public static final String sCONDITION_NOT_INCLUDES = "notIncludes";
    public static final String sCONDITION_PRECEDES = "precedes";
    public static final String sCONDITION_STARTS_WITH = "startsWith";
    public static final String sCONDITION_YEAR_EQUALS = "yearEquals";
    public static final String sCONDITION_ROLE_IS = "roleIs";
    public static final String sCONDITION_ROLE_ISNOT = "roleIsNot";
    /**
     * stageIs and stageIsNot reuse the general equals and not-equals handlers, unlike roleIs and
     * roleIsNot, which have their own handler classes.
     */
    public static final String sCONDITION_STAGE_IS = "stageIs";
    public static final String sCONDITION_STAGE_ISNOT = "stageIsNot";
    public static final String sCONDITION_HAS_VALUE = "hasValue";
    public static final String sCONDITION_HAS_NO_VALUE = "hasNoValue";

    /**
     * Holds raw Class values, so nothing checks at compile time that a class put here implements
     * IConditionHandler; a class that doesn't would fail only at the cast in
     * createConditionHandler. It is written only in the static block below and only read
     * afterward.
     */
    private static Map<String, Class> mConditionHandlers;

    static {
        mConditionHandlers = new HashMap<String, Class>();
        mConditionHandlers = new HashMap<String, Class>();
        // after and follows share the greater-than handler with greaterThan, and before and
        // precedes share the less-than handler with lessThan.
        mConditionHandlers.put(sCONDITION_AFTER, ConditionHandlerGreaterThan.class);
        mConditionHandlers.put(sCONDITION_BEFORE, ConditionHandlerLessThan.class);
        mConditionHandlers.put(sCONDITION_BETWEEN, ConditionHandlerBetween.class);
        mConditionHandlers.put(sCONDITION_CONTAINS, ConditionHandlerContains.class);
        mConditionHandlers.put(sCONDITION_DAY_EQUALS, ConditionHandlerEquals.class);
        mConditionHandlers.put(sCONDITION_ENDS_WITH, ConditionHandlerEndsWith.class);
        mConditionHandlers.put(sCONDITION_EQUALS, ConditionHandlerEquals.class);
        mConditionHandlers.put(sCONDITION_FOLLOWS, ConditionHandlerGreaterThan.class);
        mConditionHandlers.put(sCONDITION_GREATER_THAN, ConditionHandlerGreaterThan.class);
        mConditionHandlers.put(sCONDITION_GREATER_THAN_EQUALS, ConditionHandlerGreaterThanEquals.class);
        mConditionHandlers.put(sCONDITION_INCLUDES, ConditionHandlerIncludes.class);
        mConditionHandlers.put(sCONDITION_LESS_THAN, ConditionHandlerLessThan.class);
        mConditionHandlers.put(sCONDITION_LESS_THAN_EQUALS, ConditionHandlerLessThanEquals.class);
        mConditionHandlers.put(sCONDITION_MATCHES, ConditionHandlerMatches.class);
        mConditionHandlers.put(sCONDITION_MONTH_EQUALS, ConditionHandlerEquals.class);
        mConditionHandlers.put(sCONDITION_NOT_EQUALS, ConditionHandlerNotEquals.class);
        mConditionHandlers.put(sCONDITION_NOT_INCLUDES, ConditionHandlerNotIncludes.class);
        mConditionHandlers.put(sCONDITION_PRECEDES, ConditionHandlerLessThan.class);
        mConditionHandlers.put(sCONDITION_STARTS_WITH, ConditionHandlerStartsWith.class);
        mConditionHandlers.put(sCONDITION_YEAR_EQUALS, ConditionHandlerEquals.class);
        mConditionHandlers.put(sCONDITION_ROLE_IS, ConditionHandlerUserRoleIs.class);
        mConditionHandlers.put(sCONDITION_ROLE_ISNOT, ConditionHandlerUserRoleIsNot.class);
        mConditionHandlers.put(sCONDITION_STAGE_IS, ConditionHandlerEquals.class);
        mConditionHandlers.put(sCONDITION_STAGE_ISNOT, ConditionHandlerNotEquals.class);
        mConditionHandlers.put(sCONDITION_HAS_VALUE, ConditionHandlerHasValue.class);
        mConditionHandlers.put(sCONDITION_HAS_NO_VALUE, ConditionHandlerHasNoValue.class);
    }

    /**
     * Instantiate a new condition handler based on condition type provided
     * @param pRuleConditionType The rule condition to be evaluated.
     * @return A new handler that will be used to resolve the condition provided,
     *     or null if the operator is unknown.
     */
    public static IConditionHandler createConditionHandler(final RuleConditionType pRuleConditionType){
        // A null pRuleConditionType throws NullPointerException here; a null operator just finds
        // no entry, because no null key is ever put, and so leads to the null return.
        Class conditionHandlerClass = mConditionHandlers.get(pRuleConditionType.getOperator());
        if (null != conditionHandlerClass) {
            IConditionHandler newCondition = null;
            try {
                // Each call builds a separate object, so two conditions with the same operator
                // never share a handler. Class.newInstance calls the public no-argument
                // constructor and can pass on even checked exceptions that the constructor throws.
                newCondition = (IConditionHandler) conditionHandlerClass.newInstance();
            } catch (final IllegalAccessException ex) {
                // Reflective failures, such as an inaccessible constructor or an abstract class,
                // are wrapped in the unchecked ServicesPlatformException, so callers handle no
                // checked exceptions.
                throw new ServicesPlatformException(ex);
            } catch (final InstantiationException ex) {
                throw new ServicesPlatformException(ex);
            }
            // The condition is set before the handler is returned, so the caller receives a
            // handler that already holds the source, operator and operands it will evaluate.
            newCondition.setCondition(pRuleConditionType);
            return newCondition;
        }
        // Reached for any operator absent from the table, for example "greaterthan" in lower case,
        // so callers must check for null before using the result.
        return null;
    }



}
