/*
 * Acts as a dynamic proxy handler that turns calls on data access interfaces into SQL. invoke
 * first answers Object methods, then tries a method with the same signature on the custom object,
 * then looks up the statement text. It replaces the named parameters with ?, binds the matching
 * arguments or entity properties, runs each statement on one JdbcData and shapes the last result
 * into the method's return type. Entity proxies serve both as input, supplying :name values and
 * receiving RETURNING columns, and as output built from rows. The SQL properties are loaded once
 * when the class loads and are shared by all handlers.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Carries out the methods of a data access interface with the SQL kept in dao.sql under the key
 * "Interface.method" (or "Interface.method.N" for the overload with N parameters). In the SQL, :1,
 * :2, ... name the method's arguments and :name a property of its entity argument; {MACRO} and
 * {MACRO(a,b)} insert the text of macro.MACRO with $1, $2 replaced. Statements are separated by
 * semicolons. The return type decides what comes back: an entity, a list or iterator of entities
 * or strings, a number, a flag, a string or a map of the first two columns. A statement with
 * RETURNING copies the returned columns into the entity argument (generated ids). A method that
 * the custom object declares with the same parameters is run there instead.
 */
final class DaoHandler implements InvocationHandler
{
	/**
	 * Holds both the statements and the macro bodies, whose keys start with "macro."; nothing
	 * writes to it after the static block.
	 */
	private static final Properties sSql = new Properties();

	/**
	 * Matches only the opening brace and the upper-case name; expand itself finds the optional
	 * argument list and the closing brace.
	 */
	private static final Pattern sMacro = Pattern.compile("\\{([A-Z_]+)");

	/**
	 * Quoted strings and :: casts are matched so the scan steps over them with group 1 null; only
	 * a bare :name or :digits outside quotes is captured as a parameter.
	 */
	private static final Pattern sParameter = Pattern.compile("'[^']*'|\"[^\"]*\"|::|:(\\w+)");

	static
	{
		// A missing or unreadable dao.sql fails class initialisation, so no handler works without
		// it.
		try (InputStream in = DaoHandler.class.getResourceAsStream("dao.sql"))
		{
			sSql.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private final JdbcDataStoreFactory mFactory;

	/**
	 * May be null; when set, its public methods take precedence over SQL.
	 */
	private final Object mCustom;

	DaoHandler(JdbcDataStoreFactory pFactory, Object pCustom)
	{
		mFactory = pFactory;
		mCustom = pCustom;
	}

	static String sql(String pKey)
	{
		String sql = sSql.getProperty(pKey);
		// An absent key gives null, which callers take to mean there is no statement for that key.
		return sql == null ? null : expand(sql);
	}

	/** Replaces each {MACRO(a,b)} by its text with $1, $2 replaced; arguments may hold macros too. */
	private static String expand(String pSql)
	{
		Matcher macro = sMacro.matcher(pSql);
		if (!macro.find())
		{
			return pSql;
		}
		List<String> arguments = new ArrayList<String>();
		int end = macro.end();
		// After the match, end points at the character after the macro name: either the "(" that
		// opens the arguments or the "}" that closes the macro.
		if (end < pSql.length() && pSql.charAt(end) == '(')
		{
			int depth = 0;
			int start = end + 1;
			// Scans to the ")" at depth zero. Nested parentheses and braces raise the depth, so
			// commas inside them do not split arguments: {A({B(x,y)},z)} gives the arguments
			// "{B(x,y)}" and "z".
			for (end++; depth > 0 || pSql.charAt(end) != ')'; end++)
			{
				char c = pSql.charAt(end);
				depth += c == '(' || c == '{' ? 1 : c == ')' || c == '}' ? -1 : 0;
				if (c == ',' && depth == 0)
				{
					arguments.add(pSql.substring(start, end).trim());
					start = end + 1;
				}
			}
			arguments.add(pSql.substring(start, end).trim());
			// Steps from ")" to the "}", so that substring(end + 1) below drops it, as in the case
			// without arguments.
			end++;
		}
		String body = sSql.getProperty("macro." + macro.group(1));
		// Replacing from the highest index down keeps $1 from consuming the start of $10.
		for (int i = arguments.size(); i > 0; i--)
		{
			body = body.replace("$" + i, arguments.get(i - 1));
		}
		// The result is expanded again so that macros in the body or in the arguments are handled
		// too; each pass removes one macro.
		return expand(pSql.substring(0, macro.start()) + body + pSql.substring(end + 1));
	}

	@Override
	public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable
	{
		Object[] args = pArgs == null ? new Object[0] : pArgs;
		if (pMethod.getDeclaringClass() == Object.class)
		{
			// Gives the proxies identity semantics: equals compares proxy references, and hashCode
			// is the identity hash.
			return pMethod.getName().equals("equals") ? pProxy == args[0] : pMethod.getName().equals("hashCode") ? System.identityHashCode(pProxy) : toString();
		}
		if (mCustom != null)
		{
			try
			{
				// getMethod finds only public methods with exactly these parameter types; a miss
				// falls through to SQL.
				Method custom = mCustom.getClass().getMethod(pMethod.getName(), pMethod.getParameterTypes());
				return custom.invoke(mCustom, args);
			}
			catch (NoSuchMethodException e)
			{
				// not a custom method: run its SQL
			}
			catch (InvocationTargetException e)
			{
				// Rethrows the custom method's own exception rather than the reflection wrapper.
				throw e.getCause();
			}
		}
		String name = pMethod.getDeclaringClass().getSimpleName() + "." + pMethod.getName();
		// an overload taking an entity reads the plain key, one of as many plain values the ".N" key
		String sql = args.length == 1 && Entity.values(args[0]) != null ? null : sql(name + "." + args.length);
		// For example, update(String, String) on IX reads "IX.update.2" first and falls back to
		// "IX.update" when that is absent.
		if (sql == null)
		{
			sql = sql(name);
		}
		if (sql == null)
		{
			throw new UnsupportedOperationException(name);
		}
		Map<String, Object> entity = null;
		Paging paging = null;
		// The first entity argument supplies the :name values and receives the RETURNING columns;
		// the last Paging argument wins.
		for (Object arg : args)
		{
			entity = entity == null ? Entity.values(arg) : entity;
			paging = arg instanceof Paging ? (Paging) arg : paging;
		}
		List<Map<String, Object>> rows = null;
		int count = 0;
		JdbcData data = new JdbcData(mFactory.getSqlConnection());
		// All statements share one JdbcData and so one connection. Only the rows of the last query
		// and the count of the last update are kept.
		for (String statement : sql.split(";"))
		{
			List<Object> values = new ArrayList<Object>();
			StringBuffer text = new StringBuffer();
			Matcher parameter = sParameter.matcher(statement);
			while (parameter.find())
			{
				// appendReplacement is called only for parameters, so skipped quoted text and ::
				// casts are copied untouched on the next append.
				if (parameter.group(1) != null)
				{
					values.add(value(parameter.group(1), pMethod, args, entity));
					parameter.appendReplacement(text, "?");
				}
			}
			parameter.appendTail(text);
			String query = text.toString().trim();
			String lower = query.toLowerCase(Locale.ROOT);
			// Statements that produce rows go through query and all others through update; an
			// update with RETURNING produces rows too.
			if (lower.startsWith("select") || lower.startsWith("with") || lower.contains(" returning "))
			{
				rows = data.query(query, values.toArray());
				// Column labels are mapped to entity keys, so a returned ID fills the property
				// that getId reads.
				if (entity != null && lower.contains(" returning ") && !rows.isEmpty())
				{
					for (Map.Entry<String, Object> column : rows.get(0).entrySet())
					{
						entity.put(Entity.key(column.getKey()), column.getValue());
					}
				}
			}
			else
			{
				count = data.update(query, values.toArray());
			}
		}
		return result(pMethod.getGenericReturnType(), rows, count, paging);
	}

	private static Object value(String pName, Method pMethod, Object[] pArgs, Map<String, Object> pEntity)
	{
		// A name that does not start with a digit is an entity property, which needs an entity
		// argument.
		if (!Character.isDigit(pName.charAt(0)))
		{
			return pEntity.get(Entity.key(pName));
		}
		// :1 names the first argument, so the array index is one less.
		int index = Integer.parseInt(pName) - 1;
		Object value = pArgs[index];
		Class<?> type = pMethod.getParameterTypes()[index];
		// Typed nulls let PostgreSQL infer the placeholder type, and a null collection becomes an
		// empty list, which is bound as an empty array.
		if (value == null && type == String.class)
		{
			return new JdbcData.Null(Types.VARCHAR);
		}
		if (value == null && java.util.Date.class.isAssignableFrom(type))
		{
			return new JdbcData.Null(Types.TIMESTAMP);
		}
		return value == null && Collection.class.isAssignableFrom(type) ? Collections.emptyList() : value;
	}

	private Object result(Type pType, List<Map<String, Object>> pRows, int pCount, Paging pPaging)
	{
		Class<?> raw = (Class<?>) (pType instanceof ParameterizedType ? ((ParameterizedType) pType).getRawType() : pType);
		if (raw == void.class)
		{
			return null;
		}
		if (pRows == null)
		{
			// No query ran, so the update count is converted to the return type; as a boolean, any
			// non-zero count is true.
			return Entity.convert(pCount, raw);
		}
		if (raw == List.class || raw == Iterator.class)
		{
			// The element type decides the shape: String takes each row's first column, and any
			// other type becomes an entity.
			Class<?> element = (Class<?>) ((ParameterizedType) pType).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> row : pPaging == null ? pRows : pPaging.page(pRows))
			{
				list.add(element == String.class ? first(row) : entity(element, row));
			}
			return raw == List.class ? list : list.iterator();
		}
		if (raw == Map.class)
		{
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (Map<String, Object> row : pRows)
			{
				Iterator<Object> columns = row.values().iterator();
				// Reads the first two columns of each row, in order, as key and value; a later
				// duplicate key overwrites the earlier one.
				map.put((String) columns.next(), (String) columns.next());
			}
			return map;
		}
		if (pRows.isEmpty())
		{
			// No rows gives null, or false or 0 for a primitive return type.
			return Entity.convert(null, raw);
		}
		// Only the first row is used: an interface becomes an entity, and anything else gets the
		// first column, converted.
		return raw.isInterface() ? entity(raw, pRows.get(0)) : Entity.convert(first(pRows.get(0)), raw);
	}

	private static Object first(Map<String, Object> pRow)
	{
		return pRow.values().iterator().next();
	}

	private Object entity(Class<?> pType, Map<String, Object> pRow)
	{
		Class<?> type = pType;
		Object typeName = pRow.get("entity_type");
		if (typeName != null)
		{
			try
			{
				// The entity_type column picks a type by simple name in the package of the
				// declared type.
				type = Class.forName(pType.getPackage().getName() + "." + typeName);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return Entity.create(type, mFactory, pRow);
	}

	/** The rows of a search that come back: all, or one page, with one row more to tell a next page. */
	static final class Paging
	{
		private final int mPage;

		private final int mSize;

		private final boolean mNextCheck;

		Paging(int pPage, int pSize, boolean pNextCheck)
		{
			mPage = pPage;
			mSize = pSize;
			mNextCheck = pNextCheck;
		}

		List<Map<String, Object>> page(List<Map<String, Object>> pRows)
		{
			// A size of zero or less turns paging off.
			if (mSize <= 0)
			{
				return pRows;
			}
			// Pages are 1-based, and a page below 1 is read as 1. Page 3 of size 10 starts at row
			// 20; with the next check on and 25 rows it returns rows 20 to 24. With 40 rows it
			// returns rows 20 to 30, and the 11th row shows that a next page exists.
			int from = Math.min(Math.max(mPage - 1, 0) * mSize, pRows.size());
			return pRows.subList(from, Math.min(from + mSize + (mNextCheck ? 1 : 0), pRows.size()));
		}
	}
}
