package com.ibm.form.nitro.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.IUserModel;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.hrl.groovybase.FilterConditionsParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The request filters of the data endpoints, as the record queries read them, and the row filter
 * that guards single records.
 */
public class DataFiltersTest {

    @Test
    public void requestParametersBecomeConditionsTheQueryKnows() {
        FiltersTuple tuple = new FiltersTuple();
        tuple.addFilter("F_Name__like", "a%");
        tuple.addFilter("F_Age__not_gt", "3");
        tuple.addFilter("F_Date__between", "2020-01-01");
        tuple.addFilter("F_Date__between", "2020-12-31");
        tuple.addFilter("from", "10");
        List<ConstraintFilter> filters = new ArrayList<ConstraintFilter>(tuple.getFilters());
        assertEquals(4, filters.size());

        Map<String, Object> like = FilterConditionsParser.splitFilterCondition(filters.get(0), "PostgreSQL");
        assertEquals("F_Name", like.get("attName"));
        assertSame(FilterConditionsParser.OP_CLOSURES.get("like"), like.get("operator"));
        assertFalse(filters.get(0).isNot());

        assertEquals("gt", filters.get(1).getOperator());
        assertTrue(filters.get(1).isNot());
        assertEquals(Arrays.asList("2020-01-01", "2020-12-31"), filters.get(2).getValue());
        assertEquals("from", filters.get(3).getKey());
        assertEquals("equals", filters.get(3).getOperator());
        assertEquals(" AND ", tuple.getOperator());
    }

    @Test
    public void searchFilterStringAndOperator() {
        FiltersTuple tuple = new FiltersTuple();
        tuple.setFilters("F_Name__contains=a%26b&searchOperator=or");
        ConstraintFilter filter = tuple.getFilters().iterator().next();
        assertEquals("contains", filter.getOperator());
        assertEquals("a&b", filter.getValue());
        assertEquals(" OR ", tuple.getOperator());
        // The operator goes into the SQL text, so nothing but AND or OR gets there.
        tuple.setOperator("1=1) OR (1");
        assertEquals(" AND ", tuple.getOperator());
        tuple.clear();
        tuple.addNullFilter("draft_ownerid");
        assertSame(FiltersTuple.NULL_OBJECT, tuple.getFilters().iterator().next().getValue());
    }

    @Test
    public void accessContextGivesTheApplicationIdOfAnIndicator() {
        assertEquals("my-app", new AccessContextBase("1", "_my_app", "F", null, null, null).getAppId());
        assertEquals("my-app", new AccessContextBase("1", "my-app", "F", null, null, null).getAppId());
    }

    @Test
    public void rowFilterFollowsTheStagePermissionsOfTheRecord() {
        final IUser[] users = new IUser[2];
        final IStage stage = fake(IStage.class, (p, m, a) -> "isUserAuthorized".equals(m.getName())
                && a[2] == IPermission.READ && a[4] == users[0] && "r1".equals(a[5]));
        final IForm form = fake(IForm.class, (p, m, a) -> "ST_Start".equals(a[0]) ? stage : null);
        final IDataEntryApplication app = fake(IDataEntryApplication.class, (p, m, a) -> "form1".equals(a[0]) ? form : null);
        final IUserModel userModel = fake(IUserModel.class, (p, m, a) -> "u1".equals(a[1]) ? users[0] : users[1]);
        final IRootModel root = fake(IRootModel.class, (p, m, a) -> userModel);
        final IEnhancedOrg org = fake(IEnhancedOrg.class, (p, m, a) -> "1");
        users[0] = fake(IUser.class, (p, m, a) -> {
            switch (m.getName()) {
            case "getDelayedApplication": return "app1".equals(a[0]) ? app : null;
            case "getContainer": return root;
            case "getOrg": return org;
            default: return null;
            }
        });
        IHttpHelper helper = fake(IHttpHelper.class, (p, m, a) -> "getIUser".equals(m.getName()) ? users[0] : null);
        UserLevelRowSecurityFilterBase filter = new UserLevelRowSecurityFilterBase(helper);

        Map<String, Object> record = new HashMap<String, Object>();
        record.put("ownerid", "u1");
        record.put("uid", "r1");
        assertFalse(filter.isFilteredRead(null, "form1", "app1", record));
        assertTrue(filter.isFilteredDelete(null, "form1", "app1", record));
        assertTrue(filter.isFilteredRead(null, "otherForm", "app1", record));
        record.put("ownerid", "u2");
        assertTrue(filter.isFilteredRead(null, "form1", "app1", record));
        record.put("ownerid", "u1");
        record.put("flow_state", "ST_Approve");
        assertTrue(filter.isFilteredRead(null, "form1", "app1", record));
    }

    private static <T> T fake(Class<T> pType, InvocationHandler pAnswers) {
        return pType.cast(Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType }, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return "equals".equals(m.getName()) ? p == a[0] : "hashCode".equals(m.getName())
                        ? System.identityHashCode(p) : pType.getName();
            }
            return pAnswers.invoke(p, m, a);
        }));
    }
}
