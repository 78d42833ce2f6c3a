package com.ibm.freedom.service.storage;

import com.ibm.form.nitro.service.config.AppStatsSettings;
import com.ibm.form.nitro.service.config.FeatureSettings;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.stats.IAppStatsService;
import com.ibm.form.nitro.util.thread.ThreadUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Hourly tick that refreshes app stats at most once per configured hour on configured days. The
 * actual decision is made in checkForTimeToRun.
 */
public class AppStatsTimerTask implements Runnable {

    private static final Log sLog = LogFactory.getLog(AppStatsTimerTask.class);

    private Calendar mLastRun = null;

    public void setNitroConfig(NitroConfig pConfig) {
        // Static field, so the last injected config is shared by every instance.
        sConfig = pConfig;
    }

    public void setAppStatsService(IAppStatsService pAppStatsService) {
        mAppStatsService = pAppStatsService;
    }

    public void setScheduledExecutorService(
            ScheduledExecutorService pExecutorService) {
        mExecutorService = pExecutorService;
    }

    public void activate(Map<String, Object> pProperties) {
        try {

            // With the feature off nothing is scheduled, and deactivate then does nothing. In the
            // scheduling below, seconds are not cleared, so at 10:37:20 the target is 11:00:20.
            // The first run then comes after about 23 minutes, truncated to whole minutes, and
            // later runs follow every 60 minutes.
            if (!sConfig.getFeatureSettings().isFeatureEnabled(
                    FeatureSettings.Feature.APPSTATS, null)) {
                return;
            }

            // Calculate from current time the start of the next hour
            Calendar startTime = Calendar.getInstance();
            // add one hour
            startTime.add(Calendar.HOUR, 1);
            // minute = 0
            startTime.add(Calendar.MINUTE, (-1 * startTime.get(Calendar.MINUTE)));

            // Calculate diff between start time and current time in milliseconds
            long wait = startTime.getTimeInMillis()
                    - Calendar.getInstance().getTimeInMillis();

            // Invoke run() every 60 minutes (once per hour) starting around
            // the next full hour
            mSchedule = mExecutorService.scheduleAtFixedRate(this, (wait / 1000)
                    / 60, 60, TimeUnit.MINUTES);

            sLog.info(Messages.AppStatsTimerTask_CLFNI0331I_AppStatsTimerScheduled);

        } catch (Exception ex) {
            // Failures are only logged. Activation still completes, with no schedule.
            sLog.warn(ex.getLocalizedMessage(), ex);
            sLog.warn(Messages.AppStatsTimerTask_CLFNI0332W_AppStatsTimerInvalidConfig);
        }

    }

    public void deactivate() {
        try {
            if ((mSchedule != null) && (mExecutorService != null)) {
                // This shuts down the injected executor itself, not just this task. It waits up to
                // 180 seconds before forcing shutdown.
                mExecutorService.shutdown();
                mSchedule.cancel(true);
                if (!mExecutorService.awaitTermination(180, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                }
            }

        } catch (Exception ex) {
            sLog.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void run() {

        // The feature flag is checked on every tick as well as at activation.
        if (!sConfig.getFeatureSettings().isFeatureEnabled(
                FeatureSettings.Feature.APPSTATS, null)) {
            return;
        }

        // Early exit if this is not determined to be the right time to run
        if (!checkForTimeToRun()) {
            return;
        }

        sLog.info(Messages.AppStatsTimerTask_CLFNI0334I_AppStatsTimerStarted,
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(new Date()));

        // initThread and the termThread in finally must stay paired. mLastRun changes only when
        // the refresh succeeds.
        try {

            // Make sure ThreadUtils has been initialized
            ThreadUtils.initThread();

            // Refresh app stats
            mAppStatsService.updateAllAppStats();

            // Update last time of run
            mLastRun = Calendar.getInstance();

        } catch (Exception e) {

            String errorMessage = e.getLocalizedMessage();
            if (StringUtils.isEmpty(errorMessage)) {
                errorMessage = e.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sLog.error("Exception in the AppStatusTimerTask: " + sw.toString());
        } finally {
            ThreadUtils.termThread();
        }

        sLog.info(Messages.AppStatsTimerTask_CLFNI0351I_AppStatsTimerFinished,
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(new Date()));
    }

    /**
     * Determines if it has been run today (local time) already
     *
     * @return true if the last run happened today
     */
    private Boolean isLastRunToday() {

        // Same calendar year and day of year, using the default time zone.
        boolean isToday = false;

        if (mLastRun != null) {
            // Check if the last run has already been run today
            Calendar now = Calendar.getInstance();
            if ((now.get(Calendar.YEAR) == mLastRun.get(Calendar.YEAR))
                    && (now.get(Calendar.DAY_OF_YEAR) == mLastRun.get(Calendar.DAY_OF_YEAR))) {
                isToday = true;
            }

        }

        return isToday;

    }

    /**
     * Determines if this is the right time to be running the app stats refresh
     *
     * @return true if it is the right time to run
     */
    private boolean checkForTimeToRun() {

        boolean isTimeToRun = false;

        // Get configuration settings
        AppStatsSettings settings = sConfig.getAppStatsSettings();

        // if the flag is not set, exit now
        if (settings.isEnabled()) {

            // Get the current time
            // Calendar counts the days from Sunday (1), DayOfWeek from Monday (1).
            DayOfWeek today = DayOfWeek.SUNDAY.plus(Calendar.getInstance().get(
                    Calendar.DAY_OF_WEEK) - 1);
            // HOUR is 0-11. Adding 12 for PM gives 0-23 (3 PM gives 15), which is compared with
            // the configured refresh hour.
            int currentHour = Calendar.getInstance().get(Calendar.HOUR);
            if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM) {
                currentHour += 12;
            }

            if (settings.getRefreshDaysList().contains(today)
                    && (currentHour == settings.getRefreshHourInt())) {

                // The first match of the day runs. A later match runs only if the last run was in
                // an earlier hour, so the hourly tick fires at most once within the refresh hour.
                if (!isLastRunToday()) {
                    isTimeToRun = true;
                } else {
                    // We have already run today; check last run time
                    int lastRunHour = mLastRun.get(Calendar.HOUR);
                    if (mLastRun.get(Calendar.AM_PM) == Calendar.PM) {
                        lastRunHour += 12;
                    }

                    if (lastRunHour < currentHour) {
                        isTimeToRun = true;
                    }
                }

            }

        }

        return isTimeToRun;

    }

    private volatile IAppStatsService mAppStatsService;
    private volatile ScheduledExecutorService mExecutorService;
    private volatile ScheduledFuture<?> mSchedule;
    private static NitroConfig sConfig;

}
