package com.telsara.core.types;

/**
 * A partial implementation of IType, which provides simple and default
 * implementations of the various CODA types (e.g. CodaDTO Services Layer,
 * Domain and Persistence layer types).
 */
public abstract class TypeCodaType<T> implements IType<T> {

    /**
     * Equality stays Object identity and subclasses cannot change it. Two types with identical
     * settings are not equal; use same() to compare settings.
     */
    @Override
    public final boolean equals(Object o) {
        return super.equals(o);
    }

    @SuppressWarnings("unchecked")
    @Override
    public IType<T> clone() {
        // Object.clone makes a shallow copy. Any failure, including a missing Cloneable, is
        // rethrown as an unchecked InternalError.
        try {
            return (IType<T>) super.clone();
        } catch (Exception e) {
            throw new InternalError("Failed to clone " + toString());
        }
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public Class<?> getDatabaseModelJavaType() {
        return getJavaType();
    }

    @Override
    public Class<?> getSchemaDTOJavaType() {
        return getJavaType();
    }

    @Override
    public Object constructSchemaDTO(String data) {
        // Text goes to a value through constructValue, then to the schema form. The method below
        // does the reverse through convertToText.
        return convertToSchemaDTO(constructValue(data));
    }

    @Override
    public String convertSchemaDTOToXML(Object schemaDTO) {
        return convertToText(constructValueFromSchemaDTO(schemaDTO));
    }

    /**
     * This method takes the value for a type and returns the schema data
     * transfer object representation. This default implementation returns
     * the value unchanged.
     * 
     * Each IType implmentation should override this method if the value is not
     * the schema data transfer representation.
     * 
     * @param value the value of the property.
     * @return the schema representation of the value.
     */
    @Override
    public Object convertToSchemaDTO(Object value) {
    	return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T constructValueFromSchemaDTO(Object schemaDTO) {
        // The cast is unchecked. A wrong type shows up as a ClassCastException where the caller
        // uses the result, not here.
        return (T)schemaDTO;
    }

    @Override
    public boolean isDomainToDbModelMappingRequired() {
        return false;
    }

    @Override
    public Object domainToDbModel(Object domainValue) {
        return domainValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T dbModelToDomain(Object dbModelValue) {
        return (T)dbModelValue;
    }

    @Override
    public boolean isDomainToDbParameterMappingRequired() {
        return false;
    }

    @Override
    public Object domainToDbParameter(Object domainValue) {
        return domainValue;
    }
    
    @Override
    public int getHashCodeValue(Object obj) {
        // A null obj throws NullPointerException.
        return obj.hashCode();
    }
}
