/*
 * A checker calls one of the two request methods and records the boolean outcome. On failure it
 * fills the detail map, which callers read to explain the refusal. The interval and the mail
 * address govern how often checks repeat and who hears when the outcome changes.
 */
package com.ibm.form.nitro.service.licensing;

import java.util.Map;

/**
 * Asks the licence server for the licences the deployed applications need, and keeps the
 * outcome of the last check.
 */
public interface ILicensingManager
{
    /** Asks for licences for pDeployedApps deployed applications; true when they are granted. */
    boolean requestLicense(int pDeployedApps);

    /** Asks for one more licence, for an application about to be deployed. */
    boolean requestOneMoreLicense();

    /** The outcome of the last check; without a valid licence the server serves only the notice. */
    boolean getLicenseResult();

    /**
     * Replaces the stored outcome that getLicenseResult reports.
     */
    void setLicenseResult(boolean pResult);

    /**
     * Why the last request failed: "error" holds a LocalizedString or a String, "extra" more
     * detail. Empty when there is nothing to tell.
     */
    Map<String, Object> getLicenseResultDetail();

    /** Who is told by mail when the licence check fails or recovers; null for nobody. */
    String getToEmailAddress();

    /** Hours between two licence checks. */
    long getCheckLicenseInterval();
}
