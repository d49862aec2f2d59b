package com.telsara.core;

/**
 * Defines a custom compare method, similar to the generic IComparable<T> interface within .NET. The purpose
 * of the compare method is to return an integer ranking (-1, 0, 1) for the purpose of finding the minimum,
 * maximum, or order a set of instances.
 */
public interface IComparable<T>
{
	/**
	 * Returns the ranked value (-1, 0, 1) between the two object instances. An implementation should guard
	 * for a null right parameter.
	 * @param left an object instance to be compared that can never be null
	 * @param right a second object instance to be compared that might be null
	 * @return the ranked value (-1, 0, 1) between the two object instances
	 */
	public int compare( T left, T right )
	throws ReasonException;
}
