package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServerDelegate;

/**
 * The client side of an object reference, installed as a stub's delegate.
 */
public abstract class ClientSubcontract extends org.omg.CORBA.portable.Delegate
        implements com.ibm.CORBA.iiop.ClientSubcontract {

    /**
     * Binds the delegate to its reference.
     *
     * @param orb the ORB
     * @param ior the reference
     * @param servant the local servant of an exported object, else null
     * @param server the server subcontract that exported it, else null
     */
    public abstract void setOrb(com.ibm.CORBA.iiop.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerDelegate server);

    /** Detaches the servant: it gets the ORB's disconnected delegate and takes no more requests. */
    public abstract void unexport();

    /** @return the servant object of an exported servant, else null */
    public abstract ServantObjectImpl getServant();

    /** @return the number of requests in progress, or a negative number once unexported */
    public abstract int incrementRequestCounter();

    /**
     * Ends a request counted by incrementRequestCounter.
     *
     * @param servant the servant object of the request
     */
    public abstract void decrementRequestCounter(ServantObjectImpl servant);
}
