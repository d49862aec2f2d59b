/*
 * Sorts an array in place with a recursive quicksort that compares elements through an ICompare,
 * which is given the caller's locale; StringComp is a plain String comparer.
 */
package com.telsara.core;

import java.util.Locale;

public final class Sorter
{
    public static class StringComp
            implements ICompare
    {

        public int compare(Locale locale, Object s1, Object s2)
        {
            // Ignores the locale and compares by UTF-16 code units; non-String elements throw
            // ClassCastException.
            return ((String) s1).compareTo((String) s2);
        }
    }

    private Object items[];
    private ICompare comparer;
    private Locale m_locale;

    private Sorter(Object aobj[], ICompare icomparer, Locale locale)
    {
        items = aobj;
        comparer = icomparer;
        m_locale = locale;
    }

    public static void sort(Object aobj[], ICompare icomparer, Locale locale)
            throws ReasonException
    {
        sort(aobj, 0, aobj.length, icomparer, locale);
    }

    /**
     * j is a count, not an end index: elements i to i+j-1 are sorted, and fewer than two elements
     * need no work.
     */
    public static void sort(Object aobj[], int i, int j, ICompare icomparer, Locale locale)
            throws ReasonException
    {
        if(j > 1)
        {
            Sorter arraysorter = new Sorter(aobj, icomparer, locale);
            arraysorter.quickSort(i, (i + j) - 1);
        }
    }

    private void quickSort(int i, int j)
            throws ReasonException
    {
        do
        {
            int k = i;
            int l = j;
            // The middle element is the pivot; + binds tighter than >>, so this is (k+l)/2.
            Object obj = items[k + l >> 1];
            do
            {
                for(; comparer.compare(m_locale, items[k], obj) < 0; k++)
                {}
                for(; comparer.compare(m_locale, obj, items[l]) < 0; l--)
                {}
                if(k > l)
                {
                    break;
                }
                if(k < l)
                {
                    Object obj1 = items[k];
                    items[k] = items[l];
                    items[l] = obj1;
                }
            } while(++k <= --l);
            // Recurses into the smaller partition and loops on the larger one, keeping recursion
            // depth logarithmic in the range length.
            if(l - i <= j - k)
            {
                if(i < l)
                {
                    quickSort(i, l);
                }
                i = k;
            }
            else
            {
                if(k < j)
                {
                    quickSort(k, j);
                }
                j = l;
            }
        } while(i < j);
    }
}
