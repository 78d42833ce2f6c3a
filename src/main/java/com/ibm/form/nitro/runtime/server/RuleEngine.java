/*
 * Turns a JSON rule document into condition trees and evaluates them against a business object,
 * returning results keyed by "field.property". load must run first: it reads "rule",
 * "dataInContainer" and "containerDepth", builds one ConditionGroupHandler per rule name, and
 * sorts each rule reference into stage, container-by-depth or plain lists. Each result method
 * passes one list, then the container rules, through processRule, which calls the shared
 * invocation service with the rule's handler, its service mapping and the processing options.
 * Those options are one shared map that completeProcessingState writes user and owner data into
 * before evaluation.
 */
package com.ibm.form.nitro.runtime.server;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IRuleEngine;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.services.executor.FreedomServiceInvocationService;
import com.ibm.form.nitro.service.services.executor.Mapping;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.servlet.ConfigurationServlet;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RuleEngine implements IRuleEngine
{
  Map<String, Object> mRuleData = null;
  /**
   * Maps a field name to the names of the fields it contains; propagateResult walks it
   * recursively, so a nested field that is itself a key gets its own children too.
   */
  Map<String, List<String>> mDataInContainers = null;
  /**
   * Any field named here is treated as a container by TargetString; the stored depth, minus one,
   * picks the bucket in mContainerRefs.
   */
  Map<String, Long> mContainerDepth = null;
  
  /**
   * Rule references whose target is neither a stage nor a container field; evaluated by
   * getRulesResults and getRulesResultsPropogate.
   */
  List<RuleServiceMapping> mRuleRefs;
  Map<String, ConditionGroupHandler> mRuleDefs;
  List<RuleServiceMapping> mStageRefs;
  /**
   * Keyed by container depth minus one and sorted in reverse order, so results iterate from the
   * highest depth down to the lowest.
   */
  Map<Integer, ArrayList<RuleServiceMapping>> mContainerRefs;
  
  /**
   * Passed unchanged to every invocation; "top_level_form_name" must be present before any
   * evaluation, since completeProcessingState calls equals on it.
   */
  Map<String, Object> mProcessingOptions = new HashMap<String, Object> ();
  
  @Override
  public void setProcessingOption(String key, Object value) 
  {
    mProcessingOptions.put(key, value);
  }

  /**
   * Builds the handler tree recursively: pGroupData holds "group" with an "operator", an optional
   * "conditions" list of leaf conditions and an optional "groups" list of nested groups, each
   * handled by a recursive call; an absent list just adds nothing.
   */
  private ConditionGroupHandler getConditionGroupHandler (Map<String, Object> pGroupData) 
  {
    @SuppressWarnings("unchecked")
    Map<String, Object> group = (Map<String, Object>)pGroupData.get("group");
    String operator = (String)group.get("operator");
    ConditionGroupHandler handler = new ConditionGroupHandler(operator);
    
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> conditions = (List<Map<String, Object>>)group.get("conditions");
    if (conditions != null) {
      for (Map<String, Object> obj: conditions) {
        handler.addCondition(ConditionFactory.createConditionHandler(new RuleConditionType (obj)));
      }
    }
    
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> groups = (List<Map<String, Object>>)group.get("groups");
    if (groups != null) {
      for (Map<String, Object> obj: groups) {
        handler.addConditionGroup(getConditionGroupHandler(obj));
      }
    }

    return handler;
  }

  @Override
  public void load (Reader pReader) 
  {
    try {
      JSONReader reader = new JSONReader(pReader);
      ValueNode value = reader.readJSON();
      JSONValue v = new JSONValue(value);
      @SuppressWarnings("unchecked")
      Map<String, Object> allData = (Map<String, Object>)v.toObject();
      mRuleData = (Map<String, Object>)allData.get("rule");
      mDataInContainers = (Map<String, List<String>>)allData.get("dataInContainer");
      mContainerDepth = (Map<String, Long>)allData.get("containerDepth");
      reader.close();
    } catch (SajException ex) {
      throw new ServicesPlatformException(ex);
    } catch (IOException ex) {
      throw new ServicesPlatformException(ex);
    }
    
    // create definition data structures and mapping table
    mRuleRefs = new ArrayList<RuleServiceMapping>();
    mStageRefs = new ArrayList<>();
    // Reverse ordering puts higher depths first, e.g. keys 0, 2 and 1 are visited as 2, 1, 0.
    mContainerRefs = new TreeMap<>(Collections.<Integer>reverseOrder());
    mRuleDefs = new HashMap<String, ConditionGroupHandler>();
    @SuppressWarnings("unchecked")
    List<Object> ruleDefs = (LinkedList<Object>)mRuleData.get("ruleDefs");
    // A later rule definition with the same "rulename" replaces an earlier one.
    for (Object ruleDef : ruleDefs) {
      String ruleName = (String)((Map<String, Object>)ruleDef).get("rulename");
      mRuleDefs.put(ruleName, getConditionGroupHandler((Map<String, Object>)ruleDef));
    }
    
    mRuleData.get("ruleRefs");
    @SuppressWarnings("unchecked")
    List<Object> ruleRefs = (LinkedList<Object>)mRuleData.get("ruleRefs");
    for (Object ruleRef : ruleRefs) {
      Map<String, Object> refMap = (Map<String, Object>)ruleRef;
      
      String target = (String)refMap.get("target");
      String trueValue = (String)refMap.get("trueValue");
      String falseValue = (String)refMap.get("falseValue");
      String rule = (String)refMap.get("rule");
      Object negateObj = refMap.get("negate");
      boolean negate = negateObj == null ? false: ((Boolean)negateObj).booleanValue();
      boolean envRule = false;
      
      // The referenced rule must be defined in "ruleDefs", because the handler is used right away
      // to collect dependencies.
      ConditionGroupHandler handler = mRuleDefs.get(rule);
      
      RuleServiceMapping ruleServiceMapping = new RuleServiceMapping(rule, target, trueValue, falseValue, negate);
      Set<String> dependencies = new HashSet<String>();
      handler.provideDependencies(dependencies);
      
      // Each dependency becomes an outbound mapping from a derived source; a path dependency keeps
      // only the text before the first colon and drops its first segment, e.g. "p:a/b/c" gives
      // source "p:b/c", while "constant:" entries and single-segment names stay as they are.
      for (String dependency: dependencies) {
        StringBuffer source;
        if(dependency.startsWith("constant:")) {
          source = new StringBuffer(dependency);
        } else {
          // One "env:" dependency ends the loop and the rule reference is then skipped entirely,
          // so it lands in none of the three lists.
          if(dependency.startsWith("env:")) {
            envRule = true;
            break;
          }
          String parts[] = dependency.split("/");
          if (1 == parts.length) {
            source = new StringBuffer(parts[0]);
          } else {
            String prefix[] = parts[0].split(":");
            source = new StringBuffer(prefix[0]);
            source.append(":");
            for (int i=1; i<=parts.length-1; i++) {
              source.append(parts[i]);
              source.append("/");
            }
            source.deleteCharAt(source.length()-1);
          }
        }
        ruleServiceMapping.addOutboundMapping(new Mapping(source.toString(), dependency));
      }
      
      // rules depending on the environment are not registered
      if (envRule) {
        envRule = false;
        continue;
      }
      // The rule's result, stored under the handler's result key, is mapped back onto the target
      // field.
      ruleServiceMapping.addInboundMapping(new Mapping(target, ConditionGroupHandler.getRuleResultKey()));
      
      TargetString targetString = new TargetString(target);
      if(targetString.isStage()) {
        mStageRefs.add(ruleServiceMapping);
      } else {
        if (targetString.isContainer()) {
          Long longDepth = mContainerDepth.get(targetString.getFieldName());
          // A stored depth of 3, for example, files this reference under key 2.
          Integer depth = longDepth.intValue() - 1;
          ArrayList<RuleServiceMapping> mappings = mContainerRefs.get(depth);
          if (null == mappings) {
            mappings = new ArrayList<>();
            mContainerRefs.put(depth, mappings);
          }
          mappings.add(ruleServiceMapping);
        } else {
          mRuleRefs.add(ruleServiceMapping);
        }
      }
    }
  }

  @Override
  public Map<String, Object> getRulesResultsPropogate (IRunningApplication pRunningApplication, String pFormName, Map<String, Object> pBusinessObject) throws ServiceException 
  {
    return getRuleResults(pRunningApplication, pFormName, pBusinessObject, mRuleRefs, true);
  }
 
  @Override
  public Map<String, Object> getRulesResults (IRunningApplication pRunningApplication, String pFormName, Map<String, Object> pBusinessObject) throws ServiceException 
  {
    return getRuleResults(pRunningApplication, pFormName, pBusinessObject, mRuleRefs, false);
  }
 
  @Override
  public Map<String, Object> getStageRulesResults (IRunningApplication pRunningApplication, String pFormName, Map<String, Object> pBusinessObject) throws ServiceException 
  {
    return getRuleResults(pRunningApplication, pFormName, pBusinessObject, mStageRefs, false);
  }

  /**
   * Evaluates the given list first, then every container bucket in depth order whatever list was
   * passed. Only container targets whose property is "displayed" are evaluated; a false result
   * always spreads to the nested fields, while a true one spreads only when pPropogateTrue is set.
   */
  private Map<String, Object> getRuleResults (IRunningApplication pRunningApplication, String pFormName, Map<String, Object> pBusinessObject, List<RuleServiceMapping> pRuleServiceMappings, boolean pPropogateTrue)  throws ServiceException 
  {
    IForm form = completeProcessingState(pRunningApplication, pFormName, pBusinessObject);

    Map<String, Object> result = new HashMap<>();
    FreedomServiceInvocationService invoker = ConfigurationServlet.sFreedomServiceInvocationService;
    for (RuleServiceMapping ruleServiceMapping: pRuleServiceMappings) {
      processRule(ruleServiceMapping, invoker, form, pBusinessObject, result);
    }
    
    for (Map.Entry<Integer, ArrayList<RuleServiceMapping>> entry: mContainerRefs.entrySet()) {
      for (RuleServiceMapping ruleServiceMapping: entry.getValue()) {
        TargetString targetString = new TargetString(ruleServiceMapping.getTarget());
        if (targetString.propagateResult()) {
          boolean boo = processRule(ruleServiceMapping, invoker, form, pBusinessObject, result);
          if (boo && !pPropogateTrue) {
            continue;
          }
          TargetString target = new TargetString(ruleServiceMapping.getTarget());
          // For target "p:sec.displayed" with dataInContainer {"sec": ["a"]} and a false result,
          // the map gains "sec.displayed"=false and "a.displayed"=false.
          propagateResult(result, target.getFieldName(), "." + target.getPropertyName(), boo);
        }
      }
    }
    
    return result;
  }

  /**
   * Always returns the top-level form, even when pFormName names another form; only when pFormName
   * matches the top-level name are the current user, "ownerid" and "uid" copied into the shared
   * options, so other forms keep the values from the last top-level call.
   */
  private IForm completeProcessingState(IRunningApplication pRunningApplication, String pFormName, Map<String, Object> pBusinessObject) {
    String topLevelFormName = (String)mProcessingOptions.get("top_level_form_name");
    boolean isTopLevelFormProcessing = topLevelFormName.equals(pFormName);
    if (isTopLevelFormProcessing) {
      mProcessingOptions.put("iuser_object_key",  ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class));
      mProcessingOptions.put("ownerid", pBusinessObject.get("ownerid"));
      mProcessingOptions.put("uid", pBusinessObject.get("uid"));
    }
    return pRunningApplication.getFormByName(topLevelFormName);
  }

  /**
   * pFieldName must be a key of mDataInContainers, since its list is iterated directly.
   */
  private void propagateResult(Map<String, Object> pResult, String pFieldName, String pPropertySuffix, boolean pValueToPropogate) {
    for (String field: mDataInContainers.get(pFieldName)) {
      pResult.put(field + pPropertySuffix, pValueToPropogate);
      if (mDataInContainers.containsKey(field)) {
        propagateResult(pResult, field, pPropertySuffix, pValueToPropogate);
      }
    }
  }

  /**
   * Returns the possibly negated rule outcome and also records it under "field.property": an
   * "invalidMessage" target stores the trimmed true or false text instead of the Boolean, so that
   * entry can be null if the matching value was absent.
   */
  private boolean processRule (RuleServiceMapping pRuleServiceMapping, FreedomServiceInvocationService pInvoker, IForm pForm, Map<String, Object> pBusinessObject, Map<String, Object> pResult) 
    throws ServiceException 
  {
    ConditionGroupHandler handler = mRuleDefs.get(pRuleServiceMapping.getRule());
    Map<String, Object> values = pInvoker.invoke(pForm, handler, mProcessingOptions , pBusinessObject, pRuleServiceMapping.getServiceMapping());
    // The invocation result must contain a Boolean under the result key; unboxing for the negation
    // or the return fails otherwise.
    Boolean boo = (Boolean)values.get(ConditionGroupHandler.getRuleResultKey());
    if (pRuleServiceMapping.isNegate()) {
      boo = !boo;
    }
    TargetString targetString = new TargetString(pRuleServiceMapping.getTarget());
    if ("invalidMessage".equals(targetString.getPropertyName())) {
      pResult.put(targetString.getRuleName(), boo ? pRuleServiceMapping.getTrueValue() : pRuleServiceMapping.getFalseValue());
    } else {
      pResult.put(targetString.getRuleName(), boo);
    }
    return boo;
  }
  
  /**
   * A non-empty list evaluates each Map element through the handler's rule engine with true
   * propagation, then folds the results: each rule name taken from the first element's result map
   * becomes true when any element yielded Boolean true for it. Anything else evaluates
   * pBusinessObject alone without true propagation.
   */
  @Override
  public Map<String, Object> getRuleMap(Object pGetBoList, IBusinessObjectHandler pBoHandler, String pFormName, IRunningApplication pRunningApplication, Map<String, Object> pBusinessObject)
  {
    try {
      Map<String, Object> rules = null;
      if (pGetBoList instanceof List && ((List )pGetBoList).size() > 0) {
        //List of Business objects
        List listOfBOs = (List) pGetBoList;
        List<Map<String, Object>> boRuleList = getBORuleList(pBoHandler, pFormName, listOfBOs, pRunningApplication);
        rules = new HashMap<>();
        Iterator <String> ruleIter = boRuleList.get(0).keySet().iterator();
        while (ruleIter.hasNext()) {
          String ruleName = ruleIter.next();
          List<Object> ruleResultsForAllBOs = new ArrayList<Object>();
          getResultAndAdd2List(boRuleList, ruleName, ruleResultsForAllBOs);
          rules.put(ruleName, getBoolFromResults(ruleResultsForAllBOs));
        }
      } else {
        rules = getRulesResults(pRunningApplication, pFormName, pBusinessObject);
      }
      return rules;
    } catch (ServiceException ex) {
      throw new ServicesPlatformException(ex);
    }
  }

  private List<Map<String, Object>> getBORuleList(IBusinessObjectHandler pBoHandler, String pFormName, List pListOfBOs, IRunningApplication pRunningApplication) throws  ServiceException {
    List<Map<String, Object>> boResultList = new ArrayList<Map<String, Object>>();
    for (Object boMap: pListOfBOs) {
      if (boMap instanceof Map) {
      Map <String, Object> rulesToAdd = pBoHandler.getRuleEngine().getRulesResultsPropogate (pRunningApplication, pFormName, (Map<String, Object>) boMap);
      boResultList.add(rulesToAdd);
      }
    }
    return boResultList;
  }


  /**
   * Elements lacking the rule name are skipped, so the collected list can be shorter than the
   * number of business objects.
   */
  private void getResultAndAdd2List(List<Map<String, Object>> pBoResultList, String pRuleName, List <Object> pRuleResultsForAllBOs) {
    for (Map<String, Object> boResultMap: pBoResultList) {
       // For each BO look up the result stored under the rule name
       Object getResult = boResultMap.get(pRuleName);
       if (getResult != null) {
         //Found the result for the rule
         pRuleResultsForAllBOs.add(getResult);
       }
     }
  }

  /**
   * A result counts only when it is Boolean true, so message strings from "invalidMessage" targets
   * never make the rule true; e.g. [false, "msg", true] gives true and an empty list gives false.
   */
  private Boolean getBoolFromResults(List <Object> pRuleResultsForAllBOs)  {
    boolean x = false;
    for (Object ruleResult : pRuleResultsForAllBOs) {
        if (ruleResult instanceof Boolean && ((Boolean)ruleResult).booleanValue()) {
          x = true;
          break;
        }
    }
    return new Boolean(x);
  }
      
  /**
   * Parses a target of the form "stage:name.property" or "prefix:field.property" /
   * "prefix:path/field.property"; the constructor reads mContainerDepth, so it needs load to have
   * run.
   */
  private class TargetString 
  {
    boolean mIsStage;
    boolean mIsContainer;
    
    String mField;
    String mProperty;
    boolean mPropagateToChildren;
    
    TargetString (String pString) 
    {
      // Exactly one colon is allowed; zero or more than one throws.
      String[] parts = pString.split(":");
      if (2 != parts.length) {
        throw new ServicesPlatformException();
      }
      mIsStage = "stage".equals(parts[0]);
      if (mIsStage) {
        //Format: stage:<name>.<property>
        String action = parts[1];
        int index = action.lastIndexOf('.');
        // lastIndexOf lets the stage name contain dots, but a missing dot (-1) or a name shorter
        // than four characters throws.
        if (index < 4) {
          throw new ServicesPlatformException();
        }
        mProperty = action.substring(index + 1);
        mField = action.substring(0, index);
      } else {
        // Format: <fieldName>.<propertyName> or <prefix>/<fieldName>.<propertyName>
        parts = parts[1].split("/");
        // With a path only the second segment is read, so "p:a/b.c/d" uses "b.c" and ignores "d".
        int index = 1 == parts.length? 0: 1; // take the second segment when a path is given
        parts = parts[index].split("\\.");
        if (2 != parts.length) {
          throw new ServicesPlatformException();
        }
        mField = parts[0];
        mProperty = parts[1];
      }
      // only the "displayed" property of non-stage targets is propagated to children
      mPropagateToChildren = (!mIsStage && "displayed".equals(mProperty));
      mIsContainer = !mIsStage && mContainerDepth.containsKey(mField);
    }
    
    boolean isStage() 
    {
      return mIsStage;
    }
    
    boolean isContainer()
    {
      return mIsContainer;
    }
    
    String getFieldName () 
    {
      return mField;
    }
    
    String getPropertyName()
    {
      return mProperty;
    }
    
    String getRuleName () 
    {
      // This "field.property" form is the key under which results are stored and later looked up.
      return mField + "." + mProperty;
    }
    
    boolean propagateResult()
    {
      return mPropagateToChildren;
    }
  }

  @Override
  public Map<String, Object> getProcessingOptions() 
  {
    return mProcessingOptions;
  }

  @Override
  public void setProcessingOptions(Map<String, Object> pProcessingOptions) 
  {
    this.mProcessingOptions = pProcessingOptions;
  }
}
