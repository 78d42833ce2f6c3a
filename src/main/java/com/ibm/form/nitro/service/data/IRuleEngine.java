/*
 * Declares a rule engine whose rules are loaded from a reader and then evaluated for a business
 * object of a named form in a running application. Processing options can be set one key at a time
 * or replaced as a whole map. Results come back as maps, with separate entry points for plain
 * rules, propagated rules and stage rules.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.services.ServiceException;

import java.io.Reader;
import java.util.Map;

/**
 * Evaluates the rules of a form (visibility, stage and service rules) for a business object.
 */
public interface IRuleEngine {

    void load(Reader pReader);

    void setProcessingOption(String pKey, Object pValue);

    Map<String, Object> getProcessingOptions();

    void setProcessingOptions(Map<String, Object> pProcessingOptions);

    Map<String, Object> getRulesResults(IRunningApplication pRunningApplication, String pFormName,
                                        Map<String, Object> pBusinessObject) throws ServiceException;

    Map<String, Object> getRulesResultsPropogate(IRunningApplication pRunningApplication, String pFormName,
                                                 Map<String, Object> pBusinessObject) throws ServiceException;

    Map<String, Object> getStageRulesResults(IRunningApplication pRunningApplication, String pFormName,
                                             Map<String, Object> pBusinessObject) throws ServiceException;

    /**
     * Unlike the other result methods, this one works from a business object list and its handler.
     */
    Map<String, Object> getRuleMap(Object pGetBoList, IBusinessObjectHandler pBoHandler, String pFormName,
                                   IRunningApplication pRunningApplication, Map<String, Object> pBusinessObject);
}
