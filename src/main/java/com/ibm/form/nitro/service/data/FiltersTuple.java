/*
 * Builds the conditions of one query group from request text. setFilters splits a query string and
 * URL-decodes it, addFilter splits each parameter name into a field and an operator, and the
 * private add strips a "not_" prefix and merges "in" or "between" values into a condition already
 * there. The conditions collect in one list, which getFilters hands out as it is, not as a copy;
 * getOperator gives the word that joins them.
 */
package com.ibm.form.nitro.service.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of query conditions joined by one operator (AND unless set to OR). Conditions come
 * from request parameters named "field__operator" ("field" alone means "equals", and an operator
 * such as "not_equals" negates the condition); the values of an "in" or "between" condition on
 * one field are gathered into one list.
 */
public class FiltersTuple {

    /** The value of a condition on a missing (NULL) value. */
    public static final Object NULL_OBJECT = new Object();

    private static final String OPERATOR_SEPARATOR = "__";
    private static final String NOT_PREFIX = "not_";
    private static final String DEFAULT_OPERATOR = "equals";
    private static final String AND = "AND";
    private static final String OR = "OR";

    private final List<ConstraintFilter> mFilters = new ArrayList<ConstraintFilter>();
    private String mOperator = AND;

    /** Adds a condition on pKey with the operator pOperator. */
    public void addFilter(String pKey, String pOperator, String pValue) {
        add(pKey, pOperator, pValue);
    }

    /** Adds the condition of a request parameter "field__operator" with its value. */
    public void addFilter(String pParameter, String pValue) {
        // lastIndexOf splits at the last separator, so "a__b__in" gives field "a__b" and operator
        // "in". A name that starts with "__" (index 0), or has no separator, is kept whole as the
        // field with the "equals" operator.
        int separator = pParameter.lastIndexOf(OPERATOR_SEPARATOR);
        if (separator > 0) {
            add(pParameter.substring(0, separator), pParameter.substring(separator + OPERATOR_SEPARATOR.length()), pValue);
        } else {
            add(pParameter, DEFAULT_OPERATOR, pValue);
        }
    }

    /** Adds a condition on pKey being NULL. */
    public void addNullFilter(String pKey) {
        add(pKey, DEFAULT_OPERATOR, NULL_OBJECT);
    }

    /** Adds a condition comparing pKey to NULL with pOperator ("notequals": not NULL). */
    public void addNullFilter(String pKey, String pOperator) {
        add(pKey, pOperator, NULL_OBJECT);
    }

    /**
     * Adds the conditions of a query string such as "F_Name__like=a%25&F_Age__gt=3"; a
     * "searchOperator" pair sets the operator.
     */
    public void setFilters(String pFilters) {
        if (pFilters == null) {
            return;
        }
        for (String pair : pFilters.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            // A pair without '=', such as "F_Flag", gets the empty value. URLDecoder turns "%25"
            // into "%" and "+" into a space, and it throws IllegalArgumentException on a broken
            // escape such as "%zz".
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            if ("searchOperator".equals(name)) {
                setOperator(value);
            } else {
                addFilter(name, value);
            }
        }
    }

    public Collection<ConstraintFilter> getFilters() {
        return mFilters;
    }

    public boolean isEmpty() {
        return mFilters.isEmpty();
    }

    public void clear() {
        mFilters.clear();
    }

    /** Sets the operator joining the conditions: "OR" (any case) or else AND. */
    public void setOperator(String pOperator) {
        // The value is trimmed first, so " or " and "Or" both give OR; null and any other text
        // give AND.
        mOperator = OR.equalsIgnoreCase(pOperator == null ? null : pOperator.trim()) ? OR : AND;
    }

    /** The operator joining the conditions, as it goes between two of them in SQL. */
    public String getOperator() {
        // Padded with spaces so the result, e.g. " AND ", can go straight between two SQL
        // conditions.
        return " " + mOperator + " ";
    }

    private void add(String pKey, String pOperator, Object pValue) {
        // "not_in" becomes operator "in" with the not flag set. "notequals" has no underscore
        // after "not", so it stays the operator unchanged and the flag stays off.
        boolean not = pOperator.startsWith(NOT_PREFIX);
        String operator = not ? pOperator.substring(NOT_PREFIX.length()) : pOperator;
        if ("in".equals(operator) || "between".equals(operator)) {
            // A value merges only into a condition with the same field, operator and not flag. So
            // "F_X__in=1" then "F_X__in=2" give one condition with [1, 2], while a "not_in" value
            // starts a condition of its own.
            for (ConstraintFilter filter : mFilters) {
                if (filter.getKey().equals(pKey) && filter.getOperator().equals(operator) && filter.isNot() == not) {
                    ((List<Object>) filter.getValue()).add(pValue);
                    return;
                }
            }
            List<Object> values = new ArrayList<Object>();
            values.add(pValue);
            // The first value of an "in" or "between" condition is wrapped in a list so later
            // values can join it; every other operator keeps its single value.
            pValue = values;
        }
        mFilters.add(new ConstraintFilter(pKey, operator, not, pValue));
    }

    private static String decode(String pText) {
        try {
            return URLDecoder.decode(pText, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(ex);
        }
    }
}
