/*
 * Runs this class's main in a child JVM as a server that prints one stringified IOR and keeps
 * serving. A client ORB in the test JVM then narrows that IOR to CodeBase and asks it about Leaf
 * and its superclass Node. The child's first output line is the only data passed between the two
 * processes. Member descriptions are checked field by field against ObjectStreamClass, in its
 * field order.
 */
package com.ibm.org.omg.SendingContext;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ObjectStreamField;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.RepositoryId;
import java.io.*;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;

/** A partner in another JVM asks this ORB's CodeBase about a class. */
public class CodeBaseTest {
    /**
     * Node's fields mix primitives, char, String, a self-reference, an array and Object, so the
     * described members cover several kinds of type; Leaf adds a double and a private long.
     */
    public static class Node implements Serializable { int v; char c; String s; Node next; int[] a; Object o; }
    public static class Leaf extends Node { double d; private long p; }

    /** The server: prints its CodeBase IOR, then serves until its input ends. */
    public static void main(String[] args) throws Exception {
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) ORB.init(args, props());
        // A PartnerVersion of all zeros is passed; the printed line is all the parent reads from
        // this process.
        System.out.println(orb.getServantIOR(new PartnerVersion((short) 0, (short) 0, (short) 0)).stringify());
        // Blocks on standard input, which the parent never writes, so the server keeps serving
        // until it is destroyed.
        System.in.read();
        System.exit(0);
    }

    private static Properties props() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return p;
    }

    @Test
    public void partnerGetsBasesAndDescriptionOfAClass() throws Exception {
        // The child gets the same class path plus the java.io opening; its stderr is inherited so
        // server failures show in the test output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            CodeBaseTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // readLine waits until the server has printed its IOR, so the client cannot call
            // before the server is up.
            String ior = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            CodeBase cb = CodeBaseHelper.narrow(ORB.init(new String[0], props()).string_to_object(ior));
            String leaf = RepositoryId.createForJavaType(Leaf.class, false);
            String node = RepositoryId.createForJavaType(Node.class, false);
            // Only Node is listed as a base of Leaf.
            assertArrayEquals(new String[] {node}, cb.bases(leaf));
            FullValueDescription fvd = cb.meta(leaf);
            assertEquals(leaf, fvd.id);
            assertEquals(node, fvd.base_value);
            assertMembers(Leaf.class, fvd);
            // metas answers an array of ids in order, so element 0 describes Node.
            assertMembers(Node.class, cb.metas(new String[] {node})[0]);
        } finally {
            // Runs even when an assertion fails; the wait for the child is bounded at 10 seconds.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static void assertMembers(Class c, FullValueDescription fvd) {
        ObjectStreamField[] fields = ObjectStreamClass.lookup(c).getFields();
        assertEquals(fields.length, fvd.members.length);
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i].getName(), fvd.members[i].name);
            assertEquals(fields[i].getType(), ValueUtility.getType(fvd.members[i]));
        }
    }
}
