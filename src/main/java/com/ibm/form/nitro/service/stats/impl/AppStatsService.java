/*
 * Exposes app usage statistics by fetching data-store objects from an injected factory and
 * reshaping their rows into ordered maps for callers. updateAllAppStats refreshes the stored stats
 * and then records the collection time as a stored property, which getLastStatsCollectionTimeStamp
 * reads back and parses. getAppStatsByAppId folds the per-form rows of one app into a nested map
 * of app fields, creator details and a forms list. getDesignersByAppId merges design users and
 * design groups into one list. The factory must be set through setModelFactory before use, since
 * most methods dereference it.
 */
package com.ibm.form.nitro.service.stats.impl;

import com.ibm.form.nitro.datastore.model.IAppStats;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.datastore.model.IUser;
import com.ibm.form.nitro.service.stats.IAppStatsService;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppStatsService implements IAppStatsService {

    /** Logger **/
    private static Log sLog = LogFactory.getLog(AppStatsService.class);

    /** The data store factory **/
    private volatile IDataStoreFactory mDataStoreFactory;

    /**
     * Setter function for the modelFactory
     *
     * @param pDataStoreFactory
     */
    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
        // Until this is called the field is null, so the data-store calls below would throw.
        this.mDataStoreFactory = pDataStoreFactory;
    }

    @Override
    public void updateAllAppStats() {
        mDataStoreFactory.getAppStatsData().updateAllAppStats();
        // The timestamp is written only after the update returns normally. Instant.toString gives
        // an ISO-8601 string, the form Instant.parse reads back in
        // getLastStatsCollectionTimeStamp.
        mDataStoreFactory.getStoredPropertyData().setValue("AppStats", "StatsCollectionTimestamp", Instant.now().toString());
    }

    @Override
    public Iterator<? extends IAppStats> getAllAppsStats(String pOrgId, boolean pIncludeForms) {
        return mDataStoreFactory.getAppStatsData().getAllAppsAndStats(pOrgId, pIncludeForms);
    }

    @Override
    public Instant getLastStatsCollectionTimeStamp() {
        // get last stats collection date
        String timeStamp = mDataStoreFactory.getStoredPropertyData().getValue("AppStats", "StatsCollectionTimestamp");

        // A missing or empty property means stats were never collected, reported as null.
        if (timeStamp == null || timeStamp.isEmpty()) {
            return null;
        }

        Instant time = null;

        try {
            time = Instant.parse(timeStamp);
        } catch (DateTimeParseException e) {
            // An unparsable value is logged and yields null, the same result as a missing one.
            sLog.error("invalid timestamp value: " + timeStamp);
        }

        return time;
    }

    @Override
    public Map<String, Object> getAppStatsByAppId(String pOrgId, String pAppId) {
        // Passing null makes the overload query the data store itself.
        return getAppStatsByAppId(pOrgId, pAppId, null);
    }

    @Override
    public Map<String, Object> getAppStatsByAppId(String pOrgId, String pAppId, List<IAppStats> pAppStatsData) {
        List<? extends IAppStats> appStatsData = null;

        // A caller that already holds the rows can pass them in to skip the query. An empty
        // supplied list returns null without touching the data store.
        if (pAppStatsData == null) {
            appStatsData = mDataStoreFactory.getAppStatsData().getAppStatsByAppId(pOrgId, pAppId);
        } else {
            appStatsData = pAppStatsData;
        }

        if (appStatsData == null || appStatsData.isEmpty()) {
            return null;
        }

        Map<String, Object> appStatsDetails = new LinkedHashMap<>();

        List<Object> formsData = new ArrayList<>();

        for (int i = 0; i < appStatsData.size(); i++) {
            IAppStats appStats = appStatsData.get(i);
            // App-level fields come only from the first row, so all rows are taken to describe the
            // same app.
            if (i == 0) {
                appStatsDetails.put("name", appStats.getSavedAppTitle());
                appStatsDetails.put("uid", appStats.getAppUid());

                appStatsDetails.put("creation", appStats.getAppCreated());
                appStatsDetails.put("lastModified", appStats.getAppLastModified());

                Map<String, Object> creator = new LinkedHashMap<>();
                creator.put("login", appStats.getAppCreatorLoginId());
                creator.put("email", appStats.getAppCreatorEmail());
                creator.put("displayName", appStats.getAppCreatorDisplayName());

                appStatsDetails.put("creator", creator);
                appStatsDetails.put("status", appStats.getAppStatus());
            }

            // Only rows with a table name become form entries.
            if (appStats.getTableName() != null) {
                // formsCount is the total row count, not the number of form entries. For example,
                // 3 rows where one has a null table name give formsCount 3 and a forms list of 2.
                appStatsDetails.put("formsCount", appStatsData.size());
                Map<String, Object> formData = new LinkedHashMap<>();
                formData.put("name", appStats.getFormLabel());
                formData.put("id", appStats.getFormAlias());
                formData.put("uid", appStats.getFormUid());
                formData.put("recordCount", appStats.getRecordCount());
                formData.put("attachmentCount", appStats.getAttachmentCount());
                formData.put("attachmentSize", appStats.getAttachmentSize());
                formData.put("lastRecordCreation", appStats.getLastRecordCreated());
                formData.put("lastRecordUpdate", appStats.getLastRecordUpdated());
                formData.put("dbTableName", appStats.getTableName());

                formsData.add(formData);
            }
        }
        // If no row had a table name, neither forms nor formsCount is present in the result.
        if (!formsData.isEmpty()) {
            appStatsDetails.put("forms", formsData);
        }
        return appStatsDetails;
    }

    @Override
    public List<Map<String, String>> getDesignersByAppId(String pOrgId, String pAppId) {
        List<IUser> designUsers = mDataStoreFactory.getUserData().getDesignUsersByAppId(pOrgId, pAppId);
        List<? extends IGroup> designGroups = mDataStoreFactory.getGroupData().getDesignGroupsByAppID(pOrgId, pAppId);

        List<Map<String, String>> designers = new ArrayList<>();

        // Users are added before groups, so the list holds all user maps first. Group maps use a
        // "group" key instead of "login" and "email".
        if (!designUsers.isEmpty()) {
            for (IUser designer : designUsers) {
                Map<String, String> userData = new LinkedHashMap<>();
                userData.put("login", designer.getLoginId());
                userData.put("email", designer.getEmail());
                userData.put("displayName", designer.getDisplayName());
                designers.add(userData);
            }
        }

        if (!designGroups.isEmpty()) {
            for (IGroup group : designGroups) {
                Map<String, String> groupData = new LinkedHashMap<>();
                groupData.put("group", group.getExtGroupId());
                groupData.put("displayName", group.getGroupName());
                designers.add(groupData);
            }
        }
        return designers;
    }

    public int deleteAppStatsByAppId(String pOrgId, String pAppId) {
        return mDataStoreFactory.getAppStatsData().deleteAppStatsByAppId(pOrgId, pAppId);
    }

    @Override
    public int getTotalUsersCount(String pOrgId) {
        // The result is two less than the data-store count, so a count below two yields a negative
        // number.
        return mDataStoreFactory.getUserData().countAllUsers(pOrgId) - 2; // leaves two users out of the count
    }
}
