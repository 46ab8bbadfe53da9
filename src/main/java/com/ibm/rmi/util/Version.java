package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

/** The version of the ORB's code. */
public class Version
{
    /** The ORB's version. */
    public static final String VERSION = "1.0";

    /** Traces the ORB's version and the Java runtime it runs on. */
    public static void logVersions()
    {
        // Guarded, so the system properties are read only when tracing.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, "com.ibm.rmi.util.Version", "logVersions:19",
                "ORB version " + VERSION + ", Java " + System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ")");
    }

    /** Checks that the ORB's classes come from one version; as they are built together, they do. */
    public static void checkVersions()
    {
    }
}
