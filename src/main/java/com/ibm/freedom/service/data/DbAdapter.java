/*
 * Stores Atom entries as rows of per-collection database tables and reads them back as entries,
 * lists of rows or arrays of IDs. Inserts and updates write fixed columns, and for some
 * collections they also write extra columns whose values come from XPath expressions run over the
 * entry's XML content; the static tables built by init say which collections have extra columns.
 * Reads share one SELECT builder that joins the owner, and for most collections also the last
 * updater, from FREEDOM.USERS. Request filters become a parameterised WHERE clause through the
 * parameter-to-column and parameter-to-operator maps. Result formatting is handed to
 * IDbListResultFactory services keyed by MIME type; these arrive as OSGi service references and
 * are held in a queue until activate supplies the component context.
 */
package com.ibm.freedom.service.data;

import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.util.atom.AtomUtil;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.abdera.i18n.iri.IRISyntaxException;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Person;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;

public class DbAdapter extends BasicDbAccessor
{

	/**
	 * Shared by every instance; getLog hands this same logger out.
	 */
	private static Log sLog = LogFactory.getLog(DbAdapter.class);

	/**
	 * Column names used both inside SQL text and as ResultSet column labels, so the two always
	 * spell them the same way.
	 */
	private static final String ID = "ID", UID = "UID", TITLE = "TITLE", CONTENT = "CONTENT", UPDATED = "UPDATED",
			OWNERID = "OWNERID", UPDATERID = "UPDATERID";
    
	/**
	 * Maps filter parameter names to the column they compare against. arrayToMap lower-cases the
	 * keys, so "UID" is looked up as "uid". updated_before and updated_after both target UPDATED
	 * and differ only by the operator in PARAM_TO_OPERATOR.
	 */
	private static String[][] PARAM_TO_DBCOLUMN = { 
		{"UID",			"UID"}, 
		{"TITLE",  		"TITLE"}, 
        {"AUTHOR_NAME", "AUTHOR_NAME"}, 
		{"AUTHOR_URI",	"AUTHOR_URI"}, 
		{"AUTHOR_EMAIL","AUTHOR_EMAIL"}, 
		{"AUTHOR_LOGIN","AUTHOR_LOGIN"}, 
		{"UPDATED",     "UPDATED"},
		{"updated_before","UPDATED"},
		{"updated_after","UPDATED"}, 
	}; 

    
    /**
     * Comparison operators for time filters. A parameter that maps to UPDATED but is not listed
     * here, such as "updated", falls back to "=" in appendTimeCondition.
     */
    private static String[][] PARAM_TO_OPERATOR = {
    	{"updated_before", "<"}, 
    	{"updated_after", ">"},
    };
    
    /**
     * Static lookup tables filled by init. A null value here is how the constructors tell that
     * init has not run yet.
     */
    private static HashMap<String, String> sParamToColumn = null;
    private static HashMap<String, String> sParamToOperator = null;
    /**
     * Keyed by exact collection name; each entry lists extra columns and the XPath that pulls each
     * column's value out of an entry's content.
     */
    private static HashMap<String, NonXmlTableInfo> sNonXmlCollections = null;

    /**
     * Result factories keyed by MIME type; selectAll picks one by the request's "format"
     * parameter. The add and remove methods write to it while holding the instance lock.
     */
    private final HashMap<String, IDbListResultFactory> mResultFactories;
    /**
     * Stays null until activate runs; the add and remove methods treat null as "not active yet".
     */
    private ComponentContext mContext;
    /**
     * Service references received before activation; activate replays them and then sets this back
     * to null.
     */
    private Collection<ServiceReference> mQueuedFactories;
    
    /** Default result format */
    private static final String DEFAULT_RESULT_FORMAT = "application/atom+xml";

        /**
         * The static tables are built only when the first instance is created, because init
         * replaces all three maps.
         */
        public DbAdapter(IFreedomConnectionFactory pConnectionFactory, HashMap<String, IDbListResultFactory> pResultFactories)
        {
                super(pConnectionFactory);
                mResultFactories = pResultFactories;
                if (sParamToColumn == null)
                {
                    init();
                }
        }

        /**
         * Starts with an empty factory map, so selectAll rejects every format until a factory has
         * been registered through addDbListResultFactory.
         */
        public DbAdapter()
        {
                mResultFactories = new HashMap<String, IDbListResultFactory>();
                if (sParamToColumn == null)
                {
                    init();
                }
        }
        
        /**
         * The context is set before the queue is replayed. Because of this order, each replayed
         * addDbListResultFactory call sees a non-null context and registers the factory instead of
         * queueing it again.
         */
        protected void activate(ComponentContext pCtx)
        {
            synchronized (this)
            {
                mContext = pCtx;
                if (mQueuedFactories != null)
                {
                    // handle any factories we got before being activated
                    for (ServiceReference ref : mQueuedFactories)
                    {
                        addDbListResultFactory(ref);
                    }
                    // Once cleared, later arrivals go straight into mResultFactories.
                    mQueuedFactories = null;
                }
            }
        }
        
        /**
         * While active, resolves the service through locateService under the reference name
         * "IDbListResultFactory" and stores it under the reference's "mimetype" property. A later
         * factory with the same mimetype replaces the earlier one.
         */
        public void addDbListResultFactory(ServiceReference pRef)
        {
            synchronized (this)
            {
                if (mContext == null)
                {
                    // we're not active yet; queue the service
                    if (mQueuedFactories == null)
                    {
                        mQueuedFactories = new ArrayList<ServiceReference>();
                    }
                    mQueuedFactories.add(pRef);
                }
                else
                {
                    // we're active; add the service normally
                    IDbListResultFactory factory = (IDbListResultFactory) mContext.locateService("IDbListResultFactory", pRef);
                    String mimeType = (String) pRef.getProperty("mimetype");
                    mResultFactories.put(mimeType, factory);
                }
            }
        }
        
        /**
         * While active, the mapping is dropped only if it holds the very same factory object. For
         * example, if factory A was registered for a type and B later replaced it, removing A's
         * reference finds B in the map and leaves it in place.
         */
        public void removeDbListResultFactory(ServiceReference pRef)
        {
            synchronized (this)
            {
                if (mContext == null)
                {
                    // we're not active yet; remove the service from the queued list
                    if (mQueuedFactories == null)
                    {
                        mQueuedFactories = new ArrayList<ServiceReference>();
                    }
                    mQueuedFactories.remove(pRef);
                }
                else
                {
                    // we're active; only remove the mapping if it still points
                    // to the factory behind this reference
                    IDbListResultFactory factory = (IDbListResultFactory) mContext.locateService("IDbListResultFactory", pRef);
                    String mimeType = (String) pRef.getProperty("mimetype");
                    IDbListResultFactory testFactory = mResultFactories.get(mimeType);
                    if (testFactory == factory)
                    {
                        mResultFactories.remove(mimeType);
                    }
                }
            }
        }

        @Override
        public Log getLog() 
        {
            return sLog;
        }
        
        /**
         * Returns the database-generated key of the new row. The column list and the seven fixed
         * placeholders line up differently for Applications and for other collections, and the
         * collection-specific columns follow after them.
         */
        public long insert(IHttpHelper pHttpHelper, String pCollectionName, Entry pEntry) 
        {
            IUser user = pHttpHelper.getLoggedInUser();
        	
                Connection con = null;
                PreparedStatement st = null;
                try 
                {
                    long ret;
                    // Both insert and update store UPDATED as the Timestamp's string form, so time
                    // filters compare it with strings normalised the same way.
                    Timestamp updated = new Timestamp(pEntry.getUpdated().getTime());
                    Person author = pEntry.getAuthor();
                    StringBuffer query = new StringBuffer(200);
                    
                    query.append("INSERT INTO ").append(getTableName(pCollectionName));
                    query.append("(").append(UID).append(", ");
                    query.append(TITLE).append(", ");
                    query.append(UPDATED).append(", ");
                    // Other collections get the three author columns here. Applications instead
                    // gets CREATED, OWNER_ID and EVERYONE_ACCESS after CONTENT. Either way there
                    // are seven fixed columns, matching the seven placeholders that follow.
                    if (!isApplications(pCollectionName))
                    {
                    	query.append("AUTHOR_NAME, AUTHOR_URI, AUTHOR_EMAIL, ");
                    }
                    query.append(CONTENT);
                    if (isApplications(pCollectionName))
                    {
                    	query.append(",CREATED");
                    	query.append(", OWNER_ID,EVERYONE_ACCESS");
                    }
                    // Add collection specific columns
                    addCollectionSpecificColumnNamesToQuery(pCollectionName, query, false);                    
                    // addCollectionSpecificValuesToInsert appends one ", ?" per extra column,
                    // walking the columns in the same order that
                    // addCollectionSpecificColumnNamesToQuery listed their names. For Applications
                    // that is five XPath columns plus org_id, so the statement ends with 13
                    // placeholders.
                    query.append(") VALUES (?,?,?,?,?,?,?");
                    List<Object> extraValues = new ArrayList<Object>();
                    addCollectionSpecificValuesToInsert(pHttpHelper,pCollectionName, pEntry, query, extraValues);
                    query.append(")");
    
                    if (sLog.isDebugEnabled() && isDetailedLogging()) 
                    {
                            sLog.debug("query is ["+query+"]");
                    }
      
                    con = connect();
                    // RETURN_GENERATED_KEYS lets the ID assigned by the database be read back
                    // after executeUpdate.
                    st = con.prepareStatement(query.toString(),java.sql.Statement.RETURN_GENERATED_KEYS);
                    // UID holds the string form of the Atom entry id; a malformed id surfaces as
                    // the IRISyntaxException handled below.
                    st.setString(1, ""+pEntry.getId());
                    st.setString(2, pEntry.getTitle());
                    st.setString(3, ""+updated);
                    if (!isApplications(pCollectionName))
                    {
                    	st.setString(4,author.getName());
                    	// A missing URI or email is bound as SQL NULL, because string
                    	// concatenation with a null would store the text "null".
                    	if (author.getUri()==null) st.setNull(5,  Types.VARCHAR);
                    	else st.setString(5, ""+author.getUri());
                    	if (author.getEmail()==null) st.setNull(6, Types.VARCHAR);
                    	else st.setString(6, ""+author.getEmail());
                    	st.setString(7, pEntry.getContent());
                    }
                    else
                    {
                    	// For Applications, CONTENT is the fourth value. CREATED gets the same
                    	// timestamp as UPDATED, OWNER_ID gets the logged-in user, and
                    	// EVERYONE_ACCESS starts at 0.
                    	st.setString(4, pEntry.getContent());
                    	st.setString(5, ""+updated);
                    	st.setString(6, user.getUserId());
                    	st.setInt(7, 0);                  	
                    }
                    // Extra values start at index 8, right after the seven fixed ones. setObject
                    // lets both Long and String values through without knowing their types here.
                    for (int i = 0; i < extraValues.size(); i++)
                    {
                        st.setObject(8 + i, extraValues.get(i));
                    }
                    st.executeUpdate();
                    java.sql.ResultSet rs = st.getGeneratedKeys();
                    // The first column of the generated keys is taken as the new ID; if there is
                    // no key row, the insert is reported as failed.
                    if(rs.next()){
                         ret=rs.getLong(1);
                    }else{
                       throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0075E_NoAutoGeneratedKeyCanBeDetected);
                    }
                    return ret;
                }
                catch(SQLException ex) {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0069E_FailedToInsertRecordToDb,ex);
                }
                catch (IRISyntaxException ex) {
                   throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0080E_UnExpectedFormatOfATOMEntryId,ex);
                }
                finally {
                  // An exception thrown while closing replaces any exception already leaving the
                  // try block.
                  try {
                    close(null, st);
                    } catch (SQLException e) {
                        throw new ServicesPlatformException(e);
                    }
                    
                }
        }
                
        /**
         * Returns the entry whose ID equals pKey, or null if there is none. A request attribute
         * named "CONTENT" can name a different column to read; it is aliased back to CONTENT so
         * AtomUtil always reads the same label. For example, with the attribute set to OTHER, the
         * query selects tbl.OTHER as CONTENT.
         */
        public Entry select(IHttpHelper pHttpHelper, String pCollectionName, long pKey) 
        {
            Connection con = connect();
            Statement st = null;
            ResultSet rs = null;
            try 
            {
                // Construct and execute query
                String tbl = getTableName(pCollectionName);
                
                String pContentColumnName = (String) pHttpHelper.getAttribute("CONTENT");
                if (pContentColumnName == null)
                {
                	pContentColumnName = "CONTENT";
                }
                StringBuffer buf = constructSelectQueryFragment(pCollectionName,pContentColumnName);
                // pKey is a long, so concatenating it adds only digits and an optional minus sign
                // to the SQL.
                buf.append(" WHERE "+tbl+"."+ID+" = "+pKey);
                String query = buf.toString();
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("query is ["+query+"]");
                }
                st = con.createStatement();
                rs = st.executeQuery(query);
                if (rs.next())                
                {
                    // Only the first matching row is turned into an entry.
                    return AtomUtil.constructEntryFromResultSet(rs);
                }
                else
                {
                    return null;
                }
            }
            catch(SQLException ex) 
            {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0072E_FailedToRetreiveTheRecordWithKey, new Object[] { Long.valueOf(pKey) },ex);
            }
            finally 
            {
                    try 
                    {
                            close(rs, st);
                    }
                    catch(SQLException ex) 
                    {
                            throw new ServicesPlatformException(ex);
                    }
            }        
        }
    
        /**
         * Runs the filtered query with all request parameters, then streams each row and its ID
         * into the result built by the factory for the requested format. If the factory returns
         * null, the rows are never read and null is returned.
         */
        public IDbListResult selectAll(IHttpHelper pHttpHelper, String pCollectionName)
        {
            Connection con = connect();
            IDbListResult result = null;
            String uri = pHttpHelper.getRequestURI();
            ResultSet rs = null;
            try 
            {
                int count = 0;
                rs = query (pHttpHelper, con, pCollectionName, pHttpHelper.getParameters());
    
                String format = pHttpHelper.getParameter("format");
                // A missing or empty format falls back to Atom.
                if (null == format || 0 == format.length())
                {
                    format = DEFAULT_RESULT_FORMAT; // Default
                }
                IDbListResultFactory resultFactory = mResultFactories.get(format);
                if (null == resultFactory)
                {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0079I_ResultsRequestedUnknown);
                }
                result = resultFactory.createResult(pCollectionName, uri);
                if (null != result)
                {
                    while (rs.next()) 
                    {                        
                        long key = rs.getLong(ID);
                        result.addRow(uri, rs, key);
                        count++;
                    }
                    if (sLog.isDebugEnabled()) 
                    {
                        sLog.debug(Messages.DbAdapter_CLFNI0074I_FoundRecords, Integer.valueOf(count).toString());
                    }
                }
            }
            catch(SQLException ex) {
                throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0067E_FailedRetrieveRecordsFromDb,ex);
            }
            finally
            {
                // Closes the result set and its statement whether or not an exception was thrown.
                closeQuery(rs);
            }
            return result;
        }
    
        /**
         * Uses the same filtered query as selectAll but with a caller-supplied filter map. It
         * returns only the ID column, newest UPDATED first, and an empty array when nothing
         * matches.
         */
        public long[] selectAllIDs(IHttpHelper pHttpHelper, String pCollectionName, Map<String, String> pFilterMap)
        {
            Connection con = connect();
            ResultSet rs = null;
            try 
            {
                rs = query(pHttpHelper, con, pCollectionName, pFilterMap);
                
                List<Long> keys = new ArrayList<Long>();
                        
                while (rs.next()) 
                {                        
                        keys.add(Long.valueOf(rs.getLong(ID)));
                }
                int sz = keys.size();
                if (sLog.isDebugEnabled())
                {
                    sLog.debug(Messages.DbAdapter_CLFNI0074I_FoundRecords, String.valueOf(sz));
                }
                // Copies the boxed list into a primitive array of exactly the number of rows read.
                long[] result = new long[sz];
                for (int i = 0; i < sz; i++)
                {
                    result[i] = keys.get(i);
                }
                return result;
            }
            catch(SQLException ex) 
            {
                throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0067E_FailedRetrieveRecordsFromDb,ex);
            }
            finally
            {
                closeQuery(rs);
            }
        }
        
		/**
		 * Builds SELECT, then WHERE, then ORDER BY, and binds the filter values in the order
		 * appendCondition recorded them. The PreparedStatement stays open behind the returned
		 * ResultSet; callers release both through closeQuery. A null filter map yields no WHERE
		 * clause and so returns every row.
		 */
		private ResultSet query (IHttpHelper pHttpHelper, Connection pConnection, String pCollectionName, Map<String, String> pFilterMap)
		{
			// A null iterator tells appendWhereQueryFragment that there are no filters.
			Iterator<String> filters = pFilterMap != null ? pFilterMap.keySet().iterator() : null;
	        try
	        {
	            //Construct and execute query
	            String tbl = getTableName(pCollectionName);
	            StringBuffer buf = constructSelectQueryFragment(pCollectionName);
	            List<String> params = new ArrayList<String>();
	            appendWhereQueryFragment(pFilterMap, pCollectionName, tbl, buf,
	                            filters, params);
	            // Newest rows come first.
	            buf.append(" ORDER BY "+tbl+"."+UPDATED+" DESC");
	
	            String query = buf.toString();	            
	            
	            if (sLog.isDebugEnabled()) 
	            {
	                sLog.debug("query is ["+query+"]");
	            }
	            PreparedStatement st = pConnection.prepareStatement(query);
	            // params.get(i) binds placeholder i+1. appendCondition adds each "?" and its value
	            // together, which keeps the two aligned.
	            for (int i = 0; i < params.size(); i++)
	            {
	                st.setString(i + 1, params.get(i));
	            }
	            return st.executeQuery();
	        }
	        catch(SQLException ex) 
	        {
	            throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0067E_FailedRetrieveRecordsFromDb,ex);
	        }
		}
    
        /**
         * Returns true when at least one row was changed. Applications rows are rewritten through
         * a plain UPDATE keyed by UID; other collections are changed in place through an updatable
         * cursor.
         */
        public boolean update(IHttpHelper pHttpHelper, String pCollectionName, long pKey,Entry pEntry) 
        {
            Connection con = connect();
            Statement st = null;
            ResultSet rs = null;
            try 
            {
                Timestamp updated = new Timestamp(pEntry.getUpdated().getTime());
                // Construct and execute query
                String tbl = getTableName(pCollectionName);
                
                int count = 0;
                
                // First reads the rows that have this ID, joined to their owner, to collect their
                // UIDs. The UPDATE then targets rows by that UID list, taking its values from the
                // entry and from XPath over its content.
                if (isApplications(pCollectionName))
                {
                	StringBuffer buf = new StringBuffer(200);
                	buf.append("SELECT ");
                	buf.append(tbl+"."+CONTENT).append(", ");
                	buf.append(tbl+"."+UID).append(", ");
                	buf.append(tbl+"."+TITLE).append(", ");
                	buf.append("U.DISPLAY_NAME as AUTHOR_NAME, U.ST_CONTACT_ID as AUTHOR_URI, U.EMAIL as AUTHOR_EMAIL, U.LOGIN_ID as AUTHOR_LOGIN, ");
                	buf.append(tbl+"."+UPDATED).append(", ");
                	buf.append(tbl+".STATUS, ");
                	buf.append(tbl+".NAME, ");
                	buf.append(tbl+".LABEL, ");
                	buf.append(tbl+".DESCRIPTION, ");
                	buf.append(tbl+".UPPERCASE_NAME, ");
                	buf.append(tbl+".ORG_ID");
                	buf.append(" FROM ").append(tbl);
                	buf.append(" inner join FREEDOM.USERS as U on U.USER_ID="+tbl+".OWNER_ID");
                	buf.append(" WHERE "+tbl+"."+ID+" = "+pKey);
                	
                	// Isolation clause requesting read stability for this read.
                	buf.append( " WITH RS" );

                	String query = buf.toString();
                	if (sLog.isDebugEnabled()) 
                	{
                		sLog.debug("query is ["+query+"]");
                	}
                	st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                	
                	rs = st.executeQuery(query);
                	StringBuffer uidList = new StringBuffer();
                	while (rs.next())
                	{
                		// Builds a quoted, comma-separated list of UIDs and doubles any single
                		// quote inside them. For example, UIDs x and a'b become 'x','a''b'.
                		if (uidList.length() > 0) uidList.append(',');
                		uidList.append('\'');
                		uidList.append(String.valueOf(rs.getString("UID")).replace("'", "''"));
                		uidList.append('\'');
                	}
                	// Closed before the UPDATE is prepared. The later closeQuietly in finally then
                	// reaches objects that are already closed.
                	rs.close();
                	st.close();
                	
                	buf = new StringBuffer();
                	
                	buf.append("update ").append(tbl);
                	buf.append(" set ");
                	buf.append(tbl+"."+CONTENT).append("=?, ");
                	buf.append(tbl+"."+TITLE).append("=?, ");
                	buf.append(tbl+"."+UPDATED).append("=?, ");
                	
                	buf.append(tbl+".STATUS=?, ");
                	buf.append(tbl+".NAME=?, ");
                	buf.append(tbl+".LABEL=?, ");
                	buf.append(tbl+".DESCRIPTION=?, ");
                	buf.append(tbl+".UPPERCASE_NAME=?, ");
                	buf.append(tbl+".ORG_ID=? ");
                	
                	buf.append(" where ");
                	buf.append(UID).append(" in (");
                	buf.append(uidList);
                	buf.append(")"); 
                	
                	if (sLog.isDebugEnabled())
                	{
                		sLog.debug("update is ["+buf.toString()+"]");
                	}
                	
                	// Placeholder order: 1 content, 2 title, 3 updated, 4 to 8 the XPath fields,
                	// and 9 the organisation id. The XPaths repeat those that init registers for
                	// Applications; UPPERCASE_NAME reuses @name upper-cased, so a name "orders" is
                	// stored as "ORDERS".
                	PreparedStatement ps = con.prepareStatement(buf.toString());
                    ps.setString(1, pEntry.getContent());
                    ps.setString(2, pEntry.getTitle());
                    ps.setString(3, updated.toString());
                    
                    // Get the XML info from the entry
                    Document content = XMLUtils.parseDocument(pEntry.getContent());
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    try 
                    {
                    	// A string XPath evaluation of a node that does not exist gives an empty
                    	// string, so a missing attribute or element is stored as "" rather than
                    	// NULL.
                    	String value = xpath.evaluate("application/@status", content);
                    	ps.setString(4, value);
                    	value = xpath.evaluate("application/@name", content);
                    	ps.setString(5, value);
                    	value = xpath.evaluate("application/label", content);
                    	ps.setString(6, value);
                    	value = xpath.evaluate("application/description", content);
                    	ps.setString(7, value);
                    	value = xpath.evaluate("application/@name", content).toUpperCase();
                    	ps.setString(8, value);
                    }
                    catch (XPathExpressionException ex)
                    {
                    	throw new ServicesPlatformException(ex);
                    } 
                    ps.setString(9, String.valueOf(pHttpHelper.getOrganizationId()));
                    count = ps.executeUpdate();
                    ps.close();
                }
                else {                
	                // Other collections select the row FOR UPDATE through a cursor and write each
	                // column with updateString and updateRow. This works only because the
	                // statement is created CONCUR_UPDATABLE.
	                StringBuffer buf = new StringBuffer(200);
	                buf.append("SELECT ");
	                buf.append(tbl+"."+CONTENT).append(", ");
	                buf.append(tbl+"."+UID).append(", ");
	                buf.append(tbl+"."+TITLE).append(", ");
	                buf.append("U.DISPLAY_NAME as AUTHOR_NAME, U.ST_CONTACT_ID as AUTHOR_URI, U.EMAIL as AUTHOR_EMAIL, U.LOGIN_ID as AUTHOR_LOGIN, ");
	                buf.append(tbl+"."+UPDATED);
	                // The select list carries table-prefixed names, while the FOR UPDATE OF list
	                // below uses bare names. Both walk the same NonXmlTableInfo order, so every
	                // column that updateCollectionSpecificColumns writes is declared updatable.
	                addCollectionSpecificColumnNamesToQuery(pCollectionName, buf, true);
	                buf.append(" FROM ").append(tbl);
	                buf.append(" inner join FREEDOM.USERS as U on (U.USER_ID = ").append(tbl).append(".").append(OWNERID).append(")");
	                buf.append(" WHERE "+tbl+"."+ID+" = "+pKey);
	                buf.append(" FOR UPDATE OF ");
	                buf.append(CONTENT).append(", ");
	                buf.append(UID).append(", ");
	                buf.append(TITLE).append(", ");
	                buf.append(UPDATED);
	                addCollectionSpecificColumnNamesToQuery(pCollectionName, buf, false);
	
	                String query = buf.toString();
	                if (sLog.isDebugEnabled()) 
	                {
	                        sLog.debug("query is ["+query+"]");
	                }
	                // The cursor is forward-only and updatable, which updateString, updateRow and
	                // the FOR UPDATE clause require.
	                st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE,Statement.RETURN_GENERATED_KEYS);
	                
	                rs = st.executeQuery(query);
	                
	                while (rs.next())
	                {
	                    rs.updateString(CONTENT, pEntry.getContent());
	                    rs.updateString(UID, pEntry.getId().getPath());
	                    rs.updateString(TITLE, pEntry.getTitle());
	                    rs.updateString(UPDATED, updated.toString());
	                    updateCollectionSpecificColumns(pHttpHelper, pCollectionName, rs, pEntry);
	                    rs.updateRow();
	                    count++;
	                }
                }
                
                if (sLog.isDebugEnabled()) 
                {
                    sLog.debug(Messages.DbAdapter_CLFNI0078I_RecourdsHaveBeenUpdated, Integer.valueOf(count).toString());
                }
                // Zero rows changed returns false, so callers can tell that no row had this key.
                return count > 0;
               
            }
            catch(SQLException ex) 
            {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0073E_FailedToUpdateRecordWithKeyInDb, new Object[] { Long.valueOf(pKey) },ex);
            }
            catch (IRISyntaxException ex)
			{
				throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0080E_UnExpectedFormatOfATOMEntryId,ex);
			}
            finally 
            {
            	closeQuietly(rs, st);
            }        
        }
    
        /**
         * Selects the row by ID through an updatable cursor and removes each matching row with
         * deleteRow. It returns true if any row was removed. The columns selected are only there
         * to give the cursor a row to delete.
         */
        public boolean delete(IHttpHelper pHttpHelper, String pCollectionName, long pKey) 
        {
            Connection con = connect();
            Statement st = null;
            ResultSet rs = null;
            try 
            {
                // Construct and execute query
                String tbl = getTableName(pCollectionName);
                
                int count = 0;
                StringBuffer buf = new StringBuffer(200);
                buf.append("SELECT ");
                buf.append(CONTENT).append(", ");
                buf.append(UID).append(", ");
        		buf.append("AUTHOR_NAME");
                buf.append(" FROM ").append(tbl);
                buf.append(" WHERE "+tbl+"."+ID+" = "+pKey);
    
                String query = buf.toString();
                if (sLog.isDebugEnabled()) 
                {
                    sLog.debug("query is ["+query+"]");
                }
                st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE,Statement.RETURN_GENERATED_KEYS);
                
                rs = st.executeQuery(query);
                while (rs.next())
                {
                    rs.deleteRow();
                    count++;
                }
                if (sLog.isDebugEnabled()) 
                {
                    sLog.debug(Messages.DbAdapter_CLFNI0077I_RecordsHaveBeenDeleted, Integer.valueOf(count).toString());
                }
                return count > 0;
            }
            catch(SQLException ex) 
            {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0068E_FailedToDeleteRecordWithKey, new Object[] { Long.valueOf(pKey) },ex);
            }
            finally 
            {
            	closeQuietly(rs, st);
            }        
        }
        
        /**
         * The default form reads the real CONTENT column.
         */
        private StringBuffer constructSelectQueryFragment(String pCollectionName)
    	{
    		return constructSelectQueryFragment(pCollectionName, CONTENT);
    	}
    	
        /**
         * Create a query that will return all the columns (except for CONTENT)
         * and a calculated column called "CONTENT", which would contain the data that would
         * normally be in the column "CONTENT" based on the value of pContentColumnName.
         */
        private StringBuffer constructSelectQueryFragment(String pCollectionName, String pContentColumnName)
    	{
    		// Applications joins only the owner. Other collections also join the last updater as
    		// ULST and expose it as UPDATER_* columns. Both forms end with ID so callers can read
    		// rs.getLong(ID). A StringBuffer is returned so callers can append WHERE and ORDER BY.
    		String tbl = getTableName(pCollectionName);
    		if (isApplications(pCollectionName))
    		{
    			return new StringBuffer("SELECT "+ "" +
    					constructContentSelectQueryFragment(pCollectionName, pContentColumnName)+ ", " +
	                	tbl+"."+UID + ", " +
	                	tbl+"."+TITLE + ", " +
	                	tbl+"."+UPDATED + ", " +
	                	"U.DISPLAY_NAME as AUTHOR_NAME, U.ST_CONTACT_ID as AUTHOR_URI, U.EMAIL as AUTHOR_EMAIL, U.LOGIN_ID as AUTHOR_LOGIN, " +
	                	tbl+"."+ID+" FROM "+tbl+" inner join FREEDOM.USERS as U on U.USER_ID="+tbl+".OWNER_ID"
                    );
    		}
    		return new StringBuffer(	"SELECT "+ "" +
	                								constructContentSelectQueryFragment(pCollectionName, pContentColumnName)+ ", " +
	                								tbl+"."+UID + ", " +
	                								tbl+"."+TITLE + ", " +
	                								tbl+"."+UPDATED + ", " +
	                								"U.DISPLAY_NAME as AUTHOR_NAME, U.ST_CONTACT_ID as AUTHOR_URI, U.EMAIL as AUTHOR_EMAIL, U.LOGIN_ID as AUTHOR_LOGIN, " +
	                								"ULST.DISPLAY_NAME as UPDATER_NAME, ULST.ST_CONTACT_ID as UPDATER_URI, ULST.EMAIL as UPDATER_EMAIL, ULST.LOGIN_ID as UPDATER_LOGIN, " +
	                								tbl+"."+ID+" FROM "+tbl+" inner join FREEDOM.USERS as U on (U.USER_ID = "+tbl+"."+OWNERID+"" +
	                										") inner join FREEDOM.USERS as ULST on (ULST.USER_ID = "+tbl+"."+UPDATERID+")"	);
    	
    	}
    	
    	/**
    	 * Aliases the chosen column to CONTENT, so the select list always carries a column
    	 * labelled CONTENT whichever column was read.
    	 */
    	private String constructContentSelectQueryFragment(String pCollectionName, String pColumnName)
    	{
    		String tbl = getTableName(pCollectionName);
    		return tbl+"."+pColumnName + " as "+CONTENT;
    	}
        /**
         * The first recognised filter opens with WHERE and each later one with AND. count grows
         * only when a condition was really appended, so an unknown first parameter such as
         * "format" does not leave a stray AND. Empty values are logged and skipped. For example,
         * format=atom, title=Foo and updated_after=T give " WHERE LCASE(tbl.TITLE) = ? AND
         * tbl.UPDATED > ?" with params ["foo", T]; the order of the conditions follows the map's
         * iteration order.
         */
        private void appendWhereQueryFragment(Map<String, String>pFilterMap, String pCollectionName, String pTblName, StringBuffer pQuery, Iterator<String> pFilters, List<String> pParams)
        {            
            if (pFilters != null && pFilters.hasNext())
            {
                // There are filters to process - construct the where clause
                int count = 0;
                NonXmlTableInfo info = sNonXmlCollections.get(pCollectionName);
                
                while (pFilters.hasNext())
                {
                    String param = pFilters.next();
                    String val = pFilterMap.get(param);
                    if (val != null && val.length() > 0)
                    {
                        if (appendCondition(pTblName, info, param, val, pQuery, pParams, count>0))
                        {
                            count++;
                        }
                    }
                    else 
                    {
                        if (sLog.isWarnEnabled())
                            sLog.warn(Messages.DbAdapter_CLFNI0076W_NoValueIsProvidedForFilterPara,  param);
                    }
                }
            }
        }
        
        /**
         * Finds the column first in the static map, then among the collection's XPath columns by
         * lower-cased name. Non-time filters compare case-insensitively by applying LCASE to the
         * column and lower-casing the value. Returns false, leaving the query unchanged, when no
         * column matches.
         */
        private static boolean appendCondition(String pTblName, NonXmlTableInfo pInfo, String pParamName, String pValue, StringBuffer pQuery, List<String> pParams, boolean andNeeded)
        {
            boolean conditionAppended = true;
            
            String paramLower = pParamName.toLowerCase();
            
            String col = sParamToColumn.get(paramLower);
            if ((null == col) && (null != pInfo) && pInfo.isColumn(paramLower))
            {
                // Use the param name as the column name
                col = paramLower;
            }
            if (col != null)
            {
                if (andNeeded) pQuery.append(" AND ");  
                else pQuery.append(" WHERE ");
                // Every parameter that maps to UPDATED (updated, updated_before, updated_after)
                // gets a time comparison instead of LCASE.
                if (col.equalsIgnoreCase(UPDATED)) 
                {
                    appendTimeCondition(paramLower, pValue, pQuery, pParams, pTblName, col);
                }
                else
                {
                    pQuery.append("LCASE("+pTblName+"."+col+") = ?");
                    pParams.add(pValue.toLowerCase());
                }
            }
            else 
            {
                conditionAppended = false;
            } 
            return conditionAppended;       
        }
        
        /**
         * Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; any other text
         * raises IllegalArgumentException, reported as an unparseable timestamp. The value is
         * bound in its normalised toString form, the same form that insert and update store.
         */
        private static void appendTimeCondition(String pParamName, String pTimestamp, StringBuffer pQuery, List<String> pParams, String pTblName, String pColumn)
        {
            try
            {
                Timestamp val = Timestamp.valueOf(pTimestamp);
                String op = sParamToOperator.get(pParamName);
                if (op == null) op = "=";
                pQuery.append(pTblName+"."+pColumn+" "+op+" ?");
                pParams.add(val.toString());
            }
            catch (IllegalArgumentException ex)
            {
                throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0070E_FailedToParseTimeStampStr, new Object[] { pTimestamp }  ,ex);
            }
        }
         
        /**
         * The statement is recovered from the result set because query() never hands it out; if
         * that lookup fails, a null statement is passed on.
         */
        private void closeQuery(ResultSet pRs)
        {
            if (pRs == null) return;
            Statement st = null;
            try
            {
                st = pRs.getStatement();
            }
            catch (SQLException ex)
            {
                // statement unavailable; close the result set alone
            }
            closeQuietly(pRs, st);
        }

        /**
         * Exact, case-sensitive match on the collection name.
         */
        private boolean isApplications (String pCollectionName)
        {
        	return pCollectionName.equals("Applications");
        }
        /**
         * Appends ", column" for each extra column of the collection in registration order,
         * prefixed with the table name when pWithPrefix is true; Applications gets org_id last.
         * Does nothing for collections absent from sNonXmlCollections. The order must match
         * addCollectionSpecificValuesToInsert and updateCollectionSpecificColumns.
         */
        private void addCollectionSpecificColumnNamesToQuery(String pCollectionName, StringBuffer pQuery, boolean pWithPrefix)
        {
            NonXmlTableInfo info = sNonXmlCollections.get(pCollectionName);
            if (null != info)
            {
                // Add columns dynamically
                Iterator<String> columns = info.getColumns();
                while (columns.hasNext())
                {
                    pQuery.append(", ").append((pWithPrefix ? getTableName(pCollectionName)+"." : "")+columns.next());
                }
                
            	if (isApplications(pCollectionName)) pQuery.append(", "+(pWithPrefix ? getTableName(pCollectionName)+"." : "")+"org_id");
            }
        }
        
        /**
         * Evaluates each column's XPath against the entry content and writes the converted value
         * into the cursor's current row. Any failure, such as a NumberFormatException when a
         * TYPE_LONG path yields "", becomes a parse-XML error.
         */
        private void updateCollectionSpecificColumns(IHttpHelper pHttpHelper, String pCollectionName, ResultSet pRs, Entry pEntry)
        {
            NonXmlTableInfo info = sNonXmlCollections.get(pCollectionName);
            if (null != info)
            {
                try 
                {
                    Iterator<String> columns = info.getColumns();
                    if (columns.hasNext())
                    {
                        // Get the XML info from the entry
                        Document content = XMLUtils.parseDocument(pEntry.getContent());
                        // The content is parsed only when the collection has at least one extra
                        // column.
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        while (columns.hasNext())
                        {
                            String column = columns.next();
                            NonXmlColumnInfo colInfo = info.getInfo(column);
                            String value = xpath.evaluate(colInfo.mPath, content);
                            switch (colInfo.mType)
                            {
                                case NonXmlColumnInfo.TYPE_LONG:
                                    pRs.updateLong(column, Long.parseLong(value));
                                    break;
                                case NonXmlColumnInfo.TYPE_UPPERCASE_STRING:
                                    pRs.updateString(column, value.toUpperCase());
                                    break;
                                default:
                                    pRs.updateString(column, value);
                            }
                        }
                    }
                    if (isApplications(pCollectionName)) pRs.updateString("org_id", pHttpHelper.getOrganizationId());
                }
                catch (Exception ex)
                {
                    throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0071E_FailedToParseXMLData, ex);
                }
            }
        }

        /**
         * For each extra column, appends a placeholder and a converted value in the same order the
         * column names were written. TYPE_LONG turns "42" into Long 42, and TYPE_UPPERCASE_STRING
         * turns "abc" into "ABC".
         */
        private void addCollectionSpecificValuesToInsert(IHttpHelper pHttpHelper, String pCollectionName, Entry pEntry, StringBuffer pQuery, List<Object> pValues)
        {
            NonXmlTableInfo info = sNonXmlCollections.get(pCollectionName);
            if (null != info)
            {
                Iterator<String> columns = info.getColumns();
                if (columns.hasNext())
                {               
                    // Get the XML info from the entry
                    Document content = XMLUtils.parseDocument(pEntry.getContent());
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    try 
                    {
                        while (columns.hasNext())
                        {
                            String column = columns.next();
                            NonXmlColumnInfo colInfo = info.getInfo(column);
                            String value = xpath.evaluate(colInfo.mPath, content);
                            switch (colInfo.mType)
                            {
                                case NonXmlColumnInfo.TYPE_LONG:
                                    pQuery.append(", ?");
                                    pValues.add(Long.valueOf(Long.parseLong(value)));
                                    break;
                                case NonXmlColumnInfo.TYPE_UPPERCASE_STRING:
                                    pQuery.append(", ?");
                                    pValues.add(value.toUpperCase());
                                    break;
                                default:
                                    pQuery.append(", ?");
                                    pValues.add(value);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        throw new ServicesPlatformException(Messages.DbAdapter_CLFNI0071E_FailedToParseXMLData, ex);
                    }
                }
                
            	// The organisation id goes last, matching org_id being appended last to the column
            	// list.
            	if (isApplications(pCollectionName))
            	{
            		pQuery.append(", ?");
            		pValues.add(String.valueOf(pHttpHelper.getOrganizationId()));
            	}
            }
        }

        /**
         * Column names are registered in lower case so that appendCondition's lower-cased
         * parameter can match them through isColumn. For example, a filter "Name=x" on
         * Applications becomes LCASE(tbl.name) = ?. Applications values come from the application
         * root's attributes and children; the other two collections read underscore-prefixed
         * elements.
         */
        private static void init()
        {
            sParamToColumn = new HashMap<String, String>();
            arrayToMap(sParamToColumn, PARAM_TO_DBCOLUMN);
            sParamToOperator = new HashMap<String, String>();
            arrayToMap(sParamToOperator, PARAM_TO_OPERATOR);
            sNonXmlCollections = new HashMap<String, NonXmlTableInfo>();
            
            NonXmlTableInfo info = new NonXmlTableInfo();
            info.addColumn("status", "application/@status");
            info.addColumn("name", "application/@name");
            info.addColumn("label", "application/label");
            info.addColumn("description", "application/description");
            info.addColumn("uppercase_name", new NonXmlColumnInfo("application/@name", NonXmlColumnInfo.TYPE_UPPERCASE_STRING));
            sNonXmlCollections.put("Applications", info);
            
            info = new NonXmlTableInfo();
            info.addColumn("application_uid", "_ApplicationAccess/_Uid");
            info.addColumn("access", "_ApplicationAccess/_Access");
            sNonXmlCollections.put("ApplicationAccess", info);
            
            info = new NonXmlTableInfo();
            info.addColumn("userid", "_UserInformation/_Userid");
            info.addColumn("password", "_UserInformation/_Password");
            info.addColumn("token", "_UserInformation/_SecurityToken");
            sNonXmlCollections.put("Users", info);
        }

        /**
         * Keys are lower-cased so lookups with a lower-cased parameter succeed; a key repeated in
         * pArray keeps its last value.
         */
        private static void arrayToMap(HashMap<String, String> pMap, String[][] pArray)
        {
            for (int i = 0; i < pArray.length; i++)
            {
                pMap.put(pArray[i][0].toLowerCase(), pArray[i][1]);
            }
        }
        
        /**
         * Holds the XPaths for columns that aren't directly submitted through
         * the REST API.
         */
        static class NonXmlTableInfo
        {
            /**
             * Column name to its XPath and conversion type.
             */
            private final HashMap<String, NonXmlColumnInfo> mColumnPaths;
            /**
             * Keeps registration order, which fixes the column order shared by INSERT column
             * lists, INSERT values, FOR UPDATE OF lists and row updates; the HashMap alone would
             * not keep it.
             */
            private final ArrayList<String> mColumnNames;
            
            NonXmlTableInfo()
            {
                mColumnPaths = new HashMap<String, NonXmlColumnInfo>();
                mColumnNames = new ArrayList<String>();
            }
            
            void addColumn(String pName, String pPath)
            {
                addColumn(pName, new NonXmlColumnInfo(pPath));
            }
            
            /**
             * Records the info and appends the name to the ordered list.
             */
            void addColumn(String pName, NonXmlColumnInfo pInfo)
            {
                mColumnPaths.put(pName, pInfo);
                mColumnNames.add(pName);
            }
            
            NonXmlColumnInfo getInfo(String pColumn)
            {
                return mColumnPaths.get(pColumn);
            }
            
            /**
             * Exact key match; callers pass lower-cased names.
             */
            boolean isColumn(String pColumn)
            {
                return mColumnPaths.containsKey(pColumn);
            }
            
            /**
             * Iterates the live name list in registration order; callers only read from it.
             */
            Iterator<String> getColumns()
            {
                return mColumnNames.listIterator();
            }
        }
        
        /**
         * Data type and XPath for a column outside of the reserved ones that
         * should just get whatever's in the XML for its column.
         */
        static class NonXmlColumnInfo
        {
            /**
             * Selects the conversion applied in the insert and update switches; any value other
             * than TYPE_LONG or TYPE_UPPERCASE_STRING is stored unchanged as a string.
             */
            static final int TYPE_STRING = 0;
            static final int TYPE_LONG = 1;
            static final int TYPE_UPPERCASE_STRING = 2;
            
            /**
             * Evaluated against the parsed content document of each entry.
             */
            final String mPath;
            final int mType;
            
            NonXmlColumnInfo(String pPath)
            {
                // Columns registered without a type store the XPath string unchanged.
                this (pPath, TYPE_STRING);
            }
            
            NonXmlColumnInfo(String pPath, int pType)
            {
                mPath = pPath;
                mType = pType;
            }
        }
}
