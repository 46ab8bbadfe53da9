package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;

/** A program run in a child JVM by the trace tests: trace before init, then an ORB's life. */
public class OrbTestMain
{
    public static void main(String[] args)
    {
        ORBRas.orbTrcLogger.trace(4112L, "OrbTestMain", "main:1", "buffered before init");
        com.ibm.CORBA.iiop.ORB orb = OrbStartTest.init(args);
        System.out.println("STATE " + orb.getState());
        orb.destroy();
        System.exit(0);
    }
}
