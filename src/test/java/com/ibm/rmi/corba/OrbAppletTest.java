/*
 * Checks that an ORB started from an applet takes its settings from the applet's parameters ahead
 * of the init properties. It also checks that the bootstrap host comes from the code base and that
 * a relative initial-references URL is resolved against the document base. The test is skipped
 * when no display is available.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/** An applet ORB (needs a display: run under Xvfb). */
public class OrbAppletTest
{
    @Test
    public void startsFromAppletParameters() throws Exception
    {
        // Constructing an Applet throws HeadlessException in a headless AWT environment, so the
        // test is skipped rather than failed there.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        // The document base and code base differ in host, so each assertion can tell which base a
        // value was derived from.
        URL doc = new URL("http://127.0.0.1:8080/app/page.html"), code = new URL("http://127.0.0.7:8080/app/");
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return doc; }
            public URL getCodeBase() { return code; }
            public String getParameter(String name) {
                // Any parameter other than these two yields null, so the ORB falls back to its
                // properties for those.
                return name.equals("com.ibm.CORBA.BootstrapPort") ? "2001"
                    : name.equals("com.ibm.CORBA.InitialReferencesURL") ? "refs/init.txt" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        // This value 2000 loses to the applet parameter "2001", as the port assertion shows.
        p.put("com.ibm.CORBA.BootstrapPort", "2000");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(applet, p);
        assertEquals(ORB.INITIALIZED, orb.getState());
        assertEquals(2001, orb.getBootstrapPort());
        assertEquals("127.0.0.7", orb.getBootstrapHost());
        // "refs/init.txt" is resolved against the document base, not the code base: the base
        // ".../app/page.html" gives ".../app/refs/init.txt" on host 127.0.0.1.
        assertEquals(new URL("http://127.0.0.1:8080/app/refs/init.txt"), orb.getInitialReferencesURL());
        orb.destroy();
    }
}
