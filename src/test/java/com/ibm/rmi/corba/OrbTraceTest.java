package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: trace and messages, in child JVMs since the RAS is set up once per JVM. */
public class OrbTraceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs OrbTestMain in a child JVM with the given -D options; returns its output. */
    static String runChild(String... sysProps) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.io=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(sysProps));
        cmd.add(OrbTestMain.class.getName());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            assertTrue("child timed out", p.waitFor(60, TimeUnit.SECONDS));
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(out, out.contains("STATE 2"));
            return out;
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void writesTraceToDebugOutputFile() throws Exception
    {
        File log = new File(tmp.getRoot(), "orb.log");
        String out = runChild("-Dcom.ibm.CORBA.Debug=true", "-Dcom.ibm.CORBA.Debug.Output=" + log,
            "-Dcom.ibm.CORBA.HidePropertyValues=com.ibm.CORBA.HidePropertyValues,x");
        String trace = new String(Files.readAllBytes(log.toPath()));
        assertTrue(trace, trace.contains("buffered before init"));
        assertTrue(trace, trace.contains("ORB.init call stack"));
        assertTrue(trace, trace.contains("com.ibm.CORBA.Debug.Output: Active value='" + log));
        assertTrue(trace, trace.contains("HidePropertyValues Active value='******'"));
        assertFalse(trace, trace.contains(",x"));
        assertFalse(out, out.contains("TRACE"));
    }

    @Test
    public void usesUserRasManagerAndMessageLevel() throws Exception
    {
        String out = runChild("-Dcom.ibm.CORBA.Debug=message",
            "-Dcom.ibm.CORBA.RasManager=" + OrbTestRasManager.class.getName());
        assertTrue(out, out.contains("user trc false\nuser msg true\n"));
        assertFalse(out, out.contains("TRACE"));
    }
}
