/*
 * Stand-in for the outside platform's environment helpers (not served by any registry). A debug
 * (development) environment is one started with the system property
 * com.ibm.form.platform.debug=true; a process runs as debug when a Java debugger agent is attached
 * to it.
 */
package com.ibm.form.platform.service.common.util;

import java.lang.management.ManagementFactory;

public final class EnvUtils
{
	private EnvUtils()
	{
	}

	public static boolean isRunningInDebugEnvironment()
	{
		return Boolean.getBoolean("com.ibm.form.platform.debug");
	}

	public static boolean isRunningAsDebug()
	{
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (argument.startsWith("-agentlib:jdwp") || argument.startsWith("-Xrunjdwp") || argument.equals("-Xdebug"))
			{
				return true;
			}
		}
		return false;
	}
}
