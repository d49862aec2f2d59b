/*
 * A TypeNumber variant for rates. Each of its three constructors hands its arguments unchanged to
 * the matching TypeNumber constructor, so all numeric behaviour comes from TypeNumber. It differs
 * only in the database model code it reports and in requiring a TypeRate for equivalence.
 */
package com.telsara.core.types;

import java.math.BigDecimal;

public class TypeRate extends TypeNumber
{
    public TypeRate(int dp, 
                       boolean allowBlank,
                       BigDecimal minValue,
                       BigDecimal maxValue,
                       boolean signed,
                       boolean grouping,
                       boolean money,
                       int     maxLength)
    {
        super(dp, allowBlank, minValue, maxValue, signed, grouping, money, maxLength);
    }

    public TypeRate(int dp, 
                       boolean allowBlank,
                       BigDecimal minValue,
                       BigDecimal maxValue,
                       boolean signed,
                       boolean grouping,
                       boolean money)
    {
        super(dp, allowBlank, minValue, maxValue, signed, grouping, money);
    }

    public TypeRate(int dp,
                       boolean allowBlank,
                       BigDecimal minValue,
                       BigDecimal maxValue,
                       boolean signed,
                       boolean grouping)
    {
        super(dp, allowBlank, minValue, maxValue, signed, grouping);
    }
    
    /**
     * A fixed model code that sets rates apart from other TypeNumber variants, such as
     * TypePercent.
     */
    public int getDBModelType()
    {
        return 17;
    }
    
    public boolean same(IType<?> obj)
    {
        // A TypePercent or plain TypeNumber with the same settings is never the same as a rate
        // type; only then are the numeric settings compared by TypeNumber.
        if (!(obj instanceof TypeRate))
        {
            return false;
        }
        
        return super.same(obj);
    }
}
