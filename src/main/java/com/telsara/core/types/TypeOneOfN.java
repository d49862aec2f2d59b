package com.telsara.core.types;

import com.telsara.core.OneOfN;
import com.telsara.core.OneOfNValue;
import com.telsara.core.ReasonException;
import com.telsara.core.Sorter;
import com.telsara.core.Types;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.Collator;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * An <code>IType</code> whose values are drawn from a set of
 * <code>OneOfNValue</code> members.
 */

public class TypeOneOfN extends TypeCodaType<OneOfNValue> implements Serializable
{
    /**
     * The default collation method implemented. This method will compare two
     * values based on the alphabetic ordering of their translated descriptions.
     *
     * @see #m_collationMethod
     */

    public static final int STRING_ORDER = 0;

    /**
     * Collation method. Use Constructor based order.
     *
     * @see #m_collationMethod
     */

    public static final int CONSTRUCTOR_ORDER = 1;

    /**
     * The name (the name of the <code>OneOfN</code> this type represents).
     *
     * @see #getName()
     */

    private String m_name;

    /**
     * All the possible values of this type.
     *
     * @see #getMembers()
     */

    private OneOfNValue[] m_members;

    /**
     * Set only when the first constructor receives null members. Such a type has no members, yet
     * validateOneOfN accepts any value for it.
     */
    private boolean m_genericSet;

    /**
     * The collation method to use if comparison that uses alphabetic ordering
     * is used.
     *
     * @see #compare(Locale, OneOfNValue, OneOfNValue)
     * @see #constructorCompare(Locale, OneOfNValue, OneOfNValue)
     */

    private int m_collationMethod;

    /**
     * Constructs a new <code>TypeOneOfN</code> object with the specified
     * members.
     *
     * @param members - the possible values that objects of this type can
     *                  represent.
     */

    public TypeOneOfN(OneOfNValue[] members, int collationMethod)
    {
        super();

        // A null array becomes an empty array rather than a null field, so loops over m_members
        // never need a null check.
        if (members == null)
        {
            m_members = new OneOfNValue[0];
            m_genericSet = true;
        }
        else
        {
            // The caller's array is stored as is. Its order is the order that getMembers, indexOf
            // and constructor-order comparison see.
            m_members = members;
        }

        m_collationMethod = collationMethod;
    }

    /**
     * Constructs a new <code>TypeOneOfN</code> object with the specified
     * members, using the default collation method.
     *
     * @param members - the possible values that objects of this type can
     *                  represent.
     */

    public TypeOneOfN(OneOfNValue[] members)
    {
        this(members, STRING_ORDER);
    }

    /**
     * Uses the specified <code>TypeOneOfN</code> as a template for the new
     * instance.
     *
     * @param template - the <code>TypeOneOfN</code> that the new instance
     *                   is based on.
     * @param members - the new members that will be a test for membership of
     *                  the new type.
     * @param append - specifies that the members added to the new type should
     *                 be appended to the members of the template.
     */

    public TypeOneOfN(TypeOneOfN template,
                      OneOfNValue[] members,
                      int collationMethod,
                      boolean append)
    {
        super();

        m_collationMethod = collationMethod;

        // LinkedHashSet drops duplicates and keeps first-insertion order, so a repeated value
        // stays at its earlier position. Template {A,B} with members {B,C} gives {A,B,C} when
        // appending, or {B,C,A} when not.
        LinkedHashSet<OneOfNValue> memberSet = new LinkedHashSet<OneOfNValue>();

        int mLen = members.length;

        // When not appending, the new members go in first, so they come before the template's
        // members in constructor order.
        if (!append)
        {
            for (int i = 0; i < mLen; i++)
            {
                memberSet.add(members[i]);
            }
        }

        int tLen = template.m_members.length;

        for (int i = 0; i < tLen; i++)
        {
            memberSet.add(template.m_members[i]);
        }

        // When appending, the new members go after the template's, and any already present are
        // skipped.
        if (append)
        {
            for (int i = 0; i < mLen; i++)
            {
                memberSet.add(members[i]);
            }
        }

        m_members = (OneOfNValue[])memberSet.toArray(new OneOfNValue[memberSet.size()]);
    }

    /**
     * Always appends the members to the template's members.
     */
    public TypeOneOfN(TypeOneOfN template,
                      OneOfNValue[] members,
                      int collationMethod)
    {
        this(template, members, collationMethod, true);
    }

    public TypeOneOfN(TypeOneOfN template,
                      OneOfNValue[] members)
    {
        this(template, members, STRING_ORDER, true);
    }

    /**
     * Gets the name. In other words, the name of the <code>OneOfN</code>
     * which this type represens.
     *
     * @return the name.
     */

    public String getName()
    {
        // The name is looked up on first use and cached. Types.getName is not called again once it
        // has returned non-null.
        if (m_name == null)
        {
            m_name = Types.getName(this);
        }

        return m_name;
    }

    /**
     * Gets the possible values that can be represented by this type. The
     * actual <code>OneOfNValue</code>'s will be returned so that they can be
     * tested for membership of the type.
     * <p>
     * The ordering of this array is assumed to be correct; it is returned as
     * passed in to the constructor and the individual elements of the array are
     * not sorted or modified in any way.
     *
     * @return the possible values.
     *
     * @see #TypeOneOfN(TypeOneOfN, OneOfNValue[], int, boolean)
     */

    public OneOfNValue[] getMembers()
    {
        // Returns the internal array itself, so changes the caller makes alter this type's
        // membership and order.
        return m_members;
    }

    /**
     * Returns the valid values sorted in their current locales order.
     * @param locale
     * @return list sorted by locale order
     * @throws ReasonException
     */
    public OneOfNValue[] sort(Locale locale) throws ReasonException
    {
        // Sorting works on a copy, which leaves the member order used by constructorCompare and
        // indexOf unchanged.
        int length = m_members.length;
        OneOfNValue[] members = new OneOfNValue[length];
        System.arraycopy(m_members, 0, members, 0, length);
        Sorter.sort(members, this, locale);
        return members;
    }

    /**
     * Membership is tested by identity (==), not equals. A value that is equal but not the same
     * instance is not found and raises a ReasonException.
     */
    public int indexOf(OneOfNValue oneOfNValue) throws ReasonException
    {
        int index = -1;
        int length = m_members.length;
        for (int i = 0; i < length; i++)
        {
            OneOfNValue member = m_members[i];
            if (member == oneOfNValue)
            {
                index = i;
                break;
            }
        }
        if (index == -1)
        {
            throw new ReasonException(":%CORE_OON_BAD_VALUE:O", new Object[]{oneOfNValue.getValue()});
        }

        return index;
    }

    /**
     * Serialization writes the returned Reference in place of this type.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        return new Reference(this);
    }

    /**
     * Compares the two values
     * If either argument is null, null is considred less than an actual value. If either argument is
     * of the incorrect class, a <code>ReasonException</code> is thrown.
     *
     * @param valueA The first OneOfNValue to compare.
     * @param valueB The second OneOfNValue to compare.
     *
     * @return <code>0</code> if the two values are equal,
     *         <code>-ve</code> if the first is before the second,
     *         <code>+ve</code> if the first is after the second.
     *
     * @throws ReasonException If one or more arguments are of incorrect class.
     */

    public int compare(Object valueA,
                       Object valueB) throws ReasonException
    {
        // The same instance, including both null, compares equal.
        if (valueA == valueB)
        {
            return 0;
        }

        // Null sorts before any actual value.
        if (valueA == null)
        {
            return -1;
        }

        if (valueB == null)
        {
            return 1;
        }

        try
        {
            // This overload orders by database value and ignores descriptions, member position and
            // the collation method. Database values 3 and 7 give -1.
            int intA = ((OneOfNValue)valueA).getDbValue();
            int intB = ((OneOfNValue)valueB).getDbValue();

            // A three-way test is used rather than intA - intB, which could overflow when the
            // values are far apart with opposite signs.
            return (intA < intB) ? -1 : ((intA == intB) ? 0 : 1);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }

    /**
     * Compares the two values
     * If either argument is null, null is considred less than an actual value.
     * If either argument is of the incorrect class, a <code>ReasonException</code>
     * is thrown.
     *
     * @param locale The <code>Locale</code> whose rules will determine the
     *               result of the collation.
     * @param valueA The first OneOfNValue to compare.
     * @param valueB The second OneOfNValue to compare.
     *
     * @return <code>0</code> if the two values are equal,
     *         <code>-ve</code> if the first is before the second,
     *         <code>+ve</code> if the first is after the second.
     *
     * @throws ReasonException If one or more arguments are of incorrect class.
     */

    public int compare(Locale locale,
                       Object valueA,
                       Object valueB) throws ReasonException
    {
        // Nulls are ordered as the locale-free compare orders them, first.
        if (valueA == null || valueB == null)
        {
            return compare(valueA, valueB);
        }

        // A ClassCastException from the casts becomes a ReasonException, so callers handle only
        // one error type.
        try
        {
            return compare(locale, (OneOfNValue)valueA, (OneOfNValue)valueB);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_COMPAREARG_BAD", null);
        }
    }

    /**
     * Constructs the given string into this Type's value. The returned object will be the
     * OneOfNValue of the same type.
     * If the string could not be matched onto one of the valid values, we look up by
     * the supplied string in the oneofnvalue table for this type.
     * @param strValue the string to be matched.
     *
     * @return the constructed/matched value, or null if the string could not be
     *         matched.
     */
    public OneOfNValue constructValue(String strValue)
    {
        // A lookup by string alone is tried first. Only if it finds nothing is the string looked
        // up under this type's name.
        OneOfNValue val = OneOfNValue.get(strValue);

        if (val != null)
        {
            return val;
        }

        return OneOfNValue.get(getName(), strValue);
    }

    public String convertToText(Object value)
    {
        // Anything that is not a OneOfNValue, including null, gives null.
        return (value instanceof OneOfNValue) ? value.toString() : null;
    }

    public Object convertToSchemaDTO(Object value)
    {
        return value != null ? convertToText(value) : null;
    }

    public OneOfNValue constructValueFromSchemaDTO(Object schemaDTO)
    {
        // The cast assumes the DTO is a String, which matches getSchemaDTOJavaType.
        return schemaDTO != null ? constructValue((String) schemaDTO) : null;
    }

    public Class<?> getSchemaDTOJavaType()
    {
        return String.class;
    }

    public int getMaxLength()
    {
        return -1;
    }

    public int getAlignment()
    {
        return 0;
    }

    public boolean isUpperRequired()
    {
        return false;
    }

    public boolean getAllowBlank()
    {
        return false;
    }

    public String format(Locale locale, Object obj) throws ReasonException
    {
        return formatOneOfN(locale, (OneOfNValue)obj);
    }

    public OneOfNValue parse(Locale locale,
                             String str,
                             boolean bStrict,
                             String field) throws ReasonException
    {
        return parseOneOfN(locale, str, bStrict, field);
    }

    public OneOfNValue parse(Locale locale,
                             String str,
                             boolean bStrict) throws ReasonException
    {
        return parseOneOfN(locale, str, bStrict, null);
    }

    public void validate(Object obj,
                         String field) throws ReasonException
    {
        try
        {
            validateOneOfN((OneOfNValue)obj, field);
        }
        catch (ClassCastException except)
        {
            throw new ReasonException(":%CORE_VALIDATION_FAILED", null, field);
        }
    }

    public void validate(Object obj) throws ReasonException
    {
        validate(obj, null);
    }

    /**
     * Compares the two values.
     * For the comparison to succeed, all the arguments must be non-
     * <code>null</code> and of the correct class.
     *
     * @param locale The <code>Locale</code> whose rules will determine the
     *               result of the collation.
     * @param valueA The first OneOfNValue to compare.
     * @param valueB The second OneOfNValue to compare.
     *
     * @return <code>0</code> if the two values are equal,
     *         <code>-ve</code> if the first is before the second,
     *         <code>+ve</code> if the first is after the second.
     */

    public int compare(Locale locale,
                       OneOfNValue valueA,
                       OneOfNValue valueB)
    {
        // Constructor order ignores descriptions and the locale entirely.
        if (m_collationMethod == CONSTRUCTOR_ORDER)
        {
            return constructorCompare(locale, valueA, valueB);
        }

        String strA = valueA.getDescription(locale);
        String strB = valueB.getDescription(locale);

        // A value with no description sorts before one with text, and two values without text
        // compare equal. Each case logs a diagnostic.
        if (strA == null)
        {
            Diagnostics.diagnosticMessage(0,
                                          "Attempting to compare a OneOfNValue (" +
                                          valueA.getValue() +
                                          ") with no localised text.",
                                          this);

            return (strB == null) ? 0 : -1;
        }
        else if (strB == null)
        {
            Diagnostics.diagnosticMessage(0,
                                          "Attempting to compare a OneOfNValue (" +
                                          valueB.getValue() +
                                          ") with no localised text.", this);

            return 1;
        }

        // Descriptions are ordered by the locale's collation rules rather than by char code.
        return Collator.getInstance(locale).compare(strA, strB);
    }

    /**
     * Whichever of the two values appears first in m_members is the earlier. With members {X,Y,Z},
     * comparing Z with Y meets Y first and returns 1.
     */
    public int constructorCompare(Locale locale,
                                  OneOfNValue valueA,
                                  OneOfNValue valueB)
    {
        // See if we're comparing the same object, if so, the result is 0

        if (valueA == valueB)
        {
            return 0;
        }

        // Loop over all the members and see which of the two comes first.

        for (int i = 0; i < m_members.length; i++)
        {
            if (m_members[i] == valueA)
            {
                return -1;
            }
            else if (m_members[i] == valueB)
            {
                return 1;
            }
        }

        return 0;
    }

    public String formatOneOfN(Locale locale, OneOfNValue value)
        throws ReasonException
    {
        // A null value formats as null, not as an empty string.
        return (value == null) ? null : value.getDescription(locale);
    }

    public OneOfNValue parseOneOfN(Locale locale,
                                   String str,
                                   boolean bStrict,
                                   String field) throws ReasonException
    {
        // Input is matched against each member's description in this locale, ignoring case. If two
        // members share a description, the first one wins.
        for (int i = 0 ; i < m_members.length ; i++)
        {
            OneOfNValue member = m_members[i];
            String description = member.getDescription(locale);

            if (description != null && description.equalsIgnoreCase(str))
            {
                return member;
            }
        }

        // A non-strict parse of an unmatched string returns OneOfN.NULL rather than null.
        if (bStrict)
        {
            throw new ReasonException(":%CORE_OON_BAD_VALUE:$",
                                      new Object[]{str}, field);
        }

        return OneOfN.NULL;
    }

    public OneOfNValue parseOneOfN(Locale locale,
                                   String str,
                                   boolean bStrict) throws ReasonException
    {
        return parseOneOfN(locale, str, bStrict, null);
    }

    /**
     * Validates that the provided value belongs to the type.
     * 
     * A generic set (constructed without members) accepts any value;
     * otherwise the provided value must be one of the members.
     */
    
    public void validateOneOfN(OneOfNValue value, String field) throws ReasonException
    {
        // A generic set accepts every value, null included.
        if (m_genericSet) return;

        // Membership is tested by identity, as in indexOf.
        for (int i = 0 ; i < m_members.length ; i++)
        {
            if (m_members[i] == value)
            {
                return;
            }
        }

        throw new ReasonException(":%CORE_OON_BAD_VALUE:O",
                                  new Object[]{value}, field);
    }

    public void validateOneOfN(OneOfNValue value) throws ReasonException
    {
        validateOneOfN(value, null);
    }

    /**
     * Any failure from super.clone becomes an InternalError, so callers need not handle a checked
     * exception.
     */
    public IType<OneOfNValue> clone()
    {
        try
        {
            return (IType<OneOfNValue>)super.clone();
        }
        catch (Exception e)
        {
            throw new InternalError("Failed to clone " + toString());
        }
    }

    /**
     * Determines whether this type converts to and from the same values as
     * another.
     *
     * @param obj The object to check for equivalence with.
     *
     * @return <code>true</code> if the two types are equivalent,
     *         <code>false</code> otherwise.
     */

    public boolean same(IType<?> obj)
    {
        // Two types are the same when they share a collation method and a member count, and each
        // of this type's members validates in the other. Member order is not compared.
        if (!(obj instanceof TypeOneOfN))
        {
            return false;
        }

        TypeOneOfN other = (TypeOneOfN)obj;

        if (m_collationMethod != other.m_collationMethod)
        {
            return false;
        }

        if (m_members.length != other.m_members.length)
        {
            return false;
        }

        try
        {
            for (int i = 0 ; i < m_members.length ; i++)
            {
                other.validateOneOfN(m_members[i]);
            }

            // Everything checks out

            return true;
        }
        catch (ReasonException re)
        {
            // A member of this type is not a member of the other

            return false;
        }
    }

    /**
     * Returns a string representation of this type.
     *
     * @return the object converted to a string.
     */

    public String toString()
    {
        return Types.getName(this);
    }

    public String getSchemaType()
    {
        return "string";
    }

    public String getSchemaNameSpace()
    {
        return "http://www.w3.org/2001/XMLSchema";
    }

    public int getDBModelType()
    {
        return 5;
    }

    public Class<?> getJavaType()
    {
        return OneOfNValue.class;
    }

    /**
     * Checks a single character. It passes if any member's description in this locale contains it.
     */
    public char validateAndFormatChar(char ch, Locale locale) throws ReasonException
    {
        for (int i = 0 ; i < m_members.length ; i++)
        {
            OneOfNValue member = m_members[i];
            String description = member.getDescription(locale);

            if (description != null && description.indexOf(ch) > -1)
            {
                return ch;
            }
        }

        throw new ReasonException(":%CORE_STR_INV_CHAR:$", new Object[] { String.valueOf(ch) });
    }

    public boolean isDomainToDbModelMappingRequired()
    {
        return true;
    }

    /**
     * The database holds the text form produced by convertToText, and reading it back goes through
     * constructValue.
     */
    public OneOfNValue dbModelToDomain(Object dbModel)
    {
        return constructValue((String) dbModel);
    }

    public Object domainToDbModel(Object domain)
    {
        return convertToText(domain);
    }
}
