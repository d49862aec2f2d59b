package com.telsara.core.types;

/**
 * A format type. 
 */
public class TypeNumberFormat extends TypeString {
	
    /** Currency symbol placeholder. */
    public static final char CURRENCY_PLACEHOLDER_NORMAL = (char)0x00A4;
    /** Internal representation of the currency symbol placeholder. */
    private static final char CURRENCY_PLACEHOLDER_INTERNAL = '=';
    
    /**
     * Construct with max length.
     * @param allowBlank Whether to allow blank.
     * @param maxLength Max length.
     */
    public TypeNumberFormat(boolean allowBlank, int maxLength)
    {
    	// Values are number format patterns. The database stores the currency placeholder as '='
    	// and the domain shows it as the generic currency sign, so any '=' read from the database
    	// becomes that sign.
    	super(923, allowBlank, maxLength, false, 0, false, false, false);
    }

    /**
     * Test weather another object is the same type as this one.
     * @param obj An object.
     * @return Whether another object is the same type as this one.
     */
    public boolean same(IType<?> obj)
    {
		// Only another TypeNumberFormat can match. A plain TypeString with identical settings is
		// never the same type.
		if (!(obj instanceof TypeNumberFormat)) return false;

        return super.same(obj);
    }

    /**
     * Map numer format from database model to domain.
     * 
     * @param dbModel Database model value.
     * @return Domain model value.
     */
	@Override
	public String dbModelToDomain(Object dbModel) {
    	// Null?.
    	if (dbModel == null)
    	{
    		// Do nothing.
    		return null;
    	}
    	// Map the value.
        return ((String)dbModel).replace(CURRENCY_PLACEHOLDER_INTERNAL, CURRENCY_PLACEHOLDER_NORMAL);
	}

	/**
	 * Map numer format from domain to database model.
	 * 
	 * @param domain Domain model value.
	 * @return Database model value.
	 */
	@Override
	public Object domainToDbModel(Object domain) {
    	// Null?.
    	if (domain == null)
    	{
    		// Do nothing.
    		return null;
    	}
    	// Map the value.
        return ((String)domain).replace(CURRENCY_PLACEHOLDER_NORMAL, CURRENCY_PLACEHOLDER_INTERNAL);
	}

	/**
	 * Map numer format from domain to database parameter.
	 * 
	 * @param domain Domain model value.
	 * @return Database parameter value.
	 */
    public Object domainToDbParameter(Object domain) {
		// Map the value.
    	return this.domainToDbModel(domain);
    }
    
    /**
     * Reports whether domain to database model value mapping required.
     * 
     * @return Reports whether domain to database model mapping required.
     */
    public boolean isDomainToDbModelMappingRequired() {
		// Mapping is required.
		return true;
    }
    
    /**
     * Reports whether domain to database parameter value mapping required.
     * 
     * @return Reports whether domain to database parameter mapping required.
     */
    public boolean isDomainToDbParameterMappingRequired() {
		// Mapping is required.
		return true;
    }

}
