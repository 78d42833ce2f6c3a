/*
 * Acts as a dynamic proxy handler that makes a getter and setter interface read and write a row of
 * column values. create normalises the row's keys and wraps a new handler in a proxy. invoke maps
 * each getter or setter name to the same normalised key and converts values to the getter's return
 * type. It also loads referenced users through the factory and, for attachments, falls back to the
 * content on file. values exposes the live map of a proxy, so that DaoHandler can read :name
 * parameters and write back returned columns.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IUser;

/**
 * An entity of the data store: a row held in a map whose keys are the property names in lower
 * case without underscores, so that the getter getUppercaseName reads the column UPPERCASE_NAME.
 * A getter of type IUser (getCreatedBy) loads the user whose id is held under its name + "Id".
 */
final class Entity implements InvocationHandler
{
	private final Class<?> mType;

	private final Map<String, Object> mValues = new HashMap<String, Object>();

	private final JdbcDataStoreFactory mFactory;

	private Entity(Class<?> pType, JdbcDataStoreFactory pFactory)
	{
		mType = pType;
		mFactory = pFactory;
	}

	/**
	 * For example, both the column CREATED_BY_ID and the name CreatedById map to createdbyid.
	 */
	static String key(String pName)
	{
		return pName.replace("_", "").toLowerCase(Locale.ROOT);
	}

	static <T> T create(Class<T> pType, JdbcDataStoreFactory pFactory, Map<String, Object> pValues)
	{
		Entity entity = new Entity(pType, pFactory);
		for (Map.Entry<String, Object> entry : pValues.entrySet())
		{
			// Two columns that differ only in case or underscores collapse to one key, and the
			// later one wins.
			entity.mValues.put(key(entry.getKey()), entry.getValue());
		}
		return pType.cast(Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType }, entity));
	}

	/** @return the values of an entity, or null when pObject is none */
	static Map<String, Object> values(Object pObject)
	{
		// Returns the handler's own map, so writes through it are seen by the entity's getters.
		if (pObject != null && Proxy.isProxyClass(pObject.getClass()) && Proxy.getInvocationHandler(pObject) instanceof Entity)
		{
			return ((Entity) Proxy.getInvocationHandler(pObject)).mValues;
		}
		return null;
	}

	@Override
	public Object invoke(Object pProxy, Method pMethod, Object[] pArgs)
	{
		String name = pMethod.getName();
		if (pMethod.getDeclaringClass() == Object.class)
		{
			return name.equals("equals") ? pProxy == pArgs[0] : name.equals("hashCode") ? System.identityHashCode(pProxy) : mType.getSimpleName() + mValues;
		}
		if (name.equals("copy"))
		{
			// The copy gets its own map, so later setters on either entity do not affect the
			// other.
			return create(mType, mFactory, mValues);
		}
		if (name.startsWith("set"))
		{
			// A setter stores its single argument as it is; conversion happens only on read.
			mValues.put(key(name.substring(3)), pArgs[0]);
			return null;
		}
		// isActive and getActive both read the key active.
		String key = key(name.substring(name.startsWith("is") ? 2 : 3));
		if (pMethod.getReturnType() == IUser.class)
		{
			// For example, getCreatedBy reads createdbyid and asks the user data for that user on
			// every call.
			String userId = (String) mValues.get(key + "id");
			return userId == null ? null : mFactory.getUserData().getUser(userId);
		}
		Object value = mValues.get(key);
		if (value == null && mType == IAttachment.class && key.equals("content"))
		{
			// Content written to the file system is read where it lives
			value = CustomQueries.fileContent(mValues);
		}
		return convert(value, pMethod.getReturnType());
	}

	static Object convert(Object pValue, Class<?> pType)
	{
		if (pValue == null)
		{
			// A null for a primitive type gives false or zero; the zero is converted again, so int
			// gets 0, long gets 0L and short gets 0.
			return !pType.isPrimitive() ? null : pType == boolean.class ? Boolean.FALSE : convert(0, pType);
		}
		if (pType == String.class)
		{
			return pValue.toString();
		}
		if (pType == int.class || pType == Integer.class)
		{
			return ((Number) pValue).intValue();
		}
		if (pType == short.class || pType == Short.class)
		{
			return ((Number) pValue).shortValue();
		}
		if (pType == long.class || pType == Long.class)
		{
			return ((Number) pValue).longValue();
		}
		if (pType == boolean.class || pType == Boolean.class)
		{
			// Flags may arrive as numbers, and any non-zero value is true.
			return pValue instanceof Boolean ? pValue : ((Number) pValue).intValue() != 0;
		}
		if (pValue instanceof java.util.Date && !(pValue instanceof Timestamp) && java.util.Date.class.isAssignableFrom(pType))
		{
			return new Timestamp(((java.util.Date) pValue).getTime());
		}
		// Anything else, Timestamps included, is returned unchanged and must already match the
		// return type.
		return pValue;
	}
}
