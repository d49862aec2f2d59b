package com.telsara.core.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsara.core.Configuration;
import com.telsara.core.ThreadPool;
import com.telsara.core.diagnostics.Diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import standin.JmxManagementServer;

/**
 * The configuration names the JMX management server; a JMX client then sees the managed
 * components as MBeans. RMI listens on 127.0.0.1 only.
 */
public class JmxManagementServerTest {

    @Test
    public void jmxClientReadsThreadPoolAndSetsDiagnostics() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again at once so
        // RMI can use that port.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("com.telsara.jmx.rmi.port", String.valueOf(port));
        // RMI stubs carry this host name, so the client connects back through 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // RMISocketFactory.setSocketFactory can be called only once per JVM; a second call throws.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            }
        });
        File properties = File.createTempFile("jmx", ".properties");
        properties.deleteOnExit();
        try (FileWriter writer = new FileWriter(properties)) {
            writer.write("com.telsara.core.management.server.impl=" + JmxManagementServer.class.getName() + "\n");
        }
        System.setProperty("com.telsara.configuration", properties.getPath());
        // Configuration is read before Diagnostics.init, so the management server setting is
        // already known.
        Configuration.init();
        Diagnostics.init();
        // An empty task makes the thread pool do work before the client looks for its
        // PooledThreads MBean.
        ThreadPool.submit(new Runnable() {
            public void run() {
            }
        });

        // The URL finds the server in the RMI registry on the chosen port, under
        // JmxManagementServer.NAME.
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/" + JmxManagementServer.NAME));
        try {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            ObjectName pool = new ObjectName("com.telsara:type=ThreadPool,name=PooledThreads");
            // The pattern with "*" lists every ThreadPool MBean, and the pool's exact name has to
            // be among them.
            assertTrue(connection.queryNames(new ObjectName("com.telsara:type=ThreadPool,*"), null).contains(pool));
            assertEquals(Boolean.TRUE, connection.getAttribute(pool, "DaemonPool"));

            ObjectName settings = new ObjectName("com.telsara:type=Diagnostics,name=Settings");
            // The attribute is written through the remote connection and must read back as the new
            // value.
            connection.setAttribute(settings, new Attribute("Timestamp", Boolean.FALSE));
            assertEquals(Boolean.FALSE, connection.getAttribute(settings, "Timestamp"));
        } finally {
            // The connector is closed even when an assertion fails.
            connector.close();
        }
    }
}
