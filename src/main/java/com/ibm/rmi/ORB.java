package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportManager;

/** The root of the ORB classes: an org.omg.CORBA_2_3.ORB with a transport manager. */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    /** The transport manager, created on first use. */
    protected TransportManager transportManager;

    /** Returns the transport manager of this ORB, creating it on first use. */
    public synchronized TransportManager getTransportManager()
    {
        // Runs under the ORB's lock, so concurrent first calls share one manager.
        if (transportManager == null)
            transportManager = new TransportManager((com.ibm.CORBA.iiop.ORB) this);
        return transportManager;
    }
}
