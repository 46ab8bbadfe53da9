package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ThreadPool;

import org.omg.CORBA.NO_PERMISSION;

/** A user plugin for the tests: a PMI and container plugin that also replaces the ThreadPool. */
public class OrbTestPlugin implements PMIPlugin, J2EEContainerPlugin, ThreadPool
{
    com.ibm.CORBA.iiop.ORB orb;
    volatile long lookups = -1;
    volatile boolean cleanedUp;

    public void init(com.ibm.CORBA.iiop.ORB orb) { this.orb = orb; }

    public void postObjectReferenceLookup(long time) { lookups = time; }

    public void checkRegister_value_factory(String id) { veto(id); }

    public void checkUnregister_value_factory(String id) { veto(id); }

    private static void veto(String id)
    {
        if (id.startsWith("IDL:veto"))
            throw new NO_PERMISSION(id);
    }

    public void execute(Runnable work) { new Thread(work).start(); }

    public void cleanup() { cleanedUp = true; }
}
