package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

/**
 * The ORB's RAS state: the trace and message loggers and whether they are on. The loggers are
 * replaced once per JVM when the first ORB initializes its RAS manager.
 */
public class ORBRas
{
    /** The trace logger; until the first ORB sets up RAS it buffers the calls it gets. */
    public static ORBLogger orbTrcLogger = BufferedTrcLogger.instance();

    /** The message logger; off until the first ORB sets up RAS. */
    public static ORBLogger orbMsgLogger = new DefaultORBRasManager.Logger(false);

    /** Whether trace logging is on. */
    public static boolean isTrcLogging;

    /** Whether message logging is on. */
    public static boolean isMsgLogging;

    /** Whether the ORB that set up RAS runs in an applet. */
    public static boolean isRunningInApplet;
}
