package com.telsara.core.util;

/**
 * A last-in-first-out stack of objects; java.util.Stack does the work.
 */
public class Stack<T> extends java.util.Stack<T>
{
	private static final long serialVersionUID = 1L;
}
