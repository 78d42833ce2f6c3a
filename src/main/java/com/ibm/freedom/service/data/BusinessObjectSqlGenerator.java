/*
 * Builds SQL text that selects or counts the records of one application table, optionally limited
 * to the rows the current user may read. The constructor captures the business object identifiers,
 * the caller's where and order clauses and the row-level filter. getSelectSql and
 * getSelectCountSql then splice these into SQL shaped for each database type. With a filter, both
 * call getSQLToPerformAccessCheck. On first use it runs two flow-state queries on the given
 * connection and caches the resulting access condition for the life of the instance. Where and
 * order clauses name the record table and users table through placeholder tokens, which are
 * replaced with the alias of whichever select they end up in.
 */
package com.ibm.freedom.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.data.IBusinessObjectQueryGenerator;
import com.ibm.form.nitro.service.data.IRowLevelFilter;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates both the select count sql and the select sql.  This supports Oracle, Postgres, Db2, Derby
 */
public class BusinessObjectSqlGenerator implements IBusinessObjectQueryGenerator {
    
    protected static Log sLog = LogFactory.getLog(BusinessObjectSqlGenerator.class);
    
    // placeholder for the application table alias in the where and order clauses
    public static final String APPLICATION_TABLE = "||||TABLE||||"; 
    /**
     * Placeholder for the users-table alias in order clauses. It becomes U in the outer select,
     * which joins the owner's USERS row as U, and IJU in a DB2 or Oracle inner paging select.
     */
    public static final String USERS_TABLE = "||||USERS||||";
    /**
     * Read test on the STAGE_TO_ROLE alias SR, spliced into every role join; the constructor picks
     * this one unless the context is limited.
     */
    public static final String READ_PERMISSION = "SR.IS_READ_PERM=1";
    /**
     * Limited contexts also accept rows whose stage grants only limited read permission.
     */
    public static final String LIMITED_READ_PERMISSION = "(SR.IS_READ_PERM=1 or SR.IS_LIMITED_READ_PERM=1)";
    /**
     * Text whose presence in the order clause means sorting by updater name; it forces the updater
     * join and the UPDATER_NAME column.
     */
    public static final String UPDATER = "UPDATER_NAME";
    
    /**
     * An attachment column is stored as two physical columns; for example a requested column photo
     * selects photo_FILENAME and photo_ID.
     */
    private static final String ATTACHMENT_FILENAME_SUFFIX = "_FILENAME";
    private static final String ATTACHMENT_ID_SUFFIX = "_ID";
    /**
     * A name picker column is selected through its single physical column with this suffix.
     */
    public static final String NAME_PICKER_ID_SUFFIX = "_ID";

    
    /**
     * Already quote-escaped, so it can go straight inside a SQL string literal.
     */
    private final String mApplicationUid;
    private final int mAppVersion;
    private final String mFormUid;
    private final String mTableName;
    private final ISelectContext mContext;
    private final IRowLevelFilter mFilter;
    /**
     * Never null, empty when no where clause object was given; it uses APPLICATION_TABLE in place
     * of a table alias.
     */
    private final String mWhereClause;
    /**
     * Used with replace and contains without a null check, so getSelectSql needs a non-null order
     * clause, though it may be empty.
     */
    private final String mOrderClause;
    private final String mExtraTables;
    private final String mUserId;
    private final String mOrgId;
    /**
     * Either READ_PERMISSION or LIMITED_READ_PERMISSION, spliced into each STAGE_TO_ROLE join of
     * the access and flow-state SQL.
     */
    private final String mReadPermission;
    
    /**
     * Read from the context once; it selects which form the access check takes.
     */
    private boolean mIncludeDrafts;
    /**
     * Stage names readable by the user through built-in groups, the user's groups or the user's
     * roles; null until determineFlowStates runs.
     */
    private Set<String> mFlowStatesForCurrentUser;
    /**
     * Stage names readable by the creator of a record; these only grant access to rows whose
     * OWNERID is the current user.
     */
    private Set<String> mFlowStatesForInstanceCreator;
    /**
     * Set only after both flow-state sets were loaded and validated, so a failed load is retried
     * on the next call.
     */
    private boolean mFlowStatesObtained;
    /**
     * The access condition built on first use; later calls return it unchanged.
     */
    private String mAccessCheckSql;

    /**
     * @param pBO - business object description (application, form and table name)
     * @param pContext ability to restrict select columns
     * @param pAppVersion - application version returned as APP_VERSION
     * @param pWhereClause - 'where' clause if filtering  
     * @param pOrderClause - order by clause
     */
    public BusinessObjectSqlGenerator(Map<String, Object> pBO, ISelectContext pContext, int pAppVersion, IWhereClause pWhereClause,String pOrderClause) {
        // pBO must hold applicationUID and tableName, since toString on a missing entry throws;
        // formUID may be absent and then stays null.
        mContext = pContext;
        mAppVersion = pAppVersion;
        mIncludeDrafts = pContext.isIncludeDrafts();
        mApplicationUid = escapeLiteral(pBO.get("applicationUID").toString());
        mFormUid = (null == pBO.get("formUID")) ? null : escapeLiteral(pBO.get("formUID").toString());
        mTableName = pBO.get("tableName").toString();
        mFilter = pContext.getRowLevelFilter();
        // User and organization ids are only read when there is a row-level filter, because only
        // the access SQL uses them.
        mUserId = (null != mFilter) ? escapeLiteral(mFilter.getIUser().getUserId()) : null;
        mOrgId = (null != mFilter) ? escapeLiteral(mFilter.getIUser().getOrg().getOrgId()) : null;
        mWhereClause = (null != pWhereClause) ? pWhereClause.getWhere() : "";
        mExtraTables = (null != pWhereClause) ? pWhereClause.getExtraTables() : "";
        mOrderClause = pOrderClause;
        mFlowStatesForCurrentUser = null;
        mFlowStatesForInstanceCreator = null;
        mFlowStatesObtained = false;
        mAccessCheckSql = null;
        // The permission test is fixed here, so every query this instance builds applies the same
        // read rule.
        mReadPermission = pContext.isLimited() ? LIMITED_READ_PERMISSION : READ_PERMISSION;
    }

    // doubles single quotes so a value can be placed inside a SQL string literal
    private static String escapeLiteral(String pValue) {
        // Example: O'Brien becomes O''Brien, which SQL reads back as the original value inside
        // quotes; null passes through as null.
        return pValue == null ? null : pValue.replace("'", "''");
    }
  
    
    //Getting Sql for the select query
    
    /**
     * Builds the select sql.  A paged form is built if a row window is requested, otherwise a more generic form is used
     * @param pConnection
     * @param fromRow
     * @param toRow
     * @param pDatabaseType
     * @return select sql
     */
    @Override
    public String getSelectSql(Data pConnection, int fromRow, int toRow, String pDatabaseType) {
       
        // A window is requested when rows are skipped or an end row is given; for example fromRow
        // 0 and toRow -1 return every row with no paging SQL. Database types are matched exactly
        // as PostgreSQL, DERBY, Oracle and DB2; any other value takes the generic FETCH FIRST
        // branch.
        boolean isSelectWindow = fromRow > 0 || toRow >= 0;
        String outerTableAlias = (isSelectWindow) ? "Q" : "T"; // the inner paging query uses T, so the outer one uses Q
        String fetchSql = ""; // completes sql for specific row ranges
        String rowNumberingPrefix = ""; // row numbering wrapper for Oracle and Db2 paging
        String rowNumberingSuffix = ""; // row numbering wrapper for Oracle and Db2 paging
        // The outer order clause always aliases the users table as U, matching the creator join
        // added by addColumnTableDefinitions.
        String outerOrderClause = mOrderClause.replace(USERS_TABLE, "U");

        //Build select sql common for inner (Db2 and Oracle) and outer
        if (isSelectWindow) {
            if (pDatabaseType.equals("PostgreSQL")) {
                // Example: fromRow 20 and toRow 30 give " offset 20 limit 10 ", so toRow is the
                // end position and the limit is the page size.
                fetchSql = " offset " + fromRow + " ";
                if (toRow >= 0) {
                    fetchSql += "limit " + (toRow - fromRow) + " ";
                }
            } else if (fromRow > 0 && pDatabaseType.equals("DERBY")) {
                // Derby with rows to skip: fromRow 20 and toRow 30 give OFFSET 20 ROWS FETCH NEXT
                // 10 ROWS ONLY. Derby without an offset falls through to FETCH FIRST below.
                fetchSql = " OFFSET " + fromRow + " ROWS ";
                if (toRow >= 0) {
                    fetchSql += "FETCH NEXT " + (toRow - fromRow) + " ROWS ONLY";
                }
            } else if (toRow >= 0) {
                // Here toRow counts from the first matching row, not the page start. For fromRow
                // 20 and toRow 30 the inner query keeps 30 rows and the row numbering wrapper
                // drops the first 20.
                if (pDatabaseType.equals("Oracle")) {
                    // The additional ")" corresponds to our ending paren
                    fetchSql = " ) where ROWNUM <=" + toRow;
                } else {
                    fetchSql = " FETCH FIRST " + toRow + " ROWS ONLY";
                }
            }

            if (fromRow > 0) {
                // DB2 uses ROW_NUMBER() and Oracle uses ROWNUM to skip the leading rows
                if (pDatabaseType.equals("DB2")) {
                    // DB2 numbers the ids of the inner select and keeps those above fromRow. For
                    // fromRow 20 the inner select becomes RN.ID FROM (SELECT ROW_NUMBER() OVER()
                    // AS ROWNUM, T.ID ... FETCH FIRST 30 ROWS ONLY) RN WHERE ROWNUM > 20.
                    rowNumberingPrefix = "RN.ID FROM (SELECT ROW_NUMBER() OVER() AS ROWNUM, ";
                    rowNumberingSuffix = ") RN WHERE ROWNUM > " + fromRow;
                }
                if (pDatabaseType.equals("Oracle")) {
                    // Oracle opens two nested selects. The fetch clause " ) where ROWNUM <=30"
                    // closes the innermost one, and the suffix closes the middle one and keeps
                    // ROWNUM_ > 20.
                    rowNumberingPrefix = " ID FROM ( SELECT ID, ROWNUM AS ROWNUM_ FROM ( SELECT ";
                    // without an end row the fetch clause does not close the innermost select
                    rowNumberingSuffix = ((toRow < 0) ? ")" : "") + ") WHERE ROWNUM_ > " + fromRow;
                }
            } else {
                if (pDatabaseType.equals("Oracle")) {
                    // With no rows to skip, Oracle still needs a subselect so ROWNUM is applied
                    // after ordering. The fetch clause always closes it here, because a window
                    // without fromRow implies toRow >= 0.
                    rowNumberingPrefix = " ID FROM ( SELECT ";
                }
            }
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        
        // The filtered path selects through addColumnTableDefinitions so user columns and joins
        // are available; the unfiltered path below selects T.* only.
        if (null != mFilter) {
            // with a row window the access tests and the page size constraints go into a nested
            // SELECT of record ids and the outer SELECT returns the columns for those ids
            
            outerOrderClause = outerOrderClause.replace(APPLICATION_TABLE, outerTableAlias);
            // Built before any SQL is written; on first use this runs the flow-state queries on
            // pConnection.
            String accessWhereClause = getSQLToPerformAccessCheck(pConnection, pDatabaseType);

            // for DB2 and Oracle with a row window the order by clause is also applied to
            // the inner select, together with the page size constraints
            String innerOrderClause = null;  
            String orderExtraInnerJoin = "";
            // DB2 and Oracle page in the inner select, so that select must sort the same way, or
            // the page would hold the wrong ids.
            if (isSelectWindow && (pDatabaseType.equals("DB2") || pDatabaseType.equals("Oracle"))) {
                innerOrderClause = mOrderClause.replace(APPLICATION_TABLE, "T");
                // when sorting by a user column the inner select needs its own join against
                // the USERS table, aliased as IJU
                if (mOrderClause.indexOf(USERS_TABLE) >= 0) {
                    // The inner select cannot see the outer U join, so it joins the owner's USERS
                    // row itself as IJU.
                    orderExtraInnerJoin = " inner join FREEDOM.USERS IJU on (IJU.USER_ID = T.OWNERID)";
                    innerOrderClause = innerOrderClause.replace(USERS_TABLE, "IJU");
                } else if (mOrderClause.contains(UPDATER)) {
                    // sorting by updater name, so join on the updater instead of the owner
                    orderExtraInnerJoin = " inner join FREEDOM.USERS IJU on (IJU.USER_ID = T.UPDATERID)";
                    // The updater's display name replaces the bare UPDATER_NAME alias, which does
                    // not exist inside the inner select.
                    innerOrderClause = innerOrderClause.replace(UPDATER, "IJU.DISPLAY_NAME");
                }
            }
            // Writes the column list, FROM table with the outer alias, and the creator and updater
            // joins.
            addColumnTableDefinitions(sql, outerTableAlias);
            if (isSelectWindow) {
                // With a window, the outer rows are chosen by id from a nested select on alias T.
                // Without one the outer alias is already T, and the following clauses attach to
                // the outer select directly.
                sql.append("WHERE Q.ID IN (SELECT ");
                sql.append(rowNumberingPrefix);
                sql.append("T.ID FROM ").append(mTableName).append(" T");
            }
            // Extra tables always join the T select, which is the inner one with a window and the
            // outer one without.
            sql.append(mExtraTables.replace(APPLICATION_TABLE, "T"));
            sql.append(orderExtraInnerJoin);
            sql.append(" WHERE ");
            if (mWhereClause.length() > 0) {
                // The caller's where clause is parenthesised so any OR inside it cannot escape the
                // AND with the access check.
                sql.append('(').append(getWhereClauseForPrefix("T")).append(") AND ");
            }
            sql.append(accessWhereClause);
            
            // PostgreSQL and Derby do not page in the inner select; their fetch clause is added
            // after the outer order by, and their row numbering suffix stays empty.
            if (isSelectWindow) {
                if (pDatabaseType.equals("DB2") || pDatabaseType.equals("Oracle")) {
                    sql.append(' ').append(innerOrderClause);
                    sql.append(fetchSql);
                }
                sql.append(rowNumberingSuffix); //Oracle and Db2
                // Closes the "Q.ID IN (" opened above.
                sql.append(")");
            }
            
            sql.append(' ').append(outerOrderClause);

            if (isSelectWindow && pDatabaseType.equals("DERBY")) {
                // for Derby the fetch clause is applied after the outer order by clause
                sql.append(fetchSql);
            }

            // Also runs without a window, when fetchSql is empty and appending it changes nothing.
            if (pDatabaseType.equals("PostgreSQL")) {
                sql.append(fetchSql);
            }
        } else {            
            // Without a filter there are no user joins; the where clause and ordering use alias T
            // unless the row numbering wrapper is needed.
            outerOrderClause = outerOrderClause.replace(APPLICATION_TABLE, "T");
            // the Oracle and Db2 row numbering wrapper returns ids only, so the columns come from an outer select
            boolean idsOnly = rowNumberingPrefix.length() > 0;
            // Only DB2 or Oracle windows set a prefix. Then the paged select returns ids and an
            // outer select on alias Q returns the columns for them.
            if (idsOnly) {
                sql.append(mAppVersion).append(" as APP_VERSION, Q.* FROM ").append(mTableName).append(" Q WHERE Q.ID IN (SELECT ");
            }
            sql.append(rowNumberingPrefix);
            if (idsOnly) {
                sql.append("T.ID ");
            } else {
                // Single-select form: every column plus the constant APP_VERSION, for example 3 as
                // APP_VERSION,T.*.
                sql.append(mAppVersion).append(" as APP_VERSION,");
                sql.append("T.* ");
            }
            sql.append("FROM ").append(mTableName).append(" T");
            sql.append(mExtraTables.replace(APPLICATION_TABLE, "T"));
            if (mWhereClause.length() > 0) {
                sql.append(getWhereClauseForPrefix("T", true));
            }
            // In the ids-only form this order decides which ids fall in the page, and the fetch
            // and suffix must follow it so the row limits apply after sorting.
            sql.append(' ').append(outerOrderClause);
            sql.append(fetchSql);
            sql.append(rowNumberingSuffix);
            if (idsOnly) {
                // Closes the id subselect and sorts the outer rows again, because the IN test does
                // not keep the inner order.
                sql.append(") ").append(mOrderClause.replace(USERS_TABLE, "U").replace(APPLICATION_TABLE, "Q"));
            }
            
        }
        return sql.toString();
    }
      
    /**
     * Appends to pSql the column list, " FROM table alias", and the USERS joins needed by those
     * columns or by the order clause. getSelectSql relies on the trailing space before appending
     * WHERE.
     */
    private void addColumnTableDefinitions(StringBuilder pSql, String pTableAlias) {
        // this builds up the list of columns and joins required to return the
        // columns that were requested...
        
        StringBuilder columnList = new StringBuilder();
        boolean includeUpdaterJoin, includeCreatorJoin;
        if (mContext.isSubsetOfColumns()) {
            includeUpdaterJoin = false;
            includeCreatorJoin = false;
            // The row id is added at the end unless the meta columns already asked for it under
            // the name key.
            boolean addIDKey = true;
            if (null != mContext.getColumns()) {
                for (String column : mContext.getColumns()) {
                    // Columns the context rejects are skipped silently, so an all-invalid request
                    // can leave only meta columns and the key.
                    if (mContext.isValidColumn(column)) {
                        if (mContext.isAttachmentColumn(column)) {
                            addTableColumn(columnList, pTableAlias, column + ATTACHMENT_FILENAME_SUFFIX);
                            addTableColumn(columnList, pTableAlias, column + ATTACHMENT_ID_SUFFIX);
                        } else if (mContext.isNamePickerColumn(column)) {
                            addTableColumn(columnList, pTableAlias, column + NAME_PICKER_ID_SUFFIX);
                        } else {
                            addTableColumn(columnList, pTableAlias, column);
                        }
                    }
                }
            }
            //We also need to consider the meta-columns
            if (null != mContext.getMetaColumns()) {
                // Author meta columns turn on the creator join, updater meta columns the updater
                // join; any other name is mapped to a physical column by the context.
                for (String column : mContext.getMetaColumns()) {
                    if (column.equals("key")) {
                        addIDKey = false;                       
                    }
                    if (addCreatorMetaColumn(columnList, column)) {
                        includeCreatorJoin = true;
                    } else if (addUpdaterMetaColumn(columnList, column)) {
                        includeUpdaterJoin = true;
                    } else {
                        addTableColumn(columnList, pTableAlias, mContext.mapMetaColumn(column));
                    }
                }    
            }
            
            // Without table columns from the context no key is added, even when key was not
            // requested.
            if (mContext.getTableColumns() != null && addIDKey) {
                //We need to get the rowID from the table name if the overall list of columns does not contain ID 
                addTableColumn(columnList, pTableAlias, mContext.mapMetaColumn("key"));
            }
        } else {
            // all columns, plus the APP_VERSION column and the creator and updater columns
            columnList.append(mAppVersion).append(" as APP_VERSION, ").append(pTableAlias).append(".*");
            addCreatorMetaColumn(columnList, null);
            addUpdaterMetaColumn(columnList, null);
            includeUpdaterJoin = true;
            includeCreatorJoin = true;
        }
        
        // regardless of the requested columns, if we are sorting by author or updater name,
        // we must ensure that the join statements are constructed properly to support that
        if (mOrderClause.contains(USERS_TABLE)) {
            // Sorting through the users placeholder needs the U join even when no author column
            // was selected.
            includeCreatorJoin = true;
        }
        if (mOrderClause.contains(UPDATER)) {
            includeUpdaterJoin = true;
            // Case-insensitive check, so an UPDATER_NAME already chosen through the meta columns
            // is not selected twice.
            if (! columnList.toString().toLowerCase().contains("updater_name")) {
                addUpdaterMetaColumn(columnList, "updater_name");
            }
        }

        pSql.append(columnList);
        pSql.append(" FROM ").append(mTableName).append(" ").append(pTableAlias);
        // join creator in if necessary...
        if (includeCreatorJoin) {
            // Inner joins, so a record whose OWNERID or UPDATERID has no USERS row is left out of
            // the result.
            pSql.append(" inner join FREEDOM.USERS U on (U.USER_ID = ").append(pTableAlias).append(".OWNERID)");
        }
        // join updater in if necessary...
        if (includeUpdaterJoin) {
            pSql.append(" inner join FREEDOM.USERS ULST on (ULST.USER_ID = ").append(pTableAlias).append(".UPDATERID) ");
        }
        pSql.append(' ');
    }
    
    private void addTableColumn(StringBuilder pColumnList, String pTableAlias, String pColumn) {
        appendColumn(pColumnList, pTableAlias + "." + pColumn);
    }

    /**
     * With a column name it appends at most the one matching author column and returns true, or
     * appends nothing and returns false for other names. With null it appends all five and returns
     * true.
     */
    private boolean addCreatorMetaColumn(StringBuilder pColumnList, String pColumn) {
        if ((pColumn == null) || ("author_name".equals(pColumn))) {
            appendColumn(pColumnList, "U.DISPLAY_NAME as AUTHOR_NAME");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("author_uri".equals(pColumn))) {
            appendColumn(pColumnList, "U.ST_CONTACT_ID as AUTHOR_URI");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("author_email".equals(pColumn))) {
            appendColumn(pColumnList, "U.EMAIL as AUTHOR_EMAIL");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("author_login".equals(pColumn))) {
            appendColumn(pColumnList, "U.LOGIN_ID as AUTHOR_LOGIN");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("author_org".equals(pColumn))) {
            appendColumn(pColumnList, "U.ORG_ID as AUTHOR_ORG");
            if (pColumn != null) {
                return true;
            }
        }
        return (pColumn == null);
    }

    /**
     * Same contract as addCreatorMetaColumn, for the ULST alias of the updater join.
     */
    private boolean addUpdaterMetaColumn(StringBuilder pColumnList, String pColumn) {
        if ((pColumn == null) || ("updater_name".equals(pColumn))) {
            appendColumn(pColumnList, "ULST.DISPLAY_NAME as UPDATER_NAME");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("updater_uri".equals(pColumn))) {
            appendColumn(pColumnList, "ULST.ST_CONTACT_ID as UPDATER_URI");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("updater_email".equals(pColumn))) {
            appendColumn(pColumnList, "ULST.EMAIL as UPDATER_EMAIL");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("updater_login".equals(pColumn))) {
            appendColumn(pColumnList, "ULST.LOGIN_ID as UPDATER_LOGIN");
            if (pColumn != null) {
                return true;
            }
        }
        if ((pColumn == null) || ("updater_org".equals(pColumn))) {
            appendColumn(pColumnList, "ULST.ORG_ID as UPDATER_ORG");
            if (pColumn != null) {
                return true;
            }
        }
        return (pColumn == null);
    }

    /**
     * Puts a comma before every column but the first. In the all-columns path the list already
     * starts with APP_VERSION, so each helper column gets a comma.
     */
    private void appendColumn(StringBuilder pColumnList, String pColumn) {
        // semantics of adding a table column to the output list...
        if (pColumnList.length() > 0)
            pColumnList.append(", ");
        pColumnList.append(pColumn);
    }

    //Helper methods for building the sql
    
    private String getWhereClauseForPrefix(String pPrefix) {
        return getWhereClauseForPrefix(pPrefix, false);
    }
    
    /**
     * Example: where "||||TABLE||||.AGE > 3" with prefix T and the keyword gives " WHERE (T.AGE >
     * 3)".
     */
    private String getWhereClauseForPrefix(String pPrefix, boolean pNeedKeyWordWhere) {
        // the main where clause uses the APPLICATION_TABLE placeholder instead of the
        // table alias, so replace it and prepend a "WHERE" keyword if necessary
        String whereClause = mWhereClause.replace(APPLICATION_TABLE, pPrefix);
        if (!pNeedKeyWordWhere)
            return whereClause;
        else
            return " WHERE (" + whereClause + ")";
    }
    
    /**
     * The cached clause comes from the database type of the first call, so one instance should
     * serve one database type. Count and select calls share the cache.
     */
    private String getSQLToPerformAccessCheck(Data pConnection, String pDatabaseType) {
        if (null != mAccessCheckSql) {
            return mAccessCheckSql;
        }
        
        String flowStateTest = getFlowStateTest(pConnection, pDatabaseType);
        StringBuilder sql = new StringBuilder();
        // with drafts: my drafts in ST_Start, plus readable records that are my drafts or not drafts,
        // leaving out a non-draft record when I own a draft with the same UID;
        // without drafts: readable records that are not drafts
        
        sql.append("(");
        if (mIncludeDrafts) {
            // A draft owned by this user in the start state is visible without any flow-state
            // permission.
            sql.append("(T.DRAFT_OWNERID='").append(mUserId).append("' AND T.FLOW_STATE='ST_Start')");
            sql.append(" OR ");
            sql.append("(");        
            sql.append(flowStateTest);
            sql.append(" AND ");

            sql.append("(T.DRAFT_OWNERID='").append(mUserId).append("' OR T.DRAFT_OWNERID IS NULL)");

            sql.append(" AND NOT ");
            // Excludes a non-draft record when this user owns a draft with the same UID, so the
            // user sees the draft in its place.
            sql.append("(T.\"UID\" IN (SELECT S.\"UID\" FROM ").append(mTableName).append(" S");
            sql.append("    WHERE S.DRAFT_OWNERID='").append(mUserId).append("')");
            sql.append("        AND T.DRAFT_OWNERID IS NULL)");
            sql.append(")");
        } else {
            sql.append(flowStateTest);
            // Without drafts, any row with a draft owner is hidden, even the user's own.
            sql.append(" AND T.DRAFT_OWNERID IS NULL");
        }
        sql.append(")");
        mAccessCheckSql = sql.toString();
        return mAccessCheckSql;
    }
  
    /**
     * Writes each state quoted and comma-separated, for example 'ST_A', 'ST_B', in HashSet
     * iteration order. Quoting is sound only because validateFlowStates allowed word characters
     * alone.
     */
    private void appendFlowStates(StringBuilder pSql, Set<String> pFlowStates) {
        boolean firstState = true;
        for (String flowState : pFlowStates) {
            if (firstState) {
                firstState = false;
            } else {
                pSql.append(", ");
            }
            pSql.append("'").append(flowState).append("'");
        }
    }
    
    /**
     * ORs up to three tests inside one pair of parentheses. With user states {ST_Review}, creator
     * states {ST_Draft} and user u1 it starts "(T.FLOW_STATE IN ('ST_Review') OR (T.FLOW_STATE IN
     * ('ST_Draft') AND T.OWNERID='u1') OR " and ends with the record-role test.
     */
    private String getFlowStateTest(Data pConnection, String pDatabaseType) {
        determineFlowStates(pConnection);
        
        StringBuilder sql = new StringBuilder();
        sql.append("(");
        if (!mFlowStatesForCurrentUser.isEmpty()) {
            sql.append("T.FLOW_STATE IN (");
            appendFlowStates(sql, mFlowStatesForCurrentUser);
            sql.append(")");
        }
        if (!mFlowStatesForInstanceCreator.isEmpty()) {
            // A length above 1 means something follows the opening parenthesis, so a separator is
            // needed; empty sets add no term.
            if (sql.length() > 1) {
                sql.append(" OR ");
            }
            sql.append("(T.FLOW_STATE IN (");
            appendFlowStates(sql, mFlowStatesForInstanceCreator);
            sql.append(") AND T.OWNERID='").append(mUserId).append("')");
        }
        if (sql.length() > 1) {
            sql.append(" OR ");  
        }
        // Both branches accept a row when a role the user holds on that record, directly or
        // through a group, grants read permission for the row's current stage.
        if (pDatabaseType.equals("DB2")){
            // DB2 tests the (flow state, uid) pair with "in" over a union of the
            // record roles of the user and of the user's groups
            sql.append("((T.FLOW_STATE, T.\"UID\") in((");
            sql.append("select STGS.STAGE_NAME, RUR.RECORD_ID from FREEDOM.RECORDS_USERS_ROLES RUR");
            sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=RUR.ORG_ID and SR.APP_ID=RUR.APP_ID and SR.FORM_ID=RUR.FORM_ID and SR.ROLE_ID=RUR.ROLE_ID and ").append(mReadPermission).append(")");
            sql.append("    inner join FREEDOM.STAGES STGS on (STGS.ORG_ID=RUR.ORG_ID and STGS.APP_ID=RUR.APP_ID and STGS.FORM_ID=RUR.FORM_ID and STGS.STAGE_ID=SR.STAGE_ID)");
            sql.append("    where RUR.ORG_ID='").append(mOrgId).append("'");
            sql.append("        and RUR.APP_ID='").append(mApplicationUid).append("'");
            sql.append("        and RUR.FORM_ID='").append(mFormUid).append("'");
            sql.append("        and RUR.USER_ID='").append(mUserId).append("'");
            sql.append(") union (");
            sql.append("select STGS.STAGE_NAME, RGR.RECORD_ID from FREEDOM.RECORDS_GROUPS_ROLES RGR");
            sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=RGR.ORG_ID and SR.APP_ID=RGR.APP_ID and SR.FORM_ID=RGR.FORM_ID and SR.ROLE_ID=RGR.ROLE_ID and ").append(mReadPermission).append(")");
            sql.append("    inner join FREEDOM.STAGES STGS on (STGS.ORG_ID=RGR.ORG_ID and STGS.APP_ID=RGR.APP_ID and STGS.FORM_ID=RGR.FORM_ID and STGS.STAGE_ID=SR.STAGE_ID)");
            sql.append("    inner join FREEDOM.USER_GROUPS UG on (UG.ORG_ID=RGR.ORG_ID and UG.GROUP_ID=RGR.GROUP_ID");
            sql.append("        and UG.USER_ID='").append(mUserId).append("')");
            sql.append("    where RGR.ORG_ID='").append(mOrgId).append("'");
            sql.append("        and RGR.APP_ID='").append(mApplicationUid).append("'");
            sql.append("        and RGR.FORM_ID='").append(mFormUid).append("'");
            sql.append(")))");
        } else {
            sql.append("(");
            // The other databases use a correlated EXISTS, tying each role row to T's UID and flow
            // state inside the union.
            sql.append(" EXISTS(");
            sql.append("         select RECORD_ID from FREEDOM.RECORDS_USERS_ROLES RUR");
            sql.append("             inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=RUR.ORG_ID and SR.APP_ID=RUR.APP_ID");
            sql.append("                 and SR.FORM_ID=RUR.FORM_ID and SR.ROLE_ID=RUR.ROLE_ID and ").append(mReadPermission).append(")");
            sql.append("             inner join FREEDOM.STAGES STGS on (STGS.ORG_ID=RUR.ORG_ID and STGS.APP_ID=RUR.APP_ID and STGS.FORM_ID=RUR.FORM_ID");
            sql.append("                 and STGS.STAGE_ID=SR.STAGE_ID)");
            sql.append("             where RUR.ORG_ID='").append(mOrgId).append("'");
            sql.append("                 and RUR.APP_ID='").append(mApplicationUid).append("'");
            sql.append("                 and RUR.FORM_ID='").append(mFormUid).append("'");
            sql.append("                 and RUR.USER_ID='").append(mUserId).append("'");
            sql.append("                 and RUR.RECORD_ID=T.\"UID\"");
            sql.append("                 and STGS.STAGE_NAME=T.FLOW_STATE");
            sql.append("     union");
            sql.append("         select RECORD_ID from FREEDOM.RECORDS_GROUPS_ROLES RGR");
            sql.append("             inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=RGR.ORG_ID and SR.APP_ID=RGR.APP_ID");
            sql.append("                 and SR.FORM_ID=RGR.FORM_ID and SR.ROLE_ID=RGR.ROLE_ID and ").append(mReadPermission).append(")");
            sql.append("             inner join FREEDOM.STAGES STGS on (STGS.ORG_ID=RGR.ORG_ID and STGS.APP_ID=RGR.APP_ID and STGS.FORM_ID=RGR.FORM_ID");
            sql.append("                 and STGS.STAGE_ID=SR.STAGE_ID)");
            sql.append("             inner join FREEDOM.USER_GROUPS UG on (UG.ORG_ID=RGR.ORG_ID and UG.GROUP_ID=RGR.GROUP_ID and UG.USER_ID='").append(mUserId).append("')");
            sql.append("         where RGR.ORG_ID='").append(mOrgId).append("'");
            sql.append("             and RGR.APP_ID='").append(mApplicationUid).append("'");
            sql.append("             and RGR.FORM_ID='").append(mFormUid).append("'");
            sql.append("             and RGR.RECORD_ID=T.\"UID\"");
            sql.append("             and STGS.STAGE_NAME=T.FLOW_STATE");
            sql.append(" )");
            sql.append(")");
        }
        sql.append(")");
        return sql.toString();
    }
    
    /**
     * Runs the two flow-state queries once per instance. getFlowStateTest reads both sets
     * afterwards, so it must call this first.
     */
    private void determineFlowStates(Data pConnection) {
        if (mFlowStatesObtained) {
            return;
        }
        
        ArrayList<Object> nothingToPass = new ArrayList<Object>();
        
        String query = getSQLToQueryFlowStatesForCurrentUser(mOrgId, mApplicationUid, mFormUid, mUserId);
        String[] flowStates = pConnection.queryArray(query, String.class, new Object[] { nothingToPass });
        // Validated before use, because these values are later written unescaped between quotes.
        validateFlowStates(flowStates);
        mFlowStatesForCurrentUser = new HashSet<String>();
        mFlowStatesForCurrentUser.addAll(Arrays.asList(flowStates));
        
        query = getSQLToQueryFlowStatesForInstanceCreator(mOrgId, mApplicationUid, mFormUid);
        flowStates = pConnection.queryArray(query, String.class, new Object[] { nothingToPass });
        validateFlowStates(flowStates);
        mFlowStatesForInstanceCreator = new HashSet<String>();
        mFlowStatesForInstanceCreator.addAll(Arrays.asList(flowStates));
        
        mFlowStatesObtained = true;
    }

    /**
     * The whole state must match one or more letters, digits or underscores; an empty name or one
     * with a space or quote throws ServicesPlatformException.
     */
    private void validateFlowStates(String[] pFlowStates) {
        // ensure that all flows states are at least valid identifiers
        Pattern pattern = Pattern.compile("\\w+");
        for (String state : pFlowStates) {
            Matcher matcher = pattern.matcher(state);
            if (!matcher.matches()) {
                throw new ServicesPlatformException();
            }
        }
    }
    
    private String getSQLToQueryFlowStatesForCurrentUser(String pOrgId, String pAppId, String pFormId, String pUserId) {
        // stage names readable through the user's built-in group, the user's groups or the user's roles
        
        StringBuilder sql = new StringBuilder();
        IUser currentUser = mFilter.getIUser();
        String groupToCheck;
        
        // A missing or guest user is checked against the anonymous group, a visitor of their own
        // org against the visitor group, anyone else against the authenticated group.
        if ((currentUser == null) || currentUser.isGuestUser()) { //Current user is anonymous
            groupToCheck = "GROUP-ANONYMOUS-USERS";
        } else if (currentUser.isVisitor(currentUser.getOrg().getOrgId())) {//Current user has VisitorUsers Group access
            groupToCheck = "GROUP-VISITOR-USERS";
        } else {
            groupToCheck = "GROUP-ALL-AUTHENTICATED-USERS";
        }
        
        // Union of three sources of readable stages: the chosen built-in group, groups the user
        // belongs to, and roles held directly by the user.
        sql.append("(");
        sql.append("select STGS.STAGE_NAME from FREEDOM.STAGES STGS");
        sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=STGS.ORG_ID and SR.APP_ID=STGS.APP_ID and SR.FORM_ID=STGS.FORM_ID and SR.STAGE_ID=STGS.STAGE_ID and ").append(mReadPermission).append(")");
        sql.append("    inner join FREEDOM.GROUP_ROLES GR on (GR.ORG_ID=STGS.ORG_ID and GR.APP_ID=STGS.APP_ID and GR.ROLE_ID = SR.ROLE_ID and GR.GROUP_ID=CAST('").append(groupToCheck).append("' as CHAR(36)))");
        sql.append("    where STGS.ORG_ID='").append(pOrgId).append("'");
        sql.append("        and STGS.APP_ID='").append(pAppId).append("'");
        sql.append("        and STGS.FORM_ID='").append(pFormId).append("'");
        sql.append(") union (");
        sql.append("select STGS.STAGE_NAME from FREEDOM.STAGES STGS");
        sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=STGS.ORG_ID and SR.APP_ID=STGS.APP_ID and SR.FORM_ID=STGS.FORM_ID and SR.STAGE_ID=STGS.STAGE_ID and ").append(mReadPermission).append(")");
        sql.append("    inner join FREEDOM.GROUP_ROLES GR on (GR.ORG_ID=STGS.ORG_ID and GR.APP_ID=STGS.APP_ID and GR.ROLE_ID = SR.ROLE_ID)");
        sql.append("    inner join FREEDOM.USER_GROUPS UG on (UG.ORG_ID=STGS.ORG_ID and UG.GROUP_ID = GR.GROUP_ID");
        sql.append("        and UG.USER_ID='").append(pUserId).append("')");
        sql.append("    where STGS.ORG_ID='").append(pOrgId).append("'");
        sql.append("        and STGS.APP_ID='").append(pAppId).append("'");
        sql.append("        and STGS.FORM_ID='").append(pFormId).append("'");
        sql.append(") union (");
        sql.append("select STGS.STAGE_NAME from FREEDOM.STAGES STGS");
        sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=STGS.ORG_ID and SR.APP_ID=STGS.APP_ID and SR.FORM_ID=STGS.FORM_ID and SR.STAGE_ID=STGS.STAGE_ID and ").append(mReadPermission).append(")");
        sql.append("    inner join FREEDOM.USER_ROLES UR on (UR.ORG_ID=STGS.ORG_ID and UR.APP_ID=STGS.APP_ID and UR.ROLE_ID = SR.ROLE_ID");
        sql.append("        and UR.USER_ID = '").append(pUserId).append("')");
        sql.append("    where STGS.ORG_ID='").append(pOrgId).append("'");
        sql.append("        and STGS.APP_ID='").append(pAppId).append("'");
        sql.append("        and STGS.FORM_ID='").append(pFormId).append("'");
        sql.append(")");
        
        return sql.toString();
    }
    
    /**
     * Returns stages readable through the instance creator group; getFlowStateTest only grants
     * these to rows whose OWNERID is the current user.
     */
    private String getSQLToQueryFlowStatesForInstanceCreator(String pOrgId, String pAppId, String pFormId) {
        // stage names readable by the creator of a record through the instance creator group
        
        StringBuilder sql = new StringBuilder();
        sql.append("select STGS.STAGE_NAME from FREEDOM.STAGES STGS");
        sql.append("    inner join FREEDOM.STAGE_TO_ROLE SR on (SR.ORG_ID=STGS.ORG_ID and SR.APP_ID=STGS.APP_ID and SR.FORM_ID=STGS.FORM_ID and SR.STAGE_ID=STGS.STAGE_ID and ").append(mReadPermission).append(")");
        sql.append("    inner join FREEDOM.GROUP_ROLES GR on (GR.ORG_ID=STGS.ORG_ID and GR.APP_ID=STGS.APP_ID and GR.ROLE_ID = SR.ROLE_ID and GR.GROUP_ID=CAST('GROUP-INSTANCE-CREATOR' as CHAR(36)))");
        sql.append("    where STGS.ORG_ID='").append(pOrgId).append("'");
        sql.append("        and STGS.APP_ID='").append(pAppId).append("'");
        sql.append("        and STGS.FORM_ID='").append(pFormId).append("'");

        return sql.toString();
    }

    //Getting Sql for the selectCount query
    
    /**
     * Build the SQL used to count the matching records.
     * @param pConnection
     * @param pDatabaseType
     * @param pMaximumCount - maximum number of records which will be counted on DB2 and Oracle, negative for no limit
     * @param pResultName - name of the count column
     * @return count sql
     */
    @Override
    public String getSelectCountSql(Data pConnection, String pDatabaseType, int pMaximumCount, String pResultName) {
        // With a maximum, DB2 and Oracle count only the first pMaximumCount + 1 matching ids. For
        // 100 at most 101 rows are counted, and a result of 101 shows the limit was passed.
        String prefix = "";
        String suffix = "";
        
        if ("DB2".equals(pDatabaseType) && pMaximumCount >= 0) {
            prefix = "(SELECT T.ID FROM ";
            suffix = " FETCH FIRST " + (pMaximumCount + 1) + " ROWS ONLY) AS COUNTCONTEXT";
        } else if ("Oracle".equals(pDatabaseType) && pMaximumCount >= 0) {
            prefix = "(SELECT T.ID FROM ";
            suffix = " ) COUNTCONTEXT WHERE ROWNUM <= " + (pMaximumCount + 1);
        }

        
        StringBuilder sql = new StringBuilder();
        // Example on DB2 with maximum 100: SELECT COUNT(*) AS N FROM (SELECT T.ID FROM table T
        // WHERE ... FETCH FIRST 101 ROWS ONLY) AS COUNTCONTEXT.
        sql.append("SELECT COUNT(*) AS ").append(pResultName).append(" FROM ").append(prefix).append(mTableName).append(" T");
        sql.append(mExtraTables.replace(APPLICATION_TABLE, "T"));

        // Applies the same where and access conditions as the filtered select, so counts match the
        // rows a select would return.
        if (null != mFilter) {
            sql.append(" WHERE ");    
            
            if (mWhereClause.length() > 0) {
                sql.append('(').append(getWhereClauseForPrefix("T")).append(") AND ");
            }
            sql.append(getSQLToPerformAccessCheck(pConnection, pDatabaseType));
        } else {
            if (mWhereClause.length() > 0) {
                sql.append(getWhereClauseForPrefix("T", true));
            }
        }
        // Empty for other databases or a negative maximum, which count every match.
        sql.append(suffix);
        return sql.toString();
    }


    /**
     * True exactly for the two database types for which getSelectCountSql applies pMaximumCount;
     * for the others the maximum is ignored.
     */
    @Override
    public boolean canRestrictCount(String pDatabaseType) {
        // only supported for Db2 and Oracle
        return "DB2".equals(pDatabaseType) || "Oracle".equals(pDatabaseType);
    }

}
