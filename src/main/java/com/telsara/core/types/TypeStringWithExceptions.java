package com.telsara.core.types;

import com.telsara.core.ReasonException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * An abstract string type that accepts exception values regardless of the template type's rules.
 */
public abstract class TypeStringWithExceptions extends TypeString
{
    
    /**
     * Allows a specific set of values.
     */
    public static class AllowSpecific extends TypeStringWithExceptions
    {
        /** Constructor. Copies items from template */
        public AllowSpecific(TypeString template, String... exceptions)
        {
            // Settings are copied from the template, but its character and string caches are not;
            // this instance starts with empty ones.
            super(template);
            // Duplicate exception values collapse into one entry, and no exceptions gives an empty
            // set.
            m_exceptions = new HashSet<String>(exceptions.length);
            for (String s : exceptions)
            {
                m_exceptions.add(s);
            }
        }
        
        /* (non-Javadoc)
         * @see com.telsara.core.types.TypeStringWithExceptions#isException(java.lang.String)
         */
        @Override
        protected boolean isException(String value)
        {
            return m_exceptions.contains(value);
        }

        /* (non-Javadoc)
         * @see com.telsara.core.types.TypeStringWithExceptions#isExceptionChar(char, java.util.Locale)
         */
        @Override
        protected boolean isExceptionChar(char c, java.util.Locale locale)
        {
            // Built once, on first use, from the exception values.
            if (m_exceptionCharacters == null)
            {
                buildExceptionCharacters();
            }
            
            // Any character that occurs in any exception value is accepted on its own. For
            // example, the exception "N/A" lets '/' through validateAndFormatChar anywhere.
            return m_exceptionCharacters.contains(c);
        }

        /* (non-Javadoc)
         * @see com.telsara.core.types.IType#same(com.telsara.core.types.IType)
         */
        @Override
        public boolean same(IType<?> o)
        {
            if(!(o instanceof AllowSpecific))
            {
                return false;
            }
            
            AllowSpecific other = (AllowSpecific)o;
            
            // Both the base settings and the exception sets must match.
            return super.same(o)
                && other.m_exceptions.equals(m_exceptions);
        }
        
        
        private void buildExceptionCharacters()
        {
            m_exceptionCharacters = new HashSet<Character>();
            for (String candidate : m_exceptions)
            {
                for (int i = candidate.length() - 1; i >= 0; --i)
                {
                    m_exceptionCharacters.add(candidate.charAt(i));
                }
            }
        }

        private Set<String> m_exceptions;
        private Set<Character> m_exceptionCharacters;
    }
    
    /** Constructor. Copies items from template */
    public TypeStringWithExceptions(TypeString template)
    {
        // If the template is itself a TypeStringWithExceptions, its overridden getAllowBlank is
        // used, so an exception of "" carries over as allowBlank true.
        super(template.getTextGroups(),
              template.getAllowBlank(),
              template.getMaxLength(),
              template.isUpperRequired(),
              template.getAlignment(),
              template.isLeadingSpacesAllowed(),
              template.isTrailingSpacesAllowed(),
              template.isPassword(),
              template.getDBModelType());
    }

    /**
     * @param value possibly special value
     * @return true if the value is an exception.
     */
    protected abstract boolean isException(String value);

    /*
     *  (non-Javadoc)
     * @see com.telsara.core.types.TypeString#getAllowBlank()
     */
    @Override
    public boolean getAllowBlank()
    {
        // Having the empty string as an exception makes blank values allowed.
        return super.getAllowBlank() || isException("");
    }
    
    /** 
     * {@inheritDoc}
     * 
     * @throws ReasonException if validation fails 
     */
    @Override
    public void validate(Object context, String key) throws ReasonException
    {
        try
        {
            // Exception values skip every check, including max length.
            if (!isException((String)context))
            {
                super.validate(context, key);
            }
        }
        catch (ClassCastException e)
        {
            throw new ReasonException(":%CORE_VALIDATION_FAILED",null, key);
        }
    }

    /** 
     * {@inheritDoc}
     * 
     * @throws ReasonException if validation fails 
     */
    @Override
    public void validate(Object context) throws ReasonException
    {
        try
        {
            if (!isException((String)context))
            {
                super.validate(context);
            }
        }
        catch (ClassCastException e)
        {
            // The cast selects the constructor whose second parameter is an argument array.
            throw new ReasonException(":%CORE_VALIDATION_FAILED", (Object [])null);
        }
    }

    /*
     * @see com.telsara.core.types.TypeString#validateAndFormatChar(char, java.util.Locale)
     */
    public char validateAndFormatChar(char c, Locale locale) throws ReasonException
    {
        // Exception characters are returned before any group check and are never upper-cased.
        if (isExceptionChar(c, locale))
        {
            return c;
        }
        return super.validateAndFormatChar(c, locale);
    }

    /**
     * @param c       char
     * @param locale  to be passed to format
     * @return true if the value is an exception.
     */
    protected abstract boolean isExceptionChar(char c, java.util.Locale locale);

    public IType<String> clone()
    {
        try
        {
            return (IType<String>) super.clone();
        }
        catch (Exception e)
        {
            throw new InternalError("Failed to clone " + this.toString());
        }
    }

    /**
     * Validate a string value.  Any instance of the predetermined exception string will be valid.
     *
     * @param value the value to validate.
     * @param key The translation key of the object being validated.
     * 
     * @throws ReasonException if validation fails 
     */
    public void validateString(String value, String key) throws ReasonException
    {
        // This is reached from TypeString.validate as well, because validateString is dispatched
        // virtually.
        if (!isException(value))
        {
            super.validateString(value, key);
        }
    }

    /**
     * Validate a string value.  Any instance of the predetermined exception string will be valid.
     *
     * @param value the value to validate.
     * 
     * @throws ReasonException if validation fails 
     */
    @Override
    public void validateString(String value) throws ReasonException
    {
        if (!isException(value))
        {
            super.validateString(value);
        }
    }
}
