package com.telsara.core;

import com.telsara.core.jaas.ClientJaasConfiguration;
import com.telsara.core.jaas.JaasConfiguration;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Supplies the subject of a JAAS login under the client configuration, which uses the Kerberos
 * ticket cache of the user running the process.
 */
public class DefaultSingleSignOnHandler
	implements ISingleSignOnHandler
{
	private Subject m_subject;

	/**
	 * Logs in on the first call and returns the same subject afterwards.
	 */
	public synchronized Subject getSubject()
		throws ReasonException
	{
		if (m_subject == null)
		{
			JaasConfiguration.initialise(ClientJaasConfiguration.class, ClientJaasConfiguration.APP_NAME);
			try
			{
				LoginContext context = new LoginContext(ClientJaasConfiguration.APP_NAME);
				context.login();
				m_subject = context.getSubject();
			}
			catch (LoginException e)
			{
				throw ReasonException.wrapException(e);
			}
		}
		return m_subject;
	}
}
