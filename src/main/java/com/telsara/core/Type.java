/*
 * Holds a shared TypeInteger constant whose range runs from 0 to Integer.MAX_VALUE.
 */
package com.telsara.core;

import com.telsara.core.types.TypeInteger;

/**
 * Type public API
 */
public class Type
{
	public static final TypeInteger ULONGB = new TypeInteger(true, 0, Integer.MAX_VALUE, false, false);
}
