package com.ibm.rmi.poa;

import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;

/**
 * The POA's Current: the POA, object id, servant and reference of the request that the calling
 * thread is serving, as the POA object manager sets it around each request.
 */
public class POACurrent extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.Current {

    /**
     * One slot per thread; a request nested on the same thread pushes over the outer one instead
     * of replacing it for good.
     */
    private static final ThreadLocal<POATie> CALL = new ThreadLocal<POATie>();

    /** The target of the request this thread serves, or null. */
    static POATie current() {
        return CALL.get();
    }

    /** Makes <code>call</code> the current request; returns the one it hides. */
    static POATie push(POATie call) {
        // The caller must hand the returned value, even null, to pop when the request ends, so the
        // outer request becomes current again.
        POATie previous = CALL.get();
        CALL.set(call);
        return previous;
    }

    /** Restores the request that {@link #push} returned. */
    static void pop(POATie previous) {
        CALL.set(previous);
    }

    private static POATie call() throws NoContext {
        POATie call = CALL.get();
        if (call == null) {
            throw new NoContext();
        }
        return call;
    }

    /** The POA of the current request; NoContext outside one. */
    public POA get_POA() throws NoContext {
        return call().poa;
    }

    /** The object id of the current request; NoContext outside one. */
    public byte[] get_object_id() throws NoContext {
        // Cloned because the stored array also keys the POA's active-object map and must not
        // change.
        return call().id.clone();
    }
}
