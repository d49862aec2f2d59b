/*
 * Resolves slash-separated path strings against an object graph using reflection on its public
 * get, set, has, delete, add and array-typed methods, reading values out as XML text and
 * converting text or objects back when writing. Each path is walked one segment at a time from a
 * given reference, or from the root when that reference is null or the path starts with '/';
 * segments may carry an "[n]" index, and whole keys may carry '!', '@', '*...*', '^' or a
 * bracketed literal, which the Ex and set methods handle before the walk. Method lookups are
 * cached per class in a static map shared by every instance, and each distinct error message is
 * logged only once. Within one instance, the parsed index from the current segment is kept in
 * fields that each caller reads straight after parsing. Successful writes and removals set a dirty
 * flag that stays set until setClean is called.
 */
package com.telsara.core.xml;

import com.telsara.core.BoolUtil;
import com.telsara.core.DateUtil;
import com.telsara.core.NumUtil;
import com.telsara.core.ReasonException;
import com.telsara.core.StringUtil;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BindingResolver implements IBindSource, Serializable
{
	/**
	 * Upper bound on the number of '*' substitution passes made by resolveIndirection.
	 */
	private static final int MAX_INDIRECTION = 5;
	public static final String ITEM = "$Item";
	/**
	 * Synthetic cache keys filled by loadMethods: the array getter, the array setter, and (below)
	 * the one-argument getter, two-argument setter and Count getter of a class.
	 */
	private static final String LIST_CHILDREN = "$getItems";
	private static final String LIST_CHILDREN_SET = "$setItems";
	private static final String GET_ITEM = "get" + ITEM;
	private static final String SET_ITEM = "set" + ITEM;
	private static final String COUNT_ITEM = GET_ITEM + "Count";
	/**
	 * Per-class map from method name or synthetic key to Method, filled lazily by findMethod and
	 * shared by all instances.
	 */
	private static final Map<Class<?>, Map<String, Method>> s_methods = new ConcurrentHashMap<>();
	/**
	 * Messages already logged; a repeated message text is dropped, so any message that differs in
	 * its details is logged again.
	 */
	private static final ConcurrentHashMap<String, Boolean> s_reportedErrors = new ConcurrentHashMap<>();

	/**
	 * Start object for paths beginning with '/' and for calls whose reference is null.
	 */
	private final Object m_root;
	/**
	 * When true, an index such as "[1]" addresses element 0.
	 */
	private final boolean m_oneBasedIndexes;

	private transient boolean m_bDirty;
	/**
	 * Scratch results of seperateIndex, overwritten on every call; being transient, they come back
	 * as false and 0 after deserialization.
	 */
	private transient boolean m_gotIndex;
	private transient int m_index;

	public static String prefixBinding(String prefix, String bind)
	{
		// Inserts the prefix after any leading '!' and then '@' marker, so "!@b" with prefix "a/"
		// becomes "!@a/b"; literals starting with '[' are returned unchanged.
		if (bind == null)
			return null;
		if (bind.length() > 0 && bind.charAt(0) == '[')
			return bind;
		int insert = 0;
		if (bind.length() > insert && bind.charAt(insert) == '!')
			insert++;
		if (bind.length() > insert && bind.charAt(insert) == '@')
			insert++;
		if (insert > 0)
			return bind.substring(0, insert) + prefix + bind.substring(insert);
		return prefix + bind;
	}

	//
	// private helper methods
	//
	private static String getObjectName(Method method)
	{
		// Drops the first three characters of a method name, so "getOrders" yields "Orders"; names
		// shorter than four characters are returned whole.
		String name = method.getName();
		if (name.length() < 4)
			return name;
		return name.substring(3);
	}

	private static String getXMLFromObject(Object obj)
	{
		// Strings pass through unchanged; Boolean, Date and BigDecimal use the shared XML helpers,
		// and Byte, Short and Integer use toString. Every other type, Long included, is marshalled
		// as a data island. A marshalling failure is dumped and gives null.
		if (obj == null)
			return null;

		if (obj instanceof String)
			return (String)obj;
		if (obj instanceof Boolean)
			return BoolUtil.boolToXML((Boolean)obj);
		if (obj instanceof Date)
			return DateUtil.hardDateTimeToXML((Date)obj);
		if (obj instanceof BigDecimal)
			return NumUtil.bigDecimalToXML((BigDecimal)obj);
		if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer)
			return obj.toString();
		try
		{
			StringWriter sw = new StringWriter();
			Marshal.javaToXmlDataIsland(obj, new PrintWriter(sw));
			return sw.toString();
		}
		catch (ReasonException ex2)
		{
			ReasonException.dumpException(ex2);
			return null;
		}
	}

	private static Object getObjectFromXML(Class<?> type, String str)
	{
		try
		{
			// Null stays null for every type, and an empty string stays empty only for String
			// targets. For any other type it becomes null before any parsing is attempted.
			if (str == null)
				return null;
			if (type == String.class)
				return str;
			if (str.length() == 0)
				return null;
			if (type == byte.class)
				return new Byte(str);
			if (type == short.class)
				return new Short(str);
			if (type == int.class)
				return new Integer(str);
			if (type == BigDecimal.class)
				return NumUtil.bigDecimalFromXML(str);
			if (type == Date.class)
				return DateUtil.dateFromXML(str);
			if (type == boolean.class)
				return BoolUtil.boolFromXML(str);
		}
		catch (RuntimeException ex)
		{
			reportError("Binding error: getObjectFromXML(" + type + ", \"" + str + "\"): " + ex.toString());
			throw ex;
		}
		try
		{
			// Types not listed above, such as long or any bean class, are read as a data island.
			return Marshal.javaFromXmlDataIsland(str);
		}
		catch (ReasonException ex2)
		{
			ReasonException.dumpException(ex2);
			return null;
		}
	}

	private static Object getDefValue(Class<?> type)
	{
		// Value created for a missing node. Non-primitive types need an accessible no-argument
		// constructor, so a Date comes out as the current time, while interfaces and abstract
		// types fail, are reported and give null. Primitives other than boolean, byte, short, int
		// and long also give null.
		try
		{
			if (type == BigDecimal.class)
				return new BigDecimal("0");
			if (!type.isPrimitive())
				return type.newInstance();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == byte.class)
				return new Byte((byte)0);
			if (type == short.class)
				return new Short((short)0);
			if (type == int.class)
				return new Integer(0);
			if (type == long.class)
				return new Long(0);
			return null;
		}
		catch (Exception ex)
		{
			reportError("Binding error: getDefValue(" + type + "): " + ex.toString());
			return null;
		}
	}

	private static Object getPadValue(Class<?> type)
	{
		// Filler added to a list to reach a wanted index: zero or false for the listed primitives,
		// and null for object types.
		try
		{
			if (!type.isPrimitive())
				return null;
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == byte.class)
				return new Byte((byte)0);
			if (type == short.class)
				return new Short((short)0);
			if (type == int.class)
				return new Integer(0);
			if (type == long.class)
				return new Long(0);
			return null;
		}
		catch (Exception ex)
		{
			reportError("Binding error: getPadValue(" + type + "): " + ex.toString());
			return null;
		}
	}

	private static String hasName(String name)
	{
		// These builders turn a path segment into the accessor names looked up in the cache, such
		// as "has", "get", "set", "delete" and "get...Count" around the capitalised segment.
		return "has" + StringUtil.capitalise(name);
	}

	private static String getterName(String name)
	{
		return "get" + StringUtil.capitalise(name);
	}

	private static String setterName(String name)
	{
		return "set" + StringUtil.capitalise(name);
	}

	private static String removeName(String name)
	{
		return "delete" + StringUtil.capitalise(name);
	}

	private static String countName(String name)
	{
		return "get" + StringUtil.capitalise(name) + "Count";
	}

	private Method findMethod(Class<?> cls, String methodName)
	{
		// Double-checked under the map's lock so that each class is scanned only once; a name the
		// class lacks gives null. A null class makes the ConcurrentHashMap lookup throw, and
		// getObjectByName's catch reports that.
		Map<String, Method> methods = s_methods.get(cls);
		if (methods == null)
		{
			synchronized (s_methods)
			{
				methods = s_methods.get(cls);
				if (methods == null)
				{
					methods = loadMethods(cls);
					s_methods.put(cls, methods);
				}
			}
		}
		return methods.get(methodName);
	}

	private Method getter(Object parent, String name)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, getterName(name));
	}

	private Method setter(Object parent, String name)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, setterName(name));
	}

	private Method adder(Object parent)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, "add");
	}

	private Method lister(Object parent)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, LIST_CHILDREN);
	}

	private Method listerSet(Object parent)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, LIST_CHILDREN_SET);
	}

	private int getCount(Object parent, String name)
	{
		// A missing count method (a null Method) or any invocation failure yields 0, so the list
		// is then treated as empty.
		try
		{
			Class<?> cls = parent.getClass();
			Method counter = findMethod(cls, countName(name));
			return (Integer)counter.invoke(parent, (Object[])null);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	private Method remover(Object parent, String name)
	{
		Class<?> cls = parent.getClass();
		return findMethod(cls, removeName(name));
	}

	private static String getStringFromLiteral(String valueKey)
	{
		// "[abc]" gives "abc", an unclosed "[abc" gives "abc", and text after the first ']' is
		// ignored; keys shorter than two characters give null.
		if (valueKey.length() < 2)
			return null;
		if (valueKey.charAt(0) != '[')
			return null;
		int end = valueKey.indexOf(']');
		return (end < 0 ? valueKey.substring(1) : valueKey.substring(1, end));
	}

	private static void reportError(String error)
	{
		// NB: this assumes that the message being reported does not change!
		if (s_reportedErrors.putIfAbsent(error, Boolean.TRUE) == null)
			Diagnostics.diagnosticMessage(1, error, BindingResolver.class);
	}

	//
	// public methods
	//
	public BindingResolver(Object root, boolean oneBasedIndexes)
	{
		m_root = root;
		m_oneBasedIndexes = oneBasedIndexes;
	}

	public Object getRoot()
	{
		return m_root;
	}

	public boolean getDirty()
	{
		return m_bDirty;
	}

	public void setClean()
	{
		m_bDirty = false;
	}

	/**
	 * "items[2]" returns "items" with m_index 2, or 1 when indexes are one-based. The bracket must
	 * close the name, and a non-numeric index throws NumberFormatException to the caller. Without
	 * a bracket, m_index is left at 0.
	 */
	private String seperateIndex(String name)
	{
		m_gotIndex = false;
		int len = name.length();
		m_index = 0;
		int qualifier = name.indexOf('[');
		if (qualifier >= 0 && qualifier < len && name.charAt(len - 1) == ']')
		{
			String qual = name.substring(qualifier + 1, len - 1);
			name = name.substring(0, qualifier);
			m_index = Integer.parseInt(qual);
			if (m_oneBasedIndexes)
				m_index--;
			m_gotIndex = true;
		}
		return name;
	}

	private boolean gotLinkedAncestor(String path)
	{
		return path != null && path.indexOf('^') >= 0;
	}

	private String stripLinkedAncestor(String path)
	{
		// Only the first '^' is removed, so "a/^b/c" becomes "a/b/c".
		int index = path.indexOf('^');
		if (index < 0)
			return path;
		else
			return path.substring(0, index) + path.substring(index + 1);
	}

	private String findRemovePath(String path)
	{
		// Keeps the path only up to the end of the segment marked by '^', so "a/^b/c" becomes
		// "a/b", and a removal then clears the linked segment rather than the leaf.
		int index = path.indexOf('^');
		if (index < 0)
			return path;
		String startStr = path.substring(0, index);
		int end = path.indexOf('/', index);
		String endStr = (end < 0) ? path.substring(index + 1) : path.substring(index + 1, end);
		return startStr + endStr;
	}

	private Object getObjectByName(Object parent, String name, boolean bCreate)
	{
		// Resolves one segment against parent, optionally creating it. Any failure, such as a
		// missing getter or an invocation error, is reported and gives null.
		Class<?> cls = (parent == null ? null : parent.getClass());
		try
		{
			name = seperateIndex(name);
			Method hasMethod = findMethod(cls, hasName(name));
			boolean hasValue;
			// A "has" method, when present, decides whether the value exists; without one, the
			// value is taken to exist and the getter decides.
			if (hasMethod != null)
			{
				hasValue = (Boolean)hasMethod.invoke(parent, (Object[])null);
				if (!hasValue && !bCreate)
					return null;
			}
			else
				hasValue = true;
			Method getMethod = getter(parent, name);
			int numGetParams = getMethod.getParameterTypes().length;
			// A getter that takes an argument marks the segment as an indexed list.
			boolean isList = (numGetParams != 0);
			int listLen = 0;
			Object value;
			if (isList)
			{
				if (!m_gotIndex)
				{
					// The lookup still goes ahead, using index 0.
					reportError("Binding error: missing index in getObjectByName(" + cls + ", " + name + ", " + bCreate + ")");
				}
				listLen = getCount(parent, name);
				// An index at or past the count is treated as absent, so the indexed getter is
				// never called out of range.
				if (listLen <= m_index)
					hasValue = false;
				value = (hasValue ? getMethod.invoke(parent, new Integer(m_index)) : null);
			}
			else
			{
				if (m_gotIndex)
				{
					reportError("Binding error: redundant index in getObjectByName(" + cls + ", " + name + ", " + bCreate
							+ ")");
				}
				value = (hasValue ? getMethod.invoke(parent, (Object[])null) : null);
			}
			if (value != null)
				return value;
			if (!bCreate)
				return value;
			// Creation uses the getter's return type, so an int element is created as 0 and a bean
			// is created by its no-argument constructor.
			Class<?> argType = getMethod.getReturnType();
			Object newValue = getDefValue(argType);
			Method setMethod = setter(parent, name);
			if (isList)
			{
				// Pads with add until the index exists: with a count of 1 and index 3, add runs
				// three times (count 2, 3, 4), then index 3 is set.
				if (listLen <= m_index)
				{
					Method addMethod = adder(parent);
					Object padValue = getPadValue(argType);
					while (listLen <= m_index)
					{
						addMethod.invoke(parent, padValue);
						listLen++;
					}
				}
				setMethod.invoke(parent, new Integer(m_index), newValue);
			}
			else
				setMethod.invoke(parent, newValue);
			return newValue;
		}
		catch (Exception ex)
		{
			reportError("Binding error: getObjectByName(" + cls + ", " + name + ", " + bCreate + "): " + ex.toString());
			return null;
		}
	}

	private Object getObjectByPath(Object ref, String path, boolean bCreate)
	{
		// A null reference starts from the root. An empty path gives null, while "." gives the
		// start object itself.
		if (ref == null)
		{
			ref = m_root;
			if (ref == null)
				return null;
		}
		if (path.length() == 0)
			return null;
		path = stripLinkedAncestor(path);
		if (path.equals("."))
			return ref;
		int start = 0;
		if (path.charAt(start) == '/')
		{
			start++;
			ref = m_root;
		}
		// Walks segment by segment: "a/b[1]" looks up "a", then "b[1]" on its result, and stops
		// early with null at the first missing segment.
		int end = path.indexOf('/', start);
		while (start >= 0)
		{
			String name = (end > 0 ? path.substring(start, end) : path.substring(start));
			ref = getObjectByName(ref, name, bCreate);
			if (ref == null)
				break;
			if (end < 0)
				break;
			start = end + 1;
			end = path.indexOf('/', start);
		}
		return ref;
	}

	// replaces the path between '*' markers with the value it resolves to, up to MAX_INDIRECTION times
	private String resolveIndirection(Object ref, String valueKey, boolean bCreate)
	{
		if (valueKey == null)
			return null;
		// For "x*a/b*y" where a/b resolves to 7, one pass gives "x7y". A single '*' runs to the
		// end of the key, and nested markers use the first and last '*', so the inner part is
		// resolved as a path. Lookups here never create nodes.
		int level = 0;
		while (true)
		{
			int len = valueKey.length();
			if (level == MAX_INDIRECTION || len <= 1)
				break;
			int indirectStart = valueKey.indexOf('*');
			if (indirectStart == -1)
				break;
			int indirectEnd = valueKey.lastIndexOf('*');
			StringBuilder valueBuf = new StringBuilder();
			if (indirectStart == indirectEnd)
				indirectEnd = len;
			if (indirectStart > 0)
				valueBuf.append(valueKey.substring(0, indirectStart));
			if (indirectEnd > indirectStart + 1)
			{
				String name = valueKey.substring(indirectStart + 1, indirectEnd);
				Object value = getObjectByPath(ref, name, false);
				String str = getXMLFromObject(value);
				valueBuf.append(str);
			}
			if (indirectEnd < len - 1)
				valueBuf.append(valueKey.substring(indirectEnd + 1));
			valueKey = valueBuf.toString();
			level++;
		}
		return valueKey;
	}

	private Object getObjectByPathEx(Object ref, String valueKey, boolean bCreate)
	{
		if (valueKey == null)
			return null;

		// '!' must come before '@' to be recognised.
		boolean negate = (valueKey.length() > 0 && valueKey.charAt(0) == '!');
		if (negate)
			valueKey = valueKey.substring(1);

		boolean checkBlank = (valueKey.length() > 0 && valueKey.charAt(0) == '@');
		if (checkBlank)
			valueKey = valueKey.substring(1);

		valueKey = resolveIndirection(ref, valueKey, bCreate);
		if (valueKey == null)
			return null;
		Object value = getObjectByPath(ref, valueKey, bCreate);
		// With '@', the result is always a Boolean: TRUE for null or "", FALSE for any other
		// value.
		if (checkBlank)
		{
			if (value == null)
				value = Boolean.TRUE;
			else if (value instanceof String)
				value = "".equals(value);
			else
				value = Boolean.FALSE;
		}
		// Negation flips Boolean results only, and other values pass through unchanged, so
		// "!@name" is true when name holds a non-empty value.
		if (negate && (value instanceof Boolean))
			value = (((Boolean)value).booleanValue() ? Boolean.FALSE : Boolean.TRUE);
		return value;
	}

	@Override
	public String getChildName(Object ref, Object child)
	{
		// If the class has any array-returning method, its name is returned whatever the child is.
		// Otherwise, every no-argument get method is invoked until one returns an object equal to
		// child, and any exception gives null.
		try
		{
			Method listMethod = lister(ref);
			if (listMethod != null)
				return getObjectName(listMethod);
			Class<?> cls = ref.getClass();
			Method[] methods = cls.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method method = methods[i];
				if (method.getName().startsWith("get") && method.getParameterTypes().length == 0)
				{
					Object obj = method.invoke(ref, (Object[])null);
					if (child.equals(obj))
						return getObjectName(method);
				}
			}
			return null;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Keys starting with '@' always exist here, because the blank test turns a missing value into
	 * TRUE.
	 */
	@Override
	public boolean dataExists(Object ref, String valueKey)
	{
		Object obj = getObjectByPathEx(ref, valueKey, false);
		return (obj != null);
	}

	@Override
	public String getDataValue(Object ref, String valueKey)
	{
		// Only keys longer than one character that start with '[' are literals; a bare "[" is
		// resolved as a path.
		if (valueKey.length() <= 1 || valueKey.charAt(0) != '[')
			return getXMLFromObject(getObjectByPathEx(ref, valueKey, false));
		else
			return getStringFromLiteral(valueKey);
	}

	@Override
	public Object getDataObject(Object ref, String valueKey)
	{
		return getObjectByPathEx(ref, valueKey, false);
	}

	@Override
	public Object[] getList(Object ref, String valueKey)
	{
		Object parent = getObjectByPathEx(ref, valueKey, false);
		try
		{
			Method listMethod = lister(parent);
			if (listMethod == null)
				return new Object[0];
			Object list = listMethod.invoke(parent, (Object[])null);
			if (list == null)
				return new Object[0];
			if (list instanceof Object[])
				return (Object[])list;
			int len = Array.getLength(list);
			Object[] obList = new Object[len];
			for (int i = 0; i < len; i++)
				obList[i] = Array.get(list, i);
			return obList;
		}
		catch (Exception ex)
		{
			return new Object[0];
		}
	}
	//
	// implementation of IBindSource interface
	//

	@Override
	public boolean dataExists(String valueKey)
	{
		// These overloads pass a null reference, so the path starts from the root.
		return dataExists(null, valueKey);
	}

	@Override
	public String getDataValue(String valueKey)
	{
		return getDataValue(null, valueKey);
	}

	@Override
	public Object getDataObject(String valueKey)
	{
		return getObjectByPathEx(null, valueKey, false);
	}

	@Override
	public void setDataObject(Object ref, String valueKey, Object valueObject)
	{
		// Any non-null object sent to a key with '^' becomes a removal of the linked segment.
		if (gotLinkedAncestor(valueKey) && valueObject != null)
		{
			valueObject = null; // linked ancestors accept null values only
		}

		boolean negate = (valueKey.length() > 0 && valueKey.charAt(0) == '!');
		if (negate)
			valueKey = valueKey.substring(1);

		valueKey = resolveIndirection(ref, valueKey, true);
		if (valueKey == null)
			return;

		if (valueObject == null)
			removeDataValue(ref, valueKey);
		else
		{
			valueKey = stripLinkedAncestor(valueKey);
			int index = valueKey.lastIndexOf('/');
			String name;
			String parentKey;
			// Splits on the last '/': "a/b/c" sets "c" on a/b (created if missing), "/c" sets it
			// on the root, and "c" sets it on the reference itself, or on the root when the
			// reference is null.
			if (index <= 0)
			{
				parentKey = ".";
			}
			else
			{
				parentKey = valueKey.substring(0, index);
			}
			name = (index < 0 ? valueKey : valueKey.substring(index + 1));
			Object parent = (index == 0 ? m_root : getObjectByPathEx(ref, parentKey, true));
			Object oldValue = getObjectByPathEx(parent, name, false);

			if (negate && valueObject instanceof Boolean)
				valueObject = ((Boolean)valueObject).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
			// Writing an equal value returns early, so the dirty flag is not set.
			if (valueObject.equals(oldValue))
				return;
			try
			{
				String itemName = name;
				name = seperateIndex(name);
				Method setMethod = setter(parent, name);
				int numGetParams = setMethod.getParameterTypes().length;
				if (numGetParams == 1)
					setMethod.invoke(parent, valueObject);
				else
				{
					if (oldValue == null)
					{
						// This call parses the same item name again, so m_index is unchanged when
						// the indexed setter runs next.
						getObjectByPathEx(parent, itemName, true); // ensure array
																// exists and
																// is large
																// enough
					}
					setMethod.invoke(parent, new Integer(m_index), valueObject);
				}
				m_bDirty = true;
			}
			catch (Exception ex)
			{
				Class<?> refCls = (ref == null ? null : ref.getClass());
				reportError("Binding error: setDataValue(" + refCls + ", \"" + valueKey + "\", \"" + valueObject + "\"): "
						+ ex.toString());
			}
		}
	}

	@Override
	public void setDataObject(String valueKey, Object value)
	{
		setDataObject(null, valueKey, value);
	}

	@Override
	public Object[] getList(String valueKey)
	{
		return getList(null, valueKey);
	}

	@Override
	public void removeDataValue(Object ref, String valueKey)
	{
		valueKey = findRemovePath(valueKey); // if linked ancestor present,
												// follow the link
		int index = valueKey.lastIndexOf('/');
		String name;
		String parentKey;
		if (index <= 0)
		{
			parentKey = ".";
		}
		else
		{
			parentKey = valueKey.substring(0, index);
		}
		name = (index < 0 ? valueKey : valueKey.substring(index + 1));
		// The parent path is created if it is missing, even though this is a removal.
		Object parent = (index == 0 ? m_root : getObjectByPathEx(ref, parentKey, true));
		if (parent == null)
			return;
		try
		{
			name = seperateIndex(name);
			Method method = getter(parent, name);
			// Primitive properties cannot hold null, so they are cleared through their delete
			// method instead.
			if (method.getReturnType().isPrimitive())
			{
				Method remover = remover(parent, name);
				remover.invoke(parent, (Object[])null);
			}
			else
			{
				Method setter = setter(parent, name);
				// An indexed setter clears the entry at the key's index.
				if (setter.getParameterTypes().length == 1)
					setter.invoke(parent, new Object[] {null});
				else
					setter.invoke(parent, new Integer(m_index), null);
			}
			m_bDirty = true;
		}
		catch (Exception ex)
		{
			String refName = (ref == null ? "null" : ref.getClass().getName());
			reportError("Binding error: removeDataValue(" + refName + ", \"" + valueKey + "): " + ex.toString());
		}
	}

	@Override
	public void setDataValue(Object ref, String valueKey, String valStr)
	{
		// An empty string sent to a key with '^' counts as null and so removes the linked segment.
		if (gotLinkedAncestor(valueKey) && valStr != null && valStr.length() == 0)
		{
			valStr = null;// linked ancestors accept null values only
		}

		boolean negate = (valueKey.length() > 0 && valueKey.charAt(0) == '!');
		if (negate)
			valueKey = valueKey.substring(1);

		valueKey = resolveIndirection(ref, valueKey, true);
		if (valueKey == null)
			return;

		if (valStr == null)
			removeDataValue(ref, valueKey);
		else
		{
			valueKey = stripLinkedAncestor(valueKey);
			int index = valueKey.lastIndexOf('/');
			String name;
			String parentKey;
			if (index <= 0)
			{
				parentKey = ".";
			}
			else
			{
				parentKey = valueKey.substring(0, index);
			}
			name = (index < 0 ? valueKey : valueKey.substring(index + 1));
			Object parent = (index == 0 ? m_root : getObjectByPathEx(ref, parentKey, true));
			Object oldValue = getObjectByPathEx(parent, name, false);
			String oldStr = getXMLFromObject(oldValue);
			// Negation applies only when the current value is a Boolean, in which case "true" is
			// stored as "false" and the reverse.
			if (negate && oldValue instanceof Boolean)
				valStr = (BoolUtil.booleanFromXML(valStr) ? "false" : "true");

			// Compared as XML text, so "5" over an existing Integer 5 is a no-op and leaves the
			// dirty flag clear.
			if (valStr.equals(oldStr))
				return;
			try
			{
				String itemName = name;
				name = seperateIndex(name);
				Method setMethod = setter(parent, name);
				int numGetParams = setMethod.getParameterTypes().length;
				if (numGetParams == 1)
				{
					Class<?> argType = setMethod.getParameterTypes()[0];
					Object value = getObjectFromXML(argType, valStr);
					setMethod.invoke(parent, value);
				}
				else
				{
					if (oldStr == null)
						getObjectByPathEx(parent, itemName, true); // ensure array
																// exists and is
																// large enough
					Class<?> argType = setMethod.getParameterTypes()[1];
					Object value = getObjectFromXML(argType, valStr);
					setMethod.invoke(parent, new Integer(m_index), value);
				}
				m_bDirty = true;
			}
			catch (Exception ex)
			{
				Class<?> refCls = (ref == null ? null : ref.getClass());
				String message = "Binding error: setDataValue(" + refCls + ", \"" + valueKey + "\", \"" + valStr + "\")";
				message += " [root = " + m_root.getClass() + "]";
				reportError(message + ": " + ex.toString());
			}
		}
	}

	@Override
	public void setList(Object ref, String valueKey, Object[] val)
	{
		// The target is created if missing, and then the whole array is passed as one argument to
		// its array setter; failures are dumped rather than reported.
		Object parent = getObjectByPathEx(ref, valueKey, true);
		try
		{
			Method setListMethod = listerSet(parent);
			setListMethod.invoke(parent, new Object[] {val});
		}
		catch (Exception ex)
		{
			ReasonException.dumpException(ex);
		}
	}

	@Override
	public void add(Object ref, String valueKey, Object item)
	{
		// The target is created if missing, and then the item is passed to whichever one-argument
		// add method the class recorded.
		Object parent = getObjectByPathEx(ref, valueKey, true);
		try
		{
			Method addMethod = adder(parent);
			addMethod.invoke(parent, item);
		}
		catch (Exception ex)
		{
			reportError("Binding error: add(" + ref + ", " + valueKey + ", " + item + "): " + ex.toString());
		}
	}

	@Override
	public void removeDataValue(String valueKey)
	{
		removeDataValue(null, valueKey);
	}

	@Override
	public void setDataValue(String valueKey, String value)
	{
		setDataValue(null, valueKey, value);
	}

	@Override
	public void setList(String valueKey, Object[] val)
	{
		setList(null, valueKey, val);
	}

	@Override
	public void add(String valueKey, Object item)
	{
		add(null, valueKey, item);
	}

	//
	// private methods
	//

	private Map<String, Method> loadMethods(Class<?> cls)
	{
		// Scans the public methods once per class. Later methods overwrite earlier ones under the
		// same key, and since getMethods has no set order, a class with several candidates for a
		// synthetic key, or with overloads, gets an arbitrary one of them.
		Map<String, Method> cache = new HashMap<String, Method>();
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method method = methods[i];
			// Checked before the name, so any array-returning method, getter or not, can become
			// the list method.
			if (method.getReturnType().isArray())
				cache.put(LIST_CHILDREN, method);
			String name = method.getName();
			if (name.startsWith("get"))
			{
				// Array getters are not stored under their own name, so a path segment cannot
				// reach them; they are used only through the list key.
				if (!method.getReturnType().isArray())
					cache.put(name, method);
				if (method.getParameterTypes().length == 1)
					cache.put(GET_ITEM, method);
				if (name.endsWith("Count"))
					cache.put(COUNT_ITEM, method);
			}
			else if (name.startsWith("set"))
			{
				Class<?>[] params = method.getParameterTypes();
				// Setters taking one array argument become the list setter, two-argument setters
				// are stored both by name and as the item setter, and setters with other argument
				// counts are ignored.
				switch (params.length)
				{
					case 1:
					{
						if (!params[0].isArray())
							cache.put(name, method);
						else
							cache.put(LIST_CHILDREN_SET, method);
						break;
					}
					case 2:
					{
						cache.put(name, method);
						cache.put(SET_ITEM, method);
						break;
					}
				}
			}
			else if (name.startsWith("add"))
			{
				Class<?>[] params = method.getParameterTypes();
				if (params.length == 1)
					cache.put("add", method);
			}
			else if (name.startsWith("delete"))
				cache.put(name, method);
			else if (name.startsWith("has"))
				cache.put(name, method);
		}
		return cache;
	}
}
