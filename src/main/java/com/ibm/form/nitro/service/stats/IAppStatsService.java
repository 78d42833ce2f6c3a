/*
 * Declares per-organization statistics operations: a bulk collection run that also records its
 * time, which getLastStatsCollectionTimeStamp later returns, and lookups by organization and
 * application id.
 */
package com.ibm.form.nitro.service.stats;

import com.ibm.form.nitro.datastore.model.IAppStats;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collects and reads the usage statistics of the applications of an org.
 */
public interface IAppStatsService {

    /**
     * Collects the statistics of all applications and records when that was done.
     */
    void updateAllAppStats();

    Iterator<? extends IAppStats> getAllAppsStats(String pOrgId, boolean pIncludeForms);

    /**
     * @return when the statistics were last collected, or null if never
     */
    Instant getLastStatsCollectionTimeStamp();

    /**
     * Variant without preloaded statistics rows; the three-argument form accepts rows the caller
     * already has.
     */
    Map<String, Object> getAppStatsByAppId(String pOrgId, String pAppId);

    /**
     * @param pAppStatsData the statistics rows of the application when the caller has them, else null
     */
    Map<String, Object> getAppStatsByAppId(String pOrgId, String pAppId, List<IAppStats> pAppStatsData);

    List<Map<String, String>> getDesignersByAppId(String pOrgId, String pAppId);

    /**
     * Counted within pOrgId.
     */
    int getTotalUsersCount(String pOrgId);
}
