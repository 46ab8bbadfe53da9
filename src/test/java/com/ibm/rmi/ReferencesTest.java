package com.ibm.rmi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.rmi.corba.UserKeyImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** Export, stringify, resolve, disconnect, register; key and IOR encodings. */
public class ReferencesTest {

    /**
     * Answers only its type id and rejects every operation with BAD_OPERATION, so tests reach only
     * the ORB's built-in operations such as _is_a and _non_existent.
     */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            throw new BAD_OPERATION(op);
        }
    }

    /** A naming context that binds "a/b" to target. */
    static class Naming extends Servant {
        org.omg.CORBA.Object target;

        public String[] _ids() {
            return new String[] { org.omg.CosNaming.NamingContextExtHelper.id() };
        }

        /**
         * Reads the one string argument; only resolve_str of "a/b" returns target, any other
         * operation or name replies with a null reference.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String name = in.read_string();
            OutputStream out = rh.createReply();
            out.write_Object(op.equals("resolve_str") && name.equals("a/b") ? target : null);
            return out;
        }
    }

    private com.ibm.CORBA.iiop.ORB orb;
    private final Servant byResolver = new Servant();

    @Before
    public void init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // Compares the key bytes as a string: "k1" gives byResolver, every other key gives null.
        p.put("com.ibm.CORBA.ObjectResolver", (ObjectResolver) key -> new String(key).equals("k1") ? byResolver : null);
        orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    @After
    public void end() {
        orb.destroy();
    }

    private IOR ior(String s) {
        return IOR.parse(orb, s);
    }

    @Test
    public void exportStringifyResolve() throws Exception {
        Servant s = new Servant();
        orb.connect(s);
        String str = orb.object_to_string(s);
        Profile p = ior(str).getProfile();
        assertEquals("IDL:test/Echo:1.0", ior(str).getTypeId());
        assertEquals("127.0.0.1", p.getHost());
        assertTrue(p.getPort() > 0);
        // A connected servant's profile uses GIOP 1.2, carries the ORB's char and wchar code sets
        // and has subcontract 0; register gives subcontract 1 in a later test.
        assertEquals(2, p.getGIOPMinor());
        assertEquals(orb.getCharEncoding(), p.getCodeSetComponentInfo().getCharCodeSet());
        assertEquals(orb.getWCharEncoding(), p.getCodeSetComponentInfo().getWCharCodeSet());
        assertEquals(orb.getTransientServerId(), p.getObjectKeyObject().getServerId());
        assertEquals(0, p.getObjectKeyObject().getSubcontractId());

        org.omg.CORBA.Object o = orb.string_to_object(str);
        assertEquals(str, orb.object_to_string(o));
        assertTrue(o._is_a("IDL:test/Echo:1.0"));
        // A lower-case "ior:" prefix parses to the same reference.
        assertEquals(str, orb.object_to_string(orb.string_to_object("ior:" + str.substring(4))));

        File f = File.createTempFile("ior", ".txt");
        f.deleteOnExit();
        // Only the first line of the file is used; the extra "ignored" line must not change the
        // result.
        Files.write(f.toPath(), (str + "\nignored\n").getBytes());
        assertEquals(str, orb.object_to_string(orb.string_to_object(f.toURI().toString())));

        // A null reference stringifies to a fixed IOR, which parses back to null.
        assertEquals("IOR:00000000000000010000000000000000", orb.object_to_string(null));
        assertNull(orb.string_to_object(orb.object_to_string(null)));
    }

    @Test
    public void disconnectAndConnectAgain() {
        Servant s = new Servant();
        orb.connect(s);
        String str = orb.object_to_string(s);
        orb.connect(s);
        assertEquals(str, orb.object_to_string(s)); // connected once
        ObjectKey key = ior(str).getProfile().getObjectKeyObject();
        org.omg.CORBA.Object remote = orb.string_to_object(str);
        assertFalse(remote._non_existent());
        assertFalse(remote._is_a("IDL:test/Other:1.0"));
        orb.disconnect(s);
        // After disconnect the remote reference reports non-existent, a local _is_a throws
        // OBJECT_NOT_EXIST, and so does locate on the old key.
        assertTrue(remote._non_existent());
        try {
            s._is_a("IDL:test/Echo:1.0");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            orb.getSubcontractRegistry().getServerSubcontract(key).locate(key);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        orb.connect(s);
        ObjectKey again = ior(orb.object_to_string(s)).getProfile().getObjectKeyObject();
        // Reconnecting issues a new key, and locate on it returns null without throwing.
        assertNotEquals(key, again);
        assertNull(orb.getSubcontractRegistry().getServerSubcontract(again).locate(again));
    }

    @Test
    public void registerFindsServantsThroughResolver() {
        Servant s = new Servant();
        Profile p = orb.getTransportManager().getServerIIOPProfile();
        orb.register(s, "k1".getBytes(), p);
        ObjectKey key = ior(orb.object_to_string(s)).getProfile().getObjectKeyObject();
        // register yields subcontract 1 with the given bytes as user key; getServant asks the
        // resolver, so it returns byResolver rather than s.
        assertEquals(1, key.getSubcontractId());
        assertEquals("k1", new String(key.getUserKeyObject().getBytes()));
        ServerDelegate sc1 = (ServerDelegate) orb.getSubcontractRegistry().getServerSubcontract(key);
        assertSame(byResolver, sc1.getServant(key));
        assertNull(sc1.locate(key));
        orb.register(byResolver, "k1".getBytes(), p);
        orb.register(s, "k1".getBytes(), p); // the one delegate of k1 serves s again
        org.omg.CORBA.Object remote = orb.string_to_object(orb.object_to_string(s));
        orb.unregister(byResolver); // byResolver keeps the unexported delegate: its requests are refused
        assertTrue(remote._non_existent() && remote._non_existent());
        orb.register(byResolver, "k1".getBytes(), p);
        assertFalse(remote._non_existent()); // the refused requests left no count behind
        orb.unregister(byResolver);
    }

    @Test
    public void corbaloc() {
        // The first address gives version 1.2, host and port; the second, ":h2", gets port 2809
        // and GIOP minor 0. "%20" decodes to a space, and the key is not a system key.
        IOR i = ior(orb.object_to_string(orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:1234,:h2/My%20Key")));
        Profile p = i.getProfile();
        assertEquals("127.0.0.1", p.getHost());
        assertEquals(1234, p.getPort());
        assertEquals(2, p.getGIOPMinor());
        assertEquals("My Key", new String(p.getObjectKeyObject().getBytes()));
        assertFalse(p.getObjectKeyObject().isSystemKey());
        assertEquals(2809, i.getProfile(1).getPort());
        assertEquals(0, i.getProfile(1).getGIOPMinor());
        // corbaname with an empty key and an empty name defaults the key to "NameService".
        p = ior(orb.object_to_string(orb.string_to_object("corbaname::127.0.0.1:5000#"))).getProfile();
        assertEquals("NameService", new String(p.getObjectKeyObject().getBytes()));
        assertEquals(5000, p.getPort());
    }

    @Test
    public void corbanameResolvesThroughNamingContext() {
        Naming ctx = new Naming();
        ctx.target = new Servant();
        orb.connect(ctx);
        Profile p = ior(orb.object_to_string(ctx)).getProfile();
        StringBuilder key = new StringBuilder();
        for (byte b : p.getObjectKeyObject().getBytes()) {
            // Percent-escapes every key byte so a binary key survives the URL, e.g. byte 10
            // becomes "%0a".
            key.append(String.format("%%%02x", b));
        }
        String loc = "corbaname::" + p.getHost() + ":" + p.getPort() + "/" + key + "#a/b";
        // Resolution sends resolve_str "a/b" to ctx, which returns target, so both references
        // stringify the same.
        assertEquals(orb.object_to_string(ctx.target), orb.object_to_string(orb.string_to_object(loc)));
    }

    @Test
    public void malformedStringsGiveBadParam() {
        // Short or non-hex IOR data, an unknown scheme, a port above 65535, version 2.0, a
        // truncated escape and rir with a second address must each give BAD_PARAM.
        for (String s : new String[] { "IOR:0", "IOR:zz", "IOR:0000", "nonsense", "corbaloc:foo:h/k",
                "corbaloc:iiop:h:99999/k", "corbaloc:iiop:2.0@h/k", "corbaloc:iiop:h/%4", "corbaloc:rir:,:h/k" }) {
            try {
                orb.string_to_object(s);
                fail(s);
            } catch (BAD_PARAM e) {
            }
        }
    }

    @Test
    public void keyEncoding() {
        ObjectKey k = new ObjectKey(ObjectKey.MAGIC, 3, 77, new UserKeyImpl(new byte[] { 1, 2 }), null);
        // Layout: the magic bytes, then subcontract id 3 and server id 77 as four big-endian bytes
        // each, then the user key bytes.
        assertArrayEquals(new byte[] { 0x4C, 0x4D, 0x42, 0x49, 0, 0, 0, 3, 0, 0, 0, 77, 1, 2 }, k.getBytes());
        ObjectKey back = new ObjectKey(k.getBytes());
        assertEquals(k, back);
        assertTrue(back.isSystemKey());
        assertEquals(3, back.getSubcontractId());
        assertEquals(77, back.getServerId());
        assertArrayEquals(new byte[] { 1, 2 }, back.getUserKeyObject().getBytes());
        // Bytes without the magic form a plain key: not a system key, server id -1, all bytes as
        // user key.
        ObjectKey plain = new ObjectKey("NameService".getBytes());
        assertFalse(plain.isSystemKey());
        assertEquals(-1, plain.getServerId());
        assertEquals("NameService", new String(plain.getUserKeyObject().getBytes()));
    }

    @Test
    public void iorEncoding() {
        IOR i = new IOR(orb, "A", new IIOPProfile("h", 5, 0, new ObjectKey(new byte[] { 7 })));
        // Pins the exact string for type id "A" and one profile with host "h", port 5, GIOP minor
        // 0 and key {7}, with no code-set component.
        String s = "IOR:00000000000000024100000000000001000000000000001100010000000000026800000500000001" + "07";
        assertEquals(s, i.stringify());
        Profile p = ior(s).getProfile();
        assertEquals("h", p.getHost());
        assertEquals(5, p.getPort());
        assertNull(p.getCodeSetComponentInfo());
        // A GIOP 1.1 profile with a code-set component keeps its char code set and minor version
        // through stringify and parse.
        IIOPProfile q = new IIOPProfile("h", 5, 1, new ObjectKey(new byte[] { 7 }));
        q.setCodeSetComponentInfo(new CodeSetComponentInfo(0x05010001, 0x00010109));
        Profile r = ior(new IOR(orb, "A", q).stringify()).getProfile();
        assertEquals(0x05010001, r.getCodeSetComponentInfo().getCharCodeSet());
        assertEquals(1, r.getGIOPMinor());
    }
}
