/*
 * Stores Date values as whole seconds since the Unix epoch, both as text and as a BigDecimal
 * database value, while the domain value stays a java.util.Date in milliseconds. Each conversion
 * multiplies or divides by SCALE. Equivalence compares only the allow-blank flag.
 */
package com.telsara.core.types;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Posix time - i.e. the number of seconds since 1st Jan 1970
 */
public class TypePosixTime extends TypeDate
{
    private boolean m_allowBlank;

    /**
     * Milliseconds per second; for example, the text "1500" becomes a Date at 1,500,000 ms.
     */
    private static final long SCALE = 1000l;
    
    public TypePosixTime(boolean allowBlank)
    {
        super (true, true, allowBlank);        

        m_allowBlank = allowBlank;
    }
    
    public Object constructValue(String strValue)
    {
        // Non-numeric text makes Long.parseLong throw a NumberFormatException.
        long longVal = Long.parseLong(strValue);
        return new Date(longVal * SCALE);
    }

    public String convertToText(Object value)
    {
        Date theDate = (Date)value;

        // Convert from milliseconds to seconds

        long longVal = theDate.getTime() / SCALE;
        // The integer division drops sub-second milliseconds, truncating toward zero, so 1999 ms
        // gives "1" and -1500 ms gives "-1".
        return Long.toString(longVal);
    }
 
    public int getDBModelType()
    {
        return 16;
    }    
    
    public Class<?> getJavaType()
    {
        return Date.class;
    }

    public Class<?> getDatabaseModelJavaType()
    {
        return BigDecimal.class;
    }
    
    public boolean same(IType<?> other)
    {
        if (other instanceof TypePosixTime)
        {
            TypePosixTime otherType = (TypePosixTime) other;
            
            return otherType.m_allowBlank == this.m_allowBlank;
        }
        else
        {
            return false;
        }
    }

    public boolean isDomainToDbModelMappingRequired()
    {
        return true;
    }

    public Object domainToDbModel(Object domain)
    {
        if (domain != null)
        {
            Date domainDate = (Date) domain;
            // This uses the same truncation as convertToText, so the stored value is always a
            // whole number of seconds.
            long longVal = domainDate.getTime() / SCALE;
            
            return new BigDecimal(longVal);
        } 
        else
        {
            return null;
        }
    }

    public Object dbModelToDomain(Object dbModel)
    {
        if (dbModel != null)
        {
            // longValue discards any fractional part of the stored seconds before scaling up to
            // milliseconds.
            long longVal = ((BigDecimal) dbModel).longValue() * SCALE;
            
            return new Date(longVal);
        }
        else        
        {
            return null;
        }
    }

    public boolean isDomainToDbParameterMappingRequired()
    {
        return true;
    }

    public Object domainToDbParameter(Object domain)
    {
        // Parameters use the same seconds BigDecimal as stored values, and null stays null.
        return domainToDbModel(domain);
    }
}
