/*
 * Tests Portable Interceptors between a client ORB in this JVM and a server ORB started by start()
 * as main in a child JVM. That child prints the IOR of servant a on stdout. Both ORBs register the
 * Init interceptors through a property. The interceptors report through static fields, which are
 * separate in each JVM, so the client records into seen and the server into log and sent. The Echo
 * reply carries the server's values back to the test. A string in the client's PICurrent slot
 * travels as service context CTX and is copied into the server's slot, where Echo reads it.
 * start() must run before every test, and the tests reset seen before the calls they check.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/** Interceptors in a client ORB here and a server ORB in a second JVM. */
public class PiTest {
    /**
     * Service-context id shared by the client interceptor that adds the context and the server
     * interceptor that reads it.
     */
    static final int CTX = 0x4e50;
    /**
     * Set in pre_init, so each ORB initialised in a JVM overwrites it.
     */
    static int slot;
    /**
     * Kept after initialisation so a test can show the init info refuses use once init is over.
     */
    static ORBInitInfo saved;
    /**
     * seen is the client interceptor trace, log the last request the server saw, sent the
     * repository id of the last exception the server sent, and initLog the DuplicateName record.
     */
    static String seen = "", log = "", sent = "", initLog;
    /**
     * Server side only: servant b, the forwarding target for a single "hop".
     */
    static org.omg.CORBA.Object other;
    static Process server;
    /**
     * orb is the client ORB of the test JVM; self is whichever ORB init made last, and Server uses
     * it to create Anys.
     */
    static org.omg.CORBA.ORB orb, self;

    /** Registers the interceptors; checks the init info's rules. */
    public static class Init extends LocalObject implements ORBInitializer {
        /**
         * The second Client has the same name as the first, so the fourth add throws DuplicateName
         * after the first three are in place. initLog then holds the first ORB argument and the
         * name, "-x Client".
         */
        public void pre_init(ORBInitInfo info) {
            saved = info;
            slot = info.allocate_slot_id();
            try {
                info.add_client_request_interceptor(new Client());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Ior());
                info.add_client_request_interceptor(new Client());
            } catch (DuplicateName e) {
                initLog = info.arguments()[0] + " " + e.name;
            }
        }
        public void post_init(ORBInitInfo info) { }
    }

    static class Named extends LocalObject {
        /**
         * The name comes from the class, so two instances of one class share a name.
         */
        public String name() { return getClass().getSimpleName(); }
        public void destroy() { }
    }

    static class Ior extends Named implements IORInterceptor {
        public void establish_components(IORInfo info) {
            // The bytes of "PI-TAG" appear in the stringified IOR as hex 50492d544147, which the
            // test searches for.
            info.add_ior_component(new TaggedComponent(0x4e51, "PI-TAG".getBytes()));
        }
    }

    static class Client extends Named implements ClientRequestInterceptor {
        public void send_request(ClientRequestInfo ri) {
            // reply_status is expected to throw BAD_INV_ORDER here; if it did not, the extra text
            // in seen would break the tests' exact matches.
            try { ri.reply_status(); seen += "reply_status allowed "; } catch (BAD_INV_ORDER e) { }
            try {
                Any v = ri.get_slot(slot);
                // An unset slot holds an Any that is not a string, so no context is added; false
                // forbids replacing an existing context.
                if (v.type().kind() == TCKind.tk_string)
                    ri.add_request_service_context(new ServiceContext(CTX, v.extract_string().getBytes()), false);
            } catch (InvalidSlot e) { throw new RuntimeException(e); }
        }
        public void send_poll(ClientRequestInfo ri) { }
        public void receive_reply(ClientRequestInfo ri) { seen += "reply "; }
        public void receive_exception(ClientRequestInfo ri) { seen += "exception " + ri.received_exception_id() + " "; }
        public void receive_other(ClientRequestInfo ri) { seen += "other "; }
    }

    static class Server extends Named implements ServerRequestInterceptor {
        public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
            // Thrown at the first server point; the test expects this interceptor's send_exception
            // not to run for it.
            if (ri.operation().equals("deny"))
                throw new NO_PERMISSION(5, CompletionStatus.COMPLETED_NO);
            try {
                Any v = self.create_any();
                // Copies the client's context into the server's slot so that Echo can read it
                // through PICurrent.
                v.insert_string(new String(ri.get_request_service_context(CTX).context_data));
                ri.set_slot(slot, v);
            } catch (BAD_PARAM e) { // no such context
            } catch (InvalidSlot e) { throw new RuntimeException(e); }
        }
        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            // Updated on every request that reaches this point, including the ones refused just
            // below.
            log = ri.operation() + " " + ri.target_most_derived_interface();
            if (ri.operation().equals("refuse"))
                throw new NO_PERMISSION(6, CompletionStatus.COMPLETED_NO);
            // Forwards one "hop" to b and clears other, so the retried request served by b is not
            // forwarded again.
            if (ri.operation().equals("hop") && other != null) {
                org.omg.CORBA.Object to = other;
                other = null;
                throw new ForwardRequest(to);
            }
        }
        public void send_reply(ServerRequestInfo ri) { }
        public void send_exception(ServerRequestInfo ri) {
            // Records the repository id, or the failure text if the exception cannot be read.
            try { sent = ri.sending_exception().type().id(); } catch (Exception e) { sent = e.toString(); }
        }
        public void send_other(ServerRequestInfo ri) { }
    }

    /** A servant answering its name, the PICurrent slot and the interceptor log. */
    static class Echo extends ObjectImpl implements InvokeHandler {
        final String name;
        final org.omg.CORBA.ORB o;
        Echo(org.omg.CORBA.ORB o, String name) { this.o = o; this.name = name; }
        public String[] _ids() { return new String[] { "IDL:test/Echo:1.0" }; }
        /**
         * Ignores op and its arguments and answers name|slot|log|sent, with "-" when the slot
         * holds no string.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                Any v = ((Current) o.resolve_initial_references("PICurrent")).get_slot(slot);
                String s = v.type().kind() == TCKind.tk_string ? v.extract_string() : "-";
                OutputStream out = rh.createReply();
                out.write_string(name + "|" + s + "|" + log + "|" + sent);
                return out;
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    static org.omg.CORBA.ORB init() {
        return init(new Properties());
    }

    /**
     * Fills in the caller's Properties as well. "-x" comes back as the first entry of
     * ORBInitInfo.arguments, and self is set to the new ORB.
     */
    static org.omg.CORBA.ORB init(Properties p) {
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        return self = org.omg.CORBA.ORB.init(new String[] { "-x" }, p);
    }

    /**
     * Server JVM entry: its single stdout line is the IOR that start() reads, and run() then
     * blocks to serve requests.
     */
    public static void main(String[] args) {
        org.omg.CORBA.ORB o = init();
        Echo a = new Echo(o, "a"), b = new Echo(o, "b");
        o.connect(a);
        o.connect(b);
        other = b;
        System.out.println(o.object_to_string(a));
        o.run();
    }

    @BeforeClass
    public static void start() throws IOException {
        // Same Java and classpath as the test JVM; stderr goes to the test's console, while stdout
        // stays piped for the IOR.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            PiTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server has printed its IOR, which means it is ready for calls.
        ior = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        orb = init();
    }

    static String ior;

    @AfterClass
    public static void stop() {
        server.destroy();
        orb.destroy();
    }

    static String call(String op) throws Exception {
        return call((ObjectImpl) orb.string_to_object(ior), op);
    }

    /**
     * A forwarded request ends in RemarshalException, and the loop repeats the call on the same
     * object, which the ORB has meanwhile pointed at the new target. The finally block releases
     * each reply, even a null one.
     */
    static String call(ObjectImpl t, String op) throws Exception {
        while (true) {
            InputStream in = null;
            try {
                in = t._invoke(t._request(op, true));
                return in.read_string();
            } catch (RemarshalException e) { // forwarded
            } finally {
                t._releaseReply(in);
            }
        }
    }

    @Test(timeout = 20000)
    public void interceptorsCarryTheSlotAndSeeTheRequest() throws Exception {
        // Setting the client's slot is what makes the client interceptor add the CTX context.
        Current pic = (Current) orb.resolve_initial_references("PICurrent");
        Any v = orb.create_any();
        v.insert_string("ctx-value");
        pic.set_slot(slot, v);
        seen = "";
        // The reply shows servant a, the slot value carried across, and the server's log line for
        // this request.
        assertTrue(call("slot").startsWith("a|ctx-value|slot IDL:test/Echo:1.0|"));
        assertEquals("reply ", seen);
        seen = "";
        assertTrue(call("hop").startsWith("b|ctx-value|hop IDL:test/Echo:1.0|"));
        // The forward shows as receive_other on the client before the reply from b.
        assertEquals("other reply ", seen);
        assertTrue(ior.indexOf("50492d544147") > 0); // the IOR interceptor's component, once
        // The first and last match being equal means the component was added once.
        assertEquals(ior.indexOf("50492d544147"), ior.lastIndexOf("50492d544147"));
    }

    @Test(timeout = 20000)
    public void exceptionsPassTheEndingPoints() throws Exception {
        seen = "";
        try { call("deny"); fail(); } catch (NO_PERMISSION e) { assertEquals(5, e.minor); }
        assertEquals("exception IDL:omg.org/CORBA/NO_PERMISSION:1.0 ", seen);
        // sent is still empty, so the interceptor that raised "deny" got no send_exception.
        assertTrue(call("slot").endsWith("|")); // the raising interceptor did not start: no send_exception
        try { call("refuse"); fail(); } catch (NO_PERMISSION e) { assertEquals(6, e.minor); }
        // An exception from receive_request does reach send_exception, so sent now holds the
        // NO_PERMISSION id.
        assertTrue(call("slot").endsWith("|IDL:omg.org/CORBA/NO_PERMISSION:1.0"));
        assertEquals("-x Client", initLog); // a second interceptor of one name is refused
        // The init info saved in pre_init must refuse calls once initialisation is over.
        try { saved.allocate_slot_id(); fail(); } catch (OBJECT_NOT_EXIST e) { }
        // Only one slot was allocated per ORB, so the next id is invalid.
        try { ((Current) orb.resolve_initial_references("PICurrent")).get_slot(slot + 1); fail(); }
        catch (InvalidSlot e) { }
    }

    @Test
    public void codecRoundTrips() throws Exception {
        CodecFactory f = (CodecFactory) orb.resolve_initial_references("CodecFactory");
        // CDR encapsulation, GIOP version 1.2.
        Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        Any a = orb.create_any();
        a.insert_wstring("h\u00e9llo");
        assertTrue(a.equal(c.decode(c.encode(a))));
        // encode_value leaves out the TypeCode, so decoding needs it given back.
        Any b = c.decode_value(c.encode_value(a), a.type());
        assertEquals("h\u00e9llo", b.extract_wstring());
        // The factory must reject an encoding format it does not support.
        try { f.create_codec(new Encoding((short) 1, (byte) 1, (byte) 0)); fail(); }
        catch (org.omg.IOP.CodecFactoryPackage.UnknownEncoding e) { }
    }

    @Test(timeout = 20000)
    public void noLocalInterceptorsSkipsCallsToOwnObjects() throws Exception {
        // With the property false the local call passes the client interceptor and seen gets
        // "reply "; with true it stays empty. Each round makes a fresh ORB, which also replaces
        // self and slot.
        for (String v : new String[] { "false", "true" }) {
            Properties p = new Properties();
            p.put("com.ibm.CORBA.NoLocalInterceptors", v);
            org.omg.CORBA.ORB o = init(p);
            Echo e = new Echo(o, "l");
            o.connect(e);
            seen = "";
            call(e, "slot");
            assertEquals(v.equals("true") ? "" : "reply ", seen);
            o.destroy();
        }
    }
}
