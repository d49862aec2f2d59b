package com.telsara.core.types;

import com.telsara.core.ICompare;
import com.telsara.core.ReasonException;

import java.util.Locale;

/**
 * The definition of a type: how values of the type are parsed, formatted, validated and
 * compared, and how they map to XML text, schema data transfer objects and the database model.
 * TypeCodaType provides default implementations of the mapping methods.
 */
public interface IType<T> extends ICompare, Cloneable {

    /**
     * Compare two values of this type, nulls first.
     * 
     * @param valueA The first value.
     * @param valueB The second value.
     * @return -1, 0 or 1 as valueA is less than, equal to or greater than valueB.
     * @throws ReasonException if a value is not of this type.
     */
    public int compare(Object valueA, Object valueB) throws ReasonException;

    /**
     * Construct a value from its XML text.
     * 
     * @param value Value as text.
     * @return The value that the text represents.
     */
    public T constructValue(String value);

    /**
     * Convert a value to its XML text; the reverse of constructValue.
     * 
     * @param value The value.
     * @return The text.
     */
    public String convertToText(Object value);

    /**
     * Get the maximum number of characters allowed by this type.
     * 
     * @return The maximum number of characters.
     */
    public int getMaxLength();

    /**
     * Get the character alignment: 0 for left, 1 for right.
     * 
     * @return Alignment constant.
     */
    public int getAlignment();

    /**
     * Get whether upper case is required.
     * 
     * @return Whether upper case is required.
     */
    public boolean isUpperRequired();

    /**
     * Does this type allow blanks?
     * 
     * @return Whether blanks are allowed.
     */
    public boolean getAllowBlank();

    /**
     * Format a value for display in a locale.
     * 
     * @param locale The locale.
     * @param value The value.
     * @return The formatted text.
     * @throws ReasonException if the value is not of this type.
     */
    public String format(Locale locale, Object value) throws ReasonException;

    /**
     * Parse text entered in a locale.
     * 
     * @param locale The locale.
     * @param str The text.
     * @param bStrict Whether to use strict parsing.
     * @param field The field named in any ReasonException.
     * @return The value.
     * @throws ReasonException if the text is invalid.
     */
    public T parse(Locale locale, String str, boolean bStrict, String field) throws ReasonException;

    /**
     * Parse text entered in a locale.
     * 
     * @param locale The locale.
     * @param str The text.
     * @param bStrict Whether to use strict parsing.
     * @return The value.
     * @throws ReasonException if the text is invalid.
     */
    public T parse(Locale locale, String str, boolean bStrict) throws ReasonException;

    /**
     * Test whether a value meets the rules of this type.
     * 
     * @param value The value.
     * @param field The field named in any ReasonException.
     * @throws ReasonException if the rules are not met.
     */
    public void validate(Object value, String field) throws ReasonException;

    /**
     * Test whether a value meets the rules of this type.
     * 
     * @param value The value.
     * @throws ReasonException if the rules are not met.
     */
    public void validate(Object value) throws ReasonException;

    /**
     * Validate a character typed into a field of this type.
     * 
     * @param ch The character.
     * @param locale The locale.
     * @return The character to use.
     * @throws ReasonException if the character is not allowed.
     */
    public char validateAndFormatChar(char ch, Locale locale) throws ReasonException;

    /**
     * Test whether another type has the same settings as this one.
     * 
     * @param obj The other type.
     * @return Whether they are the same.
     */
    public boolean same(IType<?> obj);

    /**
     * Create a copy of this type.
     * 
     * @return The copy.
     */
    public IType<T> clone();

    /**
     * Get the schema type name. Used when creating XML schemas.
     * 
     * @return Schema type name.
     */
    public String getSchemaType();

    /**
     * Get the name space of the schema type.
     * 
     * @return The name space.
     */
    public String getSchemaNameSpace();

    /**
     * Get the number associated with the database model type.
     * 
     * @return Database model type.
     */
    public int getDBModelType();

    /**
     * Get the Java class of the values of this type.
     * 
     * @return The class.
     */
    public Class<?> getJavaType();

    /**
     * Get the Java class of the database model form of a value.
     * 
     * @return The class.
     */
    public Class<?> getDatabaseModelJavaType();

    /**
     * Get the Java class of the schema data transfer form of a value.
     * 
     * @return The class.
     */
    public Class<?> getSchemaDTOJavaType();

    /**
     * Construct the schema data transfer form of a value from its XML text.
     * 
     * @param data The text.
     * @return The schema data transfer object.
     */
    public Object constructSchemaDTO(String data);

    /**
     * Convert the schema data transfer form of a value to its XML text.
     * 
     * @param schemaDTO The schema data transfer object.
     * @return The text.
     */
    public String convertSchemaDTOToXML(Object schemaDTO);

    /**
     * Convert a value to its schema data transfer form.
     * 
     * @param value The value.
     * @return The schema data transfer object.
     */
    public Object convertToSchemaDTO(Object value);

    /**
     * Construct a value from its schema data transfer form.
     * 
     * @param schemaDTO The schema data transfer object.
     * @return The value.
     */
    public T constructValueFromSchemaDTO(Object schemaDTO);

    /**
     * Does a value need mapping to reach the database model?
     * 
     * @return Whether domainToDbModel changes values.
     */
    public boolean isDomainToDbModelMappingRequired();

    /**
     * Map a value to the database model.
     * 
     * @param domainValue The value.
     * @return The database model value.
     */
    public Object domainToDbModel(Object domainValue);

    /**
     * Map a database model value to a value.
     * 
     * @param dbModelValue The database model value.
     * @return The value.
     */
    public T dbModelToDomain(Object dbModelValue);

    /**
     * Does a value need mapping to be a database query parameter?
     * 
     * @return Whether domainToDbParameter changes values.
     */
    public boolean isDomainToDbParameterMappingRequired();

    /**
     * Map a value to a database query parameter.
     * 
     * @param domainValue The value.
     * @return The parameter.
     */
    public Object domainToDbParameter(Object domainValue);

    /**
     * Get the hash code of a value of this type.
     * 
     * @param obj The value.
     * @return The hash code.
     */
    public int getHashCodeValue(Object obj);
}
