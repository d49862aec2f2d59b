/*
 * Copies property values from one object to another by reflection, letting a template class decide
 * which properties exist. loadSets pairs each public get method of the template with a getter on
 * the source class, a set method on the target class and an optional has method. copy runs those
 * pairs in order. The pairs for each template, source and target class combination are cached
 * under a lock, and reset uses copy to restore an object from a freshly built instance of its
 * class.
 */
package com.telsara.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ReflectCopy
{
	/**
	 * One copyable property: a getter on the source, a setter on the target, and an optional
	 * has-method that can skip the copy.
	 */
	private static class PropertyInfo
	{
		private final Method m_getMethod;
		private final Method m_hasMethod;
		private final Method m_setMethod;

		PropertyInfo(Method getMethod, Method hasMethod, Method setMethod)
		{
			m_getMethod = getMethod;
			m_hasMethod = hasMethod;
			m_setMethod = setMethod;
		}

		/**
		 * When the has-method exists and returns false, nothing is set; reflection failures,
		 * including exceptions thrown by the accessors, are wrapped in ReasonException.
		 */
		public void copy(Object from, Object to)
			throws ReasonException
		{
			try
			{
				if (m_hasMethod != null)
				{
					if (!((Boolean)m_hasMethod.invoke(from, (Object[])null)).booleanValue())
						return;
				}

				Object value = m_getMethod.invoke(from, (Object[])null);
				m_setMethod.invoke(to, value);
			}
			catch (IllegalArgumentException e)
			{
				throw ReasonException.wrapException(e);
			}
			catch (IllegalAccessException e)
			{
				throw ReasonException.wrapException(e);
			}
			catch (InvocationTargetException e)
			{
				throw ReasonException.wrapException(e);
			}
		}
	};

	/**
	 * Key for one template, source and target class combination; classes are compared by identity.
	 */
	private static class CacheKey
	{
		private Class<?> m_templateClass;
		private Class<?> m_fromClass;
		private Class<?> m_toClass;

		CacheKey(Class<?> templateClass, Class<?> fromClass, Class<?> toClass)
		{
			this.m_templateClass = templateClass;
			this.m_fromClass = fromClass;
			this.m_toClass = toClass;
		}

		public Class<?> getTemplateClass()
		{
			return this.m_templateClass;
		}

		public Class<?> getFromClass()
		{
			return this.m_fromClass;
		}

		public Class<?> getToClass()
		{
			return this.m_toClass;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof CacheKey))
				return false;

			CacheKey other = (CacheKey)obj;

			return (other.m_templateClass == m_templateClass &&
				 other.m_fromClass == m_fromClass &&
				 other.m_toClass == m_toClass);
		}

		public int hashCode()
		{
			return ((m_templateClass.hashCode() * 37) + m_fromClass.hashCode()) * 37 + m_toClass.hashCode();
		}
	};

	/**
	 * Holds at most 64 property lists under soft references, so an entry may be reaped and later
	 * rebuilt by loadSets.
	 */
	private static final ReferenceCache<CacheKey, PropertyInfo[]> s_cache = new ReferenceCache<CacheKey, PropertyInfo[]>(64);

	public static PropertyInfo[] loadSets(CacheKey key)
		throws ReasonException
	{
		Class<?> templateClass = key.getTemplateClass();
		Class<?> fromClass = key.getFromClass();
		Class<?> toClass = key.getToClass();

		return loadSets(templateClass, fromClass, toClass);
	}

	/**
	 * Scans every public method of the template whose name starts with "get", including inherited
	 * ones such as getClass. The source must have a getter with the same name and parameters, or
	 * ReasonException is thrown. For a getName returning String, the target needs setName(String)
	 * or the property is skipped, and the source may offer a no-argument hasName.
	 */
	public static PropertyInfo[] loadSets(Class<?> templateClass, Class<?> fromClass, Class<?> toClass)
		throws ReasonException
	{
		Method[] templateMethods = templateClass.getMethods();
		ArrayList<PropertyInfo> methodsList = new ArrayList<PropertyInfo>();

		for (int i = 0; i < templateMethods.length; i++)
		{
			Method templateMethod = templateMethods[i];
			Class<?> templateMethodReturn = templateMethod.getReturnType();
			String templateMethodName = templateMethod.getName();

			if (!templateMethodName.startsWith("get"))
				continue;

			Method getMethod;

			try
			{
				getMethod = fromClass.getMethod(templateMethodName, templateMethod.getParameterTypes());
			}
			catch (NoSuchMethodException e)
			{
				throw ReasonException.wrapException(e);
			}

			String baseMethodName = templateMethodName.substring(3);
			Method setMethod;

			try
			{
				setMethod = toClass.getMethod("set" + baseMethodName, templateMethodReturn);
			}
			catch (NoSuchMethodException e)
			{
				// Not an issue
				continue;
			}

			Method hasMethod;

			try
			{
				hasMethod = fromClass.getMethod("has" + baseMethodName, (Class[])null);
			}
			catch (NoSuchMethodException e)
			{
				hasMethod = null;
			}

			methodsList.add(new PropertyInfo(getMethod, hasMethod, setMethod));
		}

		return methodsList.toArray(new PropertyInfo[methodsList.size()]);
	}

	public static void copy(Class<?> templateClass, Object from, Object to)
		throws ReasonException
	{
		CacheKey key = new CacheKey(templateClass, from.getClass(), to.getClass());
		PropertyInfo[] propertySet;

		// The lock covers both lookup and insert because the cache's access-ordered map changes
		// even on get; the copying itself runs outside the lock.
		synchronized (s_cache)
		{
			propertySet = s_cache.get(key);

			if (propertySet == null)
			{
				propertySet = loadSets(key);
				s_cache.put(key, propertySet);
			}
		}

		for (int i = 0; i < propertySet.length; i++)
		{
			propertySet[i].copy(from, to);
		}
	}

	public static void reset(Object object)
		throws ReasonException
	{
		Object template;

		try
		{
			template = object.getClass().newInstance();
		}
		catch (InstantiationException x)
		{
			throw ReasonException.wrapException(x);
		}
		catch (IllegalAccessException x)
		{
			throw ReasonException.wrapException(x);
		}

		// Uses the object's own class as template, source and target, so each getter with a
		// matching setter returns to its freshly constructed value.
		copy(object.getClass(), template, object);
	}
}
