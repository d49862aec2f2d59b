package com.telsara.core;

/**
 * This class contains definitions of the most common one-of-n values used
 * within code, to alleviate the need to constantly redefine them.
 */
public class OneOfN
{

    // Null
    public static final OneOfNValue   NULL = new OneOfNValue( "null",    51, "core_null");

    // Date parts
    public static final OneOfNValue     DAY = new OneOfNValue( "day",      176);
    /**
     * Each constant registers itself with OneOfNRegistry when created, so these keys and db values
     * must not clash with other one-of-ns.
     */
    public static final OneOfNValue     MONTH = new OneOfNValue( "month",    177);

    // Times
    public static final OneOfNValue     PERIOD = new OneOfNValue( "period",    178);

}
