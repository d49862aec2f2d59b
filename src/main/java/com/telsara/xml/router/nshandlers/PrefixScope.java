package com.telsara.xml.router.nshandlers;

/**
 * Namespace prefix in force for a run of nested elements.
 */
class PrefixScope {

    /**
     * Counts the open elements using this prefix, including the one that pushed it. The scope is
     * popped at zero.
     */
    public int level;
    public String prefix;

}
