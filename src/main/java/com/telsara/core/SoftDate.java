/*
 * Represents a date relative to a numbered reference point as a signed multiplier, a reference
 * index, a signed offset and an optional offset unit (OFF_DAY or OFF_WDAY). It converts to and
 * from two text forms: the XML form uses the letters in s_refIDs with field widths 2 and 3, while
 * the reason form uses only fixed-width numeric fields. Instances order field by field and act as
 * value keys through equals and hashCode.
 */
package com.telsara.core;

import java.io.Serializable;

public class SoftDate
        implements Comparable<SoftDate>, Serializable
{

    public static final int REF_TD = 1;
    public static final int REF_WD = 2;
    public static final int REF_WB = 3;
    public static final int REF_WE = 4;
    public static final int REF_MB = 5;
    public static final int REF_ME = 6;
    public static final int REF_PB = 7;
    public static final int REF_PE = 8;
    public static final int REF_YB = 9;
    public static final int REF_YE = 10;
    public static final int REF_FB = 11;
    public static final int REF_FE = 12;
    public static final int REF_BT = 13;
    public static final int REF_ET = 14;
    public static final int REF_NUM_REFS = 14;
    public static final int MUL_NA = -1;
    public static final int MUL_WEEK = 0;
    public static final int MUL_MONTH = 1;
    public static final int MUL_YEAR = 2;
    public static final int MUL_PERIOD = 3;
    public static final int MUL_FIN_YEAR = 4;
    public static final int OFF_NA = -1;
    public static final int OFF_DAY = 0;
    public static final int OFF_WDAY = 1;
    /**
     * Index i holds the XML letters for reference constant i; entry 0 is unused, so valid
     * references run from 1 to REF_NUM_REFS.
     */
    private static final String s_refIDs[] =
    {
            "", "D", "WD", "WB", "WE", "MB", "ME", "PB", "PE", "YB", "YE", "FB", "FE",
            "BT", "ET"
    };

    /**
     * Offset unit letters, indexed by OFF_DAY and OFF_WDAY.
     */
    private static final String s_offUnits = "DW";
    /**
     * Indexed by reference constant, this gives its MUL_ unit; for example, REF_WB (3) maps to
     * MUL_WEEK (0) and REF_BT maps to MUL_NA.
     */
    private static final int s_softMults[] =
    {
            -1, 1, 1, 0, 0, 1, 1, 3, 3, 2, 2, 4, 4, -1, -1
    };
    /**
     * Indexed by reference constant; only index 0, REF_BT and REF_ET take no offset.
     */
    private static final boolean s_softUseOffsets[] =
    {
            false, true, true, true, true, true, true, true, true, true, true,
            true, true, false, false
    };
    private int m_ref;
    private int m_multiplier;
    private int m_offset;
    private int m_offUnit;

    public static SoftDate fromXML(String str)
    {
        if(str == null || str.length() == 0)
        {
            return null;
        }
        int index = 0;
        // The first character is always consumed as the sign, whether or not it is '-'.
        int sign = str.charAt(index++) == '-' ? -1 : 1;
        int width = NumUtil.countNumFieldLength(str, 1);
        int mult = NumUtil.parseIntField(str, index, width);
        index += width;
        mult *= sign;
        int idStart = index;
        // Scans the letters after the multiplier; a non-letter must follow them, or charAt throws
        // StringIndexOutOfBoundsException.
        for(; Character.isLetter(str.charAt(index)); index++)
        {}
        String id = str.substring(idStart, index);
        int ref = 1;
        // Case-insensitive search over entries 1 to 13; an unmatched id leaves ref at 14, the same
        // value "ET" gives.
        for(; ref < 14 && !s_refIDs[ref].equalsIgnoreCase(id); ref++)
        {}
        sign = str.charAt(index++) == '-' ? -1 : 1;
        width = NumUtil.countNumFieldLength(str, index);
        int offset = NumUtil.parseIntField(str, index, width);
        index += width;
        offset *= sign;
        // 'D' gives OFF_DAY, 'W' gives OFF_WDAY, and any other character or the end of the string
        // gives -1.
        int offUnit = str.length() <= index ? -1 : s_offUnits.indexOf(str.charAt(index));
        return new SoftDate(ref, mult, offset, offUnit);
    }

    public static SoftDate fromReasonStr(String str)
    {
        // Reads fixed positions that match the widths toReasonStr writes: sign at 0, multiplier at
        // 1–3, reference at 4–5, sign at 6, offset at 7–10 and an optional unit letter at 11.
        int sign = str.charAt(0) == '-' ? -1 : 1;
        int mult = NumUtil.parseIntField(str, 1, 3);
        mult *= sign;
        int ref = NumUtil.parseIntField(str, 4, 2);
        sign = str.charAt(6) == '-' ? -1 : 1;
        int offset = NumUtil.parseIntField(str, 7, 4);
        offset *= sign;
        int offUnit = str.length() <= 11 ? -1 : s_offUnits.indexOf(str.charAt(11));
        return new SoftDate(ref, mult, offset, offUnit);
    }

    public static int getMultUnit(int ref)
    {
        return s_softMults[ref];
    }

    public static boolean getUseOffset(int ref)
    {
        return s_softUseOffsets[ref];
    }

    public SoftDate(int ref, int mult, int offset, int offUnit)
    {
        m_ref = ref;
        m_multiplier = mult;
        m_offset = offset;
        m_offUnit = offUnit;
    }

    public int getReferencePoint()
    {
        return m_ref;
    }

    public int getMultiplier()
    {
        return m_multiplier;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public int getOffsetUnit()
    {
        return m_offUnit;
    }

    /**
     * Signs are written separately from magnitudes, so a multiplier of -5 becomes '-' followed by
     * 5 in a 3-wide field.
     */
    public String toReasonStr()
    {
        StringBuilder buff = new StringBuilder();
        buff.append(m_multiplier >= 0 ? '+' : '-');
        NumUtil.appendIntField(buff, Math.abs(m_multiplier), 3);
        NumUtil.appendIntField(buff, m_ref, 2);
        buff.append(m_offset >= 0 ? '+' : '-');
        NumUtil.appendIntField(buff, Math.abs(m_offset), 4);
        if(m_offUnit != -1)
        {
            buff.append(s_offUnits.charAt(m_offUnit));
        }
        return buff.toString();
    }

    /**
     * Orders by reference, then multiplier, then offset unit and only last by offset, so with
     * equal reference and multiplier, offset 9 in unit D sorts before offset 1 in unit W.
     */
    public int compareTo(SoftDate sd)
    {
        if(m_ref != sd.m_ref)
        {
            return m_ref >= sd.m_ref ? 1 : -1;
        }
        if(m_multiplier != sd.m_multiplier)
        {
            return m_multiplier >= sd.m_multiplier ? 1 : -1;
        }
        if(m_offUnit != sd.m_offUnit)
        {
            return m_offUnit >= sd.m_offUnit ? 1 : -1;
        }
        if(m_offset != sd.m_offset)
        {
            return m_offset >= sd.m_offset ? 1 : -1;
        }
        else
        {
            return 0;
        }
    }

    public String toXML()
    {
        StringBuilder buff = new StringBuilder();
        buff.append(m_multiplier >= 0 ? '+' : '-');
        NumUtil.appendIntField(buff, Math.abs(m_multiplier), 2);
        buff.append(s_refIDs[m_ref]);
        buff.append(m_offset >= 0 ? '+' : '-');
        NumUtil.appendIntField(buff, Math.abs(m_offset), 3);
        if(m_offUnit != -1)
        {
            buff.append(s_offUnits.charAt(m_offUnit));
        }
        return buff.toString();
    }

    public String toString()
    {
        return toXML();
    }

    public int hashCode()
    {
        // Each field is folded in with factor 37, using the same four fields as equals.
        int h = m_ref;
        h = h * 37 + m_multiplier;
        h = h * 37 + m_offset;
        h = h * 37 + m_offUnit;
        return h;
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof SoftDate))
        {
            return false;
        }
        SoftDate sd = (SoftDate) obj;
        return sd.m_ref == m_ref && sd.m_multiplier == m_multiplier
                && sd.m_offset == m_offset && sd.m_offUnit == m_offUnit;
    }
}
