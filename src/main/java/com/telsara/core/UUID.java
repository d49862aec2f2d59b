package com.telsara.core;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * UUID - A universally unique identifier implementation based on java.util.UUID.
 */
public class UUID implements Serializable {
    /** The wrapped jdk uuid. */
    private final java.util.UUID m_uuid;

    /**
     * Generate a new random UUID.
     *
     * @return New UUID
     */
    public static UUID generate() {
        // Values are random, so generation needs no node or clock state.
        return new UUID(java.util.UUID.randomUUID());
    }

    /**
     * Initialise the UUID generator for the current process.
     *
     * Does nothing; generation does not depend on the node.
     *
     * @param node The configured node id to initialise the generator with
     */
    public static void initialiseGenerator(long node) {
    }

    /** Wrapping constructor. */
    private UUID(java.util.UUID uuid) {
        m_uuid = uuid;
    }

    /**
     * Compare UUIDs.
     *
     * @return true if the supplied uuid is of the same value as the existing one.
     */
    public boolean equals(Object o) {
        if (o instanceof UUID) {
            // Equality and hashCode both delegate to the wrapped value, which keeps them
            // consistent.
            return m_uuid.equals(((UUID) o).m_uuid);
        }
        return false;
    }

    /**
     * Gets high (least signifcantbits) of the uuid.
     * @return high long
     */
    public long getHighLong() {
        // Returns the least significant 64 bits. getLowLong returns the most significant half.
        return m_uuid.getLeastSignificantBits();
    }

    /**
     * Gets low (most significant bits from uuid).
     * @return low long
     */
    public long getLowLong() {
        return m_uuid.getMostSignificantBits();
    }

    /**
     * Generates a hashcode.
     *
     * @return a hashcode
     */
    public int hashCode() {
        return m_uuid.hashCode();
    }

    /**
     * Getter for a BigInteger representation.
     * @return BigInteger instance
     */
    public BigInteger toBigInteger() {
        // Combines the bits: the high long forms the upper 64 bits and the low long, read as
        // unsigned, forms the lower 64 bits.
        return BigInteger.valueOf(getHighLong()).shiftLeft(64)
                .or(new BigInteger(Long.toUnsignedString(getLowLong())));
    }

    /**
     * @return A normal string representation of the uuid
     */
    public String toString() {
        return m_uuid.toString();
    }
}
