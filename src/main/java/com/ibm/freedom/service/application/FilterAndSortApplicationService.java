/*
 * Filters a user's applications by lifecycle state, cuts the result into pages, and finds the
 * user's latest record in each application so completion can be judged. Both filtering and paging
 * call getCreationTime. They can share a caller-supplied map from application uid to that creation
 * time, so a time found during filtering is not fetched again during paging. Both locator and
 * history setters are meant to run before getCreationTime is used.
 */
package com.ibm.freedom.service.application;

import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.data.FiltersTuple;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterAndSortApplicationService {

    private IApplicationHandlerLocator mApplicationHandlerLocator;
    private ApplicationHistoryService mAppHistoryService;
    
    public void setApplicationHandlerLocator(IApplicationHandlerLocator pAppLocator) {
        this.mApplicationHandlerLocator = pAppLocator;
    }
    
    public void setHistoryService(ApplicationHistoryService pService) {
        this.mAppHistoryService = pService;    
    }
    
    @SuppressWarnings("unchecked")
    public Timestamp getCreationTime(String pAppId, IUser pUser, IHttpHelper httpHelperWrapper){
        
        try {    
            // Turns the uid into the handler key, e.g. "AB-12" becomes "_ab_12".
            String appIndicator = "_" + pAppId.toLowerCase().replace('-', '_');
            IApplicationHandler appHandler = mApplicationHandlerLocator.getApplicationHandler(pUser.getOrg().getOrgId(), appIndicator, new UserLevelRowSecurityFilterBase(httpHelperWrapper), httpHelperWrapper);
            // Only the application's first form is queried for records.
            String firstFormName = appHandler.getFormNames().get(0);
            List<FiltersTuple> contraints = new ArrayList<FiltersTuple>();
            FiltersTuple topLevelFilters = new FiltersTuple();
            // Restricts the query to the user's own rows, with a limit of 1 and descending order,
            // so at most one row is read back.
            topLevelFilters.addFilter("ownerid", "equals", pUser.getUserId());
            topLevelFilters.addFilter("to", "1");
            topLevelFilters.addFilter("order","DESC");
            contraints.add(topLevelFilters);
            Map<String, Object> recordList = appHandler.selectAllAsBusinessObject(firstFormName, contraints, "AND", false);
            ArrayList list = (ArrayList)recordList.get("list");
            // An empty result means the user has no record, which the completion filter reads as
            // incomplete.
            if (list.size() <= 0) {
                return null;
            } else {
                HashMap attributes = (HashMap)list.get(0);
                // Reads creation_time from the first returned row.
                return (Timestamp)attributes.get("creation_time");
            }     
        } catch (FreedomException ex) {
            // Wraps handler failures so callers see a ServicesPlatformException instead of
            // FreedomException.
            throw new ServicesPlatformException(ex);
        }         
    }
    
    public List<IApplication> filterApplicationsByState(List<IApplication> pAppList, final String pFilter, final IUser pUser, final IHttpHelper pHttpHelperWrapper, final HashMap<String, Timestamp> pCachedCreationTime) {
        // "all" returns the same list instance unfiltered, so the cache map is not filled in this
        // case.
        if (pFilter.equalsIgnoreCase("all")) {
            return pAppList;
        }
        
        List<IApplication> resultList = new ArrayList<IApplication>();
        for (IApplication application : pAppList) {
            boolean match = false;
            String currentStatus = application.getStatus();
            if (pFilter.equalsIgnoreCase("active")) {     
                // Active means published (or oos-published) and inside the deploy window. A
                // published application whose start date is still ahead matches neither active nor
                // stop.
                match = currentStatus.equalsIgnoreCase("published")	|| currentStatus.equalsIgnoreCase("oos-published");

                if (match) {
                    Date stopDate = application.getDeploySettings().getStopDate();	
                    if (stopDate != null && stopDate.before(new Date())) {
                        match = false; // application is expired, not active
                    }

                    Date startDate = application.getDeploySettings().getStartDate();
                    if (startDate != null && startDate.after(new Date())) {
                        match = false; // application is not open yet, not active
                    }
                }
            } else if (pFilter.equalsIgnoreCase("stop")) {
                // Stop covers explicit publish-stopped and also published applications whose stop
                // date has passed.
                if (currentStatus.equalsIgnoreCase("publish-stopped")) {
                    match = true; // state is explicitly set to stopped
                } else if (currentStatus.equalsIgnoreCase("published") || currentStatus.equalsIgnoreCase("oos-published")) {
                    Date stopDate = application.getDeploySettings().getStopDate();
                    if (stopDate != null && stopDate.before(new Date())) {					
                        match = true; // stop date is before current date
                    }
                }
            } else if (pFilter.equalsIgnoreCase("draft")) {
                match = currentStatus.equalsIgnoreCase("saved");
            } else if (pFilter.equalsIgnoreCase("incomplete") || pFilter.equalsIgnoreCase("complete")) {
                //filter by performed actions 
                match = currentStatus.equalsIgnoreCase("published")	|| currentStatus.equalsIgnoreCase("oos-published") || currentStatus.equalsIgnoreCase("publish-stopped");
                if (match) {
                    //get the user's latest record for each application to determine completion
                    Timestamp creationTime = getCreationTime(application.getUid(), pUser, pHttpHelperWrapper);
                    if (pCachedCreationTime != null) {
                        // Stores the result even when it is null, so paging's containsKey check
                        // treats a user with no record as already looked up.
                        pCachedCreationTime.put(application.getUid(), creationTime);
                    }
                    // For example, a null creation time matches "incomplete" and drops out of
                    // "complete".
                    match = (pFilter.equalsIgnoreCase("incomplete") && creationTime == null) || (pFilter.equalsIgnoreCase("complete") && creationTime != null);
                }
            }
            if (match) {
                resultList.add(application);
            }
        }
        return resultList;
    }

    public List<IApplication> pagingApplications( final List<IApplication> pAppList, final int pageNumber, final int pageSize, final IUser pUser, final IHttpHelper pHttpHelperWrapper, final HashMap<String, Timestamp> pCachedCreationTime) {
        List<IApplication> pagingResult = new ArrayList<IApplication>();
        // Page numbers start at 1, so page 2 with size 10 covers indices 10 to 19. The loop stops
        // early at the end of the list, so the last page may be short.
        for (int j = (pageNumber - 1) * pageSize; j < pAppList.size() && j < pageNumber * pageSize; j++) {
            IApplication application = pAppList.get(j); 			
            pagingResult.add(application);
            // Fetches times only for visible entries not already cached, which avoids repeating
            // lookups made while filtering.
            if (null != pCachedCreationTime && !pCachedCreationTime.containsKey(application.getUid())){
                String currentStatus = application.getStatus();
                // Unpublished applications get no cache entry, so callers must handle a missing
                // key as well as a null value.
                if (currentStatus.equalsIgnoreCase("published")	|| currentStatus.equalsIgnoreCase("oos-published") || currentStatus.equalsIgnoreCase("publish-stopped"))
                {
                    Timestamp creationTime = getCreationTime(application.getUid(), pUser, pHttpHelperWrapper);
                    pCachedCreationTime.put(application.getUid(), creationTime);  
                }
            }
        }
        return pagingResult; 
    }
}
