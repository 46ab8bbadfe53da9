/*
 * Runs an IIOP example server in a separate JVM and an in-process server ORB with 64-byte
 * fragments and UTF-8 encoding. Child client JVMs call the example server over GIOP 1.1, 1.2 and a
 * corbaloc URL. In-process clients test request timeouts, fragmented messages and connection retry
 * delays. A raw socket sends a hand-built fragmented little-endian GIOP 1.2 request and a message
 * with bad magic. The example server's IOR file must exist before the tests, so start waits for
 * it.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import example.CalcServant;
import example.CalcStub;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;

public class IIOPTest {
    static Process server;
    static Path iorFile;
    static org.omg.CORBA.ORB serverOrb;
    static CalcServant servant;

    /**
     * The child JVM uses the test's Java installation and class path, with stderr merged into
     * stdout.
     */
    static ProcessBuilder java(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "--add-opens", "java.base/java.io=ALL-UNNAMED"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /**
     * Each pair's key is prefixed with "com.ibm.CORBA.", so callers pass short names such as
     * "FragmentSize".
     */
    static org.omg.CORBA.ORB orb(String... props) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i < props.length; i += 2) {
            p.put("com.ibm.CORBA." + props[i], props[i + 1]);
        }
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    @BeforeClass
    public static void start() throws Exception {
        iorFile = Files.createTempDirectory("iiop").resolve("calc.ior");
        server = java("example.Server", iorFile.toString()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        serverOrb = orb("FragmentSize", "64", "ORBCharEncoding", "UTF8");
        serverOrb.connect(servant = new CalcServant());
        // Polls for up to 300 times 100 ms, about 30 seconds, for the server to write its IOR; the
        // loop ends early once the file exists.
        for (int i = 0; i < 300 && !Files.exists(iorFile); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        server.destroyForcibly();
        serverOrb.destroy();
    }

    static String client(String... args) throws Exception {
        Process p = java(args).start();
        try {
            // The output is read to end of stream before waiting, so the child cannot block on a
            // full pipe.
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
            return out;
        } finally {
            p.destroyForcibly();
        }
    }

    /** The example's client, in another JVM, over GIOP 1.1, 1.2 and a corbaloc:iiop:1.0 URL. */
    @Test
    public void exampleClient() throws Exception {
        String expected = "add 5\nsplit 3 0.25\necho ok\nuser exception 7 code 7 refused\n"
            + "system exception 42 0\noneway noted\nis_a true false false\nvia 42\n";
        // MaxGIOPMinor=1 makes this client use GIOP 1.1; the next call uses the default, and the
        // last asks the client to reach the server through a corbaloc URL.
        assertEquals(expected, client("-Dcom.ibm.CORBA.MaxGIOPMinor=1", "example.Client", iorFile.toString()));
        assertEquals(expected, client("example.Client", iorFile.toString()));
        assertEquals(expected, client("example.Client", iorFile.toString(), "corbaloc"));
    }

    CalcStub calc(org.omg.CORBA.ORB client) {
        // The stub targets the in-process servant, whose ORB uses 64-byte fragments.
        return new CalcStub(client.string_to_object(serverOrb.object_to_string(servant)));
    }

    /** A reply later than RequestTimeout fails with TIMEOUT; messages over FragmentSize arrive whole. */
    @Test
    public void timeoutAndFragments() {
        for (String minor : new String[] { "1", "2" }) {
            // RequestTimeout is 1 second, against a 2500 ms sleep below; the whole test runs once
            // for GIOP 1.1 and once for 1.2.
            org.omg.CORBA.ORB client = orb("RequestTimeout", "1", "FragmentSize", "64", "MaxGIOPMinor", minor);
            CalcStub calc = calc(client);
            assertEquals("Gr\u00fc\u00dfe \u20ac \u03a9", calc.echo("Gr\u00fc\u00dfe \u20ac \u03a9")); // codesets of a new connection
            byte[] big = new byte[10000];
            new Random(1).nextBytes(big);
            // 10000 bytes far exceed the 64-byte fragment size, so both directions are fragmented
            // and must be reassembled exactly.
            assertArrayEquals(big, calc.blob(big));
            try {
                calc.sleep(2500);
                fail();
            } catch (org.omg.CORBA.TIMEOUT e) {
                // The request reached the server before the reply timed out, so the client cannot
                // know whether it ran.
                assertEquals(org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE, e.completed);
            }
            client.destroy();
        }
    }

    /** Connection failures are retried requestRetriesCount times, requestRetriesDelay apart. */
    @Test
    public void retries() throws Exception {
        org.omg.CORBA.ORB client = orb("requestRetriesCount", "2", "requestRetriesDelay", "300");
        CalcStub calc = calc(client);
        // Binding and then closing the socket yields a local port with nothing listening on it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        com.ibm.rmi.IOR dead = new com.ibm.rmi.IOR(client, "IDL:example/Calc:1.0",
            new com.ibm.rmi.IIOPProfile("127.0.0.1", port, 2, ((com.ibm.CORBA.iiop.ORB) client).objectToIOR(calc).getProfile().getObjectKeyObject()));
        CalcStub deadCalc = new CalcStub(((com.ibm.CORBA.iiop.ORB) client).IORToObject(dead));
        long t0 = System.currentTimeMillis();
        try {
            deadCalc.add(1, 2);
            fail();
        } catch (org.omg.CORBA.TRANSIENT e) {
            // Two retries 300 ms apart mean at least 2 × 300 = 600 ms pass before TRANSIENT.
            assertTrue(System.currentTimeMillis() - t0 >= 600);
        }
        client.destroy();
    }

    /** Headers: a little-endian GIOP 1.2 request, sent in two 1.2 fragments, is answered; bad magic gets MessageError. */
    @Test
    public void rawMessages() throws Exception {
        com.ibm.CORBA.iiop.Profile p = ((com.ibm.CORBA.iiop.ORB) serverOrb).objectToIOR(
            serverOrb.string_to_object(Files.readAllLines(iorFile).get(0))).getProfile();
        byte[] key = p.getObjectKeyObject().getBytes();
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        // The GIOP header is magic, version 1.2, and flags 3: bit 0 marks little-endian and bit 1
        // marks more fragments to follow. Then come the message type and a size that is filled in
        // later.
        b.put("GIOP".getBytes()).put((byte) 1).put((byte) 2).put((byte) 3).put((byte) GIOP.REQUEST).putInt(0);
        // Request id 9 and response flags 3, then three reserved bytes and target address kind 0
        // for an object key. Position 24 skips two padding bytes so the key length is 4-aligned.
        b.putInt(9).put((byte) 3).put(new byte[3]).putShort((short) 0).position(24);
        // After the key, the position is rounded up to a multiple of 4 for the next long.
        b.putInt(key.length).put(key).position((b.position() + 3) & ~3);
        // The operation is "add", followed by an empty service context list. The body is then
        // aligned to 8, as GIOP 1.2 requires; for example, a position of 45 becomes 48.
        b.putInt(4).put("add\0".getBytes()).putInt(0).position((b.position() + 7) & ~7);
        // The arguments 40 and 2 should produce a reply of 42.
        b.putInt(40).putInt(2);
        int end = b.position(), cut = 24;
        // The first fragment is cut at offset 24, so its size field holds 24 - 12 = 12 body bytes.
        b.putInt(8, cut - GIOP.HEADER_SIZE);
        try (Socket s = new Socket("127.0.0.1", p.getPort())) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(b.array(), 0, cut);
            ByteBuffer f = ByteBuffer.allocate(16 + end - cut).order(ByteOrder.LITTLE_ENDIAN);
            // The fragment header has flags 1, meaning little-endian and the last fragment. Its
            // size covers the 4-byte request id 9 plus the remaining request bytes.
            f.put("GIOP".getBytes()).put((byte) 1).put((byte) 2).put((byte) 1).put((byte) GIOP.FRAGMENT).putInt(4 + end - cut).putInt(9);
            f.put(b.array(), cut, end - cut);
            out.write(f.array());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] h = new byte[GIOP.HEADER_SIZE];
            in.readFully(h);
            assertEquals("GIOP", new String(h, 0, 4));
            assertEquals(2, h[5]);
            assertEquals(GIOP.REPLY, h[7]);
            // Bit 0 of the reply's flags gives its byte order, which the size field and body must
            // be read in.
            byte[] body = new byte[ByteBuffer.wrap(h, 8, 4).order((h[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(body);
            ByteBuffer r = ByteBuffer.wrap(body).order((h[6] & 1) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            assertEquals(9, r.getInt());
            assertEquals(GIOP.NO_EXCEPTION, r.getInt());
            // The return value is the last 4 bytes of the reply body.
            assertEquals(42, r.getInt(body.length - 4));
            // Magic "GIOX" is not GIOP, so the server answers with a MessageError header.
            out.write("GIOX\1\2\0\0\0\0\0\0".getBytes());
            in.readFully(h);
            assertEquals(GIOP.MESSAGE_ERROR, h[7]);
        }
    }
}
