/*
 * Starts one server ORB per class on a free local port and connects two echo servants whose
 * replies carry distinguishing tags. One servant is registered as the initial reference "Echo";
 * the other is exported only as a stringified IOR. Client ORBs then resolve references through the
 * server's bootstrap port, corbaloc URLs, -ORB arguments, properties and a references file. The
 * tag in each reply shows which servant a name reached, and therefore which source won.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.*;

/** Initial references from a server ORB's bootstrap server, corbaloc, -ORBInitRef. */
public class OrbInitialRefsTest
{
    /**
     * Shared by both tests: set once before the class runs and destroyed after it.
     */
    static ORB server;
    static String port, otherIOR;

    /** A servant answering "echo" with its tag and the argument. */
    static class Echo extends ObjectImpl implements InvokeHandler
    {
        /**
         * The tag is prefixed to every reply, so "a:" and "b:" identify which servant answered.
         */
        final String tag;
        Echo(String tag) { this.tag = tag; }
        public String[] _ids() { return new String[] {"IDL:test/Echo:1.0"}; }
        /**
         * Ignores the operation name and answers any request by reading one string argument.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            OutputStream out = rh.createReply();
            out.write_string(tag + in.read_string());
            return out;
        }
    }

    /**
     * Sends the "echo" operation through the DII-free portable stub API and returns the reply
     * string.
     */
    static String echo(org.omg.CORBA.Object o, String s) throws Exception
    {
        ObjectImpl oi = (ObjectImpl) o;
        // The request is rebuilt and resent whenever the ORB signals RemarshalException; any other
        // exception propagates.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = oi._request("echo", true);
                out.write_string(s);
                in = oi._invoke(out);
                return in.read_string();
            } catch (RemarshalException e) {
            } finally {
                // Runs on every path, including the remarshal retry, so each attempt's reply is
                // handed back to the ORB.
                oi._releaseReply(in);
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 obtains a free port number; the socket is closed so that the server ORB
        // can listen on that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = String.valueOf(s.getLocalPort());
        }
        // The test plugin is loaded so the server records reference lookups through its PMI
        // callback.
        server = OrbStartTest.init(null, "com.ibm.CORBA.ListenerPort", port, "com.ibm.CORBA.LocalHost", "127.0.0.1",
            "com.ibm.CORBA.ORBPluginClass." + OrbStartTest.TestPlugin.class.getName(), "");
        Echo echo = new Echo("a:"), other = new Echo("b:");
        server.connect(echo);
        server.connect(other);
        // Registering under "Echo" is what makes the server's bootstrap service list and resolve
        // this name.
        server.register_initial_reference("Echo", echo);
        // The second servant is reachable only through this IOR, which the precedence test feeds
        // in through properties and a file.
        otherIOR = server.object_to_string(other);
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    @Test
    public void resolvesThroughBootstrapServerAndCorbaloc() throws Exception
    {
        ORB client = OrbStartTest.init(null,
            "com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", port);
        assertTrue(Arrays.asList(client.list_initial_services()).contains("Echo"));
        // The remote listing must not include the server's local-only RootPOA.
        assertFalse(Arrays.asList(client.list_initial_services_remote(null)).contains("RootPOA"));
        assertEquals("a:x", echo(client.resolve_initial_references("Echo"), "x"));
        assertEquals("a:y", echo(client.string_to_object("corbaloc:iiop:127.0.0.1:" + port + "/Echo"), "y"));
        // The plugin's lookups field starts at -1, so any non-negative value shows that
        // postObjectReferenceLookup ran on the server.
        assertTrue(((OrbStartTest.TestPlugin) server.getPMIServer()).lookups >= 0);
        OrbStartTest.expect(InvalidName.class, () -> client.resolve_initial_references("NoSuch"));
        client.destroy();
    }

    @Test
    public void takesInitRefsInOrderOfPrecedence() throws Exception
    {
        // Written in properties format, name=IOR, for use as the InitialReferencesURL.
        File refs = File.createTempFile("refs", ".properties");
        refs.deleteOnExit();
        Files.write(refs.toPath(), ("Other=" + otherIOR + "\n").getBytes());
        String loc = "corbaloc:iiop:127.0.0.1:" + port;
        // "A" is given twice: the argument points at the "a:" servant and the property at the "b:"
        // servant. A reply of "a:1" therefore shows which source was used.
        ORB client = OrbStartTest.init(
            new String[] {"-ORBInitRef", "A=" + loc + "/Echo", "-ORBDefaultInitRef", loc},
            "org.omg.CORBA.ORBInitRef.A", otherIOR, "org.omg.CORBA.ORBInitRef", "B=" + otherIOR,
            "com.ibm.CORBA.InitialReferencesURL", refs.toURI().toString(),
            "com.ibm.CORBA.BootstrapPort", "1");
        assertEquals("a:1", echo(client.resolve_initial_references("A"), "1"));     // argument beats property
        assertEquals("b:2", echo(client.resolve_initial_references("B"), "2"));     // property
        assertEquals("a:3", echo(client.resolve_initial_references("Echo"), "3"));  // default init ref
        assertEquals("b:4", echo(client.resolve_initial_references("Other"), "4")); // file beats default init ref
        client.destroy();
    }
}
