package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/** Job 2: an applet ORB (needs a display: run under Xvfb). */
public class OrbAppletTest
{
    @Test
    public void startsFromAppletParameters() throws Exception
    {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url("http://127.0.0.1:8080/app/page.html"); }
            public URL getCodeBase() { return url("http://127.0.0.7:8080/app/"); }
            public String getParameter(String name) {
                return name.equals("com.ibm.CORBA.BootstrapPort") ? "2001"
                    : name.equals("com.ibm.CORBA.InitialReferencesURL") ? "refs/init.txt" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.BootstrapPort", "2000");
        p.put("com.ibm.CORBA.BufferSize", "4096");
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(applet, p);
        assertEquals(com.ibm.rmi.corba.ORB.INITIALIZED, orb.getState());
        assertEquals(2001, orb.getBootstrapPort());
        assertEquals(4096, orb.getBufferSize());
        assertEquals("127.0.0.7", orb.getBootstrapHost());
        assertEquals(new URL("http://127.0.0.1:8080/app/refs/init.txt"), orb.getInitialReferencesURL());
        orb.destroy();
    }

    static URL url(String s)
    {
        try {
            return new URL(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
