package com.telsara.xml.router;

/**
 * The Route class encapsulates the notion of what kind of consumer we're servicing,
 * by holding qualification common to all services rather than particular to services.
 * 
 * There are three possibilities: Internal, Coda and External.
 *
 */

public enum Route
{

	/**
	 * This is used by internal calls, which are not licensed and whose
	 * business logic is trusted.
	 * 
	 */

	INTERNAL( false, true ),

	/**
	 * This is used by a "white-listed" consumer that is licensed and whose
	 * business logic is trusted.
	 *
	 */

	CODA( true, true ),

	/**
	 *  This covers ... anything else 
	 */

	EXTERNAL( true, false );

	
	/**
	 * The second flag drives both trust and the castor fix, so they always agree. Only INTERNAL is
	 * unlicensed, and only EXTERNAL is untrusted.
	 */
	private final boolean m_licensed, m_codaWebClient;
	
	private Route( boolean licensed, boolean codaWebClient )
	{
		m_licensed = 		licensed;
		m_codaWebClient = 	codaWebClient;
	}

	/**
	 * @return true if the client of this route is licensed.
	 */
	
	public boolean getLicensed() 					{ return m_licensed; }

	/**
	 * @return true if we can trust the client to get business rules right
	 */
	
	public boolean isClientBusinessLogicTrusted() 	{ return m_codaWebClient; }

	/**
	 * 
	 * @return true if the castor fix applies to this route
	 */

	public boolean isCastorFix()					{ return m_codaWebClient; }
}
