package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/** Jobs 1, 4, 5, 6, 15 and the value factory registry: an application ORB's start and life. */
public class OrbStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static com.ibm.CORBA.iiop.ORB init(String[] args, String... kv)
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i < kv.length; i += 2)
            p.put(kv[i], kv[i + 1]);
        return (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(args, p);
    }

    @Test
    public void startsWithPropertiesFromAllSourcesInOrder() throws Exception
    {
        File home = tmp.newFolder();
        try (FileWriter w = new FileWriter(new File(home, "orb.properties"))) {
            w.write("com.ibm.CORBA.BootstrapPort=1001\ncom.ibm.CORBA.RequestTimeout=5\n"
                    + "com.ibm.CORBA.BufferSize=100\ncom.ibm.CORBA.ConnectTimeout=1\n"
                    + "com.sun.CORBA.ORBServerHost=127.0.0.9\n");
        }
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        System.setProperty("com.ibm.CORBA.BufferSize", "200");
        System.setProperty("com.ibm.CORBA.ConnectTimeout", "2");
        com.ibm.CORBA.iiop.ORB orb;
        try {
            orb = init(new String[] {"-ORBInitialPort", "1003", "-ORBConnectTimeout", "4", "x"},
                       "com.ibm.CORBA.BootstrapPort", "1002", "com.ibm.CORBA.ConnectTimeout", "3");
        } finally {
            System.setProperty("user.home", oldHome);
            System.clearProperty("com.ibm.CORBA.BufferSize");
            System.clearProperty("com.ibm.CORBA.ConnectTimeout");
        }
        assertEquals(com.ibm.rmi.corba.ORB.INITIALIZED, orb.getState());
        assertEquals(5000, orb.getRequestTimeout());   // file only
        assertEquals(200, orb.getBufferSize());        // system property beats file
        assertEquals(1003, orb.getBootstrapPort());    // -ORBInitialPort (deprecated) beats init props
        assertEquals(4000, orb.getConnectTimeout());   // -ORB argument beats all
        assertEquals("127.0.0.9", orb.getLocalHost()); // deprecated name in the file
        assertEquals("127.0.0.9", orb.getUserSpecifiedLocalHost());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), orb.getBootstrapHost());
        assertEquals("1003", orb.getProperty("com.ibm.CORBA.BootstrapPort"));

        List<String> names = Arrays.asList(orb.list_initial_services());
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
            "RootPOA", "POACurrent", "DynAnyFactory", "CodecFactory", "PICurrent")));
        assertTrue(orb.resolve_initial_references("RootPOA") instanceof org.omg.PortableServer.POA);
        assertTrue(orb.resolve_initial_references("POACurrent") instanceof org.omg.PortableServer.Current);
        assertTrue(orb.resolve_initial_references("DynAnyFactory") instanceof org.omg.DynamicAny.DynAnyFactory);
        assertTrue(orb.resolve_initial_references("CodecFactory") instanceof org.omg.IOP.CodecFactory);
        assertTrue(orb.resolve_initial_references("PICurrent") instanceof org.omg.PortableInterceptor.Current);
        for (String bad : new String[] {"NoSuchService", ""}) {
            try {
                orb.resolve_initial_references(bad);
                fail(bad);
            } catch (InvalidName expected) {
            }
        }
        orb.destroy();
    }

    @Test
    public void appliesDefaultsAndClamps() throws Exception
    {
        com.ibm.CORBA.iiop.ORB orb = init(null,
            "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.requestRetriesCount", "25",
            "com.ibm.CORBA.requestRetriesDelay", "-5", "com.ibm.CORBA.MaxGIOPMinor", "7",
            "com.ibm.CORBA.FragmentTimeout", "100000", "com.ibm.CORBA.BufferSize", "3",
            "com.ibm.CORBA.MaxOpenConnections", "50", "com.ibm.CORBA.ORBCharEncoding", "UTF8");
        assertEquals(96, orb.getFragmentSize());
        assertEquals(10, orb.getRequestRetriesCount());
        assertEquals(0, orb.getRequestRetriesDelay());
        assertEquals(2, orb.getMaxGIOPMinor());
        assertEquals(600000, orb.getFragmentTimeout());
        assertEquals(24, orb.getBufferSize());
        assertEquals(50, orb.getHighWaterMark());
        assertEquals(50, orb.getLowWaterMark());
        assertEquals(0x05010001, orb.getCharEncoding());
        assertEquals(2809, orb.getBootstrapPort());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), orb.getLocalHost());
        assertNull(orb.getUserSpecifiedLocalHost());
        assertEquals(0, orb.getRequestTimeout());
        orb.destroy();
    }

    @Test
    public void setsPropertiesAtRunTime()
    {
        com.ibm.CORBA.iiop.ORB orb = init(null, "com.ibm.CORBA.ListenerPort", "0");
        assertEquals("0", orb.getProperty("com.ibm.CORBA.ListenerPort"));
        assertTrue(orb.setProperty("com.ibm.CORBA.ListenerPort", "4567"));
        assertEquals(4567, orb.getListenerPort());
        assertEquals("4567", orb.getProperty("com.ibm.CORBA.ListenerPort"));
        assertFalse(orb.setProperty("no.such.Property", "1"));
        assertNull(orb.getProperty("no.such.Property"));
        orb.destroy();
    }

    @Test
    public void loadsUserPlugin()
    {
        String cls = OrbTestPlugin.class.getName();
        com.ibm.CORBA.iiop.ORB orb = init(null, "com.ibm.CORBA.ORBPluginClass." + cls, "");
        OrbTestPlugin p = (OrbTestPlugin) orb.getPlugin(cls);
        assertNotNull(p);
        assertSame(orb, p.orb);
        assertSame(p, orb.getPlugin("com.ibm.CORBA.iiop.PMIPlugin"));
        assertSame(p, orb.getPMIServer());
        assertSame(p, orb.getJ2EEContainerPlugin());
        assertNull(orb.getWLMPlugin());
        assertNull(orb.getLSDPlugin());
        assertSame(p, orb.getThreadPool());
        assertEquals(Arrays.asList(p), Arrays.asList(orb.getPlugins("com.ibm.CORBA.iiop.J2EE")));
        assertEquals(0, orb.getPlugins("com.ibm.CORBA.iiop.WLM").length);
        assertEquals(Arrays.asList(p), Arrays.asList(orb.getPlugins()));

        ValueFactory f = in -> null;
        try {
            orb.register_value_factory("IDL:veto:1.0", f);
            fail();
        } catch (NO_PERMISSION expected) {
        }
        assertNull(orb.register_value_factory("IDL:ok:1.0", f));
        assertSame(f, orb.lookup_value_factory("IDL:ok:1.0"));
        orb.unregister_value_factory("IDL:ok:1.0");
        try {
            orb.unregister_value_factory("IDL:ok:1.0");
            fail();
        } catch (BAD_PARAM expected) {
        }
        orb.shutdown(true);
        assertTrue(p.cleanedUp);
    }

    @Test
    public void registersPolicyFactories() throws Exception
    {
        com.ibm.CORBA.iiop.ORB orb = init(null);
        PolicyFactory pf = new PolicyFactoryImpl();
        orb.register_policy_factory(1000, pf);
        try {
            orb.register_policy_factory(1000, pf);
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
        assertSame(pf, orb.get_policy_factory(1000));
        Any a = orb.create_any();
        a.insert_long(7);
        assertEquals(7, ((PolicyImpl) orb.create_policy(1000, a)).value);
        try {
            orb.create_policy(1001, a);
            fail();
        } catch (PolicyError e) {
            assertEquals(org.omg.CORBA.BAD_POLICY.value, e.reason);
        }
        orb.destroy();
    }

    static class PolicyImpl extends org.omg.CORBA.LocalObject implements Policy
    {
        final int value;
        PolicyImpl(int v) { value = v; }
        public int policy_type() { return 1000; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    static class PolicyFactoryImpl extends org.omg.CORBA.LocalObject implements PolicyFactory
    {
        public Policy create_policy(int type, Any value) { return new PolicyImpl(value.extract_long()); }
    }

    @Test
    public void runsShutsDownAndIsDestroyed() throws Exception
    {
        com.ibm.CORBA.iiop.ORB orb = init(null);
        Thread runner = new Thread(orb::run);
        runner.start();
        Thread.sleep(200);
        assertTrue(runner.isAlive());
        orb.shutdown(true);
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(com.ibm.rmi.corba.ORB.INACTIVE, orb.getState());
        try {
            orb.run();
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
        orb.destroy();
        try {
            orb.create_any();
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        try {
            new com.ibm.CORBA.iiop.ORB().create_any();
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
    }
}
