package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

/** A user's RAS manager: its loggers tell on System.out when they are turned on or off. */
public class OrbTestRasManager implements ORBRasManager
{
    public ORBLogger createOrbMsgLogger(String org, String product, String component, String name)
    {
        return logger(false);
    }

    public ORBLogger createOrbTrcLogger(String org, String product, String component, String name)
    {
        return logger(true);
    }

    private static ORBLogger logger(boolean trace)
    {
        return new DefaultORBRasManager.Logger(trace) {
            public void setLogging(boolean on)
            {
                System.out.println("user " + (trace ? "trc " : "msg ") + on);
                super.setLogging(on);
            }
        };
    }
}
