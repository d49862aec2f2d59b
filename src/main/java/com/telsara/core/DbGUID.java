package com.telsara.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Produces 28-digit decimal ids made of a 25-digit base from a SHA-1 digest of a UUID, followed by
 * a 3-digit sequence from 000 to 999. A new base is drawn every 1000 ids.
 */
public final class DbGUID {

    /**
     * The number of guids generated between calls to generate base random guid
     * data using SHA1 digest performed on UUID.
     */
    private static final int SEQUENTIAL_GUID_COUNT = 1000;

    /** The length in digits of the sequence number. */
    private static final int SEQUENCE_LENGTH = Integer.toString(SEQUENTIAL_GUID_COUNT - 1).length();

    /** Length in decimal digits of the values produced by this class. */
    private static final int GUID_LENGTH = 28;

    private static final DbGUID INSTANCE = new DbGUID();

    /** used to generate unique hash */
    private final MessageDigest m_digest;

    /**
     * The base part of current GUID - all except sequence number. Valid when m_nextSequenceNumber != 1000.
     */
    private String m_currentBase;

    /**
     * The next number to be used. Initialised to 1000 so that the first call to {@link #generate()}
     * generates a new base.
     */
    private int m_nextSequenceNumber = SEQUENTIAL_GUID_COUNT;

    private DbGUID() {
        try {
            // INSTANCE is created during class initialisation, so a missing algorithm surfaces as
            // ExceptionInInitializerError on first use of the class.
            m_digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException oEx) {
            throw new RuntimeException("JRE does not contain the message digest required.", oEx);
        }
    }

    public static BigDecimal create() {
        return INSTANCE.generate();
    }
    
    /**
     * Generates a new GUID.
     * 
     * @return Produces a BigDecimal of {@link #GUID_LENGTH} digits consisting of decimal chars ([0-9]).
     */
    public BigDecimal generate() {
        final int nextSequenceNumber;
        final String base;
        // MessageDigest is not thread-safe, and the base and sequence number must be taken
        // together. Only that part is locked; padding happens outside.
        synchronized (this) {
            if (m_nextSequenceNumber == SEQUENTIAL_GUID_COUNT) {
                m_digest.reset();
                m_digest.update(UUID.generate().toString().getBytes());
                // The digest is read as a positive BigInteger, whose decimal form starts with a
                // non-zero digit. Its first 25 characters leave room for the 3 sequence digits
                // (28 - 3 = 25).
                m_currentBase = new BigInteger(1, m_digest.digest()).toString().substring(0, GUID_LENGTH - SEQUENCE_LENGTH);
                m_nextSequenceNumber = 0;
            }
            nextSequenceNumber = m_nextSequenceNumber++;
            base = m_currentBase;
        }

        final StringBuilder oGuidRet = new StringBuilder(base);

        // pad sequence with zero
        final String sequence = Integer.toString(nextSequenceNumber);
        // Pads to SEQUENCE_LENGTH, so 7 becomes "007" and every value has the full 28 digits.
        for (int i = sequence.length(); i < SEQUENCE_LENGTH; i++) {
            oGuidRet.append('0');
        }
        oGuidRet.append(sequence);

        return new BigDecimal(oGuidRet.toString());
    }

    public static void main(String[] args) throws Throwable {
        for (int i = 0; i < 1000000; i++) {
            System.out.println(create() + "");
        }
    }
}
