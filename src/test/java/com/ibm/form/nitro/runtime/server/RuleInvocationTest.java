/*
 * Builds a one-condition rule group that checks whether a string field equals a constant, and runs
 * it through FreedomServiceInvocationService with a ServiceMapping. The test checks that the
 * outbound mappings feed the condition and that the inbound mapping copies the rule's outcome onto
 * F_B.displayed.
 */
package com.ibm.form.nitro.runtime.server;

import static org.junit.Assert.assertEquals;

import com.ibm.form.nitro.service.services.executor.FreedomServiceInvocationService;
import com.ibm.form.nitro.service.services.executor.Mapping;
import com.ibm.form.nitro.service.services.executor.ServiceMapping;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A form rule runs through the service invoker as the rule engine maps it: the field and the
 * constant reach the condition under their dependency names, and the outcome comes back under
 * the result key and under the rule's target.
 */
public class RuleInvocationTest
{
    @Test
    public void ruleSeesMappedFieldAndConstant() throws Exception
    {
        // The condition reads its source and its operand under the names that the outbound
        // mappings give as their second argument.
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("source", "field:Form/F_A");
        condition.put("operator", "equals");
        condition.put("operands", Arrays.asList("constant:x"));
        condition.put("sourceType", "string");
        ConditionGroupHandler rule = new ConditionGroupHandler("and");
        rule.addCondition(ConditionFactory.createConditionHandler(new RuleConditionType(condition)));

        // The outbound mappings carry the record's F_A and the constant x into the names the
        // condition uses; the inbound mapping copies the group's result key to F_B.displayed.
        ServiceMapping mapping = new ServiceMapping();
        mapping.addOutboundMapping(new Mapping("field:F_A", "field:Form/F_A"));
        mapping.addOutboundMapping(new Mapping("constant:x", "constant:x"));
        mapping.addInboundMapping(new Mapping("F_B.displayed", ConditionGroupHandler.getRuleResultKey()));

        FreedomServiceInvocationService invoker = new FreedomServiceInvocationService();
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("F_A", "x");
        // F_A holds x, which equals the constant, so the outcome is true both under result and
        // under F_B.displayed.
        Map<String, Object> met = invoker.invoke(null, rule, new HashMap<String, Object>(), record, mapping);
        assertEquals(Boolean.TRUE, met.get("result"));
        assertEquals(Boolean.TRUE, met.get("F_B.displayed"));

        // With F_A set to y, the same rule and mapping give false; a fresh map is passed again as
        // the third argument.
        record.put("F_A", "y");
        assertEquals(Boolean.FALSE, invoker.invoke(null, rule, new HashMap<String, Object>(), record, mapping).get("result"));
    }
}
