/*
 * An immutable value naming one query condition: the key, the operator, the negation flag and the
 * value to compare with.
 */
package com.ibm.form.nitro.service.data;

/**
 * One condition of a query: a field (or parameter) name, an operator such as "equals" or "like",
 * a value and whether the condition is negated.
 */
public class ConstraintFilter {

    private final String mKey;
    private final String mOperator;
    private final boolean mNot;
    /**
     * The value may be of any type, or null; nothing here checks that it suits the operator.
     */
    private final Object mValue;

    public ConstraintFilter(String pKey, String pOperator, boolean pNot, Object pValue) {
        mKey = pKey;
        mOperator = pOperator;
        mNot = pNot;
        mValue = pValue;
    }

    public String getKey() {
        return mKey;
    }

    public String getOperator() {
        return mOperator;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean isNot() {
        return mNot;
    }
}
