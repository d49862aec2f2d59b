/*
 * A TypeNumber variant for percentages. Each of its three constructors passes its arguments
 * unchanged to the matching TypeNumber constructor, so validation, formatting and parsing all come
 * from TypeNumber. It differs only in the database model code it reports and in how strictly it
 * judges equivalence.
 */
package com.telsara.core.types;

import java.math.BigDecimal;

public class TypePercent extends TypeNumber
{
    public TypePercent(int dp, 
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

    public TypePercent(int dp, 
                       boolean allowBlank,
                       BigDecimal minValue,
                       BigDecimal maxValue,
                       boolean signed,
                       boolean grouping,
                       boolean money)
    {
        super(dp, allowBlank, minValue, maxValue, signed, grouping, money);
    }

    public TypePercent(int dp,
                       boolean allowBlank,
                       BigDecimal minValue,
                       BigDecimal maxValue,
                       boolean signed,
                       boolean grouping)
    {
        super(dp, allowBlank, minValue, maxValue, signed, grouping);
    }
    
    /**
     * A fixed model code that tells percentages apart from other TypeNumber variants, such as
     * TypeRate, which reports a different code.
     */
    public int getDBModelType()
    {
        return 18;
    }    

    public boolean same(IType<?> obj)
    {
        // A plain TypeNumber, or a TypeRate with identical settings, is never the same as a
        // percent type; only after that check do the numeric settings get compared by TypeNumber.
        if (!(obj instanceof TypePercent))
        {
            return false;
        }
        
        return super.same(obj);
    }
}
