/*
 * Tests the Dynamic Invocation Interface against a Dynamic Skeleton servant running in a separate
 * JVM. start launches this class's main as a child process, reads the servant's stringified IOR
 * from the first line of its standard output and turns it into target. Each test then builds
 * Requests by hand. The servant dispatches on the operation name, declares the parameter list it
 * expects before calling arguments, and answers with a result, a user or system exception, or
 * nothing for the oneway note. The string kept by note lives in the server process and is shared
 * across tests.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Properties;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.OutputStream;

/** DII client here, DSI servant in a second JVM. */
public class DiiDsiTest {
    /**
     * Repository id of the user exception raised by fail; client and server must agree on it for
     * matching against the ExceptionList.
     */
    static final String OOPS = "IDL:test/Oops:1.0";
    static Process server;
    static org.omg.CORBA.ORB orb;
    static org.omg.CORBA.Object target;

    /**
     * Used by both JVMs, so client and server run the same ORB class with LocalHost set to
     * 127.0.0.1.
     */
    static org.omg.CORBA.ORB init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    /**
     * Built separately in each process: the Oops id with a single string member, reason.
     */
    static TypeCode oopsTc(org.omg.CORBA.ORB o) {
        return o.create_exception_tc(OOPS, "Oops", new StructMember[] {
            new StructMember("reason", o.get_primitive_tc(TCKind.tk_string), null) });
    }

    /** The server: a DynamicImplementation connected to the ORB; prints its IOR. */
    public static void main(String[] args) {
        final org.omg.CORBA.ORB o = init();
        // A one-element array lets the anonymous servant update it; it holds the string from the
        // last note call.
        final String[] last = { "" };
        DynamicImplementation servant = new DynamicImplementation() {
            public String[] _ids() { return new String[] { "IDL:test/Dsi:1.0" }; }
            public void invoke(ServerRequest r) {
                String op = r.operation();
                NVList l = o.create_list(2);
                Any a = o.create_any(), b = o.create_any(), c = o.create_any(), res = o.create_any();
                // fail and sys read no arguments; they build the exception body as CDR and read it
                // into res with the matching TypeCode.
                if (op.equals("fail") || op.equals("sys")) {
                    OutputStream out = o.create_output_stream();
                    TypeCode tc = oopsTc(o);
                    if (op.equals("sys")) {
                        // A system exception body is its repository id, minor code and completion
                        // status; the client expects BAD_PARAM with minor 7 to be rethrown.
                        out.write_string("IDL:omg.org/CORBA/BAD_PARAM:1.0"); out.write_ulong(7); out.write_ulong(CompletionStatus._COMPLETED_NO);
                        tc = o.create_exception_tc("IDL:omg.org/CORBA/BAD_PARAM:1.0", "BAD_PARAM", new StructMember[] {
                            new StructMember("minor", o.get_primitive_tc(TCKind.tk_ulong), null),
                            new StructMember("completed", o.get_primitive_tc(TCKind.tk_ulong), null) });
                    } else {
                        // A user exception body starts with its repository id, followed by the
                        // reason member.
                        out.write_string(OOPS); out.write_string("no luck");
                    }
                    res.read_value(out.create_input_stream(), tc);
                    r.set_exception(res);
                    return;
                }
                // Argument a is a long for add and a string for every other operation; last
                // declares no arguments at all.
                a.type(o.get_primitive_tc(op.equals("add") ? TCKind.tk_long : TCKind.tk_string));
                if (!op.equals("last")) l.add_value("a", a, ARG_IN.value);
                if (op.equals("concat")) {
                    b.type(o.get_primitive_tc(TCKind.tk_string));
                    l.add_value("b", b, ARG_INOUT.value);
                    c.type(o.get_primitive_tc(TCKind.tk_long));
                    l.add_value("len", c, ARG_OUT.value);
                } else if (op.equals("add")) {
                    b.type(o.get_primitive_tc(TCKind.tk_long));
                    l.add_value("b", b, ARG_IN.value);
                }
                // arguments must be given the typed list before any value is read; it fills a, b
                // and c from the request, and the inout and out entries are returned in the reply.
                r.arguments(l);
                if (op.equals("add")) {
                    res.insert_long(a.extract_long() + b.extract_long());
                } else if (op.equals("concat")) {
                    String s = a.extract_string() + b.extract_string();
                    // Writing into b after arguments returns the concatenation as the inout value,
                    // and c carries its length as the out value.
                    b.insert_string(s);
                    c.insert_long(s.length());
                    res.insert_string(s.toUpperCase());
                } else if (op.equals("note")) {
                    // note returns without set_result, matching the oneway call, which expects no
                    // reply.
                    last[0] = a.extract_string();
                    return;
                } else if (op.equals("last")) {
                    res.insert_string(last[0]);
                } else { // "slow": sleeps a ms, echoes a
                    // The argument string is echoed back, so the deferred tests can tell responses
                    // apart by their value.
                    try { Thread.sleep(Integer.parseInt(a.extract_string())); } catch (InterruptedException e) { }
                    res.insert_string(a.extract_string());
                }
                r.set_result(res);
            }
        };
        o.connect(servant);
        // start reads exactly the first line of standard output as the IOR, so nothing may be
        // printed before it.
        System.out.println(o.object_to_string(servant));
        // Serves requests until the process is destroyed.
        o.run();
    }

    @BeforeClass
    public static void start() throws IOException {
        // Runs main in a child JVM with the same class path; stderr is inherited so server
        // failures show in the test output.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            DiiDsiTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its IOR, which happens only after connect.
        String ior = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        orb = init();
        target = orb.string_to_object(ior);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
        orb.destroy();
    }

    /**
     * Builds but does not send a slow request whose reply echoes ms.
     */
    static Request slow(int ms) {
        Request r = target._request("slow");
        r.add_in_arg().insert_string("" + ms);
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        return r;
    }

    @Test(timeout = 20000)
    public void invokeReturnsResultAndOutArgs() throws Exception {
        Request r = target._request("add");
        r.add_in_arg().insert_long(40);
        r.add_in_arg().insert_long(2);
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_long));
        r.invoke();
        assertEquals(42, r.return_value().extract_long());

        NVList args = orb.create_list(3);
        args.add_value("a", orb.create_any(), ARG_IN.value).value().insert_string("ab");
        args.add_value("b", orb.create_any(), ARG_INOUT.value).value().insert_string("cd");
        args.add_value("len", orb.create_any(), ARG_OUT.value).value().type(orb.get_primitive_tc(TCKind.tk_long));
        Any res = orb.create_any();
        res.type(orb.get_primitive_tc(TCKind.tk_string));
        // An explicit NVList lets the inout and out values be read back from args after invoke;
        // the result NamedValue fixes the return type as string.
        r = target._create_request(null, "concat", args, orb.create_named_value("", res, 0));
        r.invoke();
        assertEquals("ABCD", r.return_value().extract_string());
        // The server joined ab and cd into the inout b and set len to 4; the result is the
        // upper-cased string.
        assertEquals("abcd", args.item(1).value().extract_string());
        assertEquals(4, args.item(2).value().extract_long());
    }

    @Test(timeout = 20000)
    public void exceptionsAreMatchedAgainstTheExceptionList() throws Exception {
        ExceptionList el = orb.create_exception_list();
        el.add(oopsTc(orb));
        // With Oops in the exception list, the user exception in the reply arrives as an
        // UnknownUserException carrying an Any of that type.
        Request r = target._create_request(null, "fail", orb.create_list(0), null, el, null);
        r.invoke();
        UnknownUserException u = (UnknownUserException) r.env().exception();
        assertEquals(OOPS, u.except.type().id());
        org.omg.CORBA.portable.InputStream in = u.except.create_input_stream();
        assertEquals(OOPS, in.read_string());
        assertEquals("no luck", in.read_string());

        // Without an exception list the client cannot decode the user exception and reports
        // UNKNOWN instead.
        r = target._request("fail"); // not in the list
        r.invoke();
        assertTrue(r.env().exception() instanceof UNKNOWN);

        try {
            // A system exception is thrown from invoke rather than stored in env.
            target._request("sys").invoke();
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
        }
    }

    @Test(timeout = 20000)
    public void onewayArrives() throws Exception {
        Request r = target._request("note");
        r.add_in_arg().insert_string("hello");
        // send_oneway waits for no reply, so the loop asks last up to 100 times, 50 ms apart,
        // until the server has handled note.
        r.send_oneway();
        String got = "";
        for (int i = 0; i < 100 && !got.equals("hello"); i++) {
            Request q = target._request("last");
            q.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
            q.invoke();
            got = q.return_value().extract_string();
            Thread.sleep(50);
        }
        assertEquals("hello", got);
    }

    @Test(timeout = 20000)
    public void deferredStates() throws Exception {
        Request r = slow(500);
        // Before send_deferred, polling for or waiting on a response is out of order.
        try { r.poll_response(); fail(); } catch (BAD_INV_ORDER e) { }
        try { r.get_response(); fail(); } catch (BAD_INV_ORDER e) { }
        r.send_deferred();
        // The server sleeps 500 ms, so the response cannot have arrived yet.
        assertFalse(r.poll_response());
        // A request that has already been sent cannot be invoked again.
        try { r.invoke(); fail(); } catch (BAD_INV_ORDER e) { }
        r.get_response();
        assertEquals("500", r.return_value().extract_string());
        // Once get_response has returned, the request is complete and can no longer be polled.
        try { r.poll_response(); fail(); } catch (BAD_INV_ORDER e) { }
    }

    @Test(timeout = 20000)
    public void multipleDeferredComeBackInOrderOfArrival() throws Exception {
        // b finishes about 1.2 s before a, so responses are taken in arrival order rather than
        // send order.
        Request a = slow(1500), b = slow(300);
        orb.send_multiple_requests_deferred(new Request[] { a, b });
        assertFalse(orb.poll_next_response());
        assertSame(b, orb.get_next_response());
        while (!orb.poll_next_response()) Thread.sleep(20);
        assertSame(a, orb.get_next_response());
        assertEquals("1500", a.return_value().extract_string());
        assertEquals("300", b.return_value().extract_string());
        // Both responses have been taken, so nothing is pending.
        assertFalse(orb.poll_next_response());
        Request c = slow(200), d = slow(1200);
        Request[] got = new Request[1];
        // The waiting thread may already be blocked when c's reply arrives; the test checks that
        // it still wakes up with c.
        Thread t = new Thread(() -> { try { got[0] = orb.get_next_response(); } catch (WrongTransaction e) { } });
        synchronized (d) { // the scan stops at d while c's response is signalled
            orb.send_multiple_requests_deferred(new Request[] { c, d });
            t.start();
            while (!c.poll_response()) Thread.sleep(10);
            Thread.sleep(100);
        }
        // The join is bounded, so a lost wake-up fails on the assertion instead of hanging.
        t.join(700);
        assertSame(c, got[0]); // the signal is not lost
        assertSame(d, orb.get_next_response());
    }
}
