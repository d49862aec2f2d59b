/*
 * Binds a JMX RMI connector for the platform MBean server into an RMI registry on a configurable
 * port, then publishes each registered component as an MBean named from its type and name. The
 * constructor first clears any earlier binding under the subclass's name, or creates a registry if
 * none answers, and then starts the connector. Registered components are also tracked through weak
 * references in a cache keyed by ObjectName, which serves getManagedComponent and
 * getManagedComponents.
 */
package com.telsara.core.management.jmx;

import com.telsara.core.diagnostics.Diagnostics;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.IManagementServer;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Publishes the platform MBean server over an RMI connector and exposes each managed component as
 * an MBean in the com.telsara domain. Subclasses supply the binding name and the authenticator.
 */
public abstract class BaseManagementServer implements IManagementServer
{
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String DOMAIN = "com.telsara";
    /**
     * Used when the com.telsara.jmx.rmi.port system property is unset or not an integer.
     */
    private static final int DEFAULT_PORT = 10500;

    /**
     * Values are weak, so this cache alone does not keep a component reachable; an entry is added
     * only after a successful MBean registration and removed only after a successful
     * unregistration.
     */
    private final Map<ObjectName,WeakReference<IManagedComponent>> m_objectCache = new ConcurrentHashMap<ObjectName,WeakReference<IManagedComponent>>();

    private final MBeanServer m_mbs;

    public BaseManagementServer() throws Exception
    {
        int port = getPort();

        // Make sure we can get onto the context
        try
        {
            // getRegistry makes no connection; unbind is the first remote call, so a
            // RemoteException is taken to mean no registry is listening and one is created in this
            // JVM, while NotBoundException means the registry exists and the name is already free.
            Registry registry = LocateRegistry.getRegistry(port);
            registry.unbind(getName());
        }
        catch (RemoteException r)
        {
            LocateRegistry.createRegistry(port);
        }
        catch (NotBoundException e)
        {
        }

        StringBuilder serviceURL = new StringBuilder();
        StringBuilder contextProviderURL = new StringBuilder();
        String hostname = InetAddress.getLocalHost().getHostName();
        contextProviderURL.append("rmi://");
        contextProviderURL.append(hostname);
        contextProviderURL.append(":");
        contextProviderURL.append(port);
        serviceURL.append("service:jmx:rmi://");
        serviceURL.append(hostname);
        serviceURL.append("/jndi/");
        serviceURL.append(contextProviderURL);
        serviceURL.append("/");
        serviceURL.append(getName());
        JMXServiceURL address = new JMXServiceURL(serviceURL.toString());

        m_mbs = ManagementFactory.getPlatformMBeanServer();
        // getName and getJMXAuthenticator are called from this constructor before subclass fields
        // are initialised, so implementations must not depend on subclass instance state.
        JMXAuthenticator authenticator = getJMXAuthenticator();
        Map<String,Object> environment = new HashMap<String,Object>();
        environment.put("jmx.remote.authenticator", authenticator);
        // These JNDI settings let the connector bind its stub into the RMI registry named by the
        // provider URL.
        environment.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
        environment.put("java.naming.provider.url", contextProviderURL.toString());
        JMXConnectorServer cntorServer = JMXConnectorServerFactory.newJMXConnectorServer(address, environment, m_mbs);
        // Any failure while starting, such as an unreachable registry, propagates out of the
        // constructor.
        cntorServer.start();
    }

    protected abstract String getName();

    protected abstract JMXAuthenticator getJMXAuthenticator();

    private int getPort()
    {
        int port = DEFAULT_PORT;
        String portAsString = System.getProperty("com.telsara.jmx.rmi.port");
        try
        {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing property
            // falls back to DEFAULT_PORT just as a malformed one does.
            port = Integer.parseInt(portAsString);
        }
        catch (NumberFormatException e)
        {
        }
        return port;
    }

    public void registerManagedComponent(IManagedComponent p_component)
    {
        ManagedComponentAdapter adapter = createAdapter(p_component);
        try
        {
            ObjectName objectName = getObjectName(p_component);
            try
            {
                // If an MBean already exists under this name, for example from an earlier
                // component with the same type and name, it is unregistered and replaced, so the
                // newest registration wins.
                m_mbs.registerMBean(adapter, objectName);
            }
            catch (InstanceAlreadyExistsException x)
            {
                m_mbs.unregisterMBean(objectName);
                m_mbs.registerMBean(adapter, objectName);
            }
            // Reached only after the MBean is registered; any failure, including a malformed name,
            // is logged and leaves the cache unchanged.
            m_objectCache.put(objectName, new WeakReference<IManagedComponent>(p_component));
        }
        catch (Exception x)
        {
            Diagnostics.diagnosticMessage(1, "Unable to register - " + p_component.getName(), this, x);
        }
    }

    /**
     * Subclasses can override this to supply a specialised adapter; the returned object is what
     * the MBean server registers.
     */
    protected ManagedComponentAdapter createAdapter(IManagedComponent p_component)
    {
        ManagedComponentAdapter adapter = new ManagedComponentAdapter(p_component);
        return adapter;
    }

    public void removeManagedComponent(IManagedComponent p_component)
    {
        try
        {
            ObjectName objectName = getObjectName(p_component);
            // If unregistering fails, for example because no MBean exists under this name, the
            // exception skips the cache removal and is only logged.
            m_mbs.unregisterMBean(objectName);
            m_objectCache.remove(objectName);
        }
        catch (Exception e)
        {
            Diagnostics.diagnosticMessage(1, "Unable to remove - " + p_component.getName(), this);
        }
    }

    public IManagedComponent[] getManagedComponents()
    {
        try
        {
            List<IManagedComponent> components = new ArrayList<IManagedComponent>(m_objectCache.size());
            for (WeakReference<IManagedComponent> reference : m_objectCache.values())
            {
                // A reference whose component has been collected yields null and is skipped,
                // though its entry stays in the cache.
                IManagedComponent object = reference.get();
                if (object != null)
                {
                    components.add(object);
                }
            }
            return components.toArray(new IManagedComponent[components.size()]);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    public IManagedComponent getManagedComponent(String p_namespace, String p_component)
    {
        try
        {
            // Returns null when no entry exists, when the referent has been collected, or when the
            // name cannot form a legal ObjectName.
            WeakReference<IManagedComponent> reference = m_objectCache.get(getObjectName(p_namespace, p_component));
            if (reference == null)
            {
                return null;
            }
            return reference.get();
        }
        catch (Exception e)
        {
            Diagnostics.diagnosticMessage(1, "Unable to get component - " + p_namespace + " " + p_component, this);
            return null;
        }
    }

    private ObjectName getObjectName(IManagedComponent p_component) throws MalformedObjectNameException
    {
        return getObjectName(p_component.getType(), p_component.getName());
    }

    /**
     * Builds com.telsara:name=<component>,type=<namespace>. Values that are not legal in an
     * ObjectName raise MalformedObjectNameException, which the callers log.
     */
    private ObjectName getObjectName(String p_nameSpace, String p_component) throws MalformedObjectNameException
    {
        Hashtable<String,String> table = new Hashtable<String,String>();
        table.put(NAME, p_component);
        table.put(TYPE, p_nameSpace);
        // ObjectName equality uses the canonical, sorted key order, so names built here match the
        // cache keys whatever order the table was filled in.
        return new ObjectName(DOMAIN, table);
    }
}
