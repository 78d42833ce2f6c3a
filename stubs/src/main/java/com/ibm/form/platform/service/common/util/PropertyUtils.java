/*
 * Stand-in for the outside platform's configuration helper (not served by any registry): copies
 * configuration properties onto a bean through its setters. The property fooBar goes to the
 * one-argument setter setFooBar taking a String, a primitive or its wrapper, or a String array
 * (from a comma-separated text); text is converted to the setter's type. Properties in the skip
 * list, and properties without such a setter, are left out. A value that cannot be set is logged
 * and the bean keeps its previous value. Properties named "name.key" fill a Map setter setName(Map),
 * one map entry per key.
 */
package com.ibm.form.platform.service.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

public final class PropertyUtils
{
	/** The properties the OSGi framework, Declarative Services and Configuration Admin add to every configuration. */
	public static final String[] DEFAULT_SKIP_PROPERTIES = { "objectClass", "service.id", "service.pid",
			"service.factoryPid", "service.bundleid", "service.scope", "service.ranking", "service.vendor",
			"service.description", "component.id", "component.name", "felix.fileinstall.filename" };

	private static final Log sLog = LogFactory.getLog(PropertyUtils.class);

	private PropertyUtils()
	{
	}

	/** pProperties is a Map or a Dictionary; pLog, when not null, takes the report of a value that cannot be set. */
	public static void updateProperties(Object pBean, Object pProperties, String[] pSkipProperties, Log pLog)
	{
		Map<Object, Object> properties = new HashMap<Object, Object>();
		if (pProperties instanceof Map)
		{
			properties.putAll((Map<?, ?>) pProperties);
		}
		else if (pProperties instanceof Dictionary)
		{
			for (Enumeration<?> keys = ((Dictionary<?, ?>) pProperties).keys(); keys.hasMoreElements();)
			{
				Object key = keys.nextElement();
				properties.put(key, ((Dictionary<?, ?>) pProperties).get(key));
			}
		}
		Log log = pLog != null ? pLog : sLog;
		List<String> skip = pSkipProperties == null ? Collections.<String>emptyList() : Arrays.asList(pSkipProperties);
		// "name.key" entries fill a Map setter setName(Map), one map entry per key
		Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();
		for (Map.Entry<?, ?> entry : properties.entrySet())
		{
			String name = String.valueOf(entry.getKey());
			int dot = name.indexOf('.');
			if (dot > 0 && !skip.contains(name) && entry.getValue() != null)
			{
				maps.computeIfAbsent(name.substring(0, dot), k -> new HashMap<String, String>()).put(name.substring(dot + 1), String.valueOf(entry.getValue()));
			}
		}
		for (Map.Entry<String, Map<String, String>> map : maps.entrySet())
		{
			String name = map.getKey();
			try
			{
				pBean.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), Map.class).invoke(pBean, map.getValue());
			}
			catch (NoSuchMethodException ex)
			{
				// not a map property
			}
			catch (IllegalAccessException | InvocationTargetException ex)
			{
				log.error("Cannot set property " + name + " of " + pBean.getClass().getName() + " to " + map.getValue(), ex);
			}
		}
		for (Map.Entry<?, ?> entry : properties.entrySet())
		{
			String name = String.valueOf(entry.getKey());
			if (skip.contains(name) || name.isEmpty() || entry.getValue() == null)
			{
				continue;
			}
			Method setter = findSetter(pBean.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
					entry.getValue());
			if (setter == null)
			{
				continue;
			}
			try
			{
				setter.invoke(pBean, convert(entry.getValue(), setter.getParameterTypes()[0]));
			}
			catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex)
			{
				log.error("Cannot set property " + name + " of " + pBean.getClass().getName() + " to " + entry.getValue(), ex);
			}
		}
	}

	/** A public setter for the value's own type wins over one that needs a conversion. */
	private static Method findSetter(Class<?> pClass, String pName, Object pValue)
	{
		Method found = null;
		for (Method method : pClass.getMethods())
		{
			if (method.getName().equals(pName) && method.getParameterCount() == 1 && isSimple(method.getParameterTypes()[0]))
			{
				if (wrap(method.getParameterTypes()[0]).isInstance(pValue))
				{
					return method;
				}
				found = found == null ? method : found;
			}
		}
		return found;
	}

	private static boolean isSimple(Class<?> pType)
	{
		return pType.isPrimitive() || pType == String.class || pType == String[].class
				|| Number.class.isAssignableFrom(pType) || pType == Boolean.class || pType == Character.class;
	}

	private static Class<?> wrap(Class<?> pType)
	{
		if (!pType.isPrimitive())
		{
			return pType;
		}
		if (pType == boolean.class)
		{
			return Boolean.class;
		}
		if (pType == char.class)
		{
			return Character.class;
		}
		if (pType == int.class)
		{
			return Integer.class;
		}
		if (pType == long.class)
		{
			return Long.class;
		}
		if (pType == short.class)
		{
			return Short.class;
		}
		if (pType == byte.class)
		{
			return Byte.class;
		}
		return pType == float.class ? Float.class : Double.class;
	}

	private static Object convert(Object pValue, Class<?> pType)
	{
		Class<?> type = wrap(pType);
		if (type.isInstance(pValue))
		{
			return pValue;
		}
		if (type == String[].class)
		{
			return pValue instanceof Object[] ? Arrays.stream((Object[]) pValue).map(String::valueOf).toArray(String[]::new)
					: String.valueOf(pValue).split("\\s*,\\s*");
		}
		String text = pValue instanceof Object[] && ((Object[]) pValue).length > 0 ? String.valueOf(((Object[]) pValue)[0])
				: String.valueOf(pValue);
		if (type == String.class)
		{
			return text;
		}
		text = text.trim();
		if (type == Boolean.class)
		{
			return Boolean.valueOf(text);
		}
		if (type == Character.class)
		{
			return Character.valueOf(text.charAt(0));
		}
		if (type == Integer.class)
		{
			return Integer.valueOf(text);
		}
		if (type == Long.class)
		{
			return Long.valueOf(text);
		}
		if (type == Short.class)
		{
			return Short.valueOf(text);
		}
		if (type == Byte.class)
		{
			return Byte.valueOf(text);
		}
		if (type == Float.class)
		{
			return Float.valueOf(text);
		}
		return Double.valueOf(text);
	}
}
