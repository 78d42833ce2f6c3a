/*
 * Stand-in for the outside platform's message-class loader (not served by any registry): fills
 * every static LocalizedString field of an NLS-style messages class with the bundle entry that has
 * the field's name.
 */
package com.ibm.form.platform.service.framework.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class LocalizedStringUtils
{
	private LocalizedStringUtils()
	{
	}

	public static void initialize(String pBundleName, Class<?> pClass)
	{
		for (Field field : pClass.getDeclaredFields())
		{
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == LocalizedString.class)
			{
				try
				{
					field.setAccessible(true);
					field.set(null, new LocalizedString(pBundleName, field.getName(), pClass.getClassLoader()));
				}
				catch (IllegalAccessException ex)
				{
					throw new IllegalStateException(ex);
				}
			}
		}
	}
}
