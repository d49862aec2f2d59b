package com.telsara.core.types;

import java.math.BigDecimal;

/**
 * Holds the process-wide provider of default numeric bounds, used whenever a TypeNumber has no
 * explicit minimum or maximum.
 */
public final class TypeNumberHelper
{
    public interface ITypeNumberHelper
    {
        public BigDecimal getServerMaxValue(int dps);

        public BigDecimal getServerMinValue(int dps);
    }

    private static ITypeNumberHelper s_imp;

    /**
     * Can be set only once; a second call throws even with the same instance. Passing null leaves
     * it unset, so a later call still succeeds.
     */
    public static void setImplementation(ITypeNumberHelper imp)
    {
        if (s_imp != null)
        {
            throw new IllegalStateException("The ITypeNumberHelper implementation has already been set.");
        }

        s_imp = imp;
    }

    private static ITypeNumberHelper getImplementation()
    {
        ITypeNumberHelper imp = s_imp;

        // The default is rebuilt on each call and not stored, so a later setImplementation still
        // takes effect.
        if (imp == null)
        {
            imp = new ITypeNumberHelper()
            {
                public BigDecimal getServerMaxValue(int dps)
                {
                    // Seventeen nines, with the point placed dps digits from the right: dps 2
                    // gives 999999999999999.99. Zero or negative dps gives the whole integer.
                    StringBuilder buff = new StringBuilder("99999999999999999");

                    if (dps > 0)
                    {
                        buff.insert(buff.length() - dps, ".");
                    }

                    return new BigDecimal(buff.toString());
                }

                public BigDecimal getServerMinValue(int dps)
                {
                    // The minimum is always the negated maximum, so the default range is symmetric
                    // around zero.
                    return getServerMaxValue(dps).negate();
                }
            };
        }

        return imp;
    }

    /**
     * works out an approximate maximum value for a decimal in the particular server
     * 
     * @return the approximate server max
     */
    public static BigDecimal getServerMaxValue(int dps)
    {
        BigDecimal value = getImplementation().getServerMaxValue(dps);
        return value;
    }

    /**
     * works out an approximate minimum value for a decimal in the particular server
     * 
     * @return the approximate server min
     */
    public static BigDecimal getServerMinValue(int dps)
    {
        BigDecimal value = getImplementation().getServerMinValue(dps);
        return value;
    }
}
