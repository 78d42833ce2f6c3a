/*
 * Periodically requests a license from the licensing manager, reporting the count of published
 * applications, and starts a retry cycle when the request fails. The setters must supply the
 * executor, licensing manager, data store factory and mail service before activate schedules run.
 * On failure run mails a notice if an address is configured, then retries every two minutes. On
 * success a retry mails a recovery notice, clears the retrying flag and cancels itself. A task
 * fired three days later marks the license as failed if that retry schedule is still active.
 * mIsRetrying and mDeployedApps are shared between the periodic run and the retry closure.
 */
package com.ibm.form.nitro.service.license;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.nitro.service.email.SendMailService;
import com.ibm.form.nitro.service.licensing.ILicensingManager;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LicenseTimerTask implements Runnable {
	private static final String TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
	private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$

	private volatile ScheduledExecutorService mExecutorService;
	private volatile ScheduledFuture<?> mSchedule;
	private volatile ScheduledFuture<?> mRetrySchedule;
	private volatile ILicensingManager mLicensingManager;
	private volatile IDataStoreFactory mDataStoreFactory;
	private volatile SendMailService mSendMailService;
	/**
	 * Written by run and read by the retry task, so retries report the count taken at the failing
	 * check.
	 */
	private volatile int mDeployedApps = 0;
	private volatile boolean mIsRetrying = false;

	public void setScheduledExecutorService(ScheduledExecutorService pExecutorService) {
		mExecutorService = pExecutorService;
	}

	public void setLicensingManager(ILicensingManager pLicensingManager) {
		mLicensingManager = pLicensingManager;
	}

	public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
		mDataStoreFactory = pDataStoreFactory;
	}

	public void setSendMailService(SendMailService pService) {
		mSendMailService = pService;
	}

	public void activate(Map<String, Object> pProperties) {
		long licenseInterval = mLicensingManager.getCheckLicenseInterval();

		// The initial delay equals the period, so the first check happens one full interval after
		// activation, not immediately.
		mSchedule = mExecutorService.scheduleAtFixedRate(this, licenseInterval, licenseInterval, TimeUnit.HOURS);
	}

	public void deactivate() {
		if (mSchedule != null) {
			// Only the periodic check is cancelled here, and true interrupts a check that is
			// already in progress.
			mSchedule.cancel(true);
		}
	}

	/**
	 * Falls back in order from the local host name to the COMPUTERNAME and HOSTNAME environment
	 * variables, and then to the host's IP address text. It yields null only when the local host
	 * lookup itself fails.
	 */
	private static String getComputerID() {

		String computerID = null;

		try {
			InetAddress iAddress = InetAddress.getLocalHost();
			computerID = iAddress.getHostName();

			if (null != computerID && !computerID.isEmpty())
				return computerID;

			computerID = System.getenv("COMPUTERNAME"); //$NON-NLS-1$

			if (null != computerID && !computerID.isEmpty())
				return computerID;

			computerID = System.getenv("HOSTNAME"); //$NON-NLS-1$

			if (null != computerID && !computerID.isEmpty())
				return computerID;

			computerID = iAddress.getHostAddress();

		} catch (UnknownHostException e) {
			// This will return null if UnknownHostException is thrown.
		}

		return computerID;
	}

	@Override
	public void run() {
		if (mIsRetrying) {
			// A retry cycle is already running; leave the license state to it
			return;
		}

		// Get number of apps which are currently published
		mDeployedApps = mDataStoreFactory.getApplicationData().countAllApplicationsByStatusLike("1", "%publish%"); //$NON-NLS-1$ //$NON-NLS-2$
		// The connection is closed right after the count so it is not held through the license
		// request and mail sending.
		mDataStoreFactory.closeConnection(true);

		boolean result = mLicensingManager.requestLicense(mDeployedApps);
		if (result) {
			mLicensingManager.setLicenseResult(true);
		} else {
			// Set before any mail is sent or retry is scheduled so that periodic runs firing
			// meanwhile return at once.
			mIsRetrying = true;

			// Send an email notification that the license request failed
			String toEmail = mLicensingManager.getToEmailAddress();
			if (toEmail != null && toEmail.length() != 0) {
				String computerID = getComputerID();
				Map<String, Object> content = new HashMap<String, Object>();

				// The pattern gives a 12-hour clock with an AM/PM marker and time zone name in the
				// default locale.
				String timeStamp = new SimpleDateFormat("dd/MM/yyyy hh:mm a z").format(Calendar.getInstance().getTime()); //$NON-NLS-1$
				String body = Globals.getBranding().brandString(new LocalizedStringDelegator(
						Messages.LicenseTimerTask_NON_CLF_LicenseErrorPlainTextContent, new String[] { computerID, timeStamp }).toString(Locale.getDefault()));
				// The failure body is offered under both content types, while the recovery mail
				// below carries only plain text.
				content.put(LicenseTimerTask.TEXT_HTML, body);
				content.put(LicenseTimerTask.TEXT_PLAIN, body);
				mSendMailService.sendMail(toEmail,
						null,
						null,
						Globals.getBranding().brandString(Messages.LicenseTimerTask_NON_CLF_LicenseErrorSubject.toString(Locale.getDefault())),
						content, null);
			}

			Runnable retry = new Runnable() {

				@Override
				public void run() {

					boolean retryResult = mLicensingManager.requestLicense(mDeployedApps);
					if (retryResult) {
						mLicensingManager.setLicenseResult(true);

						// Successfully found a license again; recovery email notification
						String toEmailRecovered = mLicensingManager.getToEmailAddress();
						if (toEmailRecovered != null && toEmailRecovered.length() != 0) {
							String computerID = getComputerID();
							Map<String, Object> contentRecovered = new HashMap<String, Object>();

							String timeStamp = new SimpleDateFormat("dd/MM/yyyy hh:mm a z").format(Calendar.getInstance().getTime()); //$NON-NLS-1$
							String body = Globals.getBranding().brandString(new LocalizedStringDelegator(
									Messages.LicenseTimerTask_NON_CLF_LicenseRecoveredPlainTextContent, new String[] { computerID, timeStamp }).toString(Locale.getDefault()));
							contentRecovered.put(LicenseTimerTask.TEXT_PLAIN, body);

							mSendMailService.sendMail(toEmailRecovered, null, null,
									Globals.getBranding().brandString(Messages.LicenseTimerTask_NON_CLF_LicenseRecoveredSubject.toString(Locale.getDefault())),
									contentRecovered, null);
						}

						mIsRetrying = false;
						// Cancelling marks the schedule as cancelled, which is what the three-day
						// check tests to decide whether the license is still failed.
						mRetrySchedule.cancel(true);
					}
				}
			};

			// The first retry runs two minutes after the failure and again every two minutes until
			// one succeeds.
			mRetrySchedule = mExecutorService.scheduleAtFixedRate(retry, 2, 2, TimeUnit.MINUTES);

			mExecutorService.schedule(new Runnable() {
				@Override
				public void run() {
					// mRetrySchedule is read when this fires, so it checks whichever retry
					// schedule is current at that moment.
					if (!mRetrySchedule.isCancelled()) {
						mLicensingManager.setLicenseResult(false);
					}
				}
			}, 3, TimeUnit.DAYS);
		}
	}
}
