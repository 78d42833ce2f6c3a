/*
 * Turns arbitrary Java objects into the SAJ JSON model and turns JSON trees into text. Every
 * public conversion ends in the five-argument convertObjectToJSON, which picks or creates a
 * builder and can wrap a collection or array under a property name. write then dispatches on the
 * runtime type and recurses through maps, collections, arrays and bean properties, while
 * writeProperty decides which members to skip. The keep-nulls and keep-empty-strings flags pass
 * unchanged down every level. SAJ and introspection failures surface as the unchecked
 * ServicesPlatformException.
 */
package com.ibm.form.nitro.service.common;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ValueNode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Converts objects to JSON and JSON to text.
 */
public final class JSONCommonUtils
{
	private JSONCommonUtils()
	{
	}

	/**
	 * @return the map as a JSON object
	 */
	public static JSONValue convertSimpleMapToJson(Map<String, Object> pProperties)
	{
		// Passes no builder and no list name, so a fresh builder is made; map entries with null
		// values are dropped and empty strings are kept, and getValue reads the finished document.
		return convertObjectToJSON(null, pProperties, null).getValue();
	}

	/**
	 * @return the object as JSON
	 */
	public static JSONValue convertObjectToJSON(Object pObject)
	{
		// With no list name a top-level collection or array comes out as a bare JSON array.
		return convertObjectToJSON(null, pObject, null).getValue();
	}

	/**
	 * Same as {@link #convertObjectToJSON(JSONValueBuilder, Object, String, boolean, boolean)},
	 * leaving out null values and keeping empty strings.
	 */
	public static JSONValueBuilder convertObjectToJSON(JSONValueBuilder pBuilder, Object pObject, String pListName)
	{
		return convertObjectToJSON(pBuilder, pObject, pListName, false, true);
	}

	/**
	 * Writes the object as JSON: a map as an object, a collection or array as an array, a string,
	 * number, boolean, enum or date (ISO-8601) as a value, and any other object as an object of its
	 * bean properties.
	 *
	 * @param pBuilder the builder to write into, or null to start a new document
	 * @param pListName when not null and the object is a collection or array, the name of the
	 *        property of an object that holds the array
	 * @param pKeepNulls whether properties with null values are written
	 * @param pKeepEmptyStrings whether properties with empty string values are written
	 * @return the builder
	 */
	public static JSONValueBuilder convertObjectToJSON(JSONValueBuilder pBuilder, Object pObject, String pListName,
			boolean pKeepNulls, boolean pKeepEmptyStrings)
	{
		// A builder passed in is written at its current position, so several calls can add to one
		// document; the same builder is returned either way.
		JSONValueBuilder builder = pBuilder == null ? new JSONValueBuilder() : pBuilder;
		try
		{
			// Only collections and arrays are wrapped; for any other object, null included, the
			// list name is ignored. Example: a List of "a" and "b" with list name "items" gives
			// {"items":["a","b"]}.
			if (pListName != null && (pObject instanceof Collection || (pObject != null && pObject.getClass().isArray())))
			{
				builder.beginObject().beginProperty(pListName);
				write(builder, pObject, pKeepNulls, pKeepEmptyStrings);
				builder.endProperty().endObject();
			}
			else
			{
				write(builder, pObject, pKeepNulls, pKeepEmptyStrings);
			}
		}
		catch (SajException ex)
		{
			// SajException is checked, so it is rethrown unchecked and callers need not declare
			// it.
			throw new ServicesPlatformException(ex);
		}
		return builder;
	}

	private static void write(JSONValueBuilder pBuilder, Object pObject, boolean pKeepNulls, boolean pKeepEmptyStrings)
			throws SajException
	{
		// Only writeProperty filters nulls, so a null at the top level or as an array element is
		// always written as JSON null, whatever pKeepNulls says.
		if (pObject == null)
		{
			pBuilder.value((String) null);
		}
		else if (pObject instanceof String || pObject instanceof Character || pObject instanceof Enum)
		{
			// An enum that does not override toString is written as its constant name.
			pBuilder.value(pObject.toString());
		}
		else if (pObject instanceof Boolean)
		{
			pBuilder.value(((Boolean) pObject).booleanValue());
		}
		else if (pObject instanceof Double || pObject instanceof Float)
		{
			pBuilder.value(((Number) pObject).doubleValue());
		}
		else if (pObject instanceof BigDecimal || pObject instanceof BigInteger)
		{
			// Whole values in long range are written as longs, and the rest as doubles. Example:
			// BigDecimal 12.00 gives 12, 12.5 makes longValueExact throw and gives 12.5, and a
			// BigInteger of 2^63 overflows long and is written as a double.
			BigDecimal decimal = new BigDecimal(pObject.toString());
			long exact;
			try
			{
				exact = decimal.longValueExact();
			}
			catch (ArithmeticException ex)
			{
				pBuilder.value(decimal.doubleValue());
				return;
			}
			pBuilder.value(exact);
		}
		else if (pObject instanceof Number)
		{
			// Integer, Long, Short, Byte and any other Number are written through longValue, so a
			// fractional value from another Number type loses its fraction.
			pBuilder.value(((Number) pObject).longValue());
		}
		else if (pObject instanceof Date)
		{
			// Instant.toString gives ISO-8601 in UTC, ending in "Z", whatever the server's zone.
			pBuilder.value(((Date) pObject).toInstant().toString());
		}
		else if (pObject instanceof Map)
		{
			pBuilder.beginObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) pObject).entrySet())
			{
				// String.valueOf turns keys that are not strings into their text, and a null key
				// into "null"; members follow the map's own iteration order.
				writeProperty(pBuilder, String.valueOf(entry.getKey()), entry.getValue(), pKeepNulls, pKeepEmptyStrings);
			}
			pBuilder.endObject();
		}
		else if (pObject instanceof Collection || pObject.getClass().isArray())
		{
			pBuilder.beginArray();
			if (pObject instanceof Collection)
			{
				for (Object element : (Collection<?>) pObject)
				{
					write(pBuilder, element, pKeepNulls, pKeepEmptyStrings);
				}
			}
			else
			{
				for (int i = 0; i < Array.getLength(pObject); i++)
				{
					write(pBuilder, Array.get(pObject, i), pKeepNulls, pKeepEmptyStrings);
				}
			}
			pBuilder.endArray();
		}
		else
		{
			// Any object that matches no case above is written as an object of its readable bean
			// properties.
			writeBean(pBuilder, pObject, pKeepNulls, pKeepEmptyStrings);
		}
	}

	private static void writeBean(JSONValueBuilder pBuilder, Object pObject, boolean pKeepNulls, boolean pKeepEmptyStrings)
			throws SajException
	{
		try
		{
			// Stopping introspection at Object leaves out the getClass property; members follow
			// the order the Introspector returns.
			BeanInfo info = Introspector.getBeanInfo(pObject.getClass(), Object.class);
			pBuilder.beginObject();
			for (PropertyDescriptor property : info.getPropertyDescriptors())
			{
				// Properties with only a setter have no read method and are skipped.
				if (property.getReadMethod() != null)
				{
					// setAccessible lets getters declared in classes that are not public be
					// invoked.
					property.getReadMethod().setAccessible(true);
					writeProperty(pBuilder, property.getName(), property.getReadMethod().invoke(pObject), pKeepNulls,
							pKeepEmptyStrings);
				}
			}
			pBuilder.endObject();
		}
		catch (IntrospectionException | IllegalAccessException | InvocationTargetException ex)
		{
			throw new ServicesPlatformException(ex);
		}
	}

	private static void writeProperty(JSONValueBuilder pBuilder, String pName, Object pValue, boolean pKeepNulls,
			boolean pKeepEmptyStrings) throws SajException
	{
		// Example with the defaults (false, true): a null property is left out and "" is written
		// as "". "".equals matches only String values, so an empty collection is always written.
		if ((pValue == null && !pKeepNulls) || ("".equals(pValue) && !pKeepEmptyStrings))
		{
			return;
		}
		pBuilder.beginProperty(pName);
		write(pBuilder, pValue, pKeepNulls, pKeepEmptyStrings);
		pBuilder.endProperty();
	}

	/**
	 * @return the JSON text of the node
	 */
	public static String toString(ValueNode pNode)
	{
		StringWriter text = new StringWriter();
		try
		{
			// The whole tree is written into an in-memory buffer; IOException is checked, so it is
			// rethrown unchecked.
			new JSONWriter(text).writeJSON(pNode);
		}
		catch (IOException ex)
		{
			throw new ServicesPlatformException(ex);
		}
		return text.toString();
	}

	/**
	 * @return the JSON text of the value
	 */
	public static String toString(JSONValue pValue)
	{
		return toString(pValue.getRootNode());
	}
}
