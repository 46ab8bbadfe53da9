/*
 * Tests ORB tracing and messages in separate JVMs, because the logging setup happens once per JVM.
 * Each test launches this class's main in a child JVM with chosen -D options. The child traces one
 * line before any ORB exists, then starts and destroys an ORB and prints its state. The parent
 * checks the child's output and the trace file for what was logged, hidden or redirected.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBLogger;
import com.ibm.CORBA.ras.ORBRas;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Trace and messages, in child JVMs since the RAS is set up once per JVM. */
public class OrbTraceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The child: trace before init, then an ORB's life. */
    public static void main(String[] args)
    {
        // Traced before any ORB is created, so finding this text in the output shows the early
        // record was kept and written out once the logging was set up.
        ORBRas.orbTrcLogger.trace(4112L, "OrbTraceTest", "main", "buffered before init");
        ORB orb = OrbStartTest.init(args);
        System.out.println("STATE " + orb.getState());
        orb.destroy();
        // Exits explicitly so the child ends without waiting for any threads still running after
        // destroy.
        System.exit(0);
    }

    /** A user's RAS manager: its loggers print each call with its last argument. */
    public static class RasManager implements ORBRasManager
    {
        public ORBLogger createOrbMsgLogger(String o, String p, String c, String n) { return logger("msg "); }

        public ORBLogger createOrbTrcLogger(String o, String p, String c, String n) { return logger("trc "); }

        private static ORBLogger logger(String kind)
        {
            // Each logger is a dynamic proxy that prints "user", the logger's kind, the method
            // name and the call's last argument, then returns null for every call.
            return (ORBLogger) Proxy.newProxyInstance(ORBLogger.class.getClassLoader(), new Class<?>[] {ORBLogger.class},
                (p, m, a) -> { System.out.println("user " + kind + m.getName() + " " + a[a.length - 1]); return null; });
        }
    }

    /** Runs main in a child JVM with the given -D options; returns its output. */
    String runChild(String... sysProps) throws Exception
    {
        // The child uses the same Java installation and class path as the test, and opens java.io
        // to unnamed modules.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(sysProps));
        cmd.add(OrbTraceTest.class.getName());
        File out = tmp.newFile();
        // stderr is merged into stdout and both go to a temp file, so the child cannot block on a
        // full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills the child if it has not ended within 60 seconds, so a hung child cannot outlive
        // the test.
        p.destroyForcibly();
        String s = new String(Files.readAllBytes(out.toPath()));
        assertTrue(s, ended && s.contains("STATE " + ORB.INITIALIZED));
        return s;
    }

    @Test
    public void writesTraceToDebugOutputFile() throws Exception
    {
        File log = new File(tmp.getRoot(), "orb.log");
        // HidePropertyValues names itself and BootstrapPort; the assertions expect both values
        // masked and the port number 47123 absent from the trace.
        String out = runChild("-Dcom.ibm.CORBA.Debug=true", "-Dcom.ibm.CORBA.Debug.Output=" + log,
            "-Dcom.ibm.CORBA.HidePropertyValues=com.ibm.CORBA.HidePropertyValues,com.ibm.CORBA.BootstrapPort",
            "-Dcom.ibm.CORBA.BootstrapPort=47123");
        String trace = new String(Files.readAllBytes(log.toPath()));
        assertTrue(trace, trace.contains("buffered before init"));
        assertTrue(trace, trace.contains("HidePropertyValues Active value='******'"));
        assertFalse(trace, trace.contains(",com.ibm.CORBA.BootstrapPort") || trace.contains("47123"));
        // With an output file set, trace text must not appear on the child's console.
        assertFalse(out, out.contains("TRACE"));
    }

    @Test
    public void usesUserRasManagerAndMessageLevel() throws Exception
    {
        String out = runChild("-Dcom.ibm.CORBA.Debug=message",
            "-Dcom.ibm.CORBA.RasManager=" + RasManager.class.getName());
        // At message level the user's trace logger is switched off and its message logger on, in
        // that order.
        assertTrue(out, out.contains("user trc setLogging false\nuser msg setLogging true\n"));
        out = runChild("-Dcom.ibm.CORBA.Debug=trace", "-Dcom.ibm.CORBA.RasManager=" + RasManager.class.getName());
        assertTrue(out, out.contains("user trc trace buffered before init"));
    }
}
