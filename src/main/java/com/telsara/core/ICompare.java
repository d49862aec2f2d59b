package com.telsara.core;

import java.util.Locale;

/**
 * INTERNAL! ICompare is a legacy interface to handle the compare expresssion. It predates
 * IComparable. It is still used by the library, but it should not be used by implementations.
 * 
 * A IComparable is better, as it assists the compare between two arbitrary object instances, where as ICompare
 * is embedded within a node in a tree to compare the type of the nodes represent. It also has an additional parameter
 * for locale-specific comparison.
 */
public interface ICompare
{
	/**
	 * Like the typical compare function, returns the value where -1 is less, 0 is the same, and 1 is greater.
	 * Unlike the IComparable.compare signature, this compare returns an error (ReasonException).
	 * @param locale the locale that defines the region and language
	 * @param leftObject the left object
	 * @param rightObject the right object
	 * @return returns the value where -1 is less, 0 is the same, and 1 is greater
	 * @throws ReasonException if a typical error occurs
	 */
	public int compare( Locale locale, Object leftObject, Object rightObject )
	throws ReasonException;
}
