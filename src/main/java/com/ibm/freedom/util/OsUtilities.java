/*
 * Maps the JVM's os.name system property to the integer codes below, then lets getGenericOsType
 * collapse those codes into one Windows or one Unix family code. Windows releases are matched by
 * exact name and the other systems by substring, and any unmatched name yields -1.
 */
package com.ibm.freedom.util;

public class OsUtilities {
	
	public static final int OS_TYPE_GENERIC_UNIX = 0;
	public static final int OS_TYPE_LINUX = 1;
	public static final int OS_TYPE_MAC_OS_X = 2;
	public static final int OS_TYPE_AIX = 3;
	public static final int OS_TYPE_OS400 = 4;
	/**
	 * Windows codes start at 100 so they never overlap the Unix-like codes 0 to 4.
	 */
	public static final int OS_TYPE_GENERIC_WINDOWS = 100; 
	public static final int OS_TYPE_WINDOWS_XP = 101;
	public static final int OS_TYPE_WINDOWS_2000 = 102;
	public static final int OS_TYPE_WINDOWS_2003 = 103;
	public static final int OS_TYPE_WINDOWS_2008 = 104;
	public static final int OS_TYPE_WINDOWS_VISTA = 105;

	public static String getSupportedOsList() {
		return "AIX, Linux, Mac OS X, OS/400, Windows (2000, 2003, 2008, Vista, XP)";
	}
	
	public static int getOsType() {
		int returnValue = -1;
		
		String osName  = System.getProperty("os.name");
		// Exact matching means a name such as "Windows 10" reaches the final else and returns -1.
		if (osName.equals("Windows XP")) {
			returnValue = OS_TYPE_WINDOWS_XP;
		} else if (osName.equals("Windows Vista")) {
			returnValue = OS_TYPE_WINDOWS_VISTA;
		} else if (osName.equals("Windows 2000")) {
			returnValue = OS_TYPE_WINDOWS_2000;
		} else if (osName.equals("Windows Server 2003") ||
				osName.equals("Windows 2003")) {
			returnValue = OS_TYPE_WINDOWS_2003;    
		} else if (osName.equals("Windows Server 2008") ||
				osName.equals("Windows 2008")) {
			returnValue = OS_TYPE_WINDOWS_2008;    
		} else if (-1 != osName.indexOf("Linux")) {
			returnValue = OS_TYPE_LINUX;	
		} else if (-1 != osName.indexOf("Mac OS X")) {
			returnValue = OS_TYPE_MAC_OS_X;	
		} else if (-1 != osName.indexOf("AIX")) {
			returnValue = OS_TYPE_AIX;	
		} else if (-1 != osName.indexOf("OS/400")) {
			returnValue = OS_TYPE_OS400;	
		} else {
			returnValue = -1;
		}
		return returnValue;
	}
	
	/**
	 * For example "Mac OS X" gives 2 and then 0, and codes 101 to 105 become 100. An unknown -1
	 * matches no case and is returned unchanged.
	 */
	public static int getGenericOsType() {
		int osType = getOsType();
		switch (osType) {
		case OS_TYPE_WINDOWS_XP:
		case OS_TYPE_WINDOWS_VISTA:
		case OS_TYPE_WINDOWS_2008:
		case OS_TYPE_WINDOWS_2003:
		case OS_TYPE_WINDOWS_2000:
			osType = OS_TYPE_GENERIC_WINDOWS;
			break;
		case OS_TYPE_LINUX:
		case OS_TYPE_AIX:
		case OS_TYPE_MAC_OS_X:
		case OS_TYPE_OS400:
			osType = OS_TYPE_GENERIC_UNIX;
			break;
		}
		return osType;
	}
}
