/*
 * Exercises the POA in two ways. The first test makes this JVM the server: it activates servants
 * in the root POA and a child POA, then starts main in a second JVM as a client. The client reads
 * "IOR argument" lines from its stdin and prints either the echo answer or the simple name of the
 * exception. A daemon thread moves the client's stdout into a queue, and the test polls that queue
 * with timeouts while it changes the POA manager's state between calls. The second test checks
 * policy and activation rules inside one ORB, with no client.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.*;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;

public class POATest {

    /** Answers "echo" with its argument, the POA name and the hex object id from POACurrent. */
    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                // POACurrent describes the request being dispatched, so the answer shows which POA
                // and object id served it.
                Current c = (Current) _orb().resolve_initial_references("POACurrent");
                String s = in.read_string() + "@" + c.get_POA().the_name() + "/"
                    + HexFormat.of().formatHex(c.get_object_id());
                OutputStream out = rh.createReply();
                out.write_string(s);
                return out;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static ORB init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // No interceptor properties are set, unlike the ORB used in the interceptor tests.
        return ORB.init(new String[0], p);
    }

    /** Client JVM: reads "IOR arg" lines, prints the echo result or the exception's name. */
    public static void main(String[] args) throws IOException {
        ORB orb = init();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = r.readLine()) != null; ) {
            String[] a = l.split(" ");
            // The reference is parsed again on each try, and any other failure prints just its
            // class name, such as TRANSIENT, for the test to match.
            for (boolean again = true; again; ) { // as a stub does: again on RemarshalException
                again = false;
                try {
                    ObjectImpl o = (ObjectImpl) orb.string_to_object(a[0]);
                    OutputStream out = o._request("echo", true);
                    out.write_string(a[1]);
                    System.out.println(o._invoke(out).read_string());
                } catch (RemarshalException e) {
                    again = true;
                } catch (Exception e) {
                    System.out.println(e.getClass().getSimpleName());
                }
            }
        }
    }

    @Test
    public void servesRemoteCallsThroughRootAndChildPOA() throws Exception {
        ORB orb = init();
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        Echo e1 = new Echo(), e2 = new Echo();
        byte[] id1 = root.activate_object(e1);
        String r1 = orb.object_to_string(root.servant_to_reference(e1));
        // Calling _this_object on an already active servant returns the reference it already has.
        assertEquals(r1, orb.object_to_string(e1._this_object()));
        // e2 was never activated, so _this_object(orb) activates it in the root POA.
        String r2 = orb.object_to_string(e2._this_object(orb)); // implicit activation
        // The child shares the root's manager, so each hold, discard and activate below affects
        // both.
        POA child = root.create_POA("child", root.the_POAManager(), new Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
        // The user id "abc" shows up as hex 616263 in the answer.
        child.activate_object_with_id("abc".getBytes(), new Echo());
        String r3 = orb.object_to_string(child.id_to_reference("abc".getBytes()));
        POAManager m = root.the_POAManager();
        // Until activated the manager holds requests, so the client calls must come after this.
        m.activate();

        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            POATest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // A separate daemon thread keeps a blocking readLine from stalling the test, and a read
        // error reaches the queue as text.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (IOException e) {
                lines.add(e.toString());
            }
        });
        t.setDaemon(true);
        t.start();
        // Autoflush, so each println reaches the client at once.
        PrintStream client = new PrintStream(p.getOutputStream(), true);
        try {
            client.println(r1 + " a");
            assertEquals("a@RootPOA/" + HexFormat.of().formatHex(id1), lines.poll(30, TimeUnit.SECONDS));
            client.println(r2 + " b");
            assertTrue(lines.poll(30, TimeUnit.SECONDS).startsWith("b@RootPOA/"));
            client.println(r3 + " c");
            assertEquals("c@child/616263", lines.poll(30, TimeUnit.SECONDS));

            // While holding, the request waits in the server, so the one-second poll sees nothing;
            // activate then lets it through.
            m.hold_requests(false);
            client.println(r1 + " d");
            assertNull(lines.poll(1, TimeUnit.SECONDS)); // waits while holding
            m.activate();
            assertTrue(lines.poll(30, TimeUnit.SECONDS).startsWith("d@"));

            // Discarding makes the client see TRANSIENT, and the manager is reactivated before the
            // next step.
            m.discard_requests(false);
            client.println(r1 + " e");
            assertEquals("TRANSIENT", lines.poll(30, TimeUnit.SECONDS));
            m.activate();

            // After id1 is deactivated r1 fails with OBJECT_NOT_EXIST, while r2 in the same POA
            // still answers.
            root.deactivate_object(id1);
            client.println(r1 + " f");
            assertEquals("OBJECT_NOT_EXIST", lines.poll(30, TimeUnit.SECONDS));
            client.println(r2 + " g");
            assertTrue(lines.poll(30, TimeUnit.SECONDS).startsWith("g@"));
        } finally {
            // Closing the client's stdin ends its read loop, so the process can exit; it is killed
            // if it takes over ten seconds.
            client.close();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            orb.shutdown(true);
        }
    }

    @Test
    public void enforcesPolicyRules() throws Exception {
        ORB orb = init();
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        try {
            Current current = (Current) orb.resolve_initial_references("POACurrent");
            try {
                // Outside any request there is no POA context.
                current.get_POA();
                fail();
            } catch (org.omg.PortableServer.CurrentPackage.NoContext expected) {
            }
            Policy userId = root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
            Policy implicit = root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION);
            // index is the position of the offending policy: USER_ID with IMPLICIT_ACTIVATION
            // fails at 1, and so does a repeated policy type.
            assertInvalid(root, new Policy[] { userId, implicit }, 1);
            assertInvalid(root, new Policy[] { userId, userId }, 1);
            // Under the POA rules, NON_RETAIN does not fit the default request-processing policy,
            // which needs retained objects.
            assertInvalid(root, new Policy[] { root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) }, 0);

            // A null manager makes the new POA get a manager of its own. sys keeps the defaults,
            // which here mean system ids and no implicit activation.
            POA sys = root.create_POA("sys", null, new Policy[0]);
            POA user = root.create_POA("user", null, new Policy[] { userId });
            try {
                root.create_POA("sys", null, new Policy[0]);
                fail();
            } catch (AdapterAlreadyExists expected) {
            }
            assertSame(root, sys.the_parent());
            // Only sys and user, because the first test's child belonged to another ORB.
            assertEquals(2, root.the_children().length);

            Echo e = new Echo();
            try {
                sys.servant_to_id(e); // NO_IMPLICIT_ACTIVATION
                fail();
            } catch (ServantNotActive expected) {
            }
            byte[] id = sys.activate_object(e);
            // The id returned by activation is the one looked up for the servant.
            assertArrayEquals(id, sys.servant_to_id(e));
            try {
                sys.activate_object(e);
                fail();
            } catch (ServantAlreadyActive expected) {
            }
            org.omg.CORBA.Object ref = sys.id_to_reference(id);
            assertArrayEquals(id, sys.reference_to_id(ref));
            assertSame(e, sys.reference_to_servant(ref));
            try {
                // A POA with USER_ID refuses activate_object, which would have to pick the id
                // itself.
                user.activate_object(new Echo());
                fail();
            } catch (WrongPolicy expected) {
            }
            user.activate_object_with_id(new byte[] { 1 }, new Echo());
            try {
                user.activate_object_with_id(new byte[] { 1 }, new Echo());
                fail();
            } catch (ObjectAlreadyActive expected) {
            }
            sys.deactivate_object(id);
            try {
                sys.id_to_servant(id);
                fail();
            } catch (ObjectNotActive expected) {
            }

            // A TRANSIENT POA made again does not own the old references; a PERSISTENT one does.
            org.omg.CORBA.Object uref = user.id_to_reference(new byte[] { 1 });
            user.destroy(false, false);
            try {
                root.find_POA("user", false);
                fail();
            } catch (AdapterNonExistent expected) {
            }
            try {
                // The new TRANSIENT POA of the same name rejects the old reference as belonging to
                // another adapter.
                root.create_POA("user", null, new Policy[] { userId }).reference_to_id(uref);
                fail();
            } catch (WrongAdapter expected) {
            }
            Policy[] persistent = { userId, root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT) };
            uref = root.create_POA("p", null, persistent).create_reference_with_id(new byte[] { 2 }, "IDL:x:1.0");
            root.find_POA("p", false).destroy(false, false);
            // The PERSISTENT POA made again accepts the reference made by its predecessor.
            assertArrayEquals(new byte[] { 2 }, root.create_POA("p", null, persistent).reference_to_id(uref));
            // Once a manager is deactivated it cannot be activated again.
            sys.the_POAManager().deactivate(false, false);
            try {
                sys.the_POAManager().activate();
                fail();
            } catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive expected) {
            }
        } finally {
            orb.shutdown(true);
        }
    }

    private static void assertInvalid(POA poa, Policy[] policies, int index) throws Exception {
        try {
            poa.create_POA("bad", null, policies);
            fail();
        } catch (InvalidPolicy expected) {
            assertEquals(index, expected.index);
        }
    }
}
