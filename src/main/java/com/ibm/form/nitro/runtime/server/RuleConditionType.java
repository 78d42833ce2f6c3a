package com.ibm.form.nitro.runtime.server;

import com.ibm.form.nitro.source.application.ConditionOperandsType;
import com.ibm.form.nitro.source.application.ConditionType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RuleConditionType
extends ConditionType {

    /**
     * Types of the source of the data a condition is evaluated on.
     */
    public static final String sTYPE_LIST = "list";
    public static final String sTYPE_STRING = "string";
    public static final String sTYPE_NAME = "name";
    public static final String sTYPE_ATTACHMENT = "attachment";
    public static final String sTYPE_BOOLEAN = "boolean";
    public static final String sTYPE_NUMBER = "number";
    public static final String sTYPE_DATE = "date";
    public static final String sTYPE_TIME = "time";
    public static final String sTYPE_TIMESTAMP = "timestamp";

    /**
     * The date and time source types.
     */
    public static final List<String> sTYPE_DATETIME = Arrays.asList(sTYPE_DATE, sTYPE_TIME, sTYPE_TIMESTAMP);

    private String mSourceType;
    
    private boolean mHasOptions;

    /**
     * Only a Boolean.TRUE value sets "negate" or "sourceHasOptions". Missing string keys leave the
     * matching field null.
     */
    RuleConditionType(final Map<String, Object> pCondition) {
        //Set the model data
        this.setNegate(Boolean.TRUE.equals(pCondition.get("negate")));
        this.setSource((String) pCondition.get("source"));
        this.setOperator((String) pCondition.get("operator"));
        final ConditionOperandsType operandsType = new ConditionOperandsType();
        this.setOperands(operandsType);

        // "operands" must be present and must be a list. A missing key throws a
        // NullPointerException in the loop, and a non-string element throws a ClassCastException.
        List<String> operandList = (List) pCondition.get("operands");
        for (final String operand: operandList) {
            operandsType.getOperand().add(operand);
        }

        //Custom application data
        this.mSourceType = (String) pCondition.get("sourceType");
        this.mHasOptions = Boolean.TRUE.equals(pCondition.get("sourceHasOptions"));
    }

    /**
     * @return The type of the condition's source data.
     */
    public String getSourceType(){
        return this.mSourceType;
    }

    /**
     * @return Whether the condition's source has options.
     */
    public boolean sourceHasOptions() {
        return this.mHasOptions;
    }
}
