/*
 * Stand-in for the licence server, which is outside code that cannot be had: it always refuses.
 * No licence is ever granted, so the licence checks of the program stay in force. Component
 * properties: toEmailAddress (who is told of a failed check) and checkLicenseInterval (hours,
 * default 24).
 */
package com.ibm.form.nitro.service.licensing;

import java.util.HashMap;
import java.util.Map;

public class LicenseServerStandIn implements ILicensingManager
{

    private volatile boolean mLicenseResult;

    private volatile String  mToEmailAddress;

    private volatile long    mCheckLicenseInterval = 24;

    protected void activate(Map<String, Object> pProperties)
    {
        Object email = pProperties.get("toEmailAddress");
        mToEmailAddress = email == null ? null : email.toString();
        Object interval = pProperties.get("checkLicenseInterval");
        if (interval != null)
            mCheckLicenseInterval = Long.parseLong(interval.toString());
    }

    @Override
    public boolean requestLicense(int pDeployedApps)
    {
        return false;
    }

    @Override
    public boolean requestOneMoreLicense()
    {
        return false;
    }

    @Override
    public boolean getLicenseResult()
    {
        return mLicenseResult;
    }

    @Override
    public void setLicenseResult(boolean pResult)
    {
        mLicenseResult = pResult;
    }

    @Override
    public Map<String, Object> getLicenseResultDetail()
    {
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("error", "The licence server refused the request.");
        return detail;
    }

    @Override
    public String getToEmailAddress()
    {
        return mToEmailAddress;
    }

    @Override
    public long getCheckLicenseInterval()
    {
        return mCheckLicenseInterval;
    }
}
