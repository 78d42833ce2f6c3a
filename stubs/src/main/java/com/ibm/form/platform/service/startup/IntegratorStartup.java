/*
 * Stand-in for the outside platform's start-up class (not served by any registry). The code only
 * takes its class loader, as the loader of the platform's own classes.
 */
package com.ibm.form.platform.service.startup;

public final class IntegratorStartup
{
	private IntegratorStartup()
	{
	}
}
