/*
 * Looks up classes by name through a shared cache that remembers both found and missing names,
 * then creates instances or calls public methods by reflection. Every entry point turns a
 * reflective failure into null, false or a no-op instead of throwing, so callers can't tell a
 * missing method from one that returned null.
 */
package com.telsara.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil
{

    /**
     * Maps interned class names either to the Class found or to MISSING_OBJECT; it is created in
     * the static block at the end of the class.
     */
    private static final ConcurrentCache<String, Object> s_classesByName;
    private static final Object MISSING_OBJECT = new Object();



    /**
     * Calls a public no-argument method with the Class object as receiver, which only works for
     * static methods; any exception, including one thrown by the method itself, is swallowed.
     */
    public static void callStatic(String className, String methodName)
    {
        try
        {
            Class<?> pkg = resolveClass(className);
            if(pkg != null)
            {
                Method initMethod = pkg.getMethod(methodName, (Class[])null);
                if(initMethod != null)
                {
                    initMethod.invoke(pkg, (Object[])null);
                }
            }
        }
        catch(Exception ex) { }
    }

    public static Class<?> resolveClass(String className)
    {
        if(className == null)
            return null;

        // A null result means the name hasn't been tried yet, while MISSING_OBJECT records an
        // earlier failed Class.forName, so a missing class is looked up only once.
        Object o = s_classesByName.get(className);
        if(o == MISSING_OBJECT)
            return null;
        if(o != null)
            return (Class<?>)o;
        try
        {
            Class<?> c = Class.forName(className);
            s_classesByName.put(className.intern(), c);
            return c;
        }
        catch(Exception e)
        {
            s_classesByName.put(className.intern(), MISSING_OBJECT);
        }
        return null;
    }

    public static Object constructClass(String className)
    {
        Class<?> cls = resolveClass(className);
        if(cls == null)
        {
            return null;
        } else
        {
            try
            {
                return cls.newInstance();
            }
            catch(Exception ex)
            {
                return null;
            }
        }
    }

    public static Object invokeMemberMethod(Object target, String methodName, Class<?> argTypes[], Object args[])
    {
        Method method = null;
        try
        {
            // getMethod finds only public methods, inherited ones included, and matches argTypes
            // exactly, so a setter taking int is not found through Integer.class; target must be
            // non-null.
            method = target.getClass().getMethod(methodName, argTypes);
        }
        catch(NoSuchMethodException e)
        {
            return null;
        }
        Object returnValue = null;
        try
        {
            returnValue = method.invoke(target, args);
        }
        catch(InvocationTargetException e)
        {
            return null;
        }
        catch(IllegalAccessException e)
        {
            return null;
        }
        catch(IllegalArgumentException e)
        {
            return null;
        }
        return returnValue;
    }

    public static boolean invokeHasMemberMethod(Object target, String memberName)
    {
        // A missing has<name>() method or a null result reads as false.
        Boolean returnValue = (Boolean)invokeMemberMethod(target, "has" + memberName, null, null);
        if(returnValue == null)
            return false;
        else
            return returnValue.booleanValue();
    }

    public static Object invokeGetMemberMethod(Object target, String memberName)
    {
        return invokeMemberMethod(target, "get" + memberName, null, null);
    }

    public static void invokeSetMemberMethod(Object target, String memberName, Class<?> argType, Object arg)
    {
        invokeMemberMethod(target, "set" + memberName, new Class[] {
            argType
        }, new Object[] {
            arg
        });
    }

    static 
    {
        s_classesByName = new ConcurrentCache<String, Object>();
    }
}
