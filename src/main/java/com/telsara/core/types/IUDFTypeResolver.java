package com.telsara.core.types;

/**
 * Resolves the type of a user defined field. Set through {@link UDFTypeResolver}.
 */
public interface IUDFTypeResolver {

    /**
     * Get the type of a user defined field.
     * 
     * @param udfMaster The user defined field's master.
     * @return The type.
     */
    public IType<?> getType(Object udfMaster);
}
