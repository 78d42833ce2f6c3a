/*
 * Turns abstract filter conditions into parameterised SQL where-clause fragments, choosing a
 * dialect-specific variant when one is registered for the database type. Each operator name maps
 * in OP_CLOSURES to an IFilterCondition that receives the column expression, its IDBTypeHandler,
 * the value and extra tables, and returns a WhereClauseBuilder holding the SQL text and the values
 * to bind. splitFilterCondition is the entry point: it splits the filter key into attribute and
 * field names and attaches the matching condition object for the caller to invoke later. Date-part
 * conditions read the database type and client timezone from ThreadLocalStorage, so those values
 * must be set on the calling thread before the condition runs. Timestamp comparisons go through
 * parseTimestamp, which accepts Timestamp, Date or two text formats.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.ConstraintFilter;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.hrl.groovybase.types.CLOBHandler;
import com.ibm.hrl.groovybase.types.RootFormFieldsHandler;
import com.ibm.hrl.groovybase.types.TimestampHandler;
import com.ibm.icu.text.SimpleDateFormat;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * This class can be used for creating sql where-clauses from abstract filter
 * conditions and for parsing such abstr filter conditions for the given
 * database type.
 * 
 */
public class FilterConditionsParser {

    /**
     * Operator names that callers use as keys into OP_CLOSURES; AFTER and BEFORE are aliases
     * registered to the same conditions as GREATER and LESS.
     */
    public static final String LIKE = "like";
    public static final String HAS_VALUE = "hasvalue";
    public static final String EQUALS = "equals";
    public static final String EQUALS_EMBED = "equalsEmbed";
    public static final String NOT_EQUALS = "notequals";
    public static final String GREATER = "gt";
    public static final String GREATER_EQUALS = "gte";
    public static final String LESS = "lt";
    public static final String LESS_EQUAL = "lte";
    public static final String ENDS_WITH = "endswith";
    public static final String START_WITH = "startswith";
    public static final String CONTAINS = "contains";
    public static final String IN = "in";
    public static final String YEAR_EQUAL = "year";
    public static final String MONTH_EQUAL = "month";
    public static final String DAY_EQUAL = "day";
    public static final String AFTER = "after";
    public static final String BEFORE = "before";
    public static final String BETWEEN = "between";
    public static final String DAYOFWEEK_EQUAL = "dayofweek";
    public static final String TIME_EQUAL = "time";
    
    
    /**
     * Names for combining several conditions; nothing in this class reads them, so they exist for
     * callers.
     */
    public static final String AND_SEARCH_OPERATOR = "AND";
    public static final String OR_SEARCH_OPERATOR = "OR";
    public static final String DEFAULT_SEARCH_OPERATOR = AND_SEARCH_OPERATOR;

    /**
     * The two SQL LIKE wildcards and the escape character, which escape() prefixes to any of these
     * three characters found in a value.
     */
    private final static char SINGLE_CHAR_WILDCARD = '_';
    private final static char MULTI_CHAR_WILDCARD = '%';
    private final static char ESCAPE_CHAR = '\\';
    /**
     * Shared tail for the startswith, endswith and contains clauses; the ESCAPE clause tells the
     * database that a backslash makes the next wildcard literal, matching what escape() produces.
     */
    private final static String LIKE_SUFFIX = "LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
    
    /**
     * Separator between attribute path and field name in a filter key; the last occurrence wins in
     * splitComplexField.
     */
    private final static String COMPLEX_FIELD_DELIMITER = ".";

    /**
     * Public, mutable static registry filled once in the static block below; a key of the form
     * operator or operator:dbType selects the condition, and anything added later is visible to
     * every caller.
     */
    public static final Map<String, IFilterCondition> OP_CLOSURES = new HashMap<String, IFilterCondition>();

    /**
     * The value is bound unescaped, so any % or _ supplied by the caller acts as a wildcard; a
     * null or empty value is turned into an is-null test instead.
     */
    private static final IFilterCondition C_LIKE = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {

            if (null == pValue || pValue.toString().isEmpty()) {
                return new WhereClauseBuilder("(" + pField + " is null)", pExtraTables, null);
            } else {
                return new WhereClauseBuilder("(" + pField + " like ?)", pExtraTables, Arrays.asList(pValue));
            }
        }
    };
    /**
     * Ignores the value entirely and binds nothing.
     */
    private static final IFilterCondition C_HAS_VALUE = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " is not null)", pExtraTables, null);
        }
    };
    /**
     * A null value becomes an is-null test because SQL = never matches null; fields handled by
     * CLOBHandler are compared with like instead of =.
     */
    private static final IFilterCondition C_EQUALS = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            if (pValue == null) {
                return new WhereClauseBuilder("(" + pField + " is null)", pExtraTables, null);
            } else if (pFieldHandler instanceof CLOBHandler) {
                return new WhereClauseBuilder("(" + pField + " like ?)", pExtraTables, Arrays.asList(pValue));
            } else {
            	// This exact value is written into the SQL as a literal rather than bound as a
            	// parameter; any other value goes through the placeholder below.
            	if (pValue.toString().equals("ST_Start")) {
            		return new WhereClauseBuilder("(" + pField + " = 'ST_Start')", pExtraTables, null);
            	} else {
                    return new WhereClauseBuilder("(" + pField + " = ?)", pExtraTables, Arrays.asList(pValue));
            	}
            }
        }
    };

    /**
     * Same branches as equals, except the non-null, non-CLOB value is written into the SQL text
     * rather than bound, so the returned clause carries no parameters.
     */
    private static final IFilterCondition C_EQUALS_EMBED = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            if (pValue == null) {
                return new WhereClauseBuilder("(" + pField + " is null)", pExtraTables, null);
            } else if (pFieldHandler instanceof CLOBHandler) {
                return new WhereClauseBuilder("(" + pField + " like ?)", pExtraTables, Arrays.asList(pValue));
            } else {
                // quotes are doubled so the embedded value stays a single SQL literal
                return new WhereClauseBuilder("(" + pField + " = '" + pValue.toString().replace("'", "''") + "')",
                        pExtraTables, null);
            }
        }
    };

    /**
     * SQL not (x = ?) is unknown for null rows, so an explicit is-null alternative keeps rows
     * without a value in the result; a null filter value means "has a value".
     */
    private static final IFilterCondition C_NOT_EQUALS = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            if (pValue == null) {
                return new WhereClauseBuilder("(" + pField + " is not null)", pExtraTables, null);
            } else if (pFieldHandler instanceof CLOBHandler) {
                return new WhereClauseBuilder("(" + pField + " is null or not (" + pField + " like ?))", pExtraTables,
                        Arrays.asList(pValue));
            } else {
                return new WhereClauseBuilder("(" + pField + " is null or not (" + pField + " = ?))", pExtraTables,
                        Arrays.asList(pValue));
            }
        }
    };
    /**
     * For timestamp fields the value is normalised to a Timestamp; if parsing gives null the
     * original value is bound with a plain > comparison.
     */
    private static final IFilterCondition C_GREATER = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            Timestamp ts = null;
            if (pFieldHandler.isTimestamp(pField)) {
                ts = parseTimestamp(pValue);
            }
            if(ts == null){
                return new WhereClauseBuilder("(" + pField + " > ?)", pExtraTables, Arrays.asList(pValue));
            }
            // add one minute to the incoming value and compare with >=
            ts.setTime(ts.getTime()+60*1000);
            return new WhereClauseBuilder("(" + pField + " >= ?)", pExtraTables, Arrays.asList(ts));
        }
    };

    /**
     * Binds the value as given, with no timestamp parsing or minute adjustment.
     */
    private static final IFilterCondition C_GREATER_EQUALS = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " >= ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * For timestamp fields a parsed value is bound as a Timestamp with no shift, so < 10:15:00
     * keeps rows up to just before that instant; an unparseable value is bound unchanged.
     */
    private static final IFilterCondition C_LESS = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            Timestamp ts = null;
            if (pFieldHandler.isTimestamp(pField)) {
                ts = parseTimestamp(pValue);
            }
            if(ts == null){
                return new WhereClauseBuilder("(" + pField + " < ?)", pExtraTables, Arrays.asList(pValue));
            }
            return new WhereClauseBuilder("(" + pField + " < ?)", pExtraTables, Arrays.asList(ts));
        }
    };

    /**
     * Binds the value as given, with no timestamp parsing.
     */
    private static final IFilterCondition C_LESS_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " <= ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * The value is escaped first, so wildcards inside it match literally. Example: "5%" becomes
     * the pattern "%5\%", matching text ending in "5%".
     */
    private static final IFilterCondition C_ENDS_WITH = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " " + LIKE_SUFFIX + ")", pExtraTables,
                    Arrays.asList(MULTI_CHAR_WILDCARD + escape(pValue)));
        }
    };

    /**
     * Escaped value followed by %, so "a_b" becomes "a\_b%" and matches text starting with the
     * literal "a_b".
     */
    private static final IFilterCondition C_START_WITH = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " " + LIKE_SUFFIX + ")", pExtraTables,
                    Arrays.asList(escape(pValue) + MULTI_CHAR_WILDCARD));
        }
    };

    /**
     * Escaped value wrapped in % on both sides.
     */
    private static final IFilterCondition C_CONTAINS = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
        		String pExtraTables) {
            return new WhereClauseBuilder("(" + pField + " " + LIKE_SUFFIX + ")", pExtraTables,
                    Arrays.asList(MULTI_CHAR_WILDCARD + escape(pValue) + MULTI_CHAR_WILDCARD));
        }
    };

    /**
     * Only the collection overload below produces a clause; the single-value overload throws
     * NotImplementedException.
     */
    private static final IFilterCondition C_IN = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            throw new NotImplementedException();
        }

        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Collection<Object> pValues,
                String pExtraTables) {
            // generate as much placeholders as values have been given
            StringBuffer placeHolders = new StringBuffer();
            // Builds one ? per value joined by commas, so three values give "?, ?, ?"; an empty
            // collection gives an empty IN list.
            for (int i = 0, max = pValues.size(); i < max; ++i) {
                if (i > 0) {
                    placeHolders.append(", ");
                }
                placeHolders.append("?");
            }
            return new WhereClauseBuilder("(" + pField + " IN (" + placeHolders.toString() + "))", pExtraTables,
                    pValues);
        }
    };
    /**
     * Generic date-part comparison using YEAR(); the column is first shifted by the client
     * timezone when it is a timestamp.
     */
    private static final IFilterCondition C_YEAR_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(YEAR(" + getFieldWithTzOffset(pField, pFieldHandler) + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };
    /**
     * PostgreSQL variant using EXTRACT; the bound value is cast to INT2 so the database compares
     * it as a number rather than as text.
     */
    private static final IFilterCondition C_POSTGRESQL_YEAR_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(EXTRACT(YEAR FROM " + getFieldWithTzOffset(pField, pFieldHandler) + ") = CAST(? AS INT2))", pExtraTables, Arrays.asList(pValue));
        }
    };
    /**
     * Fields handled by RootFormFieldsHandler or TimestampHandler are used directly; any other
     * field is wrapped in TO_DATE with pattern YYYY-MM-DD before EXTRACT.
     */
    private static final IFilterCondition C_ORACLE_YEAR_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
        	String field;
        	if (pFieldHandler instanceof RootFormFieldsHandler
                    || pFieldHandler instanceof TimestampHandler) {
        		field = getFieldWithTzOffset(pField, pFieldHandler);
        	} else {
        		field = convertFieldToDate(getFieldWithTzOffset(pField, pFieldHandler));
        	}
            return new WhereClauseBuilder("(EXTRACT(YEAR FROM " + field + ")" + " = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * Same as the year condition but using MONTH().
     */
    private static final IFilterCondition C_MONTH_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(MONTH(" + getFieldWithTzOffset(pField, pFieldHandler) + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };
    /**
     * Same cast to INT2 as the PostgreSQL year condition.
     */
    private static final IFilterCondition C_POSTGRESQL_MONTH_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(EXTRACT(MONTH FROM " + getFieldWithTzOffset(pField, pFieldHandler) + ") = CAST(? AS INT2))", pExtraTables, Arrays.asList(pValue));
        }
    };
    /**
     * Same field handling as the Oracle year condition, extracting MONTH.
     */
    private static final IFilterCondition C_ORACLE_MONTH_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
        	String field;
        	if (pFieldHandler instanceof RootFormFieldsHandler
                    || pFieldHandler instanceof TimestampHandler) {
        		field = getFieldWithTzOffset(pField, pFieldHandler);
        	} else {
        		field = convertFieldToDate(getFieldWithTzOffset(pField, pFieldHandler));
        	}
            return new WhereClauseBuilder("(EXTRACT(MONTH FROM " + field + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * Same as the year condition but using DAY().
     */
    private static final IFilterCondition C_DAY_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(DAY(" + getFieldWithTzOffset(pField, pFieldHandler) + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };
    /**
     * Same cast to INT2 as the PostgreSQL year condition.
     */
    private static final IFilterCondition C_POSTGRESQL_DAY_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(EXTRACT(DAY FROM " + getFieldWithTzOffset(pField, pFieldHandler) + ") = CAST(? AS INT2))", pExtraTables, Arrays.asList(pValue));
        }
    };
    
    /**
     * Used only by the Oracle date-part conditions for fields not handled as timestamps.
     */
    private static String convertFieldToDate(String pFieldname) {
    	return "TO_DATE(" + pFieldname + ", 'YYYY-MM-DD')";
    }
    
    /**
     * Same field handling as the Oracle year condition, extracting DAY.
     */
    private static final IFilterCondition C_ORACLE_DAY_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
        	String field;
        	if (pFieldHandler instanceof RootFormFieldsHandler
                    || pFieldHandler instanceof TimestampHandler) {
        		field = getFieldWithTzOffset(pField, pFieldHandler);
        	} else {
        		field = convertFieldToDate(getFieldWithTzOffset(pField, pFieldHandler));
        	}
            return new WhereClauseBuilder("(EXTRACT(DAY FROM " + field  + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * Unlike the year, month and day conditions, no timezone shift and no database-specific
     * variant is applied.
     */
    private static final IFilterCondition C_DAYOFWEEK_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(DAYOFWEEK(" + pField + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * Compares TIME() of the raw column, again without timezone shift or dialect variant.
     */
    private static final IFilterCondition C_TIME_EQUAL = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            return new WhereClauseBuilder("(TIME(" + pField + ") = ?)", pExtraTables, Arrays.asList(pValue));
        }
    };

    /**
     * Accepts either a collection of bounds or a single value, which is wrapped in a one-element
     * list; the first element is the lower bound and the second the upper.
     */
    private static final IFilterCondition C_BETWEEN = new AbstractFilterCondition() {
        @Override
        public IWhereClause getFilterCondition(String pField, IDBTypeHandler pFieldHandler, Object pValue,
                String pExtraTables) {
            Collection<Object> values = (pValue instanceof Collection) ? (Collection<Object>) pValue : Arrays.asList(pValue);
            Timestamp tsStart = null;
            Timestamp tsEnd = null;
            Object[] arrayValues = null;
            // Only for timestamp fields are both bounds parsed; this reads the second element, so
            // that path needs at least two values.
            if (pFieldHandler.isTimestamp(pField)) {
                arrayValues = values.toArray();
                tsStart = parseTimestamp(arrayValues[0]);
                tsEnd = parseTimestamp(arrayValues[1]);
            }
            // When the upper bound cannot be parsed (or the field is not a timestamp) the clause
            // is fully inclusive on the raw values.
            if(tsEnd == null){
                return new WhereClauseBuilder("(" + pField + " >= ? AND " + pField + " <= ?)", pExtraTables, values);
            }
            // add one minute to the end value and compare with <
            tsEnd.setTime(tsEnd.getTime()+60*1000);
            
            // The copied array receives the parsed bounds; an unparseable lower bound is kept as
            // given. Example: bounds 10:00:00 and 10:15:00 give >= 10:00:00 and < 10:16:00, so the
            // whole final minute is included.
            arrayValues[0] = (tsStart!=null) ? tsStart: arrayValues[0];
            arrayValues[1] = tsEnd;

            return new WhereClauseBuilder("(" + pField + " >= ? AND " + pField + " < ?)", pExtraTables, Arrays.asList(arrayValues));
        }
    };

    static {
        // Registers every condition under its operator name; the entries containing ":" are the
        // dialect-specific overrides consulted by getFilterConditionByDbType.
        OP_CLOSURES.put(LIKE, C_LIKE);
        OP_CLOSURES.put(HAS_VALUE, C_HAS_VALUE);
        OP_CLOSURES.put(NOT_EQUALS, C_NOT_EQUALS);
        OP_CLOSURES.put(EQUALS, C_EQUALS);
        OP_CLOSURES.put(EQUALS_EMBED, C_EQUALS_EMBED);
        OP_CLOSURES.put(GREATER, C_GREATER);
        OP_CLOSURES.put(GREATER_EQUALS, C_GREATER_EQUALS);
        OP_CLOSURES.put(LESS, C_LESS);
        OP_CLOSURES.put(LESS_EQUAL, C_LESS_EQUAL);
        OP_CLOSURES.put(IN, C_IN);
        OP_CLOSURES.put(ENDS_WITH, C_ENDS_WITH);
        OP_CLOSURES.put(START_WITH, C_START_WITH);
        OP_CLOSURES.put(CONTAINS, C_CONTAINS);
        OP_CLOSURES.put(YEAR_EQUAL, C_YEAR_EQUAL);
        OP_CLOSURES.put(MONTH_EQUAL, C_MONTH_EQUAL);
        OP_CLOSURES.put(DAY_EQUAL, C_DAY_EQUAL);
        // database specific variants, keyed as "<operator>:<database type>"
        OP_CLOSURES.put(YEAR_EQUAL + ":" + "Oracle", C_ORACLE_YEAR_EQUAL);
        OP_CLOSURES.put(MONTH_EQUAL + ":" + "Oracle", C_ORACLE_MONTH_EQUAL);
        OP_CLOSURES.put(DAY_EQUAL + ":" + "Oracle", C_ORACLE_DAY_EQUAL);
        OP_CLOSURES.put(YEAR_EQUAL + ":" + "PostgreSQL", C_POSTGRESQL_YEAR_EQUAL);
        OP_CLOSURES.put(MONTH_EQUAL + ":" + "PostgreSQL", C_POSTGRESQL_MONTH_EQUAL);
        OP_CLOSURES.put(DAY_EQUAL + ":" + "PostgreSQL", C_POSTGRESQL_DAY_EQUAL);
        OP_CLOSURES.put(AFTER, C_GREATER);
        OP_CLOSURES.put(BEFORE, C_LESS);
        OP_CLOSURES.put(BETWEEN, C_BETWEEN);
        OP_CLOSURES.put(DAYOFWEEK_EQUAL, C_DAYOFWEEK_EQUAL);
        OP_CLOSURES.put(TIME_EQUAL, C_TIME_EQUAL);
    }

    /**
     * Returns a map with keys attName, fieldName and operator; operator is null when no condition
     * is registered for the name.
     */
    public static Map<String, Object> splitFilterCondition(ConstraintFilter pFilter, String pDbType) {
        Map<String, Object> result = splitComplexField(pFilter.getKey());
        result.put("operator", getFilterConditionByDbType(pFilter.getOperator(), pDbType));
        return result;
    }
    
    /**
     * Tries operator:dbType first, e.g. "year:Oracle", then falls back to the plain operator; a
     * null or empty database type skips the first lookup.
     */
    private static IFilterCondition getFilterConditionByDbType(String pOperate, String pDbType) {
    	if (pDbType != null && !"".equals(pDbType)) {
            String operateWithDbType = pOperate + ":"+pDbType;
    		if (OP_CLOSURES.containsKey(operateWithDbType)) {
    			return OP_CLOSURES.get(operateWithDbType);
    		}
    	}
        return OP_CLOSURES.get(pOperate);
    }


    /**
     * For timestamp fields on PostgreSQL, DB2, Derby and Oracle the field will be
     * extended by the client timezone offset
     */
    protected static String getFieldWithTzOffset(String pField, IDBTypeHandler pFieldHandler) {
    	// Non-timestamp fields are returned unchanged, so the thread-local values are only read
    	// for timestamp fields.
    	if (!pFieldHandler.isTimestamp(pField)) {
    		return pField;
    	}
        String dbType = ThreadLocalStorage.getThreadLocal("DatabaseType", String.class);
        String tzID = ThreadLocalStorage.getThreadLocal("ClientTimezoneID", String.class);
        // TimeZone.getRawOffset is in milliseconds and excludes daylight saving, so dividing by
        // 1000 gives seconds; for a zone at UTC+1 this yields 3600, and a blank timezone ID yields
        // null.
        Integer tzOffset = StringUtils.isNotBlank(tzID) ? TimeZone.getTimeZone(tzID).getRawOffset() / 1000 : null;

        String returnValue = null;

        // A zero or missing offset leaves the column unchanged; otherwise the offset is added
        // using the syntax of the database type taken from the thread.
        if (tzOffset != null && tzOffset != 0) {
            if (dbType.equals("PostgreSQL")) {
                returnValue = pField + " + interval '"+tzOffset+" seconds'";
            } else if (dbType.equals("DB2")) {
                returnValue = pField + " + " + tzOffset + " SECONDS";
            } else if (dbType.equals("DERBY")) {
                returnValue = "{fn TIMESTAMPADD(SQL_TSI_SECOND, "+tzOffset+", "+pField+")}";
            } else if (dbType.equals("Oracle")) {
            	// Oracle date arithmetic counts in days, so the seconds are divided down: 3600
            	// becomes 3600/24/60/60, one twenty-fourth of a day.
            	returnValue = pField + " + " + tzOffset +"/24/60/60";
            } else {
            	// we do not know how to handle this DB: skip adding timezone information to sql-statement
            	returnValue = pField;
            }
        } else {
        	// just return the field without timezone offset 
        	returnValue = pField;
        }
        return returnValue;
    }

    /**
     * Returns null when the value cannot be read as a time, which the comparison conditions treat
     * as "bind the original value".
     */
    protected static Timestamp parseTimestamp(Object pValue) {
        if (pValue instanceof Timestamp) {
            return (Timestamp)pValue;
        } else if (pValue instanceof Date) {
            return new Timestamp(((Date)pValue).getTime());
        } 
        Date parsedDate = null;
        try {
            // First attempt is strict ISO-like text with a colon offset, e.g. "T10:15:00+02:00";
            // non-lenient parsing rejects out-of-range fields rather than rolling them over.
            SimpleDateFormat icuDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            icuDateFormat.setLenient(false);
            icuDateFormat.setCalendarLenient(false);
            parsedDate = icuDateFormat.parse(""+pValue);
        } catch(ParseException ex) {
            // OK, cannot parse it with ICU SimpleDateFormat. Lets see if JVM solves the problem
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The fallback reads a space-separated date and time as GMT; with a ParsePosition it
            // returns null on failure instead of throwing, and trailing text after a match is
            // ignored.
            df.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            ParsePosition pp = new ParsePosition(0);
            parsedDate = df.parse(pValue.toString(), pp);
        }
        return (parsedDate==null) ? null: new Timestamp(parsedDate.getTime());
    }

    /**
     * Splits at the last dot: "order.customer.name" gives attName "order.customer" and fieldName
     * "name"; a key without a dot uses the whole key for both.
     */
    private static Map<String, Object> splitComplexField(String pField) {
        Map<String, Object> result = new HashMap<String, Object>();
        int indexComplex = pField.lastIndexOf(COMPLEX_FIELD_DELIMITER);
        if (indexComplex == -1) {
            result.put("attName", pField);
            result.put("fieldName", pField);
        } else {
            result.put("attName", pField.substring(0, indexComplex));
            result.put("fieldName", pField.substring(indexComplex + 1));
        }
        return result;
    }

    /**
     * Prefixes each underscore, percent and backslash with a backslash, e.g. "50%_off" becomes
     * "50\%\_off"; null input returns null.
     */
    private static String escape(Object pValue) {
        if (null == pValue) {
            return null;
        }
        StringBuffer result = new StringBuffer();

        String asString = pValue.toString();

        for (int i = 0; i < asString.length(); ++i) {
            char next = asString.charAt(i);
            if (next == SINGLE_CHAR_WILDCARD || next == MULTI_CHAR_WILDCARD || next == ESCAPE_CHAR) {
                result.append(ESCAPE_CHAR);
            }
            result.append(next);
        }

        return result.toString();
    }

}
