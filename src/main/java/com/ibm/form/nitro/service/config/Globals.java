/*
 * Keeps the process-wide branding in a volatile field, so a value set from this package is seen by
 * every thread; it starts at the default.
 */
package com.ibm.form.nitro.service.config;

/**
 * Process-wide values: the product branding, set from the server settings by NitroConfig.
 */
public final class Globals
{
	/** The branding when the settings name none. */
	static final Branding sDEFAULT_BRANDING = new Branding("Forms", "Forms Server", "");

	private static volatile Branding sBranding = sDEFAULT_BRANDING;

	private Globals()
	{
	}

	public static Branding getBranding()
	{
		return sBranding;
	}

	/**
	 * Package-private, so only code in this package can replace the branding.
	 */
	static void setBranding(Branding pBranding)
	{
		sBranding = pBranding;
	}
}
