package com.telsara.core.cache;

/**
 * A FlyweightCache of strings, so that equal text values share one instance.
 */
public class ImmutableValueCache extends FlyweightCache<String>
{
}
