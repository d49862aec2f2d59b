package com.telsara.core;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered representation of a version.
 *
 */
public abstract class Version implements Comparable<Version>
{
    /**
     * The major release number.
     */
    protected final BigDecimal m_major;

    /**
     * The minor release number.
     */
    protected final BigDecimal m_minor;

    /**
     * The instance-build number.
     */
    protected final BigDecimal m_build;

    /**
     * Parse a version string with the given pattern.
     *
     * @param p       The version pattern.
     * @param major   The pattern group holding the major version number.
     * @param minor   The pattern group holding the minor version number.
     * @param build   The pattern group holding the build number.
     * @param version The version string.
     */
    private Version(Pattern p, int major, int minor, int build, String version)
    {
        Matcher m;
        // matches() requires the whole string to fit the pattern; otherwise the string is thrown
        // back in an IllegalArgumentException. The constructor is private, so only the nested
        // classes can extend Version.
        if (!(m = p.matcher(version)).matches())
        {
            throw new IllegalArgumentException(version);
        }

        m_major = new BigDecimal(m.group(major));
        m_minor = m.group(minor) == null ? BigDecimal.ZERO : new BigDecimal(m.group(minor));
        m_build = m.group(build) == null ? BigDecimal.ZERO : new BigDecimal(m.group(build));
    }

    @Override
    public int compareTo(Version o)
    {
        // null sorts before every version.
        if (o == null)
        {
            return 1;
        }

        // Compared field by field, major first. BigDecimal.compareTo ignores scale, so 12.3 and
        // 12.30 are equal.
        if (m_major.compareTo(o.m_major) > 0)
        {
            return 1;
        }
        if (m_major.compareTo(o.m_major) < 0)
        {
            return -1;
        }

        if (m_minor.compareTo(o.m_minor) > 0)
        {
            return 1;
        }
        if (m_minor.compareTo(o.m_minor) < 0)
        {
            return -1;
        }

        if (m_build.compareTo(o.m_build) > 0)
        {
            return 1;
        }
        if (m_build.compareTo(o.m_build) < 0)
        {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Version)
        {
            // Only the numbers are compared, so versions of different subclasses with the same
            // numbers are equal.
            return compareTo((Version)obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * hash(m_major) + hash(m_minor)) + hash(m_build);
    }

    /**
     * Hash a number so that values equal by compareTo hash alike, whatever their scale.
     */
    private static int hash(BigDecimal d)
    {
        return d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
    }

    /**
     * Return the build number.
     *
     * @return The build number.
     */
    public BigDecimal getBuild()
    {
        return m_build;
    }

    /**
     * Return the major version.
     *
     * @return The major version number.
     */
    public BigDecimal getMajor()
    {
        return m_major;
    }

    /**
     * Return the minor version number.
     *
     * @return The minor version.
     */
    public BigDecimal getMinor()
    {
        return m_minor;
    }

    /**
     * Version numbers for the Coda server.
     *
     */
    public static final class CodaVersion extends Version
    {
        /**
         * The pattern of the Coda Version.
         */
        private static final Pattern PATTERN = Pattern.compile("^([0-9]+\\.[0-9])([0-9]{2})\\.([0-9]{4})$");

        /**
         * The version details.
         */
        private final String m_version;

        /**
         * Create a Coda Version.
         *
         * @param v The Coda Version.
         */
        public CodaVersion(String v)
        {
            // Group 1 takes the digits before the point plus one digit after it. So "12.345.6789"
            // gives major 12.3, minor 45 and build 6789, which is why the parts are BigDecimal.
            super(PATTERN, 1, 2, 3, v);
            m_version = v;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return m_version;
        }
    }

    /**
     * Version numbers for the JRE/JVM.
     */
    public static final class JreVersion extends Version
    {
        /**
         * "1.8.0_292" gives 1, 8, 0 and "11.0.2-ea" gives 11, 0, 2. The suffix must match but is
         * not stored, so versions differing only in suffix compare equal. A missing minor or build
         * number, as in "17" or "17-ea", is taken as 0.
         */
        private static final Pattern PATTERN = Pattern.compile("^([0-9]+)(?:\\.([0-9]+))?(?:\\.([0-9]+))?([_.]([0-9]+)|(\\-([a-z]+)))?$");

        /**
         * Create a JRE/JVM version object from the "java.version" system property.
         */
        public JreVersion()
        {
            this(System.getProperty("java.version"));
        }

        /**
         * Create a JVM/JRE Version.
         *
         * @param v The JVM/JRE version string.
         */
        public JreVersion(String v)
        {
            super(PATTERN, 1, 2, 3, v);
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder();

            // Rebuilt from the numbers, so any suffix in the original string is left out.
            b.append(m_major);
            b.append('.');
            b.append(m_minor);
            b.append('.');
            b.append(m_build);

            return b.toString();
        }
    }
}
