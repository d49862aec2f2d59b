package com.telsara.core.io;

/**
 * A Base64StreamOption is used to specify encoding or decoding.
 */
public final class Base64StreamOption {
    /**
     * The constructor is private, so these two are the only instances and can be compared by
     * identity.
     */
    public static final Base64StreamOption ENCODE = new Base64StreamOption(1);
    public static final Base64StreamOption DECODE = new Base64StreamOption(0);

    private int m_intValue = 0;

    private Base64StreamOption(int intValue) {
        m_intValue = intValue;
    }

    int intValue() {
        return m_intValue;
    }
}
