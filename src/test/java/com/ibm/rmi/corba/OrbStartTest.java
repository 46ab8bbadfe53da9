/*
 * Starts IBM ORBs through the standard ORB.init with chosen properties and checks several
 * behaviours. It covers how settings from a user-home properties file, system properties, init
 * properties and -ORB arguments override one another, and how out-of-range values are clamped or
 * defaulted. It also checks runtime property updates, user plugin loading, value and policy
 * factory registration, and the run, shutdown and destroy lifecycle. The init and expect helpers
 * and the TestPlugin class are also used by the other ORB tests.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.*;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/** ORB start, plugins, properties, lifecycle, policy and value factories. */
public class OrbStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * kv holds alternating keys and values, so its length must be even; an odd length fails with
     * ArrayIndexOutOfBoundsException. The ORBClass entry makes ORB.init build the IBM ORB,
     * whatever a caller passes.
     */
    static ORB init(String[] args, String... kv)
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        for (int i = 0; i < kv.length; i += 2)
            p.put(kv[i], kv[i + 1]);
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    /** A PMI and container plugin that replaces the ThreadPool. */
    public static class TestPlugin implements PMIPlugin, J2EEContainerPlugin, ThreadPool
    {
        /**
         * Set by init, so a test can check that the ORB handed the plugin its own instance.
         */
        ORB orb;
        /**
         * -1 means no lookup has been reported yet; postObjectReferenceLookup overwrites it with
         * the reported time.
         */
        volatile long lookups = -1;
        volatile boolean cleanedUp;
        public void init(ORB orb) { this.orb = orb; }
        public void postObjectReferenceLookup(long time) { lookups = time; }
        /**
         * Vetoes registration of any repository id starting with "IDL:veto" by throwing
         * NO_PERMISSION.
         */
        public void checkRegister_value_factory(String id) { if (id.startsWith("IDL:veto")) throw new NO_PERMISSION(); }
        public void checkUnregister_value_factory(String id) { }
        /**
         * As the ORB's thread pool, this starts a new thread for each task.
         */
        public void execute(Runnable work) { new Thread(work).start(); }
        public void cleanup() { cleanedUp = true; }
    }

    interface Call { void run() throws Exception; }

    /** Returns the exception of class t that c throws. */
    static <T extends Exception> T expect(Class<T> t, Call c) throws Exception
    {
        try {
            c.run();
        } catch (Exception e) {
            if (t.isInstance(e))
                return t.cast(e);
            throw e;
        }
        // Reached only when c completed without throwing anything.
        throw new AssertionError(t);
    }

    @Test
    public void startsWithPropertiesFromAllSourcesInOrder() throws Exception
    {
        File home = tmp.newFolder();
        String r = "com.ibm.CORBA.RequestTimeout", l = "com.ibm.CORBA.LocateRequestTimeout",
            c = "com.ibm.CORBA.ConnectTimeout", f = "com.ibm.CORBA.FragmentTimeout";
        // Each timeout is given as 1 in the file; each later source overrides one more of them,
        // which the assertions below separate.
        Files.write(new File(home, "orb.properties").toPath(), (r + "=1\n" + l + "=1\n" + c + "=1\n"
            + f + "=1\ncom.sun.CORBA.ORBServerHost=127.0.0.9\n").getBytes());
        // user.home is redirected so the ORB reads this orb.properties file. It and the system
        // properties are restored in the finally block, so later tests do not see them.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        for (String n : new String[] {l, c, f})
            System.setProperty(n, "2");
        ORB orb;
        try {
            // "-ORBInitialPort 1003" competes with the init property BootstrapPort=1002.
            orb = init(new String[] {"-ORBInitialPort", "1003", "-ORBFragmentTimeout", "4"},
                       c, "3", f, "3", "com.ibm.CORBA.BootstrapPort", "1002");
        } finally {
            System.setProperty("user.home", oldHome);
            for (String n : new String[] {l, c, f})
                System.clearProperty(n);
        }
        assertEquals(ORB.INITIALIZED, orb.getState());
        // Timeouts are configured in seconds and reported in milliseconds: 1 becomes 1000.
        assertEquals(1000, orb.getRequestTimeout());       // file
        assertEquals(2000, orb.getLocateRequestTimeout()); // system property beats file
        assertEquals(3000, orb.getConnectTimeout());       // init property beats system
        assertEquals(4000, orb.getFragmentTimeout());      // -ORB argument beats init property
        assertEquals(1003, orb.getBootstrapPort());    // deprecated -ORBInitialPort too
        assertEquals("127.0.0.9", orb.getUserSpecifiedLocalHost()); // deprecated name in the file
        // With no bootstrap host configured, it defaults to the local host's address.
        assertEquals(InetAddress.getLocalHost().getHostAddress(), orb.getBootstrapHost());

        // names and types are parallel arrays: each standard initial service must resolve to an
        // instance of the type at the same index.
        String[] names = {"RootPOA", "POACurrent", "DynAnyFactory", "CodecFactory", "PICurrent"};
        Class[] types = {org.omg.PortableServer.POA.class, org.omg.PortableServer.Current.class,
            org.omg.DynamicAny.DynAnyFactory.class, org.omg.IOP.CodecFactory.class, org.omg.PortableInterceptor.Current.class};
        assertTrue(Arrays.asList(orb.list_initial_services()).containsAll(Arrays.asList(names)));
        for (int i = 0; i < names.length; i++)
            assertTrue(names[i], types[i].isInstance(orb.resolve_initial_references(names[i])));
        expect(InvalidName.class, () -> orb.resolve_initial_references(""));
        orb.destroy();
    }

    @Test
    public void appliesDefaultsAndClamps() throws Exception
    {
        // Each value below is outside its accepted range or badly formed, and the assertions show
        // what the ORB keeps.
        ORB orb = init(null,
            "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.requestRetriesCount", "25",
            "com.ibm.CORBA.MaxGIOPMinor", "7",
            "com.ibm.CORBA.FragmentTimeout", "100000", "com.ibm.CORBA.BufferSize", "3",
            "com.ibm.CORBA.MaxOpenConnections", "50", "com.ibm.CORBA.ORBCharEncoding", "UTF8",
            "com.ibm.CORBA.MinOpenConnections", "ten", "com.ibm.CORBA.ConnectTimeout", "4294968");
        // 100 becomes 96, the next lower multiple of 8.
        assertEquals(96, orb.getFragmentSize());
        // 25 is clamped to 10, and a GIOP minor of 7 to 2.
        assertEquals(10, orb.getRequestRetriesCount());
        assertEquals(2, orb.getMaxGIOPMinor());
        // 100000 seconds is clamped to 600000 ms, and 4294968 seconds to 300000 ms.
        assertEquals(600000, orb.getFragmentTimeout());
        assertEquals(300000, orb.getConnectTimeout());
        assertEquals(24, orb.getBufferSize());
        // The unparseable "ten" does not stop start-up; the low water mark reads 50.
        assertEquals(50, orb.getLowWaterMark());
        // "UTF8" is mapped to the code set id 0x05010001.
        assertEquals(0x05010001, orb.getCharEncoding());
        // When no port is given, the bootstrap port falls back to the standard CORBA port 2809.
        assertEquals(2809, orb.getBootstrapPort());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), orb.getLocalHost());
        assertNull(orb.getUserSpecifiedLocalHost());

        // setProperty takes effect at once for a known name and returns false for an unknown one,
        // without failing.
        assertTrue(orb.setProperty("com.ibm.CORBA.ListenerPort", "4567"));
        assertEquals(4567, orb.getListenerPort());
        assertEquals("4567", orb.getProperty("com.ibm.CORBA.ListenerPort"));
        assertFalse(orb.setProperty("no.such.Property", "1"));
        orb.destroy();
    }

    @Test
    public void loadsUserPlugin() throws Exception
    {
        String cls = TestPlugin.class.getName();
        // A property named ORBPluginClass.<class> with an empty value makes the ORB load and
        // initialize that class.
        ORB orb = init(null, "com.ibm.CORBA.ORBPluginClass." + cls, "");
        TestPlugin p = (TestPlugin) orb.getPlugin(cls);
        assertSame(orb, p.orb);
        // The single instance fills every role its interfaces allow: PMI server, J2EE container
        // plugin and thread pool.
        assertSame(p, orb.getPlugin("com.ibm.CORBA.iiop.PMIPlugin"));
        assertSame(p, orb.getPMIServer());
        assertSame(p, orb.getJ2EEContainerPlugin());
        assertSame(p, orb.getThreadPool());
        assertEquals(1, orb.getPlugins("com.ibm.CORBA.iiop.J2EE").length);
        assertEquals(1, orb.getPlugins().length);

        ValueFactory f = in -> null;
        // The plugin's check runs before registration, so a veto leaves nothing registered.
        expect(NO_PERMISSION.class, () -> orb.register_value_factory("IDL:veto:1.0", f));
        // Registering returns the previous factory for that id, which is null here because none
        // existed.
        assertNull(orb.register_value_factory("IDL:ok:1.0", f));
        assertSame(f, orb.lookup_value_factory("IDL:ok:1.0"));
        orb.unregister_value_factory("IDL:ok:1.0");
        // Unregistering an id that is no longer registered raises BAD_PARAM.
        expect(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:ok:1.0"));
        // Shutting down with wait=true calls the plugin's cleanup.
        orb.shutdown(true);
        assertTrue(p.cleanedUp);
    }

    @Test
    public void registersPolicyFactories() throws Exception
    {
        ORB orb = init(null);
        PolicyFactory pf = new PF();
        orb.register_policy_factory(1000, pf);
        // A second factory for the same policy type is refused with BAD_INV_ORDER carrying this
        // minor code.
        assertEquals(1330446352, expect(BAD_INV_ORDER.class, () -> orb.register_policy_factory(1000, pf)).minor);
        assertSame(pf, orb.get_policy_factory(1000));
        // The factory's own PolicyError reaches the caller unchanged, so its reason is
        // BAD_POLICY_VALUE.
        assertEquals(BAD_POLICY_VALUE.value, expect(PolicyError.class, () -> orb.create_policy(1000, orb.create_any())).reason);
        // Type 1001 has no factory, so create_policy fails with reason BAD_POLICY.
        assertEquals(BAD_POLICY.value, expect(PolicyError.class, () -> orb.create_policy(1001, orb.create_any())).reason);
        orb.destroy();
    }

    /** A policy factory that rejects every value. */
    static class PF extends LocalObject implements PolicyFactory
    {
        public Policy create_policy(int t, Any v) throws PolicyError { throw new PolicyError(BAD_POLICY_VALUE.value); }
    }

    @Test
    public void runsShutsDownAndIsDestroyed() throws Exception
    {
        ORB orb = init(null, "com.ibm.CORBA.LocalHost", "127.0.0.1");
        // run blocks until shutdown, so it runs on its own thread; the pause lets it start before
        // the check that it is still alive.
        Thread runner = new Thread(orb::run);
        runner.start();
        Thread.sleep(200);
        assertTrue(runner.isAlive());
        // Reuses Echo for its ids but replaces the invoke: the servant tries to shut down its own
        // ORB while handling a request.
        ObjectImpl servant = new OrbInitialRefsTest.Echo("") {
            public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
                int minor = 0;
                try {
                    // Waiting for completion from inside a request would block on that same
                    // request, so the ORB rejects it with BAD_INV_ORDER. The minor code is sent
                    // back to the client.
                    orb.shutdown(true);
                } catch (BAD_INV_ORDER e) {
                    minor = e.minor;
                }
                // A shutdown without waiting is accepted here, and the reply below is still
                // delivered.
                orb.shutdown(false);
                OutputStream out = rh.createReply();
                out.write_long(minor);
                return out;
            }
        };
        orb.connect(servant);
        ORB client = init(null);
        ObjectImpl stub = (ObjectImpl) client.string_to_object(orb.object_to_string(servant));
        assertEquals(1330446339, stub._invoke(stub._request("stop", true)).read_long()); // replied, then shut down
        client.destroy();
        // After the shutdown, run returns and the runner thread ends; the join waits at most 5
        // seconds.
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(ORB.INACTIVE, orb.getState());
        // A run call after shutdown is rejected.
        expect(BAD_INV_ORDER.class, () -> orb.run());
        orb.destroy();
        // A destroyed ORB raises OBJECT_NOT_EXIST, while an ORB that was never initialized raises
        // BAD_INV_ORDER.
        expect(OBJECT_NOT_EXIST.class, () -> orb.create_any());
        expect(BAD_INV_ORDER.class, () -> new ORB().create_any());
    }
}
