/*
 * Stores, deletes and serves the change history of applications. add and deleteAll write
 * FREEDOM.APPLICATION_HISTORY through the data store factory, while loadHistoryList reads it
 * through the connection factory and joins FREEDOM.USERS to get each author's display name, so
 * each factory must be set before its matching calls. A GET request that carries an application id
 * in its first URL variable reads paging and sorting parameters, loads one page of records and
 * returns them as an Atom feed with one entry per record. Summaries and type labels in that feed
 * are localized for the request. Only the author login is written on insert; the display name is
 * resolved at read time.
 */
package com.ibm.form.nitro.service;

import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.web.LocaleUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.servlet.ServletHttpHelper;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Person;

public class ApplicationHistoryService extends BasicService {

    private static Log sLog = LogFactory.getLog(ApplicationHistoryService.class);

    /**
     * Request parameter names read by loadHistoryList(String, IHttpHelper).
     */
    private static final String PARA_SORT_BY = "sortBy";
    private static final String PARA_ORDER = "order";
    private static final String PARA_RECORDS_PER_PAGE = "recordsPerPage";
    private static final String PARA_PAGE_NUMBER = "pageNumber";
    private static final String PARA_EXTRA_RECORD = "extraRecord";

    /**
     * Used only by add and deleteAll; set through setModelFactory.
     */
    private IDataStoreFactory mDataStoreFactory;

    /**
     * Used only by loadHistoryList to open a JDBC connection.
     */
    private IFreedomConnectionFactory mConnectionFactory;
	
    public ApplicationHistoryService() {
    }

    public IFreedomConnectionFactory getConnectionFactory() {
    		return mConnectionFactory;
    }
    
    public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory) {
		mConnectionFactory = pConnectionFactory;
    }
    
    public ApplicationHistoryService(IFreedomConnectionFactory pConnectionFactory) {
        mConnectionFactory = pConnectionFactory;
    }

    public void add(ApplicationHistory history) throws SQLException {
        Data data = mDataStoreFactory.getData();

        // Placeholder order matches the array order below; authorDisplayName is not stored, so
        // reads derive it from FREEDOM.USERS instead.
        data.update("insert into FREEDOM.APPLICATION_HISTORY(HISTORY_ID, APPLICATION_ID, CHANGE_DATE, CHANGE_TYPE, CHANGE_CODE, CHANGE_DESC, CHANGE_AUTHOR) values (?,?,?,?,?,?,?)", new Object[] {
            history.getHistoryId(),
            history.getAppId(),
            TimestampUtils.adjustDateForInboundToPureQuery(new Timestamp(history.getDate().getTime())),
            history.getType(),
            history.getCode(),
            history.getDescription(),
            history.getAuthor()
        });
    }

    public void deleteAll(String pId) throws SQLException {
        Data data = mDataStoreFactory.getData();
        // Removes every history row of the given application in one statement.
        data.update("delete from FREEDOM.APPLICATION_HISTORY where APPLICATION_ID=?", new Object[] {
            pId
        });
    }

    /**
     * Sends nothing when the URL has no id; SQL and XML failures are rethrown wrapped in
     * ServicesPlatformException.
     */
    public void onGET(IHttpHelper httpHelper) throws ServletException, IOException {
        ServletHttpHelper helper = (ServletHttpHelper) httpHelper;
        String id = helper.getURLVar(0);

        try {
            if (id != null && id.length() > 0) {

                // Get locale
                String acceptLanguage = httpHelper.getHeader("Accept-Language");
                // Builds a priority list from Accept-Language only when that header is present; it
                // goes to LocaleUtils together with the nl parameter, and locales[1] of the result
                // is used for the feed.
                LocalePriorityList.Builder builder = null == acceptLanguage ? null : LocalePriorityList.add(acceptLanguage);
                ULocale[] locales = LocaleUtils.calculateLocale(helper.getParameter("nl"), null == builder ? null : builder.build(true));

                List<ApplicationHistory> list = loadHistoryList(id, httpHelper);

                Feed feed = generateFeed(list, locales[1]);

                Document doc = feed.getDocument();

                // Issue the response and return.
                httpHelper.sendDocument(doc);

            }
           
        } catch (SQLException ex) {
            throw new ServicesPlatformException(ex);

        } catch (TransformerException ex) {
            throw new ServicesPlatformException(ex);
        } catch (ParserConfigurationException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Builds an Atom feed with one entry per record, in list order, using the given locale for
     * summaries and type labels.
     */
    private Feed generateFeed(List<ApplicationHistory> list, ULocale pULocale) throws TransformerException, ParserConfigurationException {

        Factory atomFactory = AtomUtilities.getNewFactory();

        Feed feed = atomFactory.newFeed();

        feed.setId("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed");
        feed.setUpdated(new Date());

        // Setup a date formatter for writing entry dates as UTC timestamps
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        // Formats in GMT so that the literal Z in the pattern is accurate; milliseconds are always
        // written as .000.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Create XML data template
        Content content = atomFactory.newContent(Content.Type.XML);

        // One content template is reused for all entries: its type and code elements are
        // overwritten for each record and then cloned.
        content.setValue("<data xmlns=\"\"><type></type><code></code></data>");
        content.setMimeType("text/xml");

        // Relies on the template's layout, in which data holds type first and code as its next
        // sibling.
        Element dataElm = content.getFirstChild();
        Element typeElm = dataElm.getFirstChild();
        Element codeElm = typeElm.getNextSibling();

        for (ApplicationHistory history : list) {
            Entry entry = atomFactory.newEntry();
            entry.setId(history.getHistoryId());
            entry.addAuthor(history.getAuthorDisplayName());
            Person author = entry.getAuthor();
            // Adds the author's login as an extension element beside the display name that was set
            // as the author's name.
            author.addSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", "", history.getAuthor());
            entry.setSummary(history.getLocalizedDescription().toString(pULocale.toLocale()));
            entry.setUpdated(f.format(history.getDate()));

            String type = history.getLocalizedType().toString(pULocale.toLocale());
            // A null label or code becomes empty text, so both template elements are always
            // filled.
            if (type == null) {
                type = "";
            }

            String code = history.getCode();
            if (code == null) {
                code = "";
            }

            typeElm.setText(type);
            codeElm.setText(code);

            // The clone keeps the current type and code text; without it every entry would share
            // the one template and show the last record's values.
            entry.setContentElement((Content) content.clone());

            // Add this entry to the collection
            feed.addEntry(entry);
        }

        return feed;

    }

    /**
     * recordsPerPage defaults to 100, pageNumber to 0 and extraRecord to false; a non-numeric
     * recordsPerPage or pageNumber makes Integer.parseInt throw NumberFormatException.
     */
    public List<ApplicationHistory> loadHistoryList(String id, IHttpHelper pHttpHelper) throws SQLException {
        String sortBy = pHttpHelper.getParameter(PARA_SORT_BY);
        String order = pHttpHelper.getParameter(PARA_ORDER);

        int recordsPerPage = 100;
        int pageNumber = 0;
        String pageNumberStr = pHttpHelper.getParameter(PARA_PAGE_NUMBER);
        String recordsPerPageStr = pHttpHelper.getParameter(PARA_RECORDS_PER_PAGE);
        if (recordsPerPageStr != null) {
            recordsPerPage = Integer.parseInt(recordsPerPageStr);
        }
        if (pageNumberStr != null) {
            pageNumber = Integer.parseInt(pHttpHelper.getParameter(PARA_PAGE_NUMBER));
        }

        String extraRecordStr = pHttpHelper.getParameter(PARA_EXTRA_RECORD);
        boolean extraRecord = false;
        if (extraRecordStr != null) {
            extraRecord = Boolean.parseBoolean(extraRecordStr);
        }

        return loadHistoryList(id, sortBy, order, recordsPerPage, pageNumber, extraRecord);
    }

    public List<ApplicationHistory> loadHistoryList(String pId, String pSortBy, String pOrder, int pRecordsPerPage, int pPageNumber, boolean pExtraRecord) throws SQLException {
        // Convert order parameter.
        String order;
        String sortBy;
        // Both values are concatenated into the SQL text and are reduced to fixed strings first:
        // anything but asc sorts descending, and anything but author sorts by change date.
        order = (pOrder != null && pOrder.equalsIgnoreCase("asc")) ? "ASC" : "DESC";
        sortBy = (pSortBy != null && pSortBy.equalsIgnoreCase("author")) ? "CHANGE_AUTHOR" : "CHANGE_DATE";

        Connection conn = null;

        PreparedStatement st = null;
        List<ApplicationHistory> historyList = null;

      	// A page size of -1 turns paging off; otherwise extraRecord fetches one row beyond the
      	// page, for example 11 rows for 10 per page.
      	int recordCount = (pRecordsPerPage!=-1) ? pRecordsPerPage: 100;
			 
			if(pExtraRecord){
				recordCount++;
			}
        boolean doPaging = (pRecordsPerPage!=-1) ? true : false ;
		
        String selectQueryBase = "select HISTORY_ID, CHANGE_DATE, CHANGE_TYPE, CHANGE_CODE, CHANGE_DESC, CHANGE_AUTHOR, u.DISPLAY_NAME" 
                                 + " from FREEDOM.APPLICATION_HISTORY ah LEFT JOIN FREEDOM.USERS u ON ah.CHANGE_AUTHOR = u.LOGIN_ID" 
                                 + " where APPLICATION_ID = ?"
                                 + " ORDER BY " + sortBy + " " + order;

        ResultSet rs = null;
        String sql=null;

        if (doPaging) {
            // Page numbers 0 and 1 both select the first page.
            if (pPageNumber <= 1) {
                sql = selectQueryBase + " FETCH FIRST " + recordCount + " ROWS ONLY";
            } else {
                // Pages count from 1: with 10 per page and page 3 the offset is 2 * 10 = 20, and
                // the next 10 rows (11 with extraRecord) are fetched. The offset uses the page
                // size without the extra row, so page boundaries do not shift.
                int pageCount = pPageNumber - 1;
                int offsetCount = pageCount * pRecordsPerPage;
                sql = selectQueryBase + " OFFSET " + offsetCount + " ROWS FETCH NEXT " + recordCount  + " ROWS ONLY";
            }
        } else {
            // Without paging, every row of the application is returned.
            sql = selectQueryBase;
        }
		
        try {
            conn = mConnectionFactory.getConnection();
            st = conn.prepareStatement(sql);
            st.setString(1, pId);
			
            rs = st.executeQuery();
            historyList = new ArrayList<ApplicationHistory>();
            while (rs.next()) {
                String historyId = rs.getString(1);
                // CHANGE_DATE passes through TimestampUtils on the way out, as add does on the way
                // in.
                Timestamp changeDate = (Timestamp)TimestampUtils.adjustDateForOutboundFromPureQuery(rs.getTimestamp(2));
                String changeType = rs.getString(3);
                String changeCode = rs.getString(4);
                String changeDesc = rs.getString(5);
                String changeAuthor = rs.getString(6);
                String changeAuthorDisplay = rs.getString(7);

                // Removes surrounding whitespace from each text column before the record is built.
                if (historyId != null) historyId = historyId.trim();
                if (changeType != null) changeType = changeType.trim();
                if (changeCode != null) changeCode = changeCode.trim();
                if (changeDesc != null) changeDesc = changeDesc.trim();
                if (changeAuthor != null) changeAuthor = changeAuthor.trim();
                // The LEFT JOIN gives a null display name when no user row matches the login, so
                // the login itself is shown instead.
                if (changeAuthorDisplay == null) changeAuthorDisplay = changeAuthor;

                // The application id comes from the argument, not from the row.
                ApplicationHistory history = new ApplicationHistory(historyId, pId, changeDate, changeType, changeCode, changeDesc, changeAuthor, changeAuthorDisplay);
                historyList.add(history);
            }
        } finally {
            // Releases the result set and statement whether reading succeeded or threw.
            close(rs,st);
			
        }
		
        return historyList;
    }

    @Override
    public Log getLog() {
        return sLog;
    }
    
    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
        mDataStoreFactory = pDataStoreFactory;
    }
    
    public IDataStoreFactory getModelFactory() {
        return mDataStoreFactory;
    }

}
