/*
 * Holds one rule reference as read by RuleEngine.load: the rule name, its target, optional true
 * and false message texts, a negate flag and a ServiceMapping. load adds the dependency mappings
 * as outbound and the result-to-target mapping as inbound, and RuleEngine.processRule hands the
 * finished mapping to the invocation service.
 */
package com.ibm.form.nitro.runtime.server;

import com.ibm.form.nitro.service.services.executor.Mapping;
import com.ibm.form.nitro.service.services.executor.ServiceMapping;

public class RuleServiceMapping 
{
  private String mRule;
  private String mTarget;
  private String mTrueValue;
  private String mFalseValue;
  private ServiceMapping mServiceMapping;
  private boolean mNegate;
  
  /**
   * Message texts are trimmed of surrounding whitespace; a null text stays null, so an
   * "invalidMessage" result can be null.
   */
  RuleServiceMapping (String pRule, String pTarget, String pTrueValue, String pFalseValue, boolean negate) 
  {
    mNegate = negate;
    mRule = pRule;
    mTrueValue = (null == pTrueValue ? null : pTrueValue.trim());
    mFalseValue = (null == pFalseValue ? null : pFalseValue.trim());
    mTarget = pTarget;
    mServiceMapping = new ServiceMapping();
  }
  
  public void addOutboundMapping(Mapping mapping)
  {
    mServiceMapping.addOutboundMapping(mapping);
  }

  public void addInboundMapping(Mapping mapping)
  {
    mServiceMapping.addInboundMapping(mapping);
  }

  public ServiceMapping getServiceMapping ()
  {
    return mServiceMapping;
  }
  
  public String getRule()
  {
    return mRule;
  }

  public String getTarget()
  {
    return mTarget;
  }
  
  public String getTrueValue()
  {
    return mTrueValue;
  }
 
  public String getFalseValue()
  {
    return mFalseValue;
  }
  
  public boolean isNegate()
  {
    return mNegate;
  }
}
