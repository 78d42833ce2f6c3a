package com.ibm.form.nitro.runtime.server;

import com.ibm.form.nitro.service.services.executor.IServiceInvokee;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines single conditions and nested groups under one "and" or "or" operator. As a service
 * invokee it returns the outcome in a map.
 */
public class ConditionGroupHandler
implements IServiceInvokee {

    //indicates whether we 'and' or 'or' the condition
    //sub-group evaluation, if false, we 'or', if true, we 'and'
    boolean mAndOperator;

    //the collection of condition operations to be a part of this group
    List<IConditionHandler> mConditionHandlers;

    //handlers whose output will be as a single value to use as a condition in this
    //handler
    List<ConditionGroupHandler> mGroupHandlers;

    /**
     * The constructor for a condition operation
     * @param pOperator An operation ("and" | "or") to indicate how to evaluate the group.
     *     Any other value causes a ServicesPlatformException.
     */
    public ConditionGroupHandler(final String pOperator) {
        if ("and".equals(pOperator)) {
            this.mAndOperator = true;
        } else if ("or".equals(pOperator)) {
            this.mAndOperator = false;
        } else {
            // Matching is case-sensitive, so "AND" or a null operator also ends up here. The
            // exception carries no message.
            throw new ServicesPlatformException();
        }

        this.mConditionHandlers = new ArrayList<IConditionHandler>();
        this.mGroupHandlers = new ArrayList<ConditionGroupHandler>();
    }

    /**
     * Add a new condition handler to this handler
     * @param pConditionHandler The handler.
     */
    public void addCondition(final IConditionHandler pConditionHandler) {
        this.mConditionHandlers.add(pConditionHandler);
    }

    /**
     * Add a grouped condition handler to this handler
     * @param pGroupHandler The grouped condition handler to be added
     */
    public void addConditionGroup(final ConditionGroupHandler pGroupHandler) {
        this.mGroupHandlers.add(pGroupHandler);
    }

    /**
     * Evaluate this handler and all sub-handlers. The evaluation short circuits:
     * an 'and' group stops at the first false result, an 'or' group at the first true one.
     * @param pValues Collection of data values that can be used in condition evaluation
     * @return True if the group's conditions are satisfied.
     */
    public boolean evaluate(final Map<String, Object> pValues) {
        // Starting from the operator's identity value makes an empty group evaluate to true for
        // "and" and to false for "or".
        boolean result = this.mAndOperator;

        //execute each condition
        for (final IConditionHandler conditionHandler: this.mConditionHandlers) {
            if (this.mAndOperator) {
                result &= conditionHandler.evaluate(pValues);
                if (!result) {
                    return false;
                }
            } else {
                result |= conditionHandler.evaluate(pValues);
                if (result) {
                    return true;
                }
            }
        }
        
        // Reached only when no plain condition has already decided the result.
        for (final ConditionGroupHandler groupHandler: this.mGroupHandlers) {
            if (this.mAndOperator) {
                result &= groupHandler.evaluate(pValues);
                if (!result) {
                    return false;
                }
            } else {
                result |= groupHandler.evaluate(pValues);
                if (result) {
                    return true;
                }
            }
        }
        
        return result;
    }

    /**
     * Collect the variables needed for condition evaluation from every
     * condition handler and condition group of this handler.
     *
     * @param pDependencies The set the required variable names are added to.
     */
    @Override
    public void provideDependencies(final Set<String> pDependencies) {
        for (final IConditionHandler conditionHandler : this.mConditionHandlers) {
            conditionHandler.provideDependencies(pDependencies);
        }
        // Conditions and groups all add to the same set, so a variable needed by several of them
        // appears only once.
        this.mGroupHandlers.forEach((groupHandler) -> {
            groupHandler.provideDependencies(pDependencies);
        });
    }

    static public final String getRuleResultKey() {
        return "result";
    }
    /**
     * Evaluate the conditions against the data.
     * @param pData Data values used for the evaluation.
     * @return A map holding the boolean result under the rule result key.
     */
    @Override
    public Map<String, Object> execute(final Map<String, Object> pData) {
        boolean booleanResult = this.evaluate(pData);
        
        final Map<String, Object> result = new HashMap<String, Object>();
        // The result is stored as a boxed Boolean under the "result" key.
        result.put(getRuleResultKey(), booleanResult);
        
        return result;
    }
}
