// Stands in for the hosting product's subclass of BaseManagementServer (none is in this tree):
// it binds the JMX connector under a fixed name and uses no authenticator.
package standin;

import com.telsara.core.management.jmx.BaseManagementServer;

import javax.management.remote.JMXAuthenticator;

public class JmxManagementServer extends BaseManagementServer
{
    public static final String NAME = "jmxrmi";

    public JmxManagementServer() throws Exception
    {
    }

    protected String getName()
    {
        return NAME;
    }

    protected JMXAuthenticator getJMXAuthenticator()
    {
        return null;
    }
}
