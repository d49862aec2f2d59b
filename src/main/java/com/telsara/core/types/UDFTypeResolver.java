/*
 * Holds a single static IUDFTypeResolver that setImplementation must install once before any
 * getType call, which delegates to it; a second set or an early lookup throws
 * IllegalStateException.
 */
package com.telsara.core.types;

/**
 * Implementation provider for {@link IUDFTypeResolver}.
 */
public final class UDFTypeResolver {

    private static IUDFTypeResolver s_implementation;
    
    public static void setImplementation (IUDFTypeResolver implementation) {
    
        // Passing null here leaves the slot unset, so a later call can still set it.
        if (s_implementation != null) {
            throw new IllegalStateException ("The IUDFTypeResolver implementation has already been set.");
        }
    
        s_implementation = implementation;
    }
    
    private static IUDFTypeResolver getImplementation () {
    
        if (s_implementation == null) {
            throw new IllegalStateException ("The IUDFTypeResolver implementation has not been set.");
        }
        
        return s_implementation;
    }
    
    public static IType<?> getType(Object udfMaster){
    	return getImplementation().getType(udfMaster);
    }
    
     
    private UDFTypeResolver(){
    	
    }
}
