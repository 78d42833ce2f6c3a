/*
 * Names the supported member directory kinds and maps configuration text onto them.
 */
package com.ibm.form.nitro.service.common;

/**
 * The kinds of member directories.
 */
public enum MemberManagerType
{
	DEV_SIMPLE, MS_AZURE_AD, WAS_VMM, LIBERTY_USER_REGISTRY;

	/**
	 * @return the type named, ignoring case, or null when the name is blank or names none
	 */
	public static MemberManagerType valueFrom(String pName)
	{
		if (pName != null)
		{
			for (MemberManagerType type : values())
			{
				// The input is trimmed and compared ignoring case, so " ms_azure_ad " yields
				// MS_AZURE_AD.
				if (type.name().equalsIgnoreCase(pName.trim()))
				{
					return type;
				}
			}
		}
		return null;
	}
}
