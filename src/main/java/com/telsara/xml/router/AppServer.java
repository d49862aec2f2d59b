/*
 * Represents one logical application server that is located through a name server. Construction
 * reads the options, can build a connection pool and resolves the server's address at once. After
 * that it hands out connections from the thread's own set, from the pool or newly built, and caps
 * and spaces how many are issued. Authentication, schema retrieval and logoff run over those
 * connections with retries, and every error is tagged with a reason before it is rethrown. Static
 * helpers do one-off name-server enquiry, register and unregister, and close per-thread
 * connections at the end of a request or transaction. They also classify the calling code from its
 * stack trace to build the client info sent on the wire.
 */
package com.telsara.xml.router;

import com.telsara.core.BoolUtil;
import com.telsara.core.DateUtil;
import com.telsara.core.IAppserverConnection;
import com.telsara.core.IRouterConnectionSet;
import com.telsara.core.IThreadLocal;
import com.telsara.core.Options;
import com.telsara.core.ReasonException;
import com.telsara.core.ReasonMessage;
import com.telsara.core.StringUtil;
import com.telsara.core.ThreadData;
import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.encryption.Password;
import com.telsara.core.types.TypeBoolean;
import com.telsara.xml.Configuration;
import com.telsara.xml.server.ApplicationServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Every connection this class builds is given this instance. Attachment calls go to a plugged-in
 * site when one is set; otherwise they use local files.
 */
public class AppServer implements IAttachmentsHandler
{

	/**
	 * Number of attempts, not retries. getASV uses it when retry is requested, and authenticate
	 * and getSchemas use it for their own loops.
	 */
	static final int CONNECTION_RETRIES = 3;

	/**
	 * Name-server address built from the nsv and port options; getLSVAddress asks this server
	 * where the logical server lives.
	 */
	private ServerAddress m_NSV;
	/**
	 * Last resolved logical-server address. It stays null until the first enquiry succeeds and is
	 * replaced whenever it reports hasFailed.
	 */
	private ServerAddress m_LSV = null;

	private String m_LSVName;

	/**
	 * Built as name@nsv:port in init; toString returns it, so it prefixes every diagnostic line.
	 */
	private String m_id;

	/**
	 * Starts as the configured encoding and is replaced once by the encoding the name server
	 * reports, if that is non-empty.
	 */
	private String m_LSVCharacterEncoding;
	/**
	 * This flag and the app ID, password-encryption and principal fields are filled only by the
	 * first successful enquiry. A later re-resolution after a failure leaves them unchanged.
	 */
	private boolean m_ldapAuthentication;
	private boolean m_responseNamespaces;
	private String m_LSVAppID;
	private String m_LSVPasswordEncryptionType;

	/**
	 * Null unless pooling is enabled with a pool size above zero; getASV then draws from it
	 * instead of building connections directly.
	 */
	private Pool m_pool;

	/**
	 * Package-visible so the static cleanup helpers can read the owning instance's flag through a
	 * connection.
	 */
	boolean m_diagnostics;

	/**
	 * Sequence number of connections issued by gainConnection; each caller receives the newly
	 * incremented value.
	 */
	private int m_indexNumber;
	/**
	 * Connections currently counted against m_connectionMaximum. gainConnection raises it only
	 * after checking it is below the cap, so it never exceeds the cap.
	 */
	private int m_connectionCount;
	/**
	 * Callers currently inside gainConnection; it is only read by the diagnostic output here.
	 */
	private int m_waitingConnections;

	/**
	 * Cap from the running-connections option, raised by the pool size plus the active pool size
	 * when a pool is built.
	 */
	private int m_connectionMaximum;
	/**
	 * Minimum spacing in milliseconds between connections issued by gainConnection. Twenty times
	 * this value is also the back-off before a failed address is re-resolved.
	 */
	private long m_connectionInterval;
	private long m_lastConnectionTime;
	
	/**
	 * Company-list limit passed to every connection this class builds.
	 */
	private int m_maxCmps;

	private boolean m_responseThread;
	/**
	 * Optional delegate for attachment streams, set by setAttachmentSite; null means local files
	 * are used.
	 */
	private IAttachmentsHandler m_attachmentSite;

	private String m_appServerPrincipal;

	/**
	 * Result codes in the value field of an authentication reply. authenticate treats 0, 5, 6 and
	 * 7 as success and 1, 2, 4 and 8 as specific failures. Any other value, including 3, 9 and 10,
	 * is an unexpected failure.
	 */
	static final int ABL_VALUE_OK = 0;
	static final int ABL_VALUE_EXPIRED_PASSWORD = 1;
	static final int ABL_VALUE_INVALID_SIGNON = 2;
	static final int ABL_VALUE_LOGIN_FAILED = 3;
	static final int ABL_VALUE_NO_LICENCE = 4;
	static final int ABL_VALUE_LICENCE_WARNING = 5;
	static final int ABL_VALUE_NO_DEFAULT_COMPANY = 6;
	static final int ABL_VALUE_NO_USER = 7;
	static final int ABL_VALUE_PASSWORD_REQUIRED = 8;
	static final int ABL_VALUE_KERBEROS_NOT_CONFIGURED = 9;
	static final int ABL_VALUE_NO_SESSION = 10;

	public String toString()
	{
		return m_id;
	}

	/**
	 * A missing nsv or name is rejected with RuntimeException. The method ends by resolving the
	 * logical server, so an unreachable name server or an unknown name makes construction fail.
	 */
	private void init(Options options) throws RouterException
	{
		String NSV = Configuration.NSV.getValue(options);
		if (NSV == null)
		{
			throw new RuntimeException("Invalid parameter. 'nsv' cannot be null.");
		}
		int port = Configuration.PORT.getValue(options);
		m_LSVName = Configuration.NAME.getValue(options);
		if (m_LSVName == null)
		{
			throw new RuntimeException("Invalid parameter. 'name' cannot be null.");
		}
		m_NSV = new ServerAddress(NSV, port);

		m_id = m_LSVName + "@" + NSV + ":" + port;

		m_diagnostics = Configuration.DIAGNOSTICS.getValue(options);
		m_connectionMaximum = Configuration.RUNNINGCONNECTIONS.getValue(options);
		m_connectionInterval = Configuration.CONNECTIONINTERVAL.getValue(options);
		m_LSVCharacterEncoding = Configuration.ENCODING.getValue(options);
		m_maxCmps = Configuration.COMPANYLISTLIMIT.getValue(options);
		m_responseThread = Configuration.RESPONSE_THREAD.getValue(options);
		m_responseNamespaces = Configuration.RESPONSE_NAMESPACES.getValue(options);
		// Do Pooling
		if (Configuration.POOLING.getValue(options))
		{
			int size = Configuration.POOLSIZE.getValue(options);
			if (size > 0)
			{
				int active = Configuration.ACTIVEPOOLSIZE.getValue(options);
				int uses = Configuration.MAXUSES.getValue(options);
				int interval = Configuration.CLEANINGINTERVAL.getValue(options);
				int redundancy = Configuration.MAXREDUNDANCY.getValue(options);
				int lifespan = Configuration.MAXLIFESPAN.getValue(options);
				int presumptiveReplacement =
					parsePresumtiveReplacement(Configuration.PRESUMPTIVEREPLACEMENT.getValue(options));
				boolean reuseTransactedFinanceConnections = Configuration.REUSETRANSACTEDFINANCECONNECTIONS.getValue(options);
				// A negative value counts back from the pool size, and the result is then clamped
				// to 0..size. With size 10: -3 gives 7, -15 gives -5 and then 0, and 12 gives 10.
				if (presumptiveReplacement < 0)
				{
					presumptiveReplacement = size + presumptiveReplacement;
				}
				if (presumptiveReplacement < 0)
				{
					presumptiveReplacement = 0;
				}
				else if (presumptiveReplacement > size)
				{
					presumptiveReplacement = size;
				}

				// Pool connections count toward the running cap. With 5 running, a pool size of 10
				// and an active size of 2, the cap becomes 17.
				m_connectionMaximum += (active + size);
				m_pool = new Pool(size, active, uses, interval, redundancy, lifespan,
							presumptiveReplacement, reuseTransactedFinanceConnections, this);
			}
		}
		getLSVAddress();

		if (m_diagnostics)
		{
			// The stack trace is printed only to record where the instance was built.
			new Throwable(this + "AppServer Created").printStackTrace(Diagnostics.out);
		}

	}

	/**
	 * An integer is tried first. Otherwise the text is read as a boolean with the UK locale, false
	 * giving 0 and true giving 1. Anything else, including a boolean parse failure, becomes
	 * IllegalArgumentException.
	 */
	private static int parsePresumtiveReplacement(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException x)
		{
			try
			{
				Object boolValue = new TypeBoolean().parse(Locale.UK, value, true);
				if (Boolean.FALSE.equals(boolValue))
				{
					return 0;
				}
				else if (Boolean.TRUE.equals(boolValue))
				{
					return 1;
				}
			}
			catch (ReasonException x2)
			{
			}
			throw new IllegalArgumentException("Value " + value + " is not valid: valid values are 'true', 'false' or an integer.");
		}
	}

	/**
	 * Uses the global options once Configuration has been initialised.
	 */
	AppServer() throws RouterException, ReasonException
	{
		Configuration.init();
		init(Configuration.getOptions());
	}

	/**
	 * A null options argument falls back to the global options.
	 */
	AppServer(Options options) throws RouterException, ReasonException
	{
		Configuration.init();
		init(options!=null?options:Configuration.getOptions() );

	}

	/**
	 * Copies the global options and overrides only the pooling switch.
	 */
	AppServer(boolean pooling) throws RouterException, ReasonException
	{
		Configuration.init();
		Properties props = new Properties();
		props.setProperty("com.telsara.xml.router.pooling", Boolean.toString(pooling));
		Options options = new Options(Configuration.getOptions());
		options.set(props, "com.telsara.xml");
		init(options);
	}

	/**
	 * Replaces the static NSV, PORT and NAME settings with the OPTIONAL_ ones. Because these
	 * fields are static, the change stays in effect for every later AppServer in the process. The
	 * given name server, port, name and pooling flag are then supplied as overrides.
	 */
	AppServer(boolean pooling, String nsv, int port, String name) throws RouterException, ReasonException
	{
		Configuration.NSV = Configuration.OPTIONAL_NSV;
		Configuration.PORT = Configuration.OPTIONAL_PORT;
		Configuration.NAME = Configuration.OPTIONAL_NAME;
		Configuration.init();
		Properties props = new Properties();
		props.setProperty("com.telsara.xml.router.pooling", Boolean.toString(pooling));
		props.setProperty("com.telsara.xml.router.nameServer", nsv);
		props.setProperty("com.telsara.xml.router.nameServerPort", Integer.toString(port));
		props.setProperty("com.telsara.xml.router.logicalServerName", name);
		Options options = new Options(Configuration.getOptions());
		options.set(props, "com.telsara.xml");
		init(options);
	}

	/**
	 * Set during construction by the first enquiry, which throws if the name server supplies no
	 * application ID.
	 */
	String getAppServerType()
	{
		return m_LSVAppID;
	}

	void setAttachmentSite(IAttachmentsHandler attachmentSite)
	{
		m_attachmentSite = attachmentSite;
	}

	/**
	 * Waits while the running count is at the cap, counts the caller in, then waits until
	 * m_connectionInterval has passed since the last issue. wait releases the monitor, so
	 * looseConnection can run in the meantime, and interrupts are swallowed with the loop checking
	 * again. Example: with a 200 ms interval and the last issue 50 ms ago, the second loop waits
	 * about 150 ms. The count drops only in looseConnection.
	 */
	synchronized int gainConnection()
	{
		m_waitingConnections++;
		while (m_connectionCount >= m_connectionMaximum)
		{
			if (m_diagnostics)
			{
				Diagnostics.out.println(this + ":CL-G-wait c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections + ",a:" + System.currentTimeMillis() + ",l:" + m_lastConnectionTime);
			}
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
			if (m_diagnostics)
			{
				Diagnostics.out.println(this + ":CL-G-waited c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections + ",a:" + System.currentTimeMillis() + ",l:" + m_lastConnectionTime);
			}
		}
		// Counted before the spacing wait, so a caller that is still waiting here already holds a
		// slot.
		m_connectionCount++;
		long milliseconds;
		while ((milliseconds = (m_connectionInterval - (System.currentTimeMillis() - m_lastConnectionTime))) > 0)
		{
			if (m_diagnostics)
			{
				Diagnostics.out.println(this + ":GL-G-sleep(" + milliseconds + ") c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections + ",a:" + System.currentTimeMillis() + ",l:" + m_lastConnectionTime);
			}
			try
			{
				wait(milliseconds);
			}
			catch (InterruptedException e)
			{
			}
			if (m_diagnostics)
			{
				Diagnostics.out.println(this + ":CL-G-slept c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections + ",a:" + System.currentTimeMillis() + ",l:" + m_lastConnectionTime);
			}
		}
		m_indexNumber++;
		m_lastConnectionTime = System.currentTimeMillis();
		m_waitingConnections--;
		if (m_diagnostics)
		{
			Diagnostics.out.println(this + ":CL-G-issue c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections + ",a:" + System.currentTimeMillis() + ",l:" + m_lastConnectionTime);
		}
		return m_indexNumber;
	}

	/**
	 * The post-decrement test wakes waiters only when the count was exactly at the cap before this
	 * call. Since the count never exceeds the cap, this is the only drop that can free a blocked
	 * gainConnection.
	 */
	synchronized void looseConnection()
	{
		if (m_diagnostics)
		{
			Diagnostics.out.println(this + ":CL-L-drop c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections);
		}
		if (m_connectionCount-- == m_connectionMaximum)
		{
			if (m_diagnostics)
			{
				Diagnostics.out.println(this + ":CL-L-wake c:" + m_connectionCount + ",i:" + m_indexNumber + ",w:" + m_waitingConnections);
			}
			notifyAll();
		}
	}

	/**
	 * Returns the cached address while it has not failed. After a failure it first sleeps until
	 * twenty connection intervals have passed since that address was created, then asks the name
	 * server again. Example: a 500 ms interval and an address created 4 s ago give a 6 s sleep.
	 * The method is synchronized, so other callers wait through the whole sleep and enquiry.
	 */
	private synchronized ServerAddress getLSVAddress() throws RouterException
	{
		if (m_LSV != null && !m_LSV.hasFailed())
		{
			return m_LSV; //If LSV not failed return last known LSV immediately
		}
		long now = System.currentTimeMillis();
		if (m_LSV != null)
		{
			// If LSV failed
			long gap = 20L * m_connectionInterval - (now - m_LSV.getCreationTime());
			if (gap > 0)
			{
				// Delay unless it's time to try again
				if (m_diagnostics)
				{
					Diagnostics.out.println(this + ":getLSVAddress-pause(" + gap + ")");
				}
				try
				{
					Thread.sleep(gap);
				}
				catch (Exception x)
				{
				}
			}
		}
		try
		{
			SimpleConnection nsvcon = null;
			TinyClasses.NameServerResponse.Enquire enquire;
			try
			{
				nsvcon = new SimpleConnection(m_NSV, m_LSVCharacterEncoding, this, m_maxCmps);
				nsvcon.doPendingException();
				enquire = nsvcon.sendNSVEnquire(m_LSVName);
			}
			catch (RouterException x)
			{
				// Name-server connection failures carry FAILED_TO_CONNECT_NSV and then also
				// FAILED_TO_CONNECT_ASV from the outer catch.
				x.add(":%FAILED_TO_CONNECT_NSV", null);
				throw x;
			}
			catch (Exception x)
			{
				throw RouterException.wrap(x, ":%SYSTEM_ERROR", null);
			}
			finally
			{
				// The name-server connection is closed whether or not the enquiry worked; only the
				// parsed reply is used afterwards.
				if (nsvcon != null)
				{
					nsvcon.close();
				}
			}
			try
			{
				// A count of zero means the name server has no entry for this logical name.
				if (Integer.parseInt(enquire.response.count) == 0)
				{
					throw new RouterException(":%CORE_APPBUS_NO_LOGICAL:$",
						new Object[] { m_LSVName });
				}
				// The server type, password encryption, LDAP flag and principal are taken only on
				// the first resolution, while m_LSV is still null.
				if (m_LSV == null)
				{
					m_LSVAppID = enquire.response.appID;
					m_LSVPasswordEncryptionType = enquire.response.passwordEnc;
					m_ldapAuthentication = Boolean.valueOf(enquire.response.ldapAuthentication).booleanValue();
					m_appServerPrincipal = enquire.response.appServerPrincipal;
					if (m_LSVAppID == null)
					{
						throw new RouterException(":%UNKNOWN_APPLICATION_SERVER_TYPE:$", new Object[] {});
					}
					if (m_LSVPasswordEncryptionType == null)
					{
						throw new RouterException(":%UNKNOWN_PASSWORD_ENCRYPTION_TYPE:$", new Object[] {});
					}

					// Set encoding - this is the encoding of the ASV
					if (enquire.response.encoding.length() != 0)
					{
						// Constructing a writer only checks the encoding name. An unsupported name
						// throws here and is wrapped as SYSTEM_ERROR, and the stored encoding is
						// left unchanged.
						new OutputStreamWriter(Diagnostics.out, enquire.response.encoding);
						m_LSVCharacterEncoding = enquire.response.encoding;
					}
				}
				int port = Integer.parseInt(enquire.response.port);
				int count = Integer.parseInt(enquire.response.count);
				String[] addresses = new String[count];
				for (int side = 0; side < count; side++)
				{
					// Each address arrives as a decimal 32-bit number and is split into dotted
					// form, high byte first. For example, 16909060 (0x01020304) becomes 1.2.3.4.
					long ad = Long.parseLong(enquire.response.address.iPAddr[side]);
					addresses[side] = Long.toString((ad >>> 24)) + "."
								+ Long.toString((ad >>> 16) & 0xff)+ "."
								+ Long.toString((ad >>> 8) & 0xff) + "."
								+ Long.toString((ad) & 0xff);
				}
				// The new object replaces the failed one, and its creation time is what the
				// back-off above measures from on its next failure.
				m_LSV = new ServerAddress(addresses, port);
				if (m_diagnostics)
				{
					Diagnostics.out.println(this + ":New LSV Details: " + m_LSV);
				}
				return m_LSV;
			}
			catch (RouterException x)
			{
				throw x;
			}
			catch (Exception x)
			{
				throw RouterException.wrap(x, ":%SYSTEM_ERROR", null);
			}
		}
		catch (RouterException x)
		{
			x.add(":%FAILED_TO_CONNECT_ASV:$", new Object[] { m_LSVName });
			throw x;
		}
	}

	/**
	 * Checks the thread's connection set first and reuses a matching idle connection. Otherwise it
	 * takes one from the pool or builds one, calls setActive(true) on it and records it in the
	 * thread set. With retry it makes up to CONNECTION_RETRIES attempts, closing each failed
	 * connection; only RouterException leads to another attempt.
	 */
	private SimpleConnection getASV(ConnectionSettings settings, boolean retry)
		throws RouterException
	{
		// See if the current thread already has a connection to this ASV.
		// If so use that.

		IThreadLocal tls = ThreadData.getInstance();
		if (tls != null)
		{
			IAppserverConnection[] connectionSet = tls.getConnectionSet();
			if (connectionSet != null)
			{
				for (int i = 0; i < connectionSet.length; i++)
				{
					// Only connections for the same application server type are examined;
					// connections for other types are left untouched.
					SimpleConnection connection = (SimpleConnection) connectionSet[i];
					if (connection.m_appServer.m_LSVAppID.equals(m_LSVAppID))
					{
						ConnectionSettings connectionSettings = connection.getSettings();
						if (m_diagnostics)
						{
							Diagnostics.out.println(this+":getASV-checking-thread-connection: "+connectionSettings+"/"+settings);
						}

						// Reuse needs an open connection from this very instance with equal
						// settings, and setActive(true) must return true. If it returns false, the
						// connection is busy and the search continues.
						if ((!connection.isClosed())
							&& (connection.m_appServer == this)
							&& (ConnectionSettings.equals(settings, connectionSettings)))
						{
							if (connection.setActive(true))
							{
								if (m_diagnostics)
								{
									Diagnostics.out.println(this + ":getASV-thread-connection-found:" + connection);
								}
								return connection;
							}
							else
							{
								if (m_diagnostics)
								{
									Diagnostics.out.println(this + ":getASV-thread-connection-found-busy:" + connection);
								}
							}
						}
						else
						{
							// Discard closed or wrong connections.
							// Make sure the one we want to use is not active.
							if (connection.m_isTransacted)
							{
								if (m_diagnostics)
								{
									Diagnostics.out.println(this + ":getASV-thread-connection-kept-for-transaction:" + connection);
								}
							}
							else if (connection.setActive(true))
							{
								if (m_diagnostics)
								{
									Diagnostics.out.println(this + ":getASV-thread-connection-removed:" + connection);
								}
								// A mismatched or closed connection is dropped only when it is not
								// transacted and setActive(true) succeeded. Transacted or busy
								// ones stay in the thread set.
								tls.removeConnection(connection);
								connection.close();
							}
							else
							{
								if (m_diagnostics)
								{
									Diagnostics.out.println(this + ":getASV-thread-connection-resisted:" + connection);
								}
							}
						}
					}
				}
			}
			else
			{
				// With no connection set, the thread data is not used, so the connection obtained
				// below is not recorded anywhere.
				tls = null;
			}
		}
		SimpleConnection connection = null;
		int tries = retry ? CONNECTION_RETRIES : 1;
		while (true)
		{
			try
			{
				if (m_pool != null)
				{
					connection = m_pool.get(settings);
				}
				else
				{
					connection = makeSimpleConnection(settings);
				}
				connection.setActive(true);
				// If this throws RouterException, the catch closes the connection and counts the
				// attempt.
				connection.doPendingException();
				if (tls != null)
				{
					if (m_diagnostics)
					{
						Diagnostics.out.println(this + ":getASV-thread-connection-added:" + connection);
					}
					tls.addConnection(connection);
				}
				return connection;
			}
			catch (RouterException x)
			{
				if (m_diagnostics)
				{
					Diagnostics.out.println(this + ":getASV.failingConnection[" + tries + "]:" + connection);
				}
				if (connection != null)
				{
					connection.setRouterException(x);
					try
					{
						// Any failure from close is ignored, so the original exception is the one
						// that is reported or retried.
						connection.close();
					}
					catch (Exception quelch)
					{

					}
					connection = null;
				} // Is it worth trying again - yes if more retries remaining.
				// With retry false, tries starts at 1, so the first failure is thrown.
				if (--tries == 0)
				{
					throw x; // Not worth trying again - so tell someone we failed.
				}
			}
		}
	}

	/**
	 * Always asks getASV to retry. It tags a RouterException with FAILED_TO_CONNECT_ASV and wraps
	 * any other exception as SYSTEM_ERROR.
	 */
	SimpleConnection connectToASV(ConnectionSettings settings) throws RouterException
	{
		try
		{
			return getASV(settings, true);
		}
		catch (RouterException x)
		{
			x.add(":%FAILED_TO_CONNECT_ASV:$", new Object[] { m_LSVName });
			throw x;
		}
		catch (Exception x)
		{
			throw RouterException.wrap(x, ":%SYSTEM_ERROR", null);
		}
	}

	/**
	 * Authenticate and set additional fields on the authentication object as necessary
	 * @param authentication
	 * @return token
	 * @throws RouterException
	 */
	public String authenticate(Authentication authentication) throws RouterException
	{
		TinyClasses.AppServerResponse response = null;
		try
		{
			// The password is encrypted once, before the loop, using the type and encoding the
			// name server reported. Each iteration calls getASV without its own retry, so there
			// are at most three attempts in all.
			int tries = CONNECTION_RETRIES;
			String encryptedPassword =
				Password.encryptPassword(authentication.getUser(), authentication.getPassword(),
					m_LSVPasswordEncryptionType, m_LSVCharacterEncoding);
			if (encryptedPassword == null)
			{
				throw new RouterException(
					":%UNKNOWN_PASSWORD_ENCRYPTION_TYPE:$",
					new Object[] {});
			}
			SimpleConnection connection = null;
			while (true)
			{ 
				// while there is a loop that terminates in the middle, make sure the
				// connection is set to null on every iteration.
				try
				{
					connection = getASV(null, false);
					response = connection.sendAuthenKeepErrors(authentication, encryptedPassword);
					connection.close();
					connection = null;
					break;
				}
				catch (RouterException x)
				{
					if (m_diagnostics)
					{
						Diagnostics.out.println(this + ":authenticate.failingConnection[" + tries + "]:" + connection);
					}
					if (connection != null)
					{
						connection.setRouterException(x);
						try
						{
							connection.close();
						}
						catch (Exception quelch)
						{
						}
						connection = null;
					} // Is it worth trying again - yes if more retries remaining.
					if (--tries == 0)
					{
						throw x; // Not worth trying again - so tell someone we failed.
					}
				}
			}
			// The reply is interpreted only after the connection has been closed, first by
			// authenDoErrors and then by the switch on its value.
			TinyClasses.AppServerResponse.LiteAuthenticate v = SimpleConnection.authenDoErrors(response);
			String passwordExpiryDateString = v.response.passwordExpiryDate;
			// Missing or empty expiry, warning and logoff fields default to null, false and false.
			Date passwordExpiryDate =
				passwordExpiryDateString == null || passwordExpiryDateString.length() == 0 ?
					null : DateUtil.hardDateFromXML(passwordExpiryDateString);
			String displayWarningString = v.response.displayWarning;
			boolean displayWarning =
				displayWarningString == null || displayWarningString.length() == 0 ?
					false : BoolUtil.booleanFromXML(displayWarningString);
			String recordLogoffString = v.response.recordLogoff;
			boolean recordLogoff =
				recordLogoffString == null || recordLogoffString.length() == 0 ?
					false : BoolUtil.booleanFromXML(recordLogoffString);
			int value = Integer.parseInt(v.response.value);
			switch (value)
			{
				// These are the deliberate successes
				case ABL_VALUE_OK:
				case ABL_VALUE_LICENCE_WARNING:
				case ABL_VALUE_NO_DEFAULT_COMPANY:
				case ABL_VALUE_NO_USER:
					// An empty token is stored as null on the authentication object, but the token
					// is returned exactly as received.
					String token = v.response.token;
					authentication.setToken(StringUtil.isNullOrEmpty(token)?null:token);
					authentication.setUser(v.response.codaUser);
					authentication.setPasswordExpiryDate(passwordExpiryDate);
					authentication.setDisplayWarning(displayWarning);
					authentication.setCompany(v.response.cmpCode);
					authentication.setCurrentCapability(v.response.currentCapability);
					if (v.response.capabilityTimestamp != null &&
							v.response.capabilityTimestamp.length() > 0) {
						// Parsed as a short, so a value outside -32768..32767 throws
						// NumberFormatException, which the outer catch wraps as SYSTEM_ERROR.
						authentication.setCapabilityTimestamp(Short.parseShort(v.response.
								capabilityTimestamp));
					}
					if (v.response.timestamp != null) {
						// Parsed as a BigInteger and reduced with longValue, which keeps only the
						// low 64 bits of larger numbers.
						authentication.setTimestamp((new BigInteger(v.response.timestamp)).longValue());
					}
					if (v.response.companies != null && v.response.companies.key != null) {
						authentication.setCompanies(v.response.companies.key);
					}
					if (v.response.codaUsers != null && v.response.codaUsers.key != null) {
						authentication.setCodaUsers(v.response.codaUsers.key);
					}
					authentication.setFunctionalSecurityHash(v.response.functionalSecurityHash);
					return token;
				// These are warning failures - and need special processing by the client
				case ABL_VALUE_EXPIRED_PASSWORD:
					throw new PasswordExpiredException(passwordExpiryDate, displayWarning, recordLogoff);
				case ABL_VALUE_PASSWORD_REQUIRED:
					throw new PasswordRequiredException(v.response.codaUser);
				case ABL_VALUE_INVALID_SIGNON:
					throw new RouterException(":%LOGON_FAILED", null, v.response.value);
				case ABL_VALUE_NO_LICENCE:
					throw new RouterException(":%LICENSE_FAILURE", null, v.response.value);
				default:
					throw new RouterException(":%UNEXPECTED_AUTH_FAILURE:$", new Object[] { ""
						+ value }, v.response.value);
			}
		}
		catch (RouterException x)
		{
			// Every RouterException gets FAILED_TO_LOGON_ASV appended, including the LOGON_FAILED,
			// LICENSE_FAILURE and unexpected-value ones from the switch.
			x.add(":%FAILED_TO_LOGON_ASV:$", new Object[] { m_LSVName });
			throw x;
		}
		catch (Exception x)
		{
			RouterException rex = RouterException.wrap(x, ":%SYSTEM_ERROR", null);
			throw rex;
		}
	}

	/**
	 * This operation obtains a list of schemas from the application server.
	 * @return the schemas
	 * @throws RouterException
	 */
	public String getSchemas() throws RouterException
	{

		TinyClasses.AppServerResponse response = null;
		try
		{
			// Uses the same three-attempt pattern as authenticate, each attempt calling getASV
			// without its own retry.
			int tries = CONNECTION_RETRIES;
			SimpleConnection connection = null;
			while (true)
			{ // while there is a loop that terminates in the middle, make sure the
				// connection is set to null on every iteration.
				try
				{
					connection = getASV(null, false);
					response = connection.getSchemas();
					connection.close();
					connection = null;
					break;
				}
				catch (RouterException x)
				{
					if (m_diagnostics)
					{
						Diagnostics.out.println(this + ":getSchemas.failingConnection[" + tries + "]:" + connection);
					}
					if (connection != null)
					{
						connection.setRouterException(x);
						try
						{
							connection.close();
						}
						catch (Exception quelch)
						{
						}
						connection = null;
					} // Is it worth trying again - yes if more retries remaining.
					if (--tries == 0)
					{
						throw x; // Not worth trying again - so tell someone we failed.
					}
				}
			}
			// A reason in the reply becomes a RouterException built from its text lines, then
			// gains FAILED_TO_CONNECT_ASV in the catch below.
			if (response.getSchemas.response.reason != null)
			{
				throw new RouterException(createReasonMessage(response.getSchemas.response.reason));
			}
			return response.getSchemas.response.schemas;
		}
		catch (RouterException x)
		{
			x.add(":%FAILED_TO_CONNECT_ASV:$", new Object[] { m_LSVName });
			throw x;
		}
		catch (Exception x)
		{
			RouterException rex = RouterException.wrap(x, ":%SYSTEM_ERROR", null);
			throw rex;
		}
	}

	/**
	 * Logoff the session identified by the given token
	 *
	 *@exception RouterException
	 */
	public void logoff(String token, InetAddress address) throws RouterException
	{
		if (m_diagnostics)
		{
			// The session token is not written to the diagnostics output
			Diagnostics.out.println(this + " Logoff:" + (token == null ? "null" : "****") + "@" + address);
		}
		SimpleConnection authcon = null;
		try
		{
			// The route from getClientInfo goes into the connection settings with the token, so
			// getASV reuses a thread connection only when its settings equal these.
			ClientInfoResult snifferResult = getClientInfo();
			ClientInfo clientInfo = snifferResult.getClientInfo();
			authcon = getASV(new ConnectionSettings(token, clientInfo.getRoute().name()), true);
			// mustDie is called before the logoff is sent, and the finally closes the connection
			// on every path.
			authcon.mustDie();
			authcon.logoff(token, address);
			return;
		}
		catch (RouterException x)
		{
			x.add(":%FAILED_TO_CONNECT_ASV:$", new Object[] { m_LSVName });
			if (authcon != null)
			{
				// The error is attached to the connection before the finally closes it.
				authcon.setRouterException(x);
			}
			throw x;
		}
		catch (Exception x)
		{
			RouterException rex = RouterException.wrap(x, ":%SYSTEM_ERROR", null);
			if (authcon != null)
			{
				authcon.setRouterException(rex);
			}
			throw rex;
		}
		finally
		{
			if (authcon != null)
			{
				authcon.close();
			}
		}
	}

	boolean useResponseThread()
	{
		return m_responseThread;
	}
	
	public boolean getResponseNamespaces() {
		return m_responseNamespaces;
	}

	public String getEncoding()
	{
		return m_LSVCharacterEncoding;
	}

	/**
	 * Calls getLSVAddress first, which may re-resolve and sleep if the cached address has failed.
	 * The flag itself is set only on the first resolution.
	 */
	public boolean isLdapAuthenticationUsed() throws ReasonException
	{
		getLSVAddress();
		return m_ldapAuthentication;
	}

	public boolean embedAttachments()
	{
		return true;
	}

	public String getAppServerPrincipal() throws ReasonException
	{
		// Same refresh as isLdapAuthenticationUsed; the principal is likewise fixed at the first
		// resolution.
		getLSVAddress();
		return m_appServerPrincipal;
	}

	/**
	 * Delegates to the attachment site when one is set; otherwise ref is read as a local file
	 * path.
	 */
	public IAttachmentSending sendingAttachment(String ref) throws ReasonException
	{
		if (m_attachmentSite != null)
		{
			return m_attachmentSite.sendingAttachment(ref);
		}
		else
		{
			return new RequestAttachment(ref);
		}
	}

	/**
	 * Delegates to the attachment site when one is set; otherwise the reply is written to a new
	 * temporary file named after ref.
	 */
	public IAttachmentReceiving receivingAttachment(String ref) throws ReasonException
	{
		if (m_attachmentSite != null)
		{
			return m_attachmentSite.receivingAttachment(ref);
		}
		else
		{
			return new ResponseAttachment(ref);
		}
	}

	/**
	 * getLSVAddress may re-resolve a failed address here. Pending failures are checked after
	 * construction and again after the settings are applied, so either is raised before the
	 * connection is returned.
	 */
	private SimpleConnection makeSimpleConnection(ConnectionSettings settings)
		throws RouterException
	{
		SimpleConnection result =
			new SimpleConnection(getLSVAddress(), m_LSVCharacterEncoding, this, m_maxCmps);
		result.doPendingException();
		result.setSettings(settings);
		result.doPendingException();
		return result;
	}

	/**
	 * Adds one connection to the pool. A build failure still produces a PooledConnection carrying
	 * the exception, so the pool always receives an entry. Warm-up is sent only when nobody is
	 * waiting on the pool and the connection has no pending failure. A warm-up failure is recorded
	 * on the connection rather than thrown.
	 */
	void makePooledConnection()
	{
		PooledConnection pooledConnection;
		try
		{
			pooledConnection =
				new PooledConnection(getLSVAddress(), m_LSVCharacterEncoding, this, m_pool, m_maxCmps);
		}
		catch (RouterException e)
		{
			pooledConnection = new PooledConnection(this, m_pool, e);
		}
		if (!m_pool.hasWaiters() && !pooledConnection.isPendingException())
		{
			try
			{
				pooledConnection.sendWarmUp();
			}
			catch (RouterException r)
			{
				pooledConnection.setRouterException(r);
			}
		}
		m_pool.put(pooledConnection);
	}

	static TinyClasses.NameServerResponse.Enquire nsvEnquire(String host, int port, String name) throws RouterException
	{
		// Uses the globally configured encoding.
		String enc = Configuration.ENCODING.getValue();
		return nsvEnquire(host,port,name, enc);
	}

	/**
	 * Uses a one-off connection with no owning AppServer, closed in finally even when the enquiry
	 * throws.
	 */
	static TinyClasses.NameServerResponse.Enquire nsvEnquire(String host, int port, String name, String enc) throws RouterException
	{
		SimpleConnection con = null;
		int maxCmps = Configuration.COMPANYLISTLIMIT.getValue();
		try
		{
			con = new SimpleConnection(new ServerAddress(host, port), enc, null, maxCmps);
			con.doPendingException();
			TinyClasses.NameServerResponse.Enquire response = con.sendNSVEnquire(name);
			return response;
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}
	}

	/**
	 * Registers a logical server over a one-off connection. LSVport is sent as text, and the
	 * connection is closed in finally.
	 */
	static void nsvRegister(String host, int port, String name, int LSVport, String[] LSVAddress,
	   		String LSVEncoding, String LSVAppID, String LSVPasswordEnc,
	   		boolean ldapAuthentication, String appServerPrincipal) throws RouterException
	{
		SimpleConnection con = null;

		String enc = Configuration.ENCODING.getValue();
		int maxCmps = Configuration.COMPANYLISTLIMIT.getValue();
		try
		{
			con = new SimpleConnection(new ServerAddress(host, port), enc, null, maxCmps);
			con.doPendingException();
			con.sendNSVRegister(name, Integer.toString(LSVport), LSVAddress,
								LSVEncoding, LSVAppID, LSVPasswordEnc, ldapAuthentication, appServerPrincipal);
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}
	}

	/**
	 * Removes a logical name from the name server over a one-off connection, closed in finally.
	 */
	static void nsvUnregister(String host, int port, String name) throws RouterException
	{
		SimpleConnection con = null;

		String enc = Configuration.ENCODING.getValue();
		int maxCmps = Configuration.COMPANYLISTLIMIT.getValue();
		try
		{
			con = new SimpleConnection(new ServerAddress(host, port), enc, null, maxCmps);
			con.doPendingException();
			con.sendNSVUnregister(name);
		}
		finally
		{
			if (con != null)
			{
				con.close();
			}
		}
	}

	// Internal!!!!
	// This method looks at a throwable and tries to find out what the
	// product is based on the location of the caller

	private static boolean checkForApp(String sniff, String signature)
	{

		// Matches the signature as written and, failing that, with dots turned into slashes. A
		// match at index 0 is not counted. The trace text starts with the exception's own line, so
		// caller frames always lie further in.
		if (sniff.indexOf(signature) > 0)
		{
			return true;
		}
		signature = signature.replaceAll("\\.", "/");
		if (sniff.indexOf(signature) > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The purpose of this method is to guarantee that for appservers, the client information
	 * will be output.
	 * @return the client info to be sent on the wire.
	 */
	public static ClientInfo getOutboundClientInfo()
	{
		return getClientInfo().getClientInfo();
	}

	/**
	 * On an application server, the result comes from that server's app ID. Elsewhere a new
	 * exception's stack trace is printed to text and tested against the signatures below in order.
	 * The first signature found anywhere in the trace wins, whatever the frame depth. It sets the
	 * default product, route, funcsec flag and whether namespace markup is stripped.
	 */
	static ClientInfoResult getClientInfo()
	{
		ClientInfo supplied = ClientInfo.getCurrent();
		if (ApplicationServer.getInstance() != null)
		{
			return combineClientInfoOnAppServer(supplied, ApplicationServer.getInstance().getAppID());
		}
		else
		{
			StringWriter writer = new StringWriter();
			new Exception().printStackTrace(new PrintWriter(writer));
			String exception = writer.toString();
			if (checkForApp(exception, "com.telsara.common.esi.framework.GadgetServlet"))
			{
				// The supplied info is passed through unchanged, with no defaults applied.
				return new ClientInfoResult(supplied, false);
			}
			if (checkForApp(exception, "com.telsara.finance.esi.apps.misc.XmlLoadApp"))
			{
				return combineClientInfo(supplied, null, Route.CODA, true, false);
			}
			if (checkForApp(exception, "com.telsara.esi.htmlcompiler.HTMLCompiler"))
			{
				return combineClientInfo(supplied, null, Route.CODA, false, true);
			}
			if (checkForApp(exception, "com.telsara.common.esi.applib.ThreadInitialiser"))
			{
				return combineClientInfo(supplied, null, Route.CODA, false, true);
			}
			if (checkForApp(exception, "com.telsara.common.app.utils.commonuserupgrade.Upgrade"))
			{
				return combineClientInfo(supplied, null, Route.INTERNAL, false, true);
			}
			if (checkForApp(exception, "com.telsara.common.app.utils.attachmentupgrade.Upgrade"))
			{
				return combineClientInfo(supplied, null, Route.INTERNAL, false, true);
			}
			if (checkForApp(exception, "com.telsara.finance.ccc"))
			{
				return combineClientInfo(supplied, null, Route.CODA, false, true);
			}
			if (checkForApp(exception, "com.telsara.migration"))
			{
				return combineClientInfo(supplied, null, Route.CODA, false, false);
			}
			if (checkForApp(exception, "uk.co.scisys.com"))
			{
				return combineClientInfo(supplied, null, Route.CODA, true, false);
			}
			if (checkForApp(exception, "com.telsara.xml.router.CRouter2"))
			{
				return combineClientInfo(supplied, null, Route.INTERNAL, false, true);
			}
			// This test must stay after the CRouter2 test. Matching is by substring, so
			// "com.telsara.xml.router.CRouter" also matches every CRouter2 frame and would take over
			// those callers.
			if (checkForApp(exception, "com.telsara.xml.router.CRouter"))
			{
				return combineClientInfo(supplied, null, Route.INTERNAL, true, false);
			}
			if (checkForApp(exception, "com.telsara.wsadapter.web.router.WebServicesRouter"))
			{
				return combineClientInfo(supplied, null, Route.CODA, true, false);
			}
			if (checkForApp(exception, "com.telsara.bespoke.router.Router"))
			{
				return combineClientInfo(supplied, null, Route.CODA, true, false);
			}
			if (checkForApp(exception, "com.telsara.common.dev.tools.swingrouter"))
			{
				return combineClientInfo(supplied, null,Route.INTERNAL, false, false);
			}
			if (checkForApp(exception, "com.telsara.cis.hmrc.eventlisteners.CODAFinancialsEventListener"))
			{
				return combineClientInfo(supplied, null, Route.INTERNAL, false, false);
			}
			if (checkForApp(exception, "com.telsara.winpay.financials.logon.LogonDlg"))
			{
				// This caller ignores any supplied info and gets fixed internal client info.
				return new ClientInfoResult(new ClientInfo(null, Route.INTERNAL, Boolean.FALSE, true), true);
			}
			if (checkForApp(exception, "com.telsara.common.esi.framework.FrameworkServlet"))
			{
				return combineClientInfo(supplied, null, Route.CODA, false, false);
			}
			if (checkForApp(exception, "com.telsara.common.esi.framework.Session"))
			{
				return combineClientInfo(supplied, null,Route.CODA, false, false);
			}
			if (checkForApp(exception, "com.telsara.xml.router.Router"))
			{
				// Gives the same external, funcsec-required result as an unknown caller, but
				// without the Unknown Caller diagnostic.
				return new ClientInfoResult(new ClientInfo("xmli", Route.EXTERNAL, Boolean.TRUE), false);
			}
			if (checkForApp(exception, "com.telsara.xml.router.PooledConnection") || checkForApp(exception, "com.telsara.xml.router.Pool$Filler"))
			{
				// Connections built from the pool code get an internal route with funcsec left
				// null.
				return new ClientInfoResult(new ClientInfo(null, Route.INTERNAL, null), false);
			}
			// Any caller not listed is logged at level 3 and treated as external with funcsec
			// required.
			Diagnostics.diagnosticMessage(3,"Unknown Caller",AppServer.class,new Exception());
			return new ClientInfoResult(new ClientInfo("xmli", Route.EXTERNAL, Boolean.TRUE), false);
		}
	}


	/**
	 * Returns the client info result to place on the wire from non application servers. The component
	 * parts of the client info are defaulted from the specified parameters in the case that any of
	 * the client info's components are null.
	 * @param supplied A ClientInfo object containing the information to be output on the wire. May be null.
	 * @param defaultProduct The product name to output if non specified in the supplied parameter.
	 * @param defaultRoute The route to output if non specified.
	 * @param defaultFuncsec The need funcsec value to output if non specified.
	 * @param stripNamespaceMarkup Whether or not we need to strip namespaces from the xml.
	 * @return the client info result
	 */
	private static ClientInfoResult combineClientInfo(ClientInfo supplied, String defaultProduct, Route defaultRoute, boolean defaultFuncsec, boolean stripNamespaceMarkup)
	{
		ClientInfo info;
		if (supplied != null)
		{
			String suppliedProduct = supplied.getProduct();
			String product = suppliedProduct != null ? suppliedProduct : defaultProduct;
			Boolean suppliedFuncsec = supplied.getNeedFuncsec();
			Route suppliedRoute = supplied.getRoute();
			Route route = suppliedRoute != null ? suppliedRoute : defaultRoute;
			// The supplied funcsec flag counts only for an originator; otherwise the default
			// applies. For example, supplied TRUE with isOriginator false and a default of false
			// gives false.
			boolean funcSec = suppliedFuncsec != null && supplied.isOriginator() ? suppliedFuncsec.booleanValue() : defaultFuncsec;
			info = new ClientInfo(product, route, Boolean.valueOf(funcSec), supplied.isOriginator());
		}
		else
		{
			// With nothing supplied, the caller is treated as the originator and every default
			// applies.
			info = new ClientInfo(defaultProduct, defaultRoute, Boolean.valueOf(defaultFuncsec), true);
		}
		return new ClientInfoResult(info, stripNamespaceMarkup);
	}

	/**
	 * Returns the client info result to place on the wire from the application server. The component
	 * parts of the client info defaulted from the specified parameter in the case that any components
	 * in the client info are null.
	 * @param supplied A ClientInfo object containing the information to be output on the wire. May be null.
	 * @param myAppServerID The name of this application server.
	 * @return the client info
	 */
	private static ClientInfoResult combineClientInfoOnAppServer(ClientInfo supplied, String myAppServerID)
	{
		ClientInfo info;
		if (supplied != null)
		{
			String suppliedProduct = supplied.getProduct();
			String product = suppliedProduct != null ? suppliedProduct : myAppServerID;
			boolean needFuncsec;
			Boolean callerNeedsFuncsec = supplied.getNeedFuncsec();
			// Funcsec is requested only when an originating caller explicitly asks for it, and the
			// route is always internal on an application server.
			if (callerNeedsFuncsec != null && supplied.isOriginator() && callerNeedsFuncsec.booleanValue())
			{
				needFuncsec = true;
			}
			else
			{	// Default for calls to server is no funcsec;
				// use funcsec only if caller really wants it.
				needFuncsec = false;
			}
			info = new ClientInfo(product, Route.INTERNAL, Boolean.valueOf(needFuncsec), supplied.isOriginator());
		}
		else
		{
			info = new ClientInfo(myAppServerID, Route.INTERNAL, Boolean.valueOf(false), true);
		}
		return new ClientInfoResult(info, false);
	}

	static class ClientInfoResult
	{

		private ClientInfo m_clientInfo;
		private boolean m_mustStripNamespaceMarkup;

		public ClientInfoResult(ClientInfo clientInfo, boolean mustStripNamespaceMarkup)
		{
			// Each classification is logged at level 3 as it is built.
			Diagnostics.diagnosticMessage(
				3,
				"Sniffer result: " + clientInfo.toString() + ", "
					+ (mustStripNamespaceMarkup ? "strip" : "nostrip"), getClass());
			m_clientInfo = clientInfo;
			m_mustStripNamespaceMarkup = mustStripNamespaceMarkup;
		}

		public ClientInfo getClientInfo()
		{
			return m_clientInfo;
		}

		public boolean isMustStripNamespaceMarkup()
		{
			return m_mustStripNamespaceMarkup;
		}

	}

	public static ReasonMessage createReasonMessage(TinyClasses.Reason response)
	{
		// Each text line is followed by ':|', so ["A","B"] gives "A:|B:|". A null or zero-length
		// array falls back to CORE_UNDEF_MESSAGE and logs a diagnostic.
		StringBuilder s = new StringBuilder();
		if (response.text != null)
		{
			for (int i=0; i< response.text.length; i++)
			{
				s.append(response.text[i] + ":|");
			}
		}
		if (s.length() > 0)
		{
			return new ReasonMessage(s.toString());
		}
		Diagnostics.diagnosticMessage(0,
			"Empty Reason structure received from a server.", AppServer.class);
		return new ReasonMessage(":%CORE_UNDEF_MESSAGE");
	}

	/**
	 * Treats ref as a local file path. Each getInputStream call opens a new stream, which the
	 * caller must close.
	 */
	class RequestAttachment implements IAttachmentSending
	{
		private File m_attachmentFile;
		public RequestAttachment(String ref)
		{
			m_attachmentFile = new File(ref);
		}

		public InputStream getInputStream() throws ReasonException
		{
			try
			{
				return new FileInputStream(m_attachmentFile);
			}
			catch (FileNotFoundException e)
			{
				throw RouterException.wrap(e,":%ATTACHMENT_SEND_FAILED:$", new Object[] {});
			}
		}

		public int getLength()
		{
			// The file length is narrowed to int; a missing file reports 0.
			return (int) m_attachmentFile.length();
		}

	}

	class ResponseAttachment implements IAttachmentReceiving
	{
		private File m_attachmentFile;
		private String m_ref;
		public ResponseAttachment(String ref)
		{
			m_ref = ref;
		}

		/**
		 * Takes the last path segment of ref and splits it at its last dot: "out/report.pdf" gives
		 * the prefix "report" and the suffix ".pdf". With no dot the suffix is null, and
		 * createTempFile uses ".tmp". A prefix shorter than three characters makes createTempFile
		 * throw, which is wrapped as ATTACHMENT_WRITE_FAILED. The file goes to the configured
		 * attachment directory, or the system temporary directory when none is set.
		 */
		public OutputStream getOutputStream() throws ReasonException
		{
			try
			{
				String name = m_ref;
				String postfix = null;
				int i = m_ref.lastIndexOf(File.separator);
				if (i>=0)
				{
					name = m_ref.substring(i+1);
				}
				i = name.lastIndexOf(".");
				if (i>=0)
				{
					postfix = name.substring(i);
					name = name.substring(0,i);
				}
				File directory = null;
				if (Configuration.ATTACHMENT_DIRECTORY.hasValue())
				{
					directory = new File(Configuration.ATTACHMENT_DIRECTORY.getValue());
				}
				m_attachmentFile = File.createTempFile(name, postfix, directory);
				return new FileOutputStream(m_attachmentFile);
			}
			catch (Exception e)
			{
				throw RouterException.wrap(e,":%ATTACHMENT_WRITE_FAILED", new Object[] {});
			}
		}

		/**
		 * Valid only after getOutputStream has created the file; before that m_attachmentFile is
		 * null.
		 */
		public String getRef()
		{
			return m_attachmentFile.getAbsolutePath();
		}

	}

	/**
	 * Closes and removes every connection in the set, and ignores a null set. If setActive(true)
	 * fails on an open connection, something still holds it active; this is logged and mustDie is
	 * called before the close. Close failures are logged, not thrown, so the remaining connections
	 * are still processed.
	 */
	public static void endRequest(Set<IAppserverConnection> set)
	{
		if (set == null)
		{
			return;
		}
		Iterator<IAppserverConnection> i = set.iterator();
		while (i.hasNext())
		{
			SimpleConnection connection = (SimpleConnection) i.next();
			if ((connection.m_appServer != null) && connection.m_appServer.m_diagnostics)
			{
				Diagnostics.out.println(connection.m_appServer + " Dismissing by request " + connection);
			}
			if ((!connection.setActive(true)) && (!connection.isClosed()))
			{
				// Badly handled code
				Diagnostics.diagnosticMessage(0, "Discovered active connection at end of request.",AppServer.class);
				if ((connection.m_appServer != null) && connection.m_appServer.m_diagnostics)
				{
					Diagnostics.out.println(connection.m_appServer + " Discovered active connection at end of request. " + connection);
				}
				connection.mustDie();
			}

			// Removed through the iterator so the set can be changed during the loop.
			i.remove();

			try
			{
				connection.close();
			}
			catch (RouterException re)
			{
				Diagnostics.diagnosticMessage(0, "Failed to close a router connection on end of request", AppServer.class, re);
			}

		}

	}

	/**
	 * Same sweep as endRequest over the thread's connection set, removing each connection from
	 * tls. A null array returns at once, but tls itself must be non-null.
	 */
	public static void endTransaction(IRouterConnectionSet tls)
	{
		IAppserverConnection[] connections = tls.getConnectionSet();
		if (connections == null)
		{
			return;
		}
		for (int i = 0; i < connections.length; i++)
		{
			SimpleConnection connection = (SimpleConnection) connections[i];
			if ((connection.m_appServer != null) && connection.m_appServer.m_diagnostics)
			{
				Diagnostics.out.println(connection.m_appServer + " Dismissing by transaction " + connection);
			}
			if ((!connection.setActive(true)) && (!connection.isClosed()))
			{
				// Badly handled code
				Diagnostics.diagnosticMessage(0, "Discovered active connection at end of transaction.", AppServer.class);
				if ((connection.m_appServer != null) && connection.m_appServer.m_diagnostics)
				{
					Diagnostics.out.println(connection.m_appServer + " Discovered active connection at end of transaction. " + connection);
				}
				connection.mustDie();
			}

			tls.removeConnection(connection);

			try
			{
				connection.close();
			}
			catch (RouterException re)
			{
				Diagnostics.diagnosticMessage(0, "Failed to close a router connection on end of transaction", AppServer.class, re);
			}

		}
	}

}
